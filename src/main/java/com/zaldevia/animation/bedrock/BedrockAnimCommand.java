/*
 * Registers a chat command tree under a caller-chosen root, with an anim branch offering play,
 * list, stop and status. Each handler turns its arguments into calls on BedrockAnimRuntime or
 * BedrockAnimationManager and reports the outcome back to the command source. Forms without a
 * target act on the executing entity through requirePlayer, which reports an error and yields null
 * when that entity is not a ServerPlayer. Every handler then returns 0 for that null. Handlers
 * return 1 on success and 0 on failure, as Brigadier's int result expects, and typed animation ids
 * are resolved loosely, preferring the project_zaldevia namespace.
 */
package com.zaldevia.animation.bedrock;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class BedrockAnimCommand {

    private BedrockAnimCommand() {}

    /**
     * The requires predicate sits on the anim literal, so it gates all four subcommands at once.
     * Both stop and status have a bare form that acts on the executing player and a form that
     * takes an explicit target player.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, String rootCommand) {
        dispatcher.register(Commands.m_82127_(rootCommand)
                .then(Commands.m_82127_("anim")
                        .requires(source -> source.m_6761_(2))
                        .then(playNode())
                        .then(Commands.m_82127_("list")
                                .executes(ctx -> list(ctx.getSource())))
                        .then(Commands.m_82127_("stop")
                                .executes(ctx -> stop(ctx.getSource(), requirePlayer(ctx.getSource())))
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                        .executes(ctx -> stop(ctx.getSource(), EntityArgument.m_91474_(ctx, "target")))))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> status(ctx.getSource(), requirePlayer(ctx.getSource())))
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                        .executes(ctx -> status(ctx.getSource(), EntityArgument.m_91474_(ctx, "target")))))));
    }

    /**
     * Arguments nest strictly in the order animationId, loop, speed, target, and each shorter form
     * fills in the missing values. The id alone plays once at speed 1.0, adding loop keeps speed
     * at 1.0, and a target can only be named after both loop and speed. The speed argument type
     * bounds the value to 0.05..16.0, so a value such as 20 is refused while parsing.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> playNode() {
        return Commands.m_82127_("play")
                .then(Commands.m_82129_("animationId", StringArgumentType.word())
                        .executes(ctx -> play(
                                ctx.getSource(),
                                requirePlayer(ctx.getSource()),
                                StringArgumentType.getString(ctx, "animationId"),
                                false,
                                1.0F))
                        .then(Commands.m_82129_("loop", BoolArgumentType.bool())
                                .executes(ctx -> play(
                                        ctx.getSource(),
                                        requirePlayer(ctx.getSource()),
                                        StringArgumentType.getString(ctx, "animationId"),
                                        BoolArgumentType.getBool(ctx, "loop"),
                                        1.0F))
                                .then(Commands.m_82129_("speed", FloatArgumentType.floatArg(0.05F, 16.0F))
                                        .executes(ctx -> play(
                                                ctx.getSource(),
                                                requirePlayer(ctx.getSource()),
                                                StringArgumentType.getString(ctx, "animationId"),
                                                BoolArgumentType.getBool(ctx, "loop"),
                                                FloatArgumentType.getFloat(ctx, "speed")))
                                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                                .executes(ctx -> play(
                                                        ctx.getSource(),
                                                        EntityArgument.m_91474_(ctx, "target"),
                                                        StringArgumentType.getString(ctx, "animationId"),
                                                        BoolArgumentType.getBool(ctx, "loop"),
                                                        FloatArgumentType.getFloat(ctx, "speed")))))));
    }

    /**
     * Resolves the typed id, starts the clip on the target through BedrockAnimRuntime, then echoes
     * the id, mode, player name and speed to the source. The feedback call here passes true, where
     * list and status pass false.
     */
    private static int play(CommandSourceStack source, ServerPlayer target, String rawId, boolean loop, float speed) {
        // A null target means requirePlayer has already reported the problem, so no second message
        // is sent.
        if (target == null) {
            return 0;
        }
        // Trimming happens here and again inside findByLooseId, while the error message below
        // shows the untrimmed rawId.
        String normalizedRaw = rawId == null ? "" : rawId.trim();
        ResourceLocation parsed = resolveAnimationId(normalizedRaw);
        // Reached only when none of the three lookups in resolveAnimationId produced an id.
        if (parsed == null) {
            source.m_81352_(Component.m_237113_("[Zaldevia] Invalid animation id: " + rawId).m_130940_(ChatFormatting.RED));
            return 0;
        }

        // The clip is started before the feedback is built, so the reply describes a play that has
        // already been sent to players.
        BedrockAnimRuntime.play(target, parsed, loop, speed);
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] Playing animation ")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(parsed.toString()).m_130940_(ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(loop ? " (loop) " : " (once) ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("on ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" @ x" + speed).m_130940_(ChatFormatting.YELLOW)), true);
        return 1;
    }

    /**
     * Lists only ids in the project_zaldevia namespace, sorted by their full string so the output
     * order does not depend on the manager's unordered map.
     */
    private static int list(CommandSourceStack source) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (ResourceLocation id : BedrockAnimationManager.INSTANCE.ids()) {
            if ("project_zaldevia".equals(id.m_135827_())) {
                ids.add(id);
            }
        }
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        // Filtering happens before this check, so animations loaded only under other namespaces
        // still give this failure and a 0 result.
        if (ids.isEmpty()) {
            source.m_81352_(Component.m_237113_("[Zaldevia] No animations loaded for this mod (namespace: project_zaldevia).")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(
                "[Zaldevia] Loaded project_zaldevia animations (" + ids.size() + "):")
                .m_130940_(ChatFormatting.AQUA), false);
        // At most 30 lines are printed: with 45 ids, indices 0..29 are shown and the trailer
        // reports 15 more.
        int shown = Math.min(30, ids.size());
        for (int i = 0; i < shown; i++) {
            ResourceLocation id = ids.get(i);
            // id is a fresh local in each iteration, so each deferred message captures its own
            // entry.
            source.m_288197_(() -> Component.m_237113_(" - " + id).m_130940_(ChatFormatting.GRAY), false);
        }
        if (ids.size() > shown) {
            source.m_288197_(() -> Component.m_237113_("[Zaldevia] ...and " + (ids.size() - shown) + " more.")
                    .m_130940_(ChatFormatting.DARK_GRAY), false);
        }
        return 1;
    }

    /**
     * Delegates removal to BedrockAnimRuntime, which broadcasts a stop either way. The message
     * tells whether a clip was actually recorded for the player.
     */
    private static int stop(CommandSourceStack source, ServerPlayer target) {
        if (target == null) {
            return 0;
        }
        boolean removed = BedrockAnimRuntime.stop(target);
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] Animation ")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(removed ? "stopped" : "was already off").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(" for ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD)), true);
        return 1;
    }

    /**
     * Reads the runtime's record for the player without changing it. Having no active clip still
     * counts as success and returns 1, unlike the empty case in list.
     */
    private static int status(CommandSourceStack source, ServerPlayer target) {
        if (target == null) {
            return 0;
        }
        BedrockAnimRuntime.ActiveClip clip = BedrockAnimRuntime.current(target);
        if (clip == null) {
            source.m_288197_(() -> Component.m_237113_("[Zaldevia] No animation active for ").m_130940_(ChatFormatting.AQUA)
                    .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD)), false);
            return 1;
        }
        // startTick is the raw tick recorded when play was called, not the elapsed time.
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" -> ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(clip.animationId().toString()).m_130940_(ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(clip.loop() ? " loop" : " once").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_(" startTick=" + clip.startTick()).m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(" speed=" + clip.speed()).m_130940_(ChatFormatting.GRAY)), false);
        return 1;
    }

    /**
     * Used by the forms that take no target: the executing entity must be a ServerPlayer, and any
     * other source gets the error message and null.
     */
    private static ServerPlayer requirePlayer(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            return player;
        }
        source.m_81352_(Component.m_237113_("[Zaldevia] This command form requires a player target.").m_130940_(ChatFormatting.RED));
        return null;
    }

    /**
     * Tries three lookups in order: a loose match limited to project_zaldevia, then a loose match
     * in any namespace, then a plain parse of the text. The first pass lets this mod's clip win
     * when another namespace uses the same short name, for example wave in both. The last step
     * returns the parsed id without consulting the manager.
     */
    private static ResourceLocation resolveAnimationId(String raw) {
        BedrockAnimation loose = BedrockAnimationManager.INSTANCE.findByLooseId(raw, "project_zaldevia");
        if (loose != null) {
            return loose.id();
        }
        loose = BedrockAnimationManager.INSTANCE.findByLooseId(raw);
        if (loose != null) {
            return loose.id();
        }
        return ResourceLocation.m_135820_(raw);
    }
}
