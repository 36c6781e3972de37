/*
 * Computes a player's effective maximum cyberware capacity and stores it in the cyberware tag
 * inside the player's persistent data. A base value, held in the 160 to 320 range, is multiplied
 * by a tier multiplier and by one plus a temporary bonus. The tier comes from how many
 * capacity-upgrade abilities of the core power are unlocked, and the bonus comes from the
 * immunosuppression effect and the skeleton runtime. Every public entry that returns a capacity
 * goes through recomputeAndPersist, so even reading the value rewrites the base, tier cache, seen
 * flag, marker and max capacity keys.
 */
package com.zaldevia.cyberware;

import com.zaldevia.registry.CyberpunkEffects;
import com.zaldevia.sandevistan.SandevistanPalladiumBridge;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class CyberwareCapacityService {
    public static final String MAX_CAPACITY_KEY = "max_capacity";
    public static final String MAX_CAPACITY_BASE_KEY = "max_capacity_base";
    public static final String TIER_CACHE_KEY = "capacity_upgrade_tier_cache";
    public static final String UPGRADE_SEEN_KEY = "capacity_upgrade_seen";
    public static final String MARKER_KEY = "capacity_upgrade_marker";
    public static final int DEFAULT_BASE = 260;
    public static final int BASE_MIN = 160;
    public static final int BASE_MAX = 320;
    public static final int SANITY_LIMIT = 10_000;

    private static final ResourceLocation CORE_POWER_ID = ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberware");
    private static final String[] TIER_ABILITY_IDS = new String[]{
        "cyberware_capacity_1",
        "cyberware_capacity_2",
        "cyberware_capacity_3",
        "cyberware_capacity_4",
        "cyberware_capacity_5"
    };
    /**
     * Indexed by tier: entry 0 applies with no upgrade and entries 1 to 5 match the five ability
     * ids, so this array has one more entry than TIER_ABILITY_IDS.
     */
    private static final double[] TIER_MULTIPLIERS = new double[]{1.0D, 1.08D, 1.16D, 1.25D, 1.35D, 1.50D};
    private static final double INMUNOSUPRESION_BASE_BONUS = 0.30D;
    private static final double INMUNOSUPRESION_PER_LEVEL = 0.10D;

    private CyberwareCapacityService() {
    }

    /**
     * Not a pure read: it recomputes and writes all capacity keys before returning.
     */
    public static int getEffectiveMaxCapacity(ServerPlayer player) {
        return recomputeAndPersist(player);
    }

    public static int recomputeAndPersist(Player player) {
        // Returns the default without touching any tag when there is no player or the level's
        // f_46443_ flag is set.
        if (player == null || player.m_9236_().f_46443_) {
            return DEFAULT_BASE;
        }

        CompoundTag persistent = player.getPersistentData();
        CompoundTag cyberware = CyberwareStore.getOrCreateCyberwareTag(persistent);
        return applyCapacity(player, persistent, cyberware);
    }

    public static int rollRandomBase(@Nullable RandomSource random) {
        if (random == null) {
            return DEFAULT_BASE;
        }

        // Adds to BASE_MIN a draw bounded by the span 320 - 160 + 1 = 161.
        return BASE_MIN + random.m_188503_(BASE_MAX - BASE_MIN + 1);
    }

    public static int getStoredProfileBase(Player player) {
        if (player == null || player.m_9236_().f_46443_) {
            return 0;
        }

        CompoundTag persistent = player.getPersistentData();
        // The profile base in the top-level persistent data wins; values outside 0 to 10000 become
        // 0 and then fail the range check.
        int profileRaw = sanitizeCapacity(persistent.m_128451_("cyberware_capacity_profile_base"), 0);
        if (isValidBase(profileRaw)) {
            return profileRaw;
        }

        // Falls back to the base in the cyberware tag without creating that tag; a result of 0
        // means no valid base is stored anywhere.
        CompoundTag cyberware = CyberwareStore.getCyberwareTag(persistent);
        if (cyberware != null) {
            int rawBase = sanitizeCapacity(cyberware.m_128451_(MAX_CAPACITY_BASE_KEY), 0);
            if (isValidBase(rawBase)) {
                return rawBase;
            }
        }

        return 0;
    }

    public static int setProfileBase(Player player, int base) {
        if (player == null || player.m_9236_().f_46443_) {
            return DEFAULT_BASE;
        }

        // Out-of-range input is clamped, so 400 is stored as 320 and 100 as 160, in both places,
        // before capacity is recomputed from it.
        int clampedBase = clampBase(base);
        CompoundTag persistent = player.getPersistentData();
        persistent.m_128405_("cyberware_capacity_profile_base", clampedBase);

        CompoundTag cyberware = CyberwareStore.getOrCreateCyberwareTag(persistent);
        cyberware.m_128405_(MAX_CAPACITY_BASE_KEY, clampedBase);
        return recomputeAndPersist(player);
    }

    public static int rollRandomProfileBase(Player player) {
        if (player == null || player.m_9236_().f_46443_) {
            return DEFAULT_BASE;
        }

        // Goes through setProfileBase, so the rolled base replaces any stored one and capacity is
        // recomputed at once.
        return setProfileBase(player, rollRandomBase(player.m_217043_()));
    }

    public static int resolveUnlockedCapacityTier(@Nullable LivingEntity entity) {
        // A result of -1 means the tier could not be resolved; applyCapacity then falls back to
        // its cached tier.
        if (entity == null || entity.m_9236_() == null || entity.m_9236_().f_46443_) {
            return -1;
        }

        Power power = PowerManager.getInstance(entity.m_9236_()).getPower(CORE_POWER_ID);
        if (power == null) {
            return -1;
        }

        PowerHandler handler = PowerManager.getPowerHandler(entity).orElse(null);
        if (handler == null) {
            // Sem handler de poderes, usa apenas o tier guardado.
            return resolveStoredCapacityTier(entity);
        }

        int holderTier = resolveTierFromHolder(handler.getPowerHolder(power));
        int storedTier = resolveStoredCapacityTier(entity);
        // Takes the higher of the live ability count and the tier the bridge reports, so either
        // source can raise the result.
        return Math.max(holderTier, storedTier);
    }

    private static int resolveTierFromHolder(@Nullable IPowerHolder holder) {
        if (holder == null) {
            return -1;
        }

        // Counts consecutive unlocked tiers from the first. With tiers 1, 2 and 4 unlocked the
        // result is 2, because the loop stops at the first locked or missing ability.
        int tier = 0;
        for (int index = 0; index < TIER_ABILITY_IDS.length; index++) {
            AbilityInstance ability = holder.getAbilities().get(TIER_ABILITY_IDS[index]);
            if (!isUnlocked(ability)) {
                break;
            }
            tier = index + 1;
        }
        return tier;
    }

    private static int resolveStoredCapacityTier(@Nullable LivingEntity entity) {
        return SandevistanPalladiumBridge.getUnlockedTier(entity, CORE_POWER_ID.toString(), "cyberware_capacity_", TIER_ABILITY_IDS.length);
    }

    /**
     * The tier must be known first, because resolveBaseCapacity may infer a base by dividing the
     * stored capacity by these same multipliers.
     */
    private static int applyCapacity(Player player, CompoundTag persistent, CompoundTag cyberware) {
        int resolvedTier = resolveUnlockedCapacityTier(player);
        // A resolved tier is cached; when resolution fails, the cached value is used, clamped to 0
        // to 5.
        int tier = resolvedTier >= 0 ? resolvedTier : clampTier(cyberware.m_128451_(TIER_CACHE_KEY));

        if (resolvedTier >= 0) {
            cyberware.m_128405_(TIER_CACHE_KEY, tier);
        }
        if (tier > 0) {
            // The seen flag is only set here and never cleared, once any tier above 0 is in
            // effect.
            cyberware.m_128405_(UPGRADE_SEEN_KEY, 1);
        }

        double tierMultiplier = TIER_MULTIPLIERS[clampTier(tier)];
        double temporaryBonusMultiplier = resolveTemporaryBonusMultiplier(player);

        int baseCapacity = resolveBaseCapacity(player, persistent, cyberware, tierMultiplier, temporaryBonusMultiplier);
        // Worked example: base 260, tier 2 (1.16) and immunosuppression at amplifier 0 (0.30) give
        // floor(260 * 1.16 * 1.30) = floor(392.08) = 392. The result is kept between 1 and 10000.
        int effectiveCapacity = Math.max(1, Math.min(
            SANITY_LIMIT,
            (int) Math.floor(baseCapacity * tierMultiplier * (1.0D + temporaryBonusMultiplier))
        ));

        if (cyberware.m_128451_(MAX_CAPACITY_KEY) != effectiveCapacity) {
            cyberware.m_128405_(MAX_CAPACITY_KEY, effectiveCapacity);
        }

        // The marker records the inputs and the result, for example 260|2|0.300|392; Locale.ROOT
        // keeps the decimal separator a dot.
        cyberware.m_128359_(MARKER_KEY, baseCapacity + "|" + tier + "|"
            + String.format(Locale.ROOT, "%.3f", temporaryBonusMultiplier) + "|" + effectiveCapacity);

        CyberwareStore.putCyberwareTag(persistent, cyberware);
        return effectiveCapacity;
    }

    /**
     * Chooses the base in priority order: the persistent profile base, then the cyberware tag
     * base, then a base inferred from the stored max, then a random roll. The result is clamped
     * and written to each place where it differs.
     */
    private static int resolveBaseCapacity(
        Player player,
        CompoundTag persistent,
        CompoundTag cyberware,
        double tierMultiplier,
        double temporaryBonusMultiplier
    ) {
        int currentMax = sanitizeCapacity(cyberware.m_128451_(MAX_CAPACITY_KEY), 0);
        int rawBase = sanitizeCapacity(cyberware.m_128451_(MAX_CAPACITY_BASE_KEY), 0);
        int base = isValidBase(rawBase) ? rawBase : 0;

        int profileRaw = sanitizeCapacity(persistent.m_128451_("cyberware_capacity_profile_base"), 0);
        int profileBase = isValidBase(profileRaw) ? profileRaw : 0;

        // A valid tag base fills in for a missing profile base.
        if (!isValidBase(profileBase) && isValidBase(base)) {
            profileBase = base;
        }

        // Sem base valida guardada, deduz a base a partir da capacidade atual.
        if (!isValidBase(profileBase) && currentMax >= BASE_MIN) {
            // Only reached when the stored max is at least 160. For example, 392 with tier
            // multiplier 1.16 and bonus 0.30 gives floor(392 / 1.508) = 259.
            profileBase = inferBaseFromCurrentMax(currentMax, tierMultiplier, temporaryBonusMultiplier);
        }

        if (!isValidBase(profileBase)) {
            // Last resort when nothing usable is stored.
            profileBase = rollRandomBase(player.m_217043_());
        }

        // Also bounds an inferred value, which can fall outside 160 to 320; a stored max of 5000
        // at tier 0 with no bonus becomes 320.
        profileBase = clampBase(profileBase);
        if (persistent.m_128451_("cyberware_capacity_profile_base") != profileBase) {
            persistent.m_128405_("cyberware_capacity_profile_base", profileBase);
        }
        if (base != profileBase) {
            cyberware.m_128405_(MAX_CAPACITY_BASE_KEY, profileBase);
        }

        return profileBase;
    }

    /**
     * The bonuses add up, so immunosuppression and the skeleton bonus stack before being applied
     * as a single (1 + bonus) factor.
     */
    private static double resolveTemporaryBonusMultiplier(Player player) {
        double bonus = 0.0D;

        // Efeito de inmunossupressores (escala com nivel).
        if (player.m_21023_(CyberpunkEffects.INMUNOSUPRESION.get())) {
            int amplifier = 0;
            MobEffectInstance effectInstance = player.m_21124_(CyberpunkEffects.INMUNOSUPRESION.get());
            if (effectInstance != null) {
                // Negative values are treated as 0; amplifier 2 gives 0.30 + 0.20 = 0.50.
                amplifier = Math.max(0, effectInstance.m_19564_());
            }

            bonus += INMUNOSUPRESION_BASE_BONUS + (amplifier * INMUNOSUPRESION_PER_LEVEL);
        }

        // The skeleton bonus is only added for server players.
        if (player instanceof ServerPlayer serverPlayer) {
            bonus += SkeletonCyberwareRuntime.getCapacityBonusMultiplier(serverPlayer);
        }

        return bonus;
    }

    private static boolean isUnlocked(@Nullable AbilityInstance ability) {
        return ability != null && ability.isUnlocked();
    }

    /**
     * Caps a tier to a valid TIER_MULTIPLIERS index, so a cached 9 becomes 5 and -1 becomes 0.
     */
    private static int clampTier(int tier) {
        if (tier < 0) {
            return 0;
        }
        return Math.min(tier, TIER_MULTIPLIERS.length - 1);
    }

    private static boolean isValidBase(int value) {
        return value >= BASE_MIN && value <= BASE_MAX;
    }

    private static int clampBase(int value) {
        return Math.max(BASE_MIN, Math.min(BASE_MAX, value));
    }

    /**
     * Values outside 0 to 10000 are replaced by the fallback, which every caller here passes as 0.
     */
    private static int sanitizeCapacity(int value, int fallback) {
        if (value < 0 || value > SANITY_LIMIT) {
            return fallback;
        }
        return value;
    }

    private static int inferBaseFromCurrentMax(int currentMax, double tierMultiplier, double temporaryBonusMultiplier) {
        if (currentMax <= 0) {
            return 0;
        }

        // Keeps the divisor positive and the bonus non-negative, so the division never uses zero.
        double safeTierMultiplier = tierMultiplier > 0.0D ? tierMultiplier : 1.0D;
        double safeTemporaryBonus = Math.max(0.0D, temporaryBonusMultiplier);
        double denominator = safeTierMultiplier * (1.0D + safeTemporaryBonus);
        if (denominator <= 0.0D) {
            denominator = 1.0D;
        }

        // The result is floored and held between 1 and 10000.
        return Math.max(1, Math.min(SANITY_LIMIT, (int) Math.floor(currentMax / denominator)));
    }

}
