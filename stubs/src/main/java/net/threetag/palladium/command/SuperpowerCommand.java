// Stand-in for the host's net.threetag.palladium.command.SuperpowerCommand, not the real class.
package net.threetag.palladium.command;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;

// superpower add|remove <power> <player>
public class SuperpowerCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("superpower")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("power", SuperpowerArgument.id())
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(context -> change(context.getSource(), SuperpowerArgument.getId(context, "power"),
                                                EntityArgument.m_91474_(context, "player"), true)))))
                .then(Commands.m_82127_("remove")
                        .then(Commands.m_82129_("power", SuperpowerArgument.id())
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(context -> change(context.getSource(), SuperpowerArgument.getId(context, "power"),
                                                EntityArgument.m_91474_(context, "player"), false))))));
    }

    private static int change(CommandSourceStack source, ResourceLocation powerId, ServerPlayer player, boolean add) {
        Power power = PowerManager.getInstance(player.m_9236_()).getPower(powerId);
        if (power == null) {
            source.m_81352_(Component.m_237113_("Unknown superpower " + powerId));
            return 0;
        }
        PowerHandler handler = PowerManager.getPowerHandler(player).orElseThrow();
        String name = player.m_36316_().getName();
        if (add ? !handler.addPower(power, IPowerValidator.ALWAYS_ACTIVE) : !handler.removePower(power)) {
            source.m_81352_(Component.m_237113_(name + (add ? " already has superpower " : " does not have superpower ") + powerId));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_((add ? "Added superpower " : "Removed superpower ") + powerId + (add ? " to " : " from ") + name), true);
        return 1;
    }
}
