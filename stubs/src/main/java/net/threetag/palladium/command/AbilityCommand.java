// Stand-in for the host's net.threetag.palladium.command.AbilityCommand, not the real class.
package net.threetag.palladium.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

// ability lock|unlock <player> <power> <ability>
public class AbilityCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("ability")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("lock").then(arguments(false)))
                .then(Commands.m_82127_("unlock").then(arguments(true))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, ?> arguments(boolean unlock) {
        return Commands.m_82129_("player", EntityArgument.m_91466_())
                .then(Commands.m_82129_("power", SuperpowerArgument.id())
                        .then(Commands.m_82129_("ability", StringArgumentType.word())
                                .executes(context -> setUnlocked(context.getSource(), EntityArgument.m_91474_(context, "player"),
                                        SuperpowerArgument.getId(context, "power"), StringArgumentType.getString(context, "ability"), unlock))));
    }

    private static int setUnlocked(CommandSourceStack source, ServerPlayer player, ResourceLocation powerId, String abilityId, boolean unlock) {
        Power power = PowerManager.getInstance(player.m_9236_()).getPower(powerId);
        IPowerHolder holder = power == null ? null : PowerManager.getPowerHandler(player).orElseThrow().getPowerHolder(power);
        AbilityInstance ability = holder == null ? null : holder.getAbilities().get(abilityId);
        if (ability == null) {
            source.m_81352_(Component.m_237113_("No ability " + abilityId + " of " + powerId + " on " + player.m_36316_().getName()));
            return 0;
        }
        ability.setUnlocked(unlock);
        source.m_288197_(() -> Component.m_237113_((unlock ? "Unlocked ability " : "Locked ability ") + powerId + "/" + abilityId
                + " for " + player.m_36316_().getName()), true);
        return 1;
    }
}
