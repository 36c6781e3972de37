/*
 * Registers an operator command tree under a caller-chosen root, as root cyberware capacity get,
 * set or roll, each with an optional target player. Each branch calls CyberwareCapacityService and
 * then sends a translated feedback message. Without a target the command acts on the executing
 * player. requirePlayer reports an error and yields null when the source is not a player, and each
 * handler turns that null into a result of 0. get recomputes and persists the effective maximum
 * before reporting it, set stores a new profile base, and roll picks a random one.
 */
package com.zaldevia.cyberware;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class CyberwareCapacityCommand {
    private CyberwareCapacityCommand() {
    }

    /**
     * The requirement on the cyberware literal gates every capacity subcommand behind a level-2
     * check on the source.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, String rootCommand) {
        dispatcher.register(
            Commands.m_82127_(rootCommand)
                .then(
                    Commands.m_82127_("cyberware")
                        .requires(source -> source.m_6761_(2))
                        .then(buildCapacityNode())
                )
        );
    }

    /**
     * Each subcommand has two executes: one on the literal itself for the source player, and one
     * under the target argument, which resolves to a single player.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildCapacityNode() {
        return Commands.m_82127_("capacity")
            .then(
                Commands.m_82127_("get")
                    .executes(ctx -> showCapacity(ctx.getSource(), requirePlayer(ctx.getSource())))
                    .then(
                        Commands.m_82129_("target", EntityArgument.m_91466_())
                            .executes(ctx -> showCapacity(ctx.getSource(), EntityArgument.m_91474_(ctx, "target")))
                    )
            )
            .then(
                Commands.m_82127_("set")
                    .then(
                        Commands.m_82129_("value", IntegerArgumentType.integer(160, 320))
                            .executes(ctx -> setCapacity(
                                ctx.getSource(),
                                requirePlayer(ctx.getSource()),
                                IntegerArgumentType.getInteger(ctx, "value")
                            ))
                            .then(
                                Commands.m_82129_("target", EntityArgument.m_91466_())
                                    .executes(ctx -> setCapacity(
                                        ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "target"),
                                        IntegerArgumentType.getInteger(ctx, "value")
                                    ))
                            )
                    )
            )
            .then(
                Commands.m_82127_("roll")
                    .executes(ctx -> rollCapacity(ctx.getSource(), requirePlayer(ctx.getSource())))
                    .then(
                        Commands.m_82129_("target", EntityArgument.m_91466_())
                            .executes(ctx -> rollCapacity(ctx.getSource(), EntityArgument.m_91474_(ctx, "target")))
                    )
            );
    }

    /**
     * recomputeAndPersist runs first, and its return value is shown as the effective maximum
     * alongside the stored profile base and the unlocked capacity tier.
     */
    private static int showCapacity(CommandSourceStack source, ServerPlayer target) {
        if (target == null) {
            return 0;
        }

        int effectiveMax = CyberwareCapacityService.recomputeAndPersist(target);
        int profileBase = CyberwareCapacityService.getStoredProfileBase(target);
        int upgradeTier = CyberwareCapacityService.resolveUnlockedCapacityTier(target);
        // self compares the source entity with the target by identity. It picks the self or target
        // translation key, and the target variant puts the target's name first.
        boolean self = source.m_81373_() == target;
        // Passes false as the second feedback argument here, while set and roll pass true.
        source.m_288197_(
            () -> self
                ? Component.m_237110_(
                    "command.zaldevia.capacity.get.self",
                    profileBase,
                    effectiveMax,
                    upgradeTier
                )
                : Component.m_237110_(
                    "command.zaldevia.capacity.get.target",
                    target.m_7755_(),
                    profileBase,
                    effectiveMax,
                    upgradeTier
                ),
            false
        );
        return 1;
    }

    private static int setCapacity(CommandSourceStack source, ServerPlayer target, int value) {
        if (target == null) {
            return 0;
        }

        // The message echoes the requested value next to the effective maximum returned by
        // setProfileBase.
        int effectiveMax = CyberwareCapacityService.setProfileBase(target, value);
        boolean self = source.m_81373_() == target;
        source.m_288197_(
            () -> self
                ? Component.m_237110_(
                    "command.zaldevia.capacity.set.self",
                    value,
                    effectiveMax
                )
                : Component.m_237110_(
                    "command.zaldevia.capacity.set.target",
                    target.m_7755_(),
                    value,
                    effectiveMax
                ),
            true
        );
        return 1;
    }

    private static int rollCapacity(CommandSourceStack source, ServerPlayer target) {
        if (target == null) {
            return 0;
        }

        int effectiveMax = CyberwareCapacityService.rollRandomProfileBase(target);
        // The stored base is read after rolling, so the message shows the newly rolled base
        // together with the resulting maximum.
        int profileBase = CyberwareCapacityService.getStoredProfileBase(target);
        boolean self = source.m_81373_() == target;
        source.m_288197_(
            () -> self
                ? Component.m_237110_(
                    "command.zaldevia.capacity.roll.self",
                    profileBase,
                    effectiveMax
                )
                : Component.m_237110_(
                    "command.zaldevia.capacity.roll.target",
                    target.m_7755_(),
                    profileBase,
                    effectiveMax
                ),
            true
        );
        return 1;
    }

    /**
     * Used when no target is given. A non-player source gets a failure message and null, which the
     * callers map to a result of 0.
     */
    private static ServerPlayer requirePlayer(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            return player;
        }
        source.m_81352_(Component.m_237115_("command.zaldevia.capacity.requires_player"));
        return null;
    }
}
