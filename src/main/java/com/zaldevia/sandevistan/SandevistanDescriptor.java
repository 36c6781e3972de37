/*
 * Holds one variant's tuning and converts it between JSON, NBT and derived per-tick energy
 * figures. The tuning covers slow strength, activation cost, tick rate, tiered duration and
 * cooldown tracks, named stat tracks, special branches and text lines. fromJson reads a JSON
 * object into the record, toTag and fromTag carry it through an NBT compound, and the nested
 * Track, StatTrack and SpecialBranch records repeat the same three-way pattern for their own
 * fields. The energy helpers all start from activationCost and from the duration or cooldown track
 * value at a tier, converting seconds to ticks at 20 per second. Instances are immutable, and the
 * with-methods return modified copies.
 */
package com.zaldevia.sandevistan;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

/**
 * Slow strength is stored twice, as the fraction slowPct and as the whole percent slowPercent.
 * fromJson derives either one from the other when its key is absent, fromTag derives only slowPct
 * that way, and withSlowPct recomputes both together.
 */
public record SandevistanDescriptor(
        String variantId,
        String powerId,
        String itemId,
        double slowPct,
        int slowPercent,
        double activationCostPercent,
        int tickrate,
        Track duration,
        Track cooldown,
        List<StatTrack> stats,
        List<SpecialBranch> specialBranches,
        List<String> specialLines,
        String warning) {

    /**
     * Null lists become empty lists and a null warning becomes an empty string. The lists are
     * copied, so later changes to a caller's list do not reach the record, and every list accessor
     * returns a non-null unmodifiable list.
     */
    public SandevistanDescriptor {
        stats = List.copyOf(stats == null ? List.of() : stats);
        specialBranches = List.copyOf(specialBranches == null ? List.of() : specialBranches);
        specialLines = List.copyOf(specialLines == null ? List.of() : specialLines);
        warning = warning == null ? "" : warning;
    }

    /**
     * The three ids, the activation cost fraction and the duration and cooldown objects are read
     * through GsonHelper calls that take no default argument. tickrate is read with 20 passed as
     * its default and is then raised to at least 1. stats, specialBranches and specialLines are
     * read with an empty JsonArray passed as the default.
     */
    public static SandevistanDescriptor fromJson(JsonObject root) {
        String warning = "";
        // A key that is present but JSON-null is skipped here, so the warning stays the empty
        // string instead of reaching the GsonHelper read.
        if (root.has("warning") && !root.get("warning").isJsonNull()) {
            warning = GsonHelper.m_13851_(root, "warning", "");
        }

        return new SandevistanDescriptor(
                GsonHelper.m_13906_(root, "variantId"),
                GsonHelper.m_13906_(root, "powerId"),
                GsonHelper.m_13906_(root, "itemId"),
                resolveSlowPct(root),
                resolveSlowPercent(root),
                GsonHelper.m_144784_(root, "activationCostPercent"),
                Math.max(1, GsonHelper.m_13824_(root, "tickrate", 20)),
                Track.fromJson(GsonHelper.m_13930_(root, "duration")),
                Track.fromJson(GsonHelper.m_13930_(root, "cooldown")),
                readStats(root),
                readSpecialBranches(root),
                readStringArray(root, "specialLines"),
                warning);
    }

    /**
     * Writes every scalar, both tracks and the stats list, even when that list is empty.
     * specialBranches, specialLines and the warning are left out when empty or blank. The keys
     * match the ones fromTag reads.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("variantId", variantId);
        tag.m_128359_("powerId", powerId);
        tag.m_128359_("itemId", itemId);
        tag.m_128347_("slowPct", slowPct);
        tag.m_128405_("slowPercent", slowPercent);
        tag.m_128347_("activationCostPercent", activationCostPercent);
        tag.m_128405_("tickrate", tickrate);
        tag.m_128365_("duration", duration.toTag());
        tag.m_128365_("cooldown", cooldown.toTag());

        ListTag statList = new ListTag();
        for (StatTrack stat : stats) {
            statList.add(stat.toTag());
        }
        tag.m_128365_("stats", statList);

        if (!specialBranches.isEmpty()) {
            ListTag specialBranchList = new ListTag();
            for (SpecialBranch branch : specialBranches) {
                specialBranchList.add(branch.toTag());
            }
            tag.m_128365_("specialBranches", specialBranchList);
        }

        if (!specialLines.isEmpty()) {
            ListTag specialLineList = new ListTag();
            for (String line : specialLines) {
                specialLineList.add(StringTag.m_129297_(line));
            }
            tag.m_128365_("specialLines", specialLineList);
        }

        // isBlank drops whitespace-only warnings as well as empty ones, so such a warning does not
        // survive a toTag/fromTag round trip.
        if (!warning.isBlank()) {
            tag.m_128359_("warning", warning);
        }

        return tag;
    }

    /**
     * Rebuilds a descriptor from a compound shaped like toTag's output. List entries of the wrong
     * tag class are skipped and tickrate is raised to at least 1. When no double slowPct is
     * stored, slowPct falls back to slowPercent divided by 100, while slowPercent itself is taken
     * as stored.
     */
    public static SandevistanDescriptor fromTag(CompoundTag tag) {
        List<StatTrack> stats = new ArrayList<>();
        // Type id 10 is the NBT compound type, matching the compounds toTag writes for each stat.
        ListTag statList = tag.m_128437_("stats", 10);
        for (Tag entry : statList) {
            if (entry instanceof CompoundTag statTag) {
                stats.add(StatTrack.fromTag(statTag));
            }
        }

        List<SpecialBranch> specialBranches = new ArrayList<>();
        ListTag specialBranchList = tag.m_128437_("specialBranches", 10);
        for (Tag entry : specialBranchList) {
            if (entry instanceof CompoundTag specialBranchTag) {
                specialBranches.add(SpecialBranch.fromTag(specialBranchTag));
            }
        }

        List<String> specialLines = new ArrayList<>();
        // Type id 8 is the NBT string type, matching the StringTag entries toTag writes for
        // specialLines.
        ListTag specialLineList = tag.m_128437_("specialLines", 8);
        for (Tag entry : specialLineList) {
            specialLines.add(entry.m_7916_());
        }

        return new SandevistanDescriptor(
                tag.m_128461_("variantId"),
                tag.m_128461_("powerId"),
                tag.m_128461_("itemId"),
                resolveSlowPct(tag),
                tag.m_128451_("slowPercent"),
                tag.m_128459_("activationCostPercent"),
                Math.max(1, tag.m_128451_("tickrate")),
                Track.fromTag(tag.m_128469_("duration")),
                Track.fromTag(tag.m_128469_("cooldown")),
                stats,
                specialBranches,
                specialLines,
                tag.m_128461_("warning"));
    }

    /**
     * Scales maxCharge by activationCostPercent, rounds, and passes the result through
     * Mth.m_14045_ with 0 and maxCharge as bounds. For example, maxCharge 1000 at 0.25 rounds to
     * 250 before that call.
     */
    public int activationCost(int maxCharge) {
        return Mth.m_14045_((int) Math.round(maxCharge * activationCostPercent), 0, maxCharge);
    }

    /**
     * Returns a copy with a new slow strength and derives the whole percent from the fraction so
     * the two agree. For example, 0.357 gives Math.round(35.7) = 36. Bounds of 0..1 and 0..100 are
     * passed to the Mth calls.
     */
    public SandevistanDescriptor withSlowPct(double slowPct) {
        double normalizedSlowPct = Mth.m_14008_(slowPct, 0.0D, 1.0D);
        int normalizedSlowPercent = Mth.m_14045_((int) Math.round(normalizedSlowPct * 100.0D), 0, 100);
        return new SandevistanDescriptor(
                variantId,
                powerId,
                itemId,
                normalizedSlowPct,
                normalizedSlowPercent,
                activationCostPercent,
                tickrate,
                duration,
                cooldown,
                stats,
                specialBranches,
                specialLines,
                warning);
    }

    /**
     * A null argument keeps the current track, so duration or cooldown can be replaced on its own.
     */
    public SandevistanDescriptor withDurationAndCooldown(Track duration, Track cooldown) {
        return new SandevistanDescriptor(
                variantId,
                powerId,
                itemId,
                slowPct,
                slowPercent,
                activationCostPercent,
                tickrate,
                duration == null ? this.duration : duration,
                cooldown == null ? this.cooldown : cooldown,
                stats,
                specialBranches,
                specialLines,
                warning);
    }

    /**
     * Spreads the energy left after paying the activation cost over the duration track's seconds
     * at the given tier, as a whole amount per tick. With maxCharge 1000, cost 200 and a 10-second
     * duration, 800 is spread over 200 ticks, which is 4 per tick. At 9.5 s it becomes 190 ticks
     * and ceil(4.21) = 5.
     */
    public int drainPerTick(int durationTier, int maxCharge) {
        int activationCost = activationCost(maxCharge);
        int energyAfterActivation = Math.max(0, maxCharge - activationCost);
        // Track values are in seconds; 20 ticks per second
        int timebaseTicks = Math.max(1, (int) Math.round(duration.valueAt(durationTier) * 20.0D));
        double baseDrainPerTick = (double) energyAfterActivation / (double) timebaseTicks;
        // Rounding up and the floor of 1 mean the drain is never zero, so the real active time can
        // come out a little shorter than the track value.
        return Math.max(1, (int) Math.ceil(baseDrainPerTick));
    }

    /**
     * Per-tick refill that goes from empty to maxCharge within the cooldown seconds at the given
     * tier, rounded up and at least 1. For example, maxCharge 1000 over 25 s is 500 ticks, giving
     * 2 per tick.
     */
    public int rechargePerTick(int cooldownTier, int maxCharge) {
        int cooldownTicks = Math.max(1, (int) Math.round(cooldown.valueAt(cooldownTier) * 20.0D));
        return Math.max(1, (int) Math.ceil((double) maxCharge / (double) cooldownTicks));
    }

    /**
     * Converts the charge into seconds at the current drain rate: 800 charge at 4 per tick is 200
     * ticks, or 10 s. Zero or negative charge returns 0 before dividing.
     */
    public double activeSecondsRemaining(int currentCharge, int durationTier, int maxCharge) {
        if (currentCharge <= 0) {
            return 0.0D;
        }
        return ((double) currentCharge / (double) drainPerTick(durationTier, maxCharge)) / 20.0D;
    }

    /**
     * Subtracts the activation cost first, giving how long an activation started from this charge
     * would run. For example, 1000 charge with cost 200 at 4 per tick gives 800 / 4 / 20 = 10 s.
     */
    public double usableSecondsFromCharge(int currentCharge, int durationTier, int maxCharge) {
        int availableCharge = Math.max(0, currentCharge - activationCost(maxCharge));
        if (availableCharge <= 0) {
            return 0.0D;
        }
        return ((double) availableCharge / (double) drainPerTick(durationTier, maxCharge)) / 20.0D;
    }

    /**
     * Time for the cooldown refill rate to reach the activation cost: cost 200, charge 150 and 2
     * per tick give 50 / 2 / 20 = 1.25 s. Any charge at or above the cost returns 0.
     */
    public double secondsUntilActivation(int currentCharge, int cooldownTier, int maxCharge) {
        int deficit = Math.max(0, activationCost(maxCharge) - currentCharge);
        if (deficit <= 0) {
            return 0.0D;
        }
        return ((double) deficit / (double) rechargePerTick(cooldownTier, maxCharge)) / 20.0D;
    }

    /**
     * Linear scan that returns the first stat whose id equals statId. A null, blank or unmatched
     * id returns null, and duplicate ids after the first are never returned.
     */
    @Nullable
    public StatTrack findStat(String statId) {
        if (statId == null || statId.isBlank()) {
            return null;
        }

        for (StatTrack stat : stats) {
            if (statId.equals(stat.id())) {
                return stat;
            }
        }
        return null;
    }

    /**
     * Elements that are not JSON objects are skipped rather than failing the whole read.
     */
    private static List<StatTrack> readStats(JsonObject root) {
        List<StatTrack> stats = new ArrayList<>();
        JsonArray statArray = GsonHelper.m_13832_(root, "stats", new JsonArray());
        for (JsonElement element : statArray) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            stats.add(StatTrack.fromJson(element.getAsJsonObject()));
        }
        return stats;
    }

    /**
     * Applies the same skipping rule as readStats to specialBranches entries.
     */
    private static List<SpecialBranch> readSpecialBranches(JsonObject root) {
        List<SpecialBranch> specialBranches = new ArrayList<>();
        JsonArray specialBranchArray = GsonHelper.m_13832_(root, "specialBranches", new JsonArray());
        for (JsonElement element : specialBranchArray) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            specialBranches.add(SpecialBranch.fromJson(element.getAsJsonObject()));
        }
        return specialBranches;
    }

    /**
     * Keeps only string primitives, so numbers, booleans, nulls and nested values in the array are
     * dropped silently.
     */
    private static List<String> readStringArray(JsonObject root, String key) {
        List<String> values = new ArrayList<>();
        JsonArray array = GsonHelper.m_13832_(root, key, new JsonArray());
        for (JsonElement element : array) {
            if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                continue;
            }
            values.add(element.getAsString());
        }
        return values;
    }

    /**
     * Prefers an explicit slowPct key. Otherwise it uses slowPercent, read with 0 as its default
     * and divided by 100, so 35 becomes 0.35. The result goes through Mth.m_14008_ with bounds 0
     * and 1.
     */
    private static double resolveSlowPct(JsonObject root) {
        if (root.has("slowPct")) {
            return Mth.m_14008_(GsonHelper.m_144784_(root, "slowPct"), 0.0D, 1.0D);
        }
        return Mth.m_14008_((double) GsonHelper.m_13824_(root, "slowPercent", 0) / 100.0D, 0.0D, 1.0D);
    }

    /**
     * Prefers an explicit slowPercent key. Otherwise it rounds the resolved fraction, so slowPct
     * 0.357 becomes 36. When both keys are present, each is read on its own and they are not
     * compared.
     */
    private static int resolveSlowPercent(JsonObject root) {
        if (root.has("slowPercent")) {
            return Mth.m_14045_(GsonHelper.m_13927_(root, "slowPercent"), 0, 100);
        }
        return Mth.m_14045_((int) Math.round(resolveSlowPct(root) * 100.0D), 0, 100);
    }

    /**
     * NBT counterpart of the JSON resolver: type id 6 checks for a stored double slowPct, and
     * otherwise slowPercent / 100 is used.
     */
    private static double resolveSlowPct(CompoundTag tag) {
        if (tag.m_128425_("slowPct", 6)) {
            return Mth.m_14008_(tag.m_128459_("slowPct"), 0.0D, 1.0D);
        }
        return Mth.m_14008_((double) tag.m_128451_("slowPercent") / 100.0D, 0.0D, 1.0D);
    }

    /**
     * Tiered numeric series where values holds one entry per tier and tierCount caps the reachable
     * index. decimals and suffix are carried unchanged through every conversion.
     */
    public record Track(int tierCount, int decimals, String suffix, List<Double> values) {
        public Track {
            values = List.copyOf(values == null ? List.of() : values);
            suffix = suffix == null ? "" : suffix;
        }

        /**
         * values is read with GsonHelper.m_13933_, which takes no default, unlike
         * SpecialBranch.fromJson. Non-numeric entries are dropped by readValues, and negative
         * tierCount and decimals are raised to 0.
         */
        public static Track fromJson(JsonObject root) {
            return new Track(
                    Math.max(0, GsonHelper.m_13824_(root, "tierCount", 0)),
                    Math.max(0, GsonHelper.m_13824_(root, "decimals", 0)),
                    GsonHelper.m_13851_(root, "suffix", ""),
                    readValues(GsonHelper.m_13933_(root, "values")));
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("tierCount", tierCount);
            tag.m_128405_("decimals", decimals);
            tag.m_128359_("suffix", suffix);
            ListTag valuesTag = new ListTag();
            for (Double value : values) {
                valuesTag.add(DoubleTag.m_128500_(value));
            }
            tag.m_128365_("values", valuesTag);
            return tag;
        }

        /**
         * Skips non-double entries and raises negative counts to 0, mirroring fromJson.
         */
        public static Track fromTag(CompoundTag tag) {
            List<Double> values = new ArrayList<>();
            ListTag valuesTag = tag.m_128437_("values", 6);
            for (Tag valueTag : valuesTag) {
                if (valueTag instanceof DoubleTag doubleTag) {
                    values.add(doubleTag.m_7061_());
                }
            }
            return new Track(
                    Math.max(0, tag.m_128451_("tierCount")),
                    Math.max(0, tag.m_128451_("decimals")),
                    tag.m_128461_("suffix"),
                    values);
        }

        /**
         * The constructor copies the new list, so the caller may keep changing its own.
         */
        public Track withValues(List<Double> values) {
            return new Track(tierCount, decimals, suffix, values);
        }

        /**
         * The upper bound passed to the Mth call is min(tierCount, last index). With tierCount 3
         * and five values it is 3, and with tierCount 0 it is 0, so only values[0] is reachable.
         * An empty list yields 0.0.
         */
        public double valueAt(int tier) {
            if (values.isEmpty()) {
                return 0.0D;
            }

            int maxIndex = Math.min(tierCount, values.size() - 1);
            int resolvedTier = Mth.m_14045_(tier, 0, Math.max(0, maxIndex));
            return values.get(resolvedTier);
        }
    }

    /**
     * A named per-tier value found through findStat, laid out like Track plus an id and a label.
     */
    public record StatTrack(
            String id,
            String label,
            int decimals,
            String suffix,
            int tierCount,
            List<Double> values) {
        /**
         * Only label, suffix and values are defaulted; id is kept as given.
         */
        public StatTrack {
            label = label == null ? "" : label;
            suffix = suffix == null ? "" : suffix;
            values = List.copyOf(values == null ? List.of() : values);
        }

        /**
         * id is read without a default argument, while label and suffix default to empty strings.
         */
        public static StatTrack fromJson(JsonObject root) {
            return new StatTrack(
                    GsonHelper.m_13906_(root, "id"),
                    GsonHelper.m_13851_(root, "label", ""),
                    Math.max(0, GsonHelper.m_13824_(root, "decimals", 0)),
                    GsonHelper.m_13851_(root, "suffix", ""),
                    Math.max(0, GsonHelper.m_13824_(root, "tierCount", 0)),
                    readValues(GsonHelper.m_13933_(root, "values")));
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("id", id);
            tag.m_128359_("label", label);
            tag.m_128405_("decimals", decimals);
            tag.m_128359_("suffix", suffix);
            tag.m_128405_("tierCount", tierCount);
            ListTag valuesTag = new ListTag();
            for (Double value : values) {
                valuesTag.add(DoubleTag.m_128500_(value));
            }
            tag.m_128365_("values", valuesTag);
            return tag;
        }

        /**
         * Applies the same value filtering and lower bounds as Track.fromTag.
         */
        public static StatTrack fromTag(CompoundTag tag) {
            List<Double> values = new ArrayList<>();
            ListTag valuesTag = tag.m_128437_("values", 6);
            for (Tag valueTag : valuesTag) {
                if (valueTag instanceof DoubleTag doubleTag) {
                    values.add(doubleTag.m_7061_());
                }
            }
            return new StatTrack(
                    tag.m_128461_("id"),
                    tag.m_128461_("label"),
                    Math.max(0, tag.m_128451_("decimals")),
                    tag.m_128461_("suffix"),
                    Math.max(0, tag.m_128451_("tierCount")),
                    values);
        }

        /**
         * Uses the same tier bounding as Track.valueAt, with min(tierCount, size - 1) as the upper
         * limit.
         */
        public double valueAt(int tier) {
            if (values.isEmpty()) {
                return 0.0D;
            }

            int maxIndex = Math.min(tierCount, values.size() - 1);
            int resolvedTier = Mth.m_14045_(tier, 0, Math.max(0, maxIndex));
            return values.get(resolvedTier);
        }
    }

    public record SpecialBranch(
            String id,
            String effectType,
            boolean baseActive,
            int tierCount,
            List<Double> values) {
        /**
         * Unlike StatTrack, id is defaulted to an empty string here too.
         */
        public SpecialBranch {
            id = id == null ? "" : id;
            effectType = effectType == null ? "" : effectType;
            values = List.copyOf(values == null ? List.of() : values);
        }

        /**
         * Every read here passes a default, including an empty array for values. An empty JSON
         * object therefore yields a branch with baseActive false and no values.
         */
        public static SpecialBranch fromJson(JsonObject root) {
            return new SpecialBranch(
                    GsonHelper.m_13851_(root, "id", ""),
                    GsonHelper.m_13851_(root, "effectType", ""),
                    GsonHelper.m_13855_(root, "baseActive", false),
                    Math.max(0, GsonHelper.m_13824_(root, "tierCount", 0)),
                    readValues(GsonHelper.m_13832_(root, "values", new JsonArray())));
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("id", id);
            tag.m_128359_("effectType", effectType);
            tag.m_128379_("baseActive", baseActive);
            tag.m_128405_("tierCount", tierCount);
            ListTag valuesTag = new ListTag();
            for (Double value : values) {
                valuesTag.add(DoubleTag.m_128500_(value));
            }
            tag.m_128365_("values", valuesTag);
            return tag;
        }

        public static SpecialBranch fromTag(CompoundTag tag) {
            List<Double> values = new ArrayList<>();
            ListTag valuesTag = tag.m_128437_("values", 6);
            for (Tag valueTag : valuesTag) {
                if (valueTag instanceof DoubleTag doubleTag) {
                    values.add(doubleTag.m_7061_());
                }
            }
            return new SpecialBranch(
                    tag.m_128461_("id"),
                    tag.m_128461_("effectType"),
                    tag.m_128471_("baseActive"),
                    Math.max(0, tag.m_128451_("tierCount")),
                    values);
        }

        /**
         * With baseActive, tier n reads values[n]. Without it, tier 0 or below gives 0.0 and tier
         * n reads values[n - 1]. For values [2, 4, 6] at tier 1 that is 4 with baseActive and 2
         * without. The upper bound is the last value index, not tierCount.
         */
        public double resolvedValue(int unlockedTier) {
            if (values.isEmpty()) {
                return 0.0D;
            }

            if (baseActive) {
                int index = Mth.m_14045_(unlockedTier, 0, values.size() - 1);
                return values.get(index);
            }

            if (unlockedTier <= 0) {
                return 0.0D;
            }

            int index = Mth.m_14045_(unlockedTier - 1, 0, values.size() - 1);
            return values.get(index);
        }
    }

    /**
     * Only numeric primitives are kept, so a string, boolean, null or nested entry is dropped
     * instead of aborting the read.
     */
    private static List<Double> readValues(JsonArray array) {
        List<Double> values = new ArrayList<>();
        for (JsonElement value : array) {
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
                continue;
            }
            values.add(value.getAsDouble());
        }
        return values;
    }

    /**
     * Rounds to the given decimals, then trims trailing zeros and a bare point. With 2 decimals,
     * 1.5 formats as "1.50" and becomes "1.5", while 2.0 goes from "2.00" to "2". With decimals 0
     * or less it returns the nearest whole number, so 2.6 gives "3".
     */
    public static String formatValue(double value, int decimals) {
        if (decimals <= 0) {
            double rounded = Math.round(value);
            return Integer.toString((int) rounded);
        }

        double scale = Math.pow(10.0D, decimals);
        double rounded = Math.round(value * scale) / scale;
        String pattern = "%." + decimals + "f";
        // Locale.ROOT fixes the decimal separator to a point, which the trailing-point pattern
        // below relies on.
        String text = String.format(Locale.ROOT, pattern, rounded);
        // Trimming runs only when decimals is positive, so whole-number output such as "100" from
        // the branch above keeps its zeros.
        return text.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
