/*
 * Registers a server command subtree that sets, adds to, resets or shows first-person animation
 * debug offsets for three parts, kept per player in a static map keyed by UUID. set and add share
 * one argument chain ending in adjust, reset ends in reset, and both validate the part, change the
 * player's DebugOffsets, send the new values to that player through syncOffsets and then report
 * back to the source; status only reports. Forms without a target act on the executing entity when
 * it is a server player, and forms with a target act on the named player. Values live only in this
 * in-memory map.
 */
package com.zaldevia.animation.bedrock;

import com.zaldevia.network.CyberpunkNetwork;
import com.zaldevia.network.FirstPersonAnimationDebugSyncPacket;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class FirstPersonAnimationDebugCommand {
    /**
     * The three real parts; "all" is a pseudo-part that the offset methods and syncOffsets expand
     * into each of these in this order.
     */
    private static final List<String> PART_IDS = List.of("arms", "geo", "cyberware");
    private static final List<String> PART_AND_ALL_IDS = List.of("arms", "geo", "cyberware", "all");
    /**
     * The ±16 bounds are checked only per argument, so repeated add calls can pass them: adding 10
     * twice gives 20.
     */
    private static final double OFFSET_MIN = -16.0;
    private static final double OFFSET_MAX = 16.0;
    /**
     * One DebugOffsets per player UUID, created on first use by offsetsFor.
     */
    private static final Map<UUID, DebugOffsets> OFFSETS_BY_PLAYER = new HashMap<>();
    /**
     * Tab completion offers the three parts plus "all".
     */
    private static final SuggestionProvider<CommandSourceStack> PART_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.m_82970_(PART_AND_ALL_IDS, builder);

    private FirstPersonAnimationDebugCommand() {}

    /**
     * The caller supplies the root literal; the requires predicate sits on the "fpanimdebug" node,
     * so it gates set, add, reset and status alike.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, String rootCommand) {
        dispatcher.register(Commands.m_82127_(rootCommand)
                .then(Commands.m_82127_("fpanimdebug")
                        .requires(source -> source.m_6761_(2))
                        .then(adjustNode("set", false))
                        .then(adjustNode("add", true))
                        .then(resetNode())
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> status(ctx.getSource(), requirePlayer(ctx.getSource())))
                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                        .executes(ctx -> status(ctx.getSource(), EntityArgument.m_91474_(ctx, "target")))))));
    }

    /**
     * Builds the tree for set or add; the add flag is captured by both executes lambdas, and the
     * optional target argument comes after x, y and z.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> adjustNode(String literal, boolean add) {
        return Commands.m_82127_(literal)
                .then(Commands.m_82129_("part", StringArgumentType.word())
                        .suggests(PART_SUGGESTIONS)
                        .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg(OFFSET_MIN, OFFSET_MAX))
                                .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg(OFFSET_MIN, OFFSET_MAX))
                                        .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg(OFFSET_MIN, OFFSET_MAX))
                                                .executes(ctx -> adjust(
                                                        ctx.getSource(),
                                                        requirePlayer(ctx.getSource()),
                                                        normalizePart(StringArgumentType.getString(ctx, "part")),
                                                        add,
                                                        DoubleArgumentType.getDouble(ctx, "x"),
                                                        DoubleArgumentType.getDouble(ctx, "y"),
                                                        DoubleArgumentType.getDouble(ctx, "z")))
                                                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                                        .executes(ctx -> adjust(
                                                                ctx.getSource(),
                                                                EntityArgument.m_91474_(ctx, "target"),
                                                                normalizePart(StringArgumentType.getString(ctx, "part")),
                                                                add,
                                                                DoubleArgumentType.getDouble(ctx, "x"),
                                                                DoubleArgumentType.getDouble(ctx, "y"),
                                                                DoubleArgumentType.getDouble(ctx, "z"))))))));
    }

    /**
     * reset takes only a part and an optional target, with no coordinates.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> resetNode() {
        return Commands.m_82127_("reset")
                .then(Commands.m_82129_("part", StringArgumentType.word())
                        .suggests(PART_SUGGESTIONS)
                        .executes(ctx -> reset(ctx.getSource(), requirePlayer(ctx.getSource()), normalizePart(StringArgumentType.getString(ctx, "part"))))
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(ctx -> reset(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), normalizePart(StringArgumentType.getString(ctx, "part"))))));
    }

    /**
     * Returns 0 when requirePlayer gave null or the part is unknown (both already sent an error),
     * otherwise 1.
     */
    private static int adjust(CommandSourceStack source, ServerPlayer target, String part, boolean add, double x, double y, double z) {
        if (target == null || !validatePart(source, part, true)) {
            return 0;
        }

        DebugOffsets offsets = offsetsFor(target);
        if (add) {
            offsets.add(part, x, y, z);
        } else {
            offsets.set(part, x, y, z);
        }
        // Syncing after the change sends the stored result; for "all" this is one packet per part.
        syncOffsets(target, offsets, part);

        // The first message echoes the requested x y z, not the resulting totals: after set 2 0 0,
        // add 1 0 0 reports "-> 1.000 0.000 0.000" while the following status line shows 3.000.
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] FP animation debug ")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(add ? "added " : "set ").m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(part).m_130940_(ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(" for ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(String.format(Locale.ROOT, " -> %.3f %.3f %.3f", x, y, z)).m_130940_(ChatFormatting.YELLOW)), true);
        source.m_288197_(() -> statusLine(target), false);
        return 1;
    }

    private static int reset(CommandSourceStack source, ServerPlayer target, String part) {
        if (target == null || !validatePart(source, part, true)) {
            return 0;
        }

        offsetsFor(target).reset(part);
        // offsetsFor returns the same stored instance as the line above, so the packet carries the
        // zeroed values.
        syncOffsets(target, offsetsFor(target), part);
        source.m_288197_(() -> Component.m_237113_("[Zaldevia] Reset FP animation debug ")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(part).m_130940_(ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_(" for ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD)), true);
        source.m_288197_(() -> statusLine(target), false);
        return 1;
    }

    /**
     * target is null only when requirePlayer rejected the executing entity.
     */
    private static int status(CommandSourceStack source, ServerPlayer target) {
        if (target == null) {
            return 0;
        }
        source.m_288197_(() -> statusLine(target), false);
        return 1;
    }

    /**
     * Sends each touched part's current stored offset, not the delta just applied, so the player
     * receives the same totals the status line shows.
     */
    private static void syncOffsets(ServerPlayer target, DebugOffsets offsets, String changedPart) {
        if (target == null || offsets == null) {
            return;
        }
        if ("all".equals(changedPart)) {
            for (String part : PART_IDS) {
                syncOffset(target, part, offsets.get(part));
            }
            return;
        }
        syncOffset(target, changedPart, offsets.get(changedPart));
    }

    private static void syncOffset(ServerPlayer target, String part, Offset offset) {
        // get already defaults to ZERO, so this guard only matters if a null Offset were ever
        // stored.
        if (offset == null) {
            offset = Offset.ZERO;
        }
        CyberpunkNetwork.sendFirstPersonAnimationDebug(target, FirstPersonAnimationDebugSyncPacket.set(
                part,
                offset.x(),
                offset.y(),
                offset.z()));
    }

    /**
     * Built fresh on each call from the player's stored offsets, so the suppliers above report the
     * values after the change.
     */
    private static Component statusLine(ServerPlayer target) {
        return Component.m_237113_("[Zaldevia] FP animation debug ")
                .m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(target.m_6302_()).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" -> ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(offsetsFor(target).describe()).m_130940_(ChatFormatting.YELLOW));
    }

    /**
     * Every call site passes allowAll as true; an unknown part sends a red error to the source and
     * returns false.
     */
    private static boolean validatePart(CommandSourceStack source, String part, boolean allowAll) {
        boolean valid = PART_IDS.contains(part) || (allowAll && "all".equals(part));
        if (!valid) {
            source.m_81352_(Component.m_237113_("[Zaldevia] Unknown FP animation debug part: " + part).m_130940_(ChatFormatting.RED));
            return false;
        }
        return true;
    }

    /**
     * Trims and lowercases before validation, so "Arms" matches "arms"; null becomes "" and then
     * fails validatePart.
     */
    private static String normalizePart(String part) {
        return part == null ? "" : part.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * New entries start with every part at zero, so status shows all three parts even before any
     * change.
     */
    private static DebugOffsets offsetsFor(ServerPlayer player) {
        return OFFSETS_BY_PLAYER.computeIfAbsent(player.m_20148_(), ignored -> DebugOffsets.empty());
    }

    /**
     * A console, command block or non-player entity gets a red error and null, which callers turn
     * into a result of 0.
     */
    private static ServerPlayer requirePlayer(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            return player;
        }
        source.m_81352_(Component.m_237113_("[Zaldevia] This command form requires a player target.").m_130940_(ChatFormatting.RED));
        return null;
    }

    /**
     * Maps part id to an immutable Offset, so every change replaces the entry instead of mutating
     * it.
     */
    private static final class DebugOffsets {
        private final Map<String, Offset> offsets = new HashMap<>();

        private static DebugOffsets empty() {
            DebugOffsets result = new DebugOffsets();
            for (String part : PART_IDS) {
                result.offsets.put(part, Offset.ZERO);
            }
            return result;
        }

        private void set(String part, double x, double y, double z) {
            // "all" recurses once per real part; the recursive call never sees "all" again, so it
            // cannot loop.
            if ("all".equals(part)) {
                for (String selected : PART_IDS) {
                    set(selected, x, y, z);
                }
                return;
            }
            offsets.put(part, new Offset(x, y, z));
        }

        private void add(String part, double x, double y, double z) {
            if ("all".equals(part)) {
                for (String selected : PART_IDS) {
                    add(selected, x, y, z);
                }
                return;
            }
            // Reads through get, so a part with no entry is treated as zero before adding.
            offsets.put(part, get(part).add(x, y, z));
        }

        private void reset(String part) {
            if ("all".equals(part)) {
                for (String selected : PART_IDS) {
                    reset(selected);
                }
                return;
            }
            offsets.put(part, Offset.ZERO);
        }

        private Offset get(String part) {
            return offsets.getOrDefault(part, Offset.ZERO);
        }

        /**
         * Lists parts in PART_IDS order, e.g. "arms=0.000 0.000 0.000, geo=0.000 0.000 0.000,
         * cyberware=0.000 0.000 0.000".
         */
        private String describe() {
            StringBuilder builder = new StringBuilder();
            for (String part : PART_IDS) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(part).append("=").append(get(part).format());
            }
            return builder.toString();
        }
    }

    /**
     * Immutable value; add returns a new Offset and leaves this one unchanged, which lets ZERO be
     * shared.
     */
    private record Offset(double x, double y, double z) {
        private static final Offset ZERO = new Offset(0.0, 0.0, 0.0);

        private Offset add(double addX, double addY, double addZ) {
            return new Offset(x + addX, y + addY, z + addZ);
        }

        /**
         * Locale.ROOT keeps '.' as the decimal separator whatever the server locale, with three
         * decimals per axis.
         */
        private String format() {
            return String.format(Locale.ROOT, "%.3f %.3f %.3f", x, y, z);
        }
    }
}
