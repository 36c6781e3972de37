// Stand-in for the host's net.minecraft.server.commands.SummonCommand, not the real class.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

// The vanilla `summon <entity> [x y z]` (positions absolute or ~relative; no NBT): a new entity of a
// registered type joins the source's level; the player type cannot be summoned.
public class SummonCommand {
    static final Dynamic2CommandExceptionType ERROR_UNKNOWN_RESOURCE = new Dynamic2CommandExceptionType(
            (id, registry) -> new LiteralMessage("Can't find element '" + id + "' of type '" + registry + "'"));
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                        .executes(ctx -> summon(ctx, ctx.getSource().m_81371_()))
                        .then(Commands.m_82129_("pos", StringArgumentType.greedyString())
                                .executes(ctx -> summon(ctx, PlaySoundCommand.pos(ctx.getSource().m_81371_(), StringArgumentType.getString(ctx, "pos")))))));
    }

    private static int summon(CommandContext<CommandSourceStack> ctx, Vec3 at) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "entity");
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        if (type == null) throw ERROR_UNKNOWN_RESOURCE.create(id, "minecraft:entity_type");
        Entity entity = type.m_20615_(ctx.getSource().m_81372_());
        if (entity == null) throw ERROR_FAILED.create();
        // This stub puts the entity at the position unchecked and does not finalize mobs. Vanilla
        // rejects positions outside the spawnable world bounds and finalizes mobs summoned without
        // NBT.
        entity.m_6027_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Vanilla reports this failed add as a duplicate UUID error rather than as an
        // unable-to-summon error.
        if (!ctx.getSource().m_81372_().m_7967_(entity)) throw ERROR_FAILED.create();
        ctx.getSource().m_288197_(() -> Component.m_237113_("Summoned new ").m_7220_(entity.m_5446_()), true);
        return 1;
    }
}
