/*
 * Builds a Brigadier command tree under a caller-chosen root with an "arms" branch whose leaves
 * call CyberAnimationSystem to set a player's first-person arm visibility, pose view scope, or
 * per-arm offset or rotation, or to reset or describe those settings. Every leaf has two forms:
 * without a trailing "target" argument it acts on the command source through requirePlayer, and
 * with one it acts on the player that argument resolves. All handlers follow one contract: a null
 * target returns 0 and changes nothing, and otherwise they apply the change, send feedback and
 * return 1.
 */
package com.zaldevia.animation;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ArmsCommand {
    /**
     * Bounds given to DoubleArgumentType.doubleArg, so Brigadier rejects an out-of-range x, y or z
     * at parse time and adjust only ever sees values within them.
     */
    private static final double OFFSET_MIN = -64D;
    private static final double OFFSET_MAX = 64D;
    private static final double ROTATION_MIN = -3600D;
    private static final double ROTATION_MAX = 3600D;

    private ArmsCommand() {
    }

    /**
     * The requires predicate sits on the "arms" node, so it gates every subcommand beneath it at
     * once; each subcommand then repeats the same pair of self and "target" forms.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, String rootCommand) {
        dispatcher.register(Commands.m_82127_(rootCommand)
            .then(Commands.m_82127_("arms")
                .requires(source -> source.m_6761_(2))
                .then(visibleNode())
                .then(viewNode())
                .then(armAdjustmentNode("offset", true))
                .then(armAdjustmentNode("rotation", false))
                .then(Commands.m_82127_("reset")
                    .executes(ctx -> reset(ctx.getSource(), requirePlayer(ctx.getSource())))
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(ctx -> reset(ctx.getSource(), EntityArgument.m_91474_(ctx, "target")))))
                .then(Commands.m_82127_("status")
                    .executes(ctx -> status(ctx.getSource(), requirePlayer(ctx.getSource())))
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(ctx -> status(ctx.getSource(), EntityArgument.m_91474_(ctx, "target")))))));
    }

    /**
     * Adds one literal child per ArmVisibilityMode, named by mode.id(), so a new enum constant
     * becomes a subcommand with no change here.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> visibleNode() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("visible");
        for (ArmVisibilityMode mode : ArmVisibilityMode.values()) {
            // Reassigning root is harmless because Brigadier's then returns the same builder; mode
            // is a fresh variable each iteration, so each lambda binds its own mode.
            root = root.then(Commands.m_82127_(mode.id())
                .executes(ctx -> setVisibility(ctx.getSource(), requirePlayer(ctx.getSource()), mode))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> setVisibility(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), mode))));
        }
        return root;
    }

    /**
     * Unlike visibleNode, the literals "first", "third" and "both" are written out by hand, while
     * the feedback in setView prints scope.id(), so the typed word and the echoed word can differ.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> viewNode() {
        return Commands.m_82127_("view")
            .then(Commands.m_82127_("first")
                .executes(ctx -> setView(ctx.getSource(), requirePlayer(ctx.getSource()), PoseAdjustmentScope.FIRST_PERSON))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> setView(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), PoseAdjustmentScope.FIRST_PERSON))))
            .then(Commands.m_82127_("third")
                .executes(ctx -> setView(ctx.getSource(), requirePlayer(ctx.getSource()), PoseAdjustmentScope.THIRD_PERSON))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> setView(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), PoseAdjustmentScope.THIRD_PERSON))))
            .then(Commands.m_82127_("both")
                .executes(ctx -> setView(ctx.getSource(), requirePlayer(ctx.getSource()), PoseAdjustmentScope.BOTH))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .executes(ctx -> setView(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), PoseAdjustmentScope.BOTH))));
    }

    /**
     * The offset flag picks both the numeric bounds in xyzArguments and which setter adjust calls,
     * so "offset" and "rotation" share one left/right and x/y/z shape.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> armAdjustmentNode(String literal, boolean offset) {
        return Commands.m_82127_(literal)
            .then(Commands.m_82127_("left")
                .then(xyzArguments(offset, false)))
            .then(Commands.m_82127_("right")
                .then(xyzArguments(offset, true)));
    }

    /**
     * x, y and z are nested, so the command can only run once all three have parsed; both
     * executors read them back by these exact names, so renaming an argument here means changing
     * the getDouble keys too.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> xyzArguments(boolean offset, boolean rightArm) {
        // For example, offset=false gives the range -3600 to 3600, so "rotation left 0 90 4000"
        // fails to parse and never reaches adjust.
        double min = offset ? OFFSET_MIN : ROTATION_MIN;
        double max = offset ? OFFSET_MAX : ROTATION_MAX;
        return Commands.m_82129_("x", DoubleArgumentType.doubleArg(min, max))
            .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg(min, max))
                .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg(min, max))
                    .executes(ctx -> adjust(
                        ctx.getSource(),
                        requirePlayer(ctx.getSource()),
                        offset,
                        rightArm,
                        DoubleArgumentType.getDouble(ctx, "x"),
                        DoubleArgumentType.getDouble(ctx, "y"),
                        DoubleArgumentType.getDouble(ctx, "z")))
                    .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(ctx -> adjust(
                            ctx.getSource(),
                            EntityArgument.m_91474_(ctx, "target"),
                            offset,
                            rightArm,
                            DoubleArgumentType.getDouble(ctx, "x"),
                            DoubleArgumentType.getDouble(ctx, "y"),
                            DoubleArgumentType.getDouble(ctx, "z"))))));
    }

    /**
     * Only reports the current description and changes no state.
     */
    private static int status(CommandSourceStack source, ServerPlayer target) {
        if (target == null) {
            return 0;
        }
        source.m_288197_(() -> CyberAnimationSystem.describe(target), false);
        return 1;
    }

    /**
     * The description is sent after resetAdjustment has already run, so it shows the cleared
     * values rather than the old ones.
     */
    private static int reset(CommandSourceStack source, ServerPlayer target) {
        if (target == null) {
            return 0;
        }
        CyberAnimationSystem.resetAdjustment(target);
        source.m_288197_(
            () -> Component.m_237113_("[Zaldevia] Reset arm pose and visibility for ")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD)),
            true);
        source.m_288197_(() -> CyberAnimationSystem.describe(target), false);
        return 1;
    }

    private static int setVisibility(CommandSourceStack source, ServerPlayer target, ArmVisibilityMode mode) {
        if (target == null) {
            return 0;
        }
        CyberAnimationSystem.setVisibilityMode(target, mode);
        source.m_288197_(
            () -> Component.m_237113_("[Zaldevia] First-person arm visibility = ")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(mode.id()).m_130940_(ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(" for ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD)),
            true);
        return 1;
    }

    private static int setView(CommandSourceStack source, ServerPlayer target, PoseAdjustmentScope scope) {
        if (target == null) {
            return 0;
        }
        CyberAnimationSystem.setPoseScope(target, scope);
        source.m_288197_(
            () -> Component.m_237113_("[Zaldevia] Pose view scope = ")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(scope.id()).m_130940_(ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(" for ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD)),
            true);
        return 1;
    }

    /**
     * The two flags choose one of four setters; the values go through unchanged, already
     * range-checked by the argument types.
     */
    private static int adjust(CommandSourceStack source, ServerPlayer target, boolean offset, boolean rightArm, double x, double y, double z) {
        if (target == null) {
            return 0;
        }
        if (offset) {
            if (rightArm) {
                CyberAnimationSystem.setRightArmOffset(target, x, y, z);
            } else {
                CyberAnimationSystem.setLeftArmOffset(target, x, y, z);
            }
        } else {
            if (rightArm) {
                CyberAnimationSystem.setRightArmRotation(target, x, y, z);
            } else {
                CyberAnimationSystem.setLeftArmRotation(target, x, y, z);
            }
        }

        // For example, rightArm=true and offset=false give "right rotation".
        String label = (rightArm ? "right" : "left") + " " + (offset ? "offset" : "rotation");
        source.m_288197_(
            () -> Component.m_237113_("[Zaldevia] Arm " + label + " for ")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(String.format(Locale.ROOT, " -> %.3f %.3f %.3f", x, y, z)).m_130940_(ChatFormatting.YELLOW)),
            true);
        return 1;
    }

    // Returns null after reporting a failure when the source is not a player.
    private static ServerPlayer requirePlayer(CommandSourceStack source) {
        // The pattern fails for any value that is not a ServerPlayer, null included, and the
        // method then falls through to the error.
        if (source.m_81373_() instanceof ServerPlayer player) {
            return player;
        }
        source.m_81352_(Component.m_237113_("[Zaldevia] This command form requires a player target.")
            .m_130940_(ChatFormatting.RED));
        // Every caller passes this null straight into a handler, which turns it into result 0.
        return null;
    }
}
