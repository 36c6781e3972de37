// Stand-in for the host's net.minecraft.server.commands.EffectCommands, not the real class.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

// The vanilla `effect give <targets> <effect> [seconds] [amplifier]` (30 seconds by default; no
// `infinite`, no hideParticles) and `effect clear [targets] [effect]`.
public class EffectCommands {
    private static final SimpleCommandExceptionType ERROR_GIVE_FAILED = simple("Unable to apply this effect (target is either immune to effects, or has something stronger)");
    private static final SimpleCommandExceptionType ERROR_CLEAR_EVERYTHING_FAILED = simple("Target has no effects to remove");
    private static final SimpleCommandExceptionType ERROR_CLEAR_SPECIFIC_FAILED = simple("Target doesn't have the requested effect");

    private static SimpleCommandExceptionType simple(String m) { return new SimpleCommandExceptionType(new LiteralMessage(m)); }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("effect").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> clear(ctx.getSource(), List.of(ctx.getSource().m_81374_()), null))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                .executes(ctx -> clear(ctx.getSource(), EntityArgument.m_91461_(ctx, "targets"), null))
                                .then(Commands.m_82129_("effect", ResourceLocationArgument.m_106984_())
                                        .executes(ctx -> clear(ctx.getSource(), EntityArgument.m_91461_(ctx, "targets"), effect(ctx))))))
                .then(Commands.m_82127_("give").then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                        .then(runsGive(Commands.m_82129_("effect", ResourceLocationArgument.m_106984_()), 0)
                                .then(runsGive(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 1000000)), 1)
                                        .then(runsGive(Commands.m_82129_("amplifier", IntegerArgumentType.integer(0, 255)), 2)))))));
    }

    // The node runs give with the arguments up to it: effect, then seconds, then amplifier.
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T runsGive(T node, int args) {
        return node.executes(ctx -> give(ctx.getSource(), EntityArgument.m_91461_(ctx, "targets"), effect(ctx),
                args >= 1 ? IntegerArgumentType.getInteger(ctx, "seconds") : 30, args >= 2 ? IntegerArgumentType.getInteger(ctx, "amplifier") : 0));
    }

    private static MobEffect effect(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "effect");
        MobEffect effect = BuiltInRegistries.f_256974_.m_7745_(id);
        if (effect == null) throw SummonCommand.ERROR_UNKNOWN_RESOURCE.create(id, "minecraft:mob_effect");
        return effect;
    }

    private static int give(CommandSourceStack source, Collection<? extends Entity> targets, MobEffect effect, int seconds, int amplifier) throws CommandSyntaxException {
        int n = 0;
        for (Entity e : targets) {
            // The duration is always seconds times 20 ticks in this stub, including the 30-second
            // default. Vanilla does differently for instantaneous effects: it uses a given seconds
            // value directly as ticks, and defaults them to 1 tick instead of 600.
            if (e instanceof LivingEntity living && living.m_147207_(new MobEffectInstance(effect, seconds * 20, amplifier, false, true), source.m_81373_())) n++;
        }
        if (n == 0) throw ERROR_GIVE_FAILED.create();
        source.m_288197_(() -> Component.m_237113_("Applied effect ").m_7220_(effect.m_19482_()).m_130946_(" to ").m_7220_(what(targets)), true);
        return n;
    }

    private static int clear(CommandSourceStack source, Collection<? extends Entity> targets, @Nullable MobEffect effect) throws CommandSyntaxException {
        int n = 0;
        for (Entity e : targets) {
            if (!(e instanceof LivingEntity living)) continue;
            boolean removed = false;
            for (MobEffect active : new ArrayList<>(living.m_21221_().keySet())) {
                if (effect == null || active == effect) removed |= living.m_21195_(active);
            }
            if (removed) n++;
        }
        if (n == 0) throw (effect == null ? ERROR_CLEAR_EVERYTHING_FAILED : ERROR_CLEAR_SPECIFIC_FAILED).create();
        source.m_288197_(() -> (effect == null ? Component.m_237113_("Removed every effect from ")
                : Component.m_237113_("Removed effect ").m_7220_(effect.m_19482_()).m_130946_(" from ")).m_7220_(what(targets)), true);
        return n;
    }

    // The one target's name, or how many there are.
    private static Component what(Collection<? extends Entity> targets) {
        return targets.size() == 1 ? targets.iterator().next().m_5446_() : Component.m_237113_(targets.size() + " targets");
    }
}
