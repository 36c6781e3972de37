/*
 * Applies skeleton-slot cyberware effects to server-side players by reacting to Forge events, and
 * exposes helpers that other cyberware runtimes call. Each handler first reads the player's
 * installed skeleton item ids, which are cached per level time in a per-player RuntimeState held
 * in STATES. It then reads unlocked ability tiers through SandevistanPalladiumBridge to pick
 * numbers from small tables. The end-phase player tick counts timers down and rewrites three
 * attribute modifiers, while damage, heal, fall, jump, knockback and effect events scale amounts
 * in place. Timers set by one handler, such as booster stacks or the spring rebound window, are
 * read by later handlers, so results depend on the order of events across ticks.
 */
package com.zaldevia.cyberware;

import com.zaldevia.gorilla.GorillaArmsRuntime;
import com.zaldevia.registry.CyberpunkEffects;
import com.zaldevia.sandevistan.SandevistanPalladiumBridge;
import com.zaldevia.sandevistan.SandevistanStateUtil;
import com.zaldevia.util.CyberwareDataUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Objective;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkeletonCyberwareRuntime {

    /**
     * Item ids are kept namespaced and lower-case because every lookup compares against
     * normalize(), which lower-cases with Locale.ROOT.
     */
    public static final String TITANIUM_BONES = "project_zaldevia:titanium_bones";

    public static final String BIONIC_JOINTS = "project_zaldevia:bionic_joints";

    public static final String DENSE_MARROW = "project_zaldevia:dense_marrow";

    public static final String EPIMORPHIC_SKELETON = "project_zaldevia:epimorphic_skeleton";

    public static final String KINETIC_FRAME = "project_zaldevia:kinetic_frame";

    public static final String PARA_BELLUM = "project_zaldevia:para_bellum";

    public static final String RARA_AVIS = "project_zaldevia:rara_avis";

    public static final String SCAR_COALESCER = "project_zaldevia:scar_coalescer";

    public static final String SCARAB = "project_zaldevia:scarab";

    public static final String SPRING_JOINTS = "project_zaldevia:spring_joints";

    public static final String UNIVERSAL_BOOSTER = "project_zaldevia:universal_booster";

    public static final String HOLLOW_BONES = "project_zaldevia:hollow_bones";

    /**
     * Membership here decides which ids getInstalledSkeletons keeps and which ids isSkeletonItemId
     * accepts. A constant declared above but left out of this set would have no effect in any
     * handler.
     */
    private static final Set<String> SKELETON_IDS = Set.of(
            TITANIUM_BONES,
            BIONIC_JOINTS,
            DENSE_MARROW,
            EPIMORPHIC_SKELETON,
            KINETIC_FRAME,
            PARA_BELLUM,
            RARA_AVIS,
            SCAR_COALESCER,
            SCARAB,
            SPRING_JOINTS,
            UNIVERSAL_BOOSTER,
            HOLLOW_BONES
    );

    /**
     * Ids that isHardIncompatible refuses to pair with HOLLOW_BONES. The check only looks at pairs
     * where one side is HOLLOW_BONES, so ids in this set never conflict with one another.
     */
    private static final Set<String> HOLLOW_CONFLICT_IDS = Set.of(
            TITANIUM_BONES,
            DENSE_MARROW,
            RARA_AVIS
    );

    private static final Set<String> DEFENSIVE_PRESSURE_IDS = Set.of(
            "project_zaldevia:pain_editor",
            "project_zaldevia:chitin",
            RARA_AVIS,
            PARA_BELLUM,
            SCAR_COALESCER,
            SCARAB,
            SPRING_JOINTS,
            UNIVERSAL_BOOSTER,
            "project_zaldevia:subdermal_armor",
            "project_zaldevia:countershell",
            "project_zaldevia:proxishield",
            "project_zaldevia:peripheral_inverse"
    );

    /**
     * Per-player runtime state keyed by UUID. A ConcurrentHashMap lets any handler call
     * computeIfAbsent on it. Most entry points create entries lazily, and only onPlayerTick
     * removes them, when the player has no skeleton ware.
     */
    private static final Map<UUID, RuntimeState> STATES = new ConcurrentHashMap<>();

    /**
     * Fixed modifier ids let upsertModifier and clearAttribute find and remove the modifier added
     * on an earlier tick, so the bonus is replaced rather than stacked on itself.
     */
    private static final UUID SPEED_MODIFIER_ID = UUID.fromString("57a64a71-1abd-4db6-8e5c-eda77cfbf3c1");

    private static final UUID MAX_HEALTH_MODIFIER_ID = UUID.fromString("a6ff1631-dfee-4a7d-8e90-c7929edaf321");

    private static final UUID KNOCKBACK_RESISTANCE_MODIFIER_ID = UUID.fromString("1fe3ef5b-6634-47cf-b670-4f5ea1769d7d");

    private static final String SPEED_MODIFIER_NAME = "project_zaldevia_skeleton_speed";

    private static final String MAX_HEALTH_MODIFIER_NAME = "project_zaldevia_skeleton_health";

    private static final String KNOCKBACK_MODIFIER_NAME = "project_zaldevia_skeleton_knockback";

    /**
     * Combat tag length of 160 ticks. tagCombat sets combatTaggedUntil to at least the current
     * level time plus this value.
     */
    private static final int COMBAT_TAG_TICKS = 8 * 20;

    /**
     * Base booster window of 100 ticks. triggerUniversalBooster adds 20 ticks per extended_flow
     * tier, giving 100, 120 or 140 ticks.
     */
    private static final int UNIVERSAL_BASE_DURATION_TICKS = 5 * 20;

    /**
     * How long densePressureTicks stays positive after a saturation burn. While it is positive,
     * adjustCyberpsychosisPressure adds 26.
     */
    private static final int DENSE_PRESSURE_TICKS = 4 * 20;

    /**
     * Window opened by each booster trigger. While it is open, adjustCyberpsychosisPressure adds
     * 55.
     */
    private static final int UNIVERSAL_PRESSURE_SPIKE_TICKS = 3 * 20;

    /**
     * Momentum window lengths that resolveKineticMomentumDurationTicks picks for tiers 1 to 3: 60,
     * 120 and 200 ticks.
     */
    private static final int MOMENTUM_RECOVERY_TICKS_TIER_1 = 3 * 20;

    private static final int MOMENTUM_RECOVERY_TICKS_TIER_2 = 6 * 20;

    private static final int MOMENTUM_RECOVERY_TICKS_TIER_3 = 10 * 20;

    /**
     * Speed buff length granted by a landing with an original fall distance of 4.0 or more, when
     * Hollow Bones and Bionic Joints are both installed and soft_landing is unlocked.
     */
    private static final int LANDING_SPEED_TICKS = 2 * 20;

    /**
     * Rebound window opened by an incoming hit of 7 or more. A jump inside it spends the window
     * and opens the 160-tick fall bonus window.
     */
    private static final int SPRING_REBOUND_TICKS = 5 * 20;

    /**
     * Counterweight window opened when a Scarab crouch of 20 or more ticks is released. The next
     * outgoing hit spends it.
     */
    private static final int COUNTERWEIGHT_TICKS = 3 * 20;

    /**
     * Size of a heal, taken alone or summed within one second of level time, that counts as strong
     * enough to trigger the Universal Booster.
     */
    private static final double HEALING_IMPORTANT_THRESHOLD = 4.0D;

    private SkeletonCyberwareRuntime() {
    }

    /**
     * Acts only in the END phase and only for ServerPlayer instances. A player with no skeleton
     * ware loses all three modifiers and its state entry, so timers and caches start fresh after
     * the next install. Otherwise timers advance before modifiers are recomputed, so this tick's
     * buffs use counters that have already been decremented.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // The state is fetched before getInstalledSkeletons fills its install cache. The removal
        // below discards any timers that other handlers set while nothing was installed.
        RuntimeState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());
        Set<String> installed = getInstalledSkeletons(player);
        if (installed.isEmpty()) {
            clearAttribute(player, Attributes.f_22279_, SPEED_MODIFIER_ID);
            clearAttribute(player, Attributes.f_22276_, MAX_HEALTH_MODIFIER_ID);
            clearAttribute(player, Attributes.f_22278_, KNOCKBACK_RESISTANCE_MODIFIER_ID);
            STATES.remove(player.m_20148_());
            return;
        }
        // tickState must run first because it refreshes scarabBrace, momentumRecoveryTicks and
        // speedBuffTicks, which the attribute pass reads.
        tickState(player, state, installed);
        applyAttributeState(player, state, installed);
    }

    /**
     * LOWEST priority means handlers at higher priorities have already changed the amount, so the
     * skeleton scaling works on their result. When both sides are skeleton-equipped players, the
     * defender's reductions run first and the attacker's multiplier then scales the reduced
     * amount. For example, 10 reduced to 5.52 becomes 6.62 with a Dense Marrow tier-0 attacker
     * (x1.20).
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Skips events whose level has f_46443_ set, and any amount that is zero or negative.
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer defender) {
            RuntimeState state = STATES.computeIfAbsent(defender.m_20148_(), ignored -> new RuntimeState());
            Set<String> installed = getInstalledSkeletons(defender);
            if (!installed.isEmpty()) {
                // Being hit tags the defender for combat, which adjustCyberpsychosisPressure
                // checks before adding the Rara Avis pressure.
                tagCombat(defender, state);
                applyIncomingDamage(defender, state, installed, event);
            }
        }

        // The attacker is whatever the source's m_7639_ returns. If that entity is also the
        // damaged player, both branches run on the same event.
        Entity attackerEntity = event.getSource().m_7639_();
        if (attackerEntity instanceof ServerPlayer attacker) {
            RuntimeState state = STATES.computeIfAbsent(attacker.m_20148_(), ignored -> new RuntimeState());
            Set<String> installed = getInstalledSkeletons(attacker);
            if (!installed.isEmpty()) {
                tagCombat(attacker, state);
                applyOutgoingDamage(attacker, state, installed, event);
            }
        }
    }

    /**
     * Multiplies the heal by 1 plus the Epimorphic bonus before recording it, so the booster sees
     * the boosted amount. For example, a heal of 3.0 at medical_compatibility tier 2 becomes 3.6.
     * Non-positive heals and players on a level with f_46443_ set are ignored.
     */
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }
        Set<String> installed = getInstalledSkeletons(player);
        if (installed.isEmpty()) {
            return;
        }
        RuntimeState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());

        if (installed.contains(EPIMORPHIC_SKELETON)) {
            event.setAmount(event.getAmount() * (float) (1.0D + resolveEpimorphicHealingBonus(player)));
        }

        if (installed.contains(UNIVERSAL_BOOSTER)) {
            recordHealingForUniversalBooster(player, state, event.getAmount());
        }
    }

    /**
     * Adjusts the fall in two independent steps. The fall-distance bonus is subtracted from the
     * distance, and the damage multiplier is scaled by 1 plus the summed fall modifier. For
     * example, distance 5.0 with Hollow Bones at featherweight_launch tier 1 becomes 3.5. Bionic
     * tier 0 (-0.25) plus Hollow tier 0 (-0.20) gives a factor of 0.55.
     */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
            return;
        }
        Set<String> installed = getInstalledSkeletons(player);
        if (installed.isEmpty()) {
            return;
        }
        RuntimeState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());

        float originalDistance = event.getDistance();
        double safeFallBonus = resolveSafeFallDistanceBonus(player, state, installed);
        if (safeFallBonus > 0.0D) {
            // Clamped at zero, so a large bonus cancels the fall instead of making the distance
            // negative.
            event.setDistance(Math.max(0.0F, originalDistance - (float) safeFallBonus));
        }

        float multiplier = event.getDamageMultiplier();
        // resolveFallDamageModifier is floored at -0.95 and its largest value is +0.25 from
        // Titanium Bones, so this factor stays between 0.05 and 1.25.
        multiplier *= (float) Math.max(0.0D, 1.0D + resolveFallDamageModifier(player, installed));
        event.setDamageMultiplier(multiplier);

        // Landing triggers test the distance taken before the subtraction above, so a shortened or
        // cancelled fall still counts as a 4.0+ landing.
        if (originalDistance >= 4.0F) {
            if (installed.contains(BIONIC_JOINTS)
                    && unlocked(player, BIONIC_JOINTS, "reinforced_landing")) {
                GorillaArmsRuntime.grantExternalFury(player, 70);
            }

            if (installed.contains(HOLLOW_BONES)
                    && installed.contains(BIONIC_JOINTS)
                    && tier(player, HOLLOW_BONES, "soft_landing_", 2) > 0) {
                state.speedBuffTicks = Math.max(state.speedBuffTicks, LANDING_SPEED_TICKS);
            }
        }
    }

    /**
     * Scales only the second component of the current movement vector after the jump. Bonuses add
     * onto a base of 1.0. For example, Hollow featherweight_launch tier 0 (0.15) plus a primed
     * Spring rebound at tier 2 (0.15) multiplies it by 1.30.
     */
    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
            return;
        }
        Set<String> installed = getInstalledSkeletons(player);
        if (installed.isEmpty()) {
            return;
        }
        RuntimeState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());

        double multiplier = 1.0D;
        if (installed.contains(HOLLOW_BONES)) {
            multiplier += resolveHollowJumpBonus(player);
        }
        // A jump spends the rebound window. It adds 0.10, or 0.15 at impact_rebound tier 2 or
        // higher, and opens a 160-tick window that resolveSafeFallDistanceBonus reads.
        if (installed.contains(SPRING_JOINTS) && state.springReboundTicks > 0) {
            int reboundTier = tier(player, SPRING_JOINTS, "impact_rebound_", 2);
            multiplier += reboundTier >= 2 ? 0.15D : 0.10D;
            state.springReboundTicks = 0;
            state.springReboundFallBonusTicks = Math.max(state.springReboundFallBonusTicks, 8 * 20);
        }

        // Movement is only rewritten, and f_19864_ set, when at least one bonus applied.
        if (multiplier > 1.0D) {
            Vec3 movement = player.m_20184_();
            player.m_20334_(movement.f_82479_, movement.f_82480_ * multiplier, movement.f_82481_);
            player.f_19864_ = true;
        }
    }

    /**
     * Multiplies knockback strength by one fixed factor per installed piece and needs no runtime
     * state. For example, Bionic joint_stability tier 0 (0.90), Spring Joints (0.92) and Hollow
     * Bones (1.15) give 0.9522, so strength 1.0 becomes about 0.95.
     */
    @SubscribeEvent
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
            return;
        }
        Set<String> installed = getInstalledSkeletons(player);
        if (installed.isEmpty()) {
            return;
        }

        double multiplier = 1.0D;
        if (installed.contains(BIONIC_JOINTS)) {
            multiplier *= Math.max(0.0D, 1.0D - resolveBionicKnockbackStrengthReduction(player));
        }
        if (installed.contains(SPRING_JOINTS)) {
            multiplier *= 0.92D;
        }
        if (installed.contains(HOLLOW_BONES)) {
            multiplier *= 1.15D;
        }

        event.setStrength((float) Math.max(0.0D, event.getStrength() * multiplier));
    }

    /**
     * Denies only the BLEED effect, and only with Scar Coalescer at emergency_coagulation tier 2
     * or higher and a health ratio at or below 0.30. Every other effect or case leaves the result
     * untouched. tickState strips an existing BLEED under the same condition.
     */
    @SubscribeEvent
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
            return;
        }
        MobEffectInstance effect = event.getEffectInstance();
        if (effect == null || effect.m_19544_() != CyberpunkEffects.BLEED.get()) {
            return;
        }

        Set<String> installed = getInstalledSkeletons(player);
        if (!installed.contains(SCAR_COALESCER)) {
            return;
        }

        boolean emergencyBlock = tier(player, SCAR_COALESCER, "emergency_coagulation_", 2) >= 2
                && healthRatio(player) <= 0.30D;
        if (emergencyBlock) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Normalizes before the lookup, so ids that differ only in letter case, or in whatever
     * CyberwareDataUtil.normalizeItemId changes, still match.
     */
    public static boolean isSkeletonItemId(String itemId) {
        return SKELETON_IDS.contains(normalize(itemId));
    }

    /**
     * True only when one id is Hollow Bones and the other is in HOLLOW_CONFLICT_IDS; argument
     * order does not matter. Blank ids and an id paired with itself never conflict.
     */
    public static boolean isHardIncompatible(String firstItemId, String secondItemId) {
        String first = normalize(firstItemId);
        String second = normalize(secondItemId);
        if (first.isBlank() || second.isBlank() || first.equals(second)) {
            return false;
        }
        return (HOLLOW_BONES.equals(first) && HOLLOW_CONFLICT_IDS.contains(second))
                || (HOLLOW_BONES.equals(second) && HOLLOW_CONFLICT_IDS.contains(first));
    }

    /**
     * Returns the empty string for every compatible pair. Every conflicting pair gets one fixed
     * message, whichever side holds Hollow Bones.
     */
    public static String getHardIncompatibilityMessage(String firstItemId, String secondItemId) {
        if (!isHardIncompatible(firstItemId, secondItemId)) {
            return "";
        }
        return "Hollow Bones cannot be installed with Titanium Bones, Dense Marrow, or Rara Avis.";
    }

    /**
     * Stacks reductions multiplicatively; negative values act as damage amplifiers.
     */
    public static double combineReductions(double... reductions) {
        double remaining = 1.0D;
        // A null array gives 0, meaning no reduction.
        if (reductions == null) {
            return 0.0D;
        }
        for (double reduction : reductions) {
            // Non-finite and zero entries are skipped. Each other entry is passed through
            // Mth.m_14008_ with bounds -0.95 and 0.95 before use.
            if (!Double.isFinite(reduction) || reduction == 0.0D) {
                continue;
            }
            double clamped = Mth.m_14008_(reduction, -0.95D, 0.95D);
            // Each entry multiplies the share of damage left. For example, 0.10 and 0.20 leave 0.9
            // x 0.8 = 0.72, so the result is 0.28, not 0.30. A -0.10 entry multiplies the
            // remainder by 1.10.
            remaining *= 1.0D - clamped;
        }
        return 1.0D - remaining;
    }

    /**
     * Positive reductions are capped by kind: 0.70 for PHYSICAL and 0.55 for every other kind.
     * Zero and negative results are only bounded below at -0.95, so amplification never exceeds
     * 1.95 times the damage. For example, a combined 0.80 against PROJECTILE becomes 0.55.
     */
    public static double capSkeletonReduction(DamageKind kind, double reduction) {
        if (!Double.isFinite(reduction) || reduction <= 0.0D) {
            return Math.max(-0.95D, reduction);
        }
        double cap = switch (kind) {
            case PHYSICAL -> 0.70D;
            case PROJECTILE, EXPLOSION, THERMAL, ELECTRIC, FROZEN -> 0.55D;
        };
        return Math.min(reduction, cap);
    }

    /**
     * Fall-distance bonus for Hollow Bones by featherweight_launch tier: 1.5 at tier 1, 2.0 at
     * tier 2 and 1.0 at tier 0. The piece therefore grants some distance even with no tier
     * unlocked.
     */
    public static double resolveHollowSafeFallDistanceBonusByTier(int featherweightTier) {
        return switch (Mth.m_14045_(featherweightTier, 0, 2)) {
            case 1 -> 1.5D;
            case 2 -> 2.0D;
            default -> 1.0D;
        };
    }

    /**
     * Spring rebound adds nothing at tier 0, 1.0 at tier 1 and 1.5 at tier 2. It is only consulted
     * while springReboundFallBonusTicks is positive.
     */
    public static double resolveSpringReboundSafeFallDistanceBonusByTier(int reboundTier) {
        return switch (Mth.m_14045_(reboundTier, 0, 2)) {
            case 1 -> 1.0D;
            case 2 -> 1.5D;
            default -> 0.0D;
        };
    }

    /**
     * Capacity bonus fraction by chrome_tolerant tier: 0.05 at tier 0, 0.07 at tier 1 and 0.10 at
     * tier 2.
     */
    public static double resolveEpimorphicCapacityBonusByTier(int chromeTolerantTier) {
        return switch (Mth.m_14045_(chromeTolerantTier, 0, 2)) {
            case 1 -> 0.07D;
            case 2 -> 0.10D;
            default -> 0.05D;
        };
    }

    /**
     * Returns 0 for a null player or one without Epimorphic Skeleton. Reading the install cache
     * may create a state entry for the player.
     */
    public static double getCapacityBonusMultiplier(@Nullable ServerPlayer player) {
        if (player == null) {
            return 0.0D;
        }
        if (!getInstalledSkeletons(player).contains(EPIMORPHIC_SKELETON)) {
            return 0.0D;
        }
        return resolveEpimorphicCapacityBonusByTier(
                tier(player, EPIMORPHIC_SKELETON, "chrome_tolerant_", 2)
        );
    }

    /**
     * Adds two kinds of delta to basePressure and bounds the sum with Mth.m_14045_(…, 0, 1000).
     * Defensive deltas (Rara Avis in combat, Scar Coalescer at low health) are later cut by the
     * Epimorphic reduction. Active deltas (Dense burn, booster spike, booster relief) are not cut.
     * For example, base 100 with Rara Avis tagged at redline and redline tier 1 gives 115
     * defensive; Epimorphic tier 0 cuts it to round(115 x 0.95) = 109, for a result of 209.
     */
    public static int adjustCyberpsychosisPressure(@Nullable ServerPlayer player, int basePressure) {
        if (player == null || player.m_9236_().f_46443_) {
            // Null players, players on a level with f_46443_ set, and players without skeleton
            // ware get the base value passed through the same bounding call as the main path.
            return Mth.m_14045_(basePressure, 0, 1000);
        }
        Set<String> installed = getInstalledSkeletons(player);
        if (installed.isEmpty()) {
            return Mth.m_14045_(basePressure, 0, 1000);
        }
        RuntimeState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());

        int defensiveDelta = 0;
        int activeDelta = 0;

        if (installed.contains(DENSE_MARROW) && state.densePressureTicks > 0) {
            activeDelta += 26;
        }

        if (installed.contains(RARA_AVIS) && isCombatTagged(player, state)) {
            defensiveDelta += 70;
            if (isRaraRedline(player) && tier(player, RARA_AVIS, "redline_", 2) > 0) {
                defensiveDelta += 45;
            }
        }

        if (installed.contains(SCAR_COALESCER) && healthRatio(player) <= 0.50D) {
            defensiveDelta += 45;
            // The phase is read from the player's persistent data key cyberpsychosis_phase. At
            // phase 3 or above, 30 more is added, but only when cyberpsycho_scar_response is
            // unlocked.
            if (unlocked(player, SCAR_COALESCER, "cyberpsycho_scar_response")
                    && player.getPersistentData().m_128451_("cyberpsychosis_phase") >= 3) {
                defensiveDelta += 30;
            }
        }

        if (installed.contains(UNIVERSAL_BOOSTER)) {
            if (state.universalPressureSpikeTicks > 0) {
                activeDelta += 55;
            }
            if (state.universalBoosterTicks > 0) {
                double reduction = state.universalBoosterStacks >= 2 ? 0.15D : 0.10D;
                // Booster relief is a rounded share of the non-negative base. For example, base
                // 200 subtracts 30 with two stacks and 20 with one stack.
                activeDelta -= (int) Math.round(Math.max(0, basePressure) * reduction);
            }
        }

        if (installed.contains(EPIMORPHIC_SKELETON)) {
            double reduction = resolveEpimorphicDefensivePressureReduction(player);
            // Only the defensive sum is scaled, and it is rounded once here.
            defensiveDelta = (int) Math.round(defensiveDelta * (1.0D - reduction));
        }

        int adjusted = basePressure + defensiveDelta + activeDelta;
        return Mth.m_14045_(adjusted, 0, 1000);
    }

    /**
     * Scales positive fury gains by one summed multiplier. Non-positive gains return 0, and
     * players without skeleton ware get the gain unchanged. For example, gain 100 with Dense
     * compressed_fibers tier 0 (0.25) and a successful burn at saturation_burn tier 0 (0.10) gives
     * 135 through Mth.m_14107_.
     */
    public static int adjustGorillaFuryGain(@Nullable ServerPlayer player, int baseGain) {
        if (player == null || baseGain <= 0) {
            return Math.max(0, baseGain);
        }
        Set<String> installed = getInstalledSkeletons(player);
        if (installed.isEmpty()) {
            return baseGain;
        }

        double multiplier = 1.0D;

        if (installed.contains(DENSE_MARROW)) {
            multiplier += resolveDenseFuryBonus(player);
            // consumeDenseSaturation changes food data, so every fury gain with Dense Marrow
            // spends food while m_38722_ is above 0.2. A burn also opens the dense pressure
            // window.
            if (consumeDenseSaturation(player)) {
                int burnTier = tier(player, DENSE_MARROW, "saturation_burn_", 2);
                multiplier += burnTier >= 2 ? 0.50D : (burnTier == 1 ? 0.25D : 0.10D);
                RuntimeState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());
                state.densePressureTicks = Math.max(state.densePressureTicks, DENSE_PRESSURE_TICKS);
            }
        }

        if (installed.contains(RARA_AVIS) && isRaraRedline(player)) {
            int redline = tier(player, RARA_AVIS, "redline_", 2);
            multiplier += redline >= 2 ? 0.15D : (redline == 1 ? 0.10D : 0.00D);
        }

        // Hollow Bones lowers the multiplier by 0.10. The Math.max around the multiplier keeps the
        // product from going negative.
        if (installed.contains(HOLLOW_BONES)) {
            multiplier -= 0.10D;
        }

        return Math.max(0, Mth.m_14107_(baseGain * Math.max(0.0D, multiplier)));
    }

    /**
     * Adds bonuses onto 1.0 and never returns below 0.25. For example, Titanium weighted_frame
     * tier 2 (0.20) plus Dense Marrow (0.15) with conductive_skeleton tier 2 and Titanium
     * installed (0.05) gives 1.40.
     */
    public static double getGorillaSlamDamageMultiplier(@Nullable ServerPlayer player) {
        if (player == null) {
            return 1.0D;
        }
        Set<String> installed = getInstalledSkeletons(player);
        if (installed.isEmpty()) {
            return 1.0D;
        }

        RuntimeState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());

        double multiplier = 1.0D;
        if (installed.contains(TITANIUM_BONES)) {
            int weighted = tier(player, TITANIUM_BONES, "weighted_frame_", 2);
            multiplier += weighted >= 2 ? 0.20D : (weighted == 1 ? 0.15D : 0.10D);
        }
        if (installed.contains(DENSE_MARROW)) {
            multiplier += 0.15D + resolveDenseConductiveSlamBonus(player, installed);
        }
        if (installed.contains(RARA_AVIS) && isRaraRedline(player)) {
            int redline = tier(player, RARA_AVIS, "redline_", 2);
            multiplier += redline >= 2 ? 0.15D : (redline == 1 ? 0.10D : 0.00D);
        }
        if (installed.contains(HOLLOW_BONES)) {
            multiplier -= 0.10D;
        }

        return Math.max(0.25D, multiplier);
    }

    /**
     * Adds 0.10 at Titanium weighted_frame tier 2 or higher. It adds 0.03 or 0.05 more when Dense
     * Marrow and Bionic Joints are both installed and a conductive_skeleton tier is unlocked, so
     * both bonuses at tier 2 give 1.15.
     */
    public static double getGorillaSlamRadiusMultiplier(@Nullable ServerPlayer player) {
        if (player == null) {
            return 1.0D;
        }
        Set<String> installed = getInstalledSkeletons(player);
        if (installed.isEmpty()) {
            return 1.0D;
        }

        double multiplier = 1.0D;
        if (installed.contains(TITANIUM_BONES) && tier(player, TITANIUM_BONES, "weighted_frame_", 2) >= 2) {
            multiplier += 0.10D;
        }
        if (installed.contains(DENSE_MARROW) && installed.contains(BIONIC_JOINTS)
                && tier(player, DENSE_MARROW, "conductive_skeleton_", 2) > 0) {
            multiplier += tier(player, DENSE_MARROW, "conductive_skeleton_", 2) >= 2 ? 0.05D : 0.03D;
        }
        return multiplier;
    }

    /**
     * Only Titanium at weighted_frame tier 2 or higher changes the result, to 1.10; every other
     * case gives 1.0.
     */
    public static double getGorillaSlamKnockbackMultiplier(@Nullable ServerPlayer player) {
        if (player == null) {
            return 1.0D;
        }
        Set<String> installed = getInstalledSkeletons(player);
        if (installed.contains(TITANIUM_BONES) && tier(player, TITANIUM_BONES, "weighted_frame_", 2) >= 2) {
            return 1.10D;
        }
        return 1.0D;
    }

    /**
     * Runs after a slam with the living targets it hit. Spring Joints with slam_recoil grants a
     * 40-tick speed buff, plus 90 fury when the list holds three or more entries. Dense Marrow
     * with bonebreaker_fury handles targets whose m_21233_ is 80 or more with m_147240_ at
     * strength 0.45. It gives every other target two 35-tick effects credited to the player.
     */
    public static void afterGorillaSlam(@Nullable ServerPlayer player, List<LivingEntity> struckTargets) {
        if (player == null || player.m_9236_().f_46443_ || struckTargets == null) {
            return;
        }
        Set<String> installed = getInstalledSkeletons(player);
        if (installed.isEmpty()) {
            return;
        }
        RuntimeState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());

        if (installed.contains(SPRING_JOINTS) && unlocked(player, SPRING_JOINTS, "slam_recoil")) {
            state.speedBuffTicks = Math.max(state.speedBuffTicks, 2 * 20);
            if (struckTargets.size() >= 3) {
                GorillaArmsRuntime.grantExternalFury(player, 90);
            }
        }

        if (installed.contains(DENSE_MARROW) && unlocked(player, DENSE_MARROW, "bonebreaker_fury")) {
            for (LivingEntity target : struckTargets) {
                // Null entries and entries for which m_6084_ is false are skipped.
                if (target == null || !target.m_6084_()) {
                    continue;
                }
                boolean bossLike = target.m_21233_() >= 80.0F;
                if (bossLike) {
                    // Uses the player-minus-target offsets on the first and third axes.
                    target.m_147240_(0.45D, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
                } else {
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 35, 3, false, true, true), player);
                    target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 35, 0, false, true, true), player);
                }
            }
        }
    }

    /**
     * Updates movement flags, counters and timers once per tick. Every timer drops by one tick and
     * never below 0, and when the booster window ends its stacks and blood pump window are cleared
     * with it. The method also re-triggers the booster on each tick the er_bp_active_ticks score
     * is positive, and strips BLEED under the Scar Coalescer emergency condition.
     */
    private static void tickState(ServerPlayer player, RuntimeState state, Set<String> installed) {
        long now = player.m_284548_().m_46467_();
        state.moving = isActuallyMoving(player);
        // highMovement is broader than moving. It is set by m_20142_, by m_20096_ being false, by
        // an active Sandevistan, or by a movement m_165925_ above 0.055. Kinetic Frame uses it to
        // choose the higher chance row.
        state.highMovement = player.m_20142_()
                || !player.m_20096_()
                || SandevistanStateUtil.isSandevistanActive(player)
                || player.m_20184_().m_165925_() > 0.055D;

        // The sprint counter resets to 0 on any tick without m_20142_. Rara Avis armored momentum
        // needs 40 such ticks in a row.
        if (player.m_20142_()) {
            state.sprintTicks++;
        } else {
            state.sprintTicks = 0;
        }

        // The crouch counter grows only while Scarab is installed. Any other tick first checks
        // whether a counterweight was earned, then resets the counter.
        if (player.m_6144_() && installed.contains(SCARAB)) {
            state.scarabCrouchTicks++;
        } else {
            // Releasing a sustained Scarab crouch primes the counterweight strike.
            if (state.scarabCrouchTicks >= 20 && installed.contains(SCARAB)
                    && unlocked(player, SCARAB, "scarab_counterweight")) {
                state.counterweightTicks = Math.max(state.counterweightTicks, COUNTERWEIGHT_TICKS);
            }
            state.scarabCrouchTicks = 0;
        }

        // Brace at 20 ticks and burrow at 40 are derived from the counter, so releasing the crouch
        // clears both on the same tick.
        state.scarabBrace = state.scarabCrouchTicks >= 20;
        state.scarabBurrowed = state.scarabCrouchTicks >= 40;

        state.densePressureTicks = tickDown(state.densePressureTicks);
        state.universalBoosterTicks = tickDown(state.universalBoosterTicks);
        state.universalPressureSpikeTicks = tickDown(state.universalPressureSpikeTicks);
        state.bloodPumpBoostTicks = tickDown(state.bloodPumpBoostTicks);
        state.momentumRecoveryTicks = tickDown(state.momentumRecoveryTicks);
        state.speedBuffTicks = tickDown(state.speedBuffTicks);
        state.springReboundTicks = tickDown(state.springReboundTicks);
        state.springReboundFallBonusTicks = tickDown(state.springReboundFallBonusTicks);
        state.counterweightTicks = tickDown(state.counterweightTicks);

        // Stacks and the blood pump window only exist inside a booster window. The check follows
        // the decrement, so the last positive tick still keeps them.
        if (state.universalBoosterTicks <= 0) {
            state.universalBoosterStacks = 0;
            state.bloodPumpBoostTicks = 0;
        }

        // Starts a new healing tally whenever level time / 20 changes.
        // recordHealingForUniversalBooster makes the same check, so either caller can open the new
        // second.
        if (state.lastHealSecond != (now / 20L)) {
            state.lastHealSecond = now / 20L;
            state.healingThisSecond = 0.0F;
        }

        // While the score is positive this fires every tick, holding the window at full length and
        // raising stacks to 2 by the second tick.
        if (installed.contains(UNIVERSAL_BOOSTER) && getScore(player, "er_bp_active_ticks") > 0) {
            triggerUniversalBooster(player, state, true);
        }

        if (installed.contains(SCAR_COALESCER)
                && healthRatio(player) <= 0.30D
                && tier(player, SCAR_COALESCER, "emergency_coagulation_", 2) >= 2) {
            // Removes BLEED with m_21195_ each tick below 30% health, the same condition under
            // which onMobEffectApplicable denies it.
            player.m_21195_(CyberpunkEffects.BLEED.get());
        }
    }

    /**
     * Lowers a timer by one tick and returns 0 for zero or negative values.
     */
    private static int tickDown(int value) {
        return value > 0 ? value - 1 : 0;
    }

    /**
     * Recomputes all three modifier amounts from scratch each tick, so a removed piece or expired
     * buff drops out on the next tick. Speed and max health use MULTIPLY_TOTAL and knockback
     * resistance uses ADDITION. For example, Bionic lubrication tier 0 (0.15) with Hollow
     * carbon_lattice tier 0 (0.10 + 0.15) gives a 0.40 speed modifier; Scarab while m_6144_ holds
     * subtracts 0.20.
     */
    private static void applyAttributeState(ServerPlayer player, RuntimeState state, Set<String> installed) {
        double speed = 0.0D;
        if (installed.contains(BIONIC_JOINTS)) {
            speed += resolveBionicMovementBonus(player);
        }
        if (installed.contains(HOLLOW_BONES)) {
            speed += resolveHollowSpeedBonus(player);
            speed += resolveHollowLightMovementBonus(player);
        }
        if (installed.contains(RARA_AVIS)) {
            speed -= 0.10D;
        }
        if (installed.contains(SCARAB) && player.m_6144_()) {
            speed -= 0.20D;
        }
        if (state.momentumRecoveryTicks > 0) {
            speed += resolveKineticMomentumSpeedBonus(player);
        }
        if (state.speedBuffTicks > 0) {
            speed += 0.10D;
        }

        double maxHealth = installed.contains(EPIMORPHIC_SKELETON)
                ? resolveEpimorphicHealthBonus(player)
                : 0.0D;

        double knockback = 0.0D;
        if (installed.contains(TITANIUM_BONES)) {
            knockback += resolveTitaniumKnockbackBonus(player);
        }
        if (installed.contains(RARA_AVIS)) {
            knockback += 0.25D;
        }
        if (installed.contains(SCARAB) && state.scarabBrace) {
            int grounded = tier(player, SCARAB, "grounded_shell_", 2);
            knockback += grounded >= 2 ? 0.30D : (grounded == 1 ? 0.20D : 0.10D);
        }
        if (installed.contains(HOLLOW_BONES)) {
            knockback -= 0.15D;
        }

        upsertModifier(player, Attributes.f_22279_, SPEED_MODIFIER_ID, SPEED_MODIFIER_NAME, speed, AttributeModifier.Operation.MULTIPLY_TOTAL);
        upsertModifier(player, Attributes.f_22276_, MAX_HEALTH_MODIFIER_ID, MAX_HEALTH_MODIFIER_NAME, maxHealth, AttributeModifier.Operation.MULTIPLY_TOTAL);
        upsertModifier(player, Attributes.f_22278_, KNOCKBACK_RESISTANCE_MODIFIER_ID, KNOCKBACK_MODIFIER_NAME, knockback, AttributeModifier.Operation.ADDITION);

        // While an Epimorphic health bonus is present, current health above the new maximum is
        // lowered to that maximum.
        if (maxHealth > 0.0D && player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * Collects reductions first by damage kind, then from kind-independent pieces, combines them
     * multiplicatively, caps the result by kind and writes the scaled amount. A null kind skips
     * everything, including the Titanium and Rara triggers at the end. For example, PHYSICAL 10
     * with Titanium bone_matrix tier 0 (0.08) and Para Bellum combat_skeleton tier 0 (0.12) leaves
     * 0.92 x 0.88 = 0.8096, so about 8.10 damage is dealt.
     */
    private static void applyIncomingDamage(
            ServerPlayer player,
            RuntimeState state,
            Set<String> installed,
            LivingDamageEvent event
    ) {
        DamageKind kind = classifyDamage(player, event.getSource());
        if (kind == null) {
            return;
        }
        float originalAmount = event.getAmount();
        List<Double> reductions = new ArrayList<>();

        if (kind == DamageKind.PHYSICAL) {
            if (installed.contains(TITANIUM_BONES)) {
                reductions.add(resolveTitaniumPhysicalReduction(player));
            }
            if (installed.contains(PARA_BELLUM)) {
                reductions.add(resolveParaPhysicalReduction(player));
            }
            if (installed.contains(RARA_AVIS)) {
                reductions.add(resolveRaraPhysicalReduction(player));
            }
            if (installed.contains(SCAR_COALESCER) && healthRatio(player) <= 0.50D) {
                reductions.add(resolveScarPhysicalReduction(player));
            }
            if (installed.contains(SCARAB) && player.m_6144_()) {
                reductions.add(resolveScarabPhysicalReduction(player));
            }
            if (installed.contains(HOLLOW_BONES)) {
                // Hollow Bones adds a negative entry, which combineReductions turns into a 10%
                // increase of what remains.
                reductions.add(-0.10D);
            }
        } else if (kind == DamageKind.PROJECTILE) {
            if (installed.contains(PARA_BELLUM)) {
                reductions.add(resolveParaProjectileReduction(player));
            }
            if (installed.contains(RARA_AVIS)) {
                reductions.add(resolveRaraProjectileReduction(player));
            }
            if (installed.contains(SCARAB) && player.m_6144_()) {
                reductions.add(resolveScarabProjectileReduction(player, state));
            }
        } else if (kind == DamageKind.EXPLOSION) {
            if (installed.contains(PARA_BELLUM)) {
                reductions.add(resolveParaExplosionReduction(player));
            }
            if (installed.contains(RARA_AVIS)) {
                reductions.add(resolveRaraExplosionReduction(player));
            }
        } else {
            if (installed.contains(TITANIUM_BONES)) {
                reductions.add(resolveTitaniumElementalReduction(player));
            }
            if (installed.contains(PARA_BELLUM)) {
                reductions.add(resolveParaElementalReduction(player));
            }
            if (installed.contains(RARA_AVIS)) {
                reductions.add(resolveRaraElementalReduction(player));
            }
        }

        if (installed.contains(UNIVERSAL_BOOSTER) && state.universalBoosterTicks > 0) {
            reductions.add(resolveUniversalBoosterReduction(player, state));
        }
        // The random roll happens on each qualifying hit. A successful roll also opens the
        // momentum window that applyAttributeState turns into speed.
        if (installed.contains(KINETIC_FRAME) && shouldKineticFrameMitigate(player, state)) {
            reductions.add(resolveKineticMitigationAmount(player));
            int momentumTier = tier(player, KINETIC_FRAME, "momentum_recovery_", 3);
            if (momentumTier > 0) {
                state.momentumRecoveryTicks = Math.max(state.momentumRecoveryTicks, resolveKineticMomentumDurationTicks(momentumTier));
            }
        }
        if (installed.contains(HOLLOW_BONES) && shouldHollowEvasionMitigate(player, state)) {
            reductions.add(0.25D);
        }
        // The Spring threshold here, and the Titanium and Rara triggers below, all test
        // originalAmount, the amount before this method's reduction.
        if (installed.contains(SPRING_JOINTS) && originalAmount >= 7.0F) {
            reductions.add(resolveSpringStrongImpactReduction(player));
            if (tier(player, SPRING_JOINTS, "impact_rebound_", 2) > 0) {
                state.springReboundTicks = Math.max(state.springReboundTicks, SPRING_REBOUND_TICKS);
            }
        }
        if (installed.contains(RARA_AVIS) && isRaraRedline(player)) {
            int redline = tier(player, RARA_AVIS, "redline_", 2);
            // Rara redline is a kind-independent entry. At tier 0 it adds 0.0, which
            // combineReductions skips.
            reductions.add(redline >= 2 ? 0.10D : (redline == 1 ? 0.05D : 0.0D));
        }
        if (installed.contains(SCAR_COALESCER)
                && unlocked(player, SCAR_COALESCER, "cyberpsycho_scar_response")
                && player.getPersistentData().m_128451_("cyberpsychosis_phase") >= 3) {
            reductions.add(0.10D);
        }

        double reduction = combineReductions(toArray(reductions));
        // The cap applies to the combined value, so several pieces together cannot pass 0.70 for
        // physical damage or 0.55 for other kinds.
        reduction = capSkeletonReduction(kind, reduction);
        event.setAmount((float) Math.max(0.0D, originalAmount * (1.0D - reduction)));

        // The fury grant and the shockwave run after the amount is set, with thresholds of 8 and
        // 12 on the pre-reduction amount.
        if (installed.contains(TITANIUM_BONES)
                && unlocked(player, TITANIUM_BONES, "impact_transfer")
                && originalAmount >= 8.0F) {
            GorillaArmsRuntime.grantExternalFury(player, 90);
        }

        if (installed.contains(RARA_AVIS)
                && originalAmount >= 12.0F
                && tier(player, RARA_AVIS, "heavy_impact_body_", 2) > 0) {
            emitRaraShockwave(player, tier(player, RARA_AVIS, "heavy_impact_body_", 2));
        }
    }

    /**
     * Scales the attacker's hit by one summed multiplier floored at 0.10. Rara armored momentum
     * and the Scarab counterweight are one-shot: each clears its counter when it fires, so only
     * the first hit after a 40-tick sprint or a released brace is boosted. For example, Dense
     * compressed_fibers tier 0 (0.20) plus Scar Coalescer tier 2 at 20% health (0.15) turns 10
     * damage into 13.5.
     */
    private static void applyOutgoingDamage(
            ServerPlayer player,
            RuntimeState state,
            Set<String> installed,
            LivingDamageEvent event
    ) {
        if (!(event.getEntity() instanceof LivingEntity)) {
            return;
        }

        double multiplier = 1.0D;

        if (installed.contains(DENSE_MARROW)) {
            multiplier += resolveDenseMeleeBonus(player);
            // Each outgoing hit with Dense Marrow tries to burn food. Unlike the fury path, a burn
            // here only extends the pressure window and adds no damage.
            if (consumeDenseSaturation(player)) {
                state.densePressureTicks = Math.max(state.densePressureTicks, DENSE_PRESSURE_TICKS);
            }
        }

        if (installed.contains(SCAR_COALESCER)) {
            double hp = healthRatio(player);
            int tier = tier(player, SCAR_COALESCER, "survival_aggression_", 2);
            // The tier-2 branch is checked first, so at 20% health with tier 2 only 0.15 is added,
            // never both bonuses.
            if (tier >= 2 && hp <= 0.25D) {
                multiplier += 0.15D;
            } else if (tier >= 1 && hp <= 0.40D) {
                multiplier += 0.10D;
            }
        }

        if (installed.contains(RARA_AVIS) && state.sprintTicks >= 40
                && tier(player, RARA_AVIS, "armored_momentum_", 2) > 0) {
            int momentumTier = tier(player, RARA_AVIS, "armored_momentum_", 2);
            // With Titanium Bones installed the bonus is a flat 0.35, whatever the momentum tier.
            multiplier += installed.contains(TITANIUM_BONES) ? 0.35D : (momentumTier >= 2 ? 0.25D : 0.15D);
            state.sprintTicks = 0;
        }

        if (installed.contains(SCARAB) && state.counterweightTicks > 0) {
            multiplier += 0.15D;
            state.counterweightTicks = 0;
            GorillaArmsRuntime.grantExternalFury(player, 70);
        }

        if (installed.contains(HOLLOW_BONES)) {
            multiplier -= 0.10D;
        }

        event.setAmount((float) Math.max(0.0D, event.getAmount() * Math.max(0.10D, multiplier)));
    }

    /**
     * Maps a damage source to the category used for skeleton reductions; null means no mitigation applies.
     */
    @Nullable
    private static DamageKind classifyDamage(ServerPlayer player, @Nullable DamageSource source) {
        // The first matching rule wins, so checks higher up take precedence over later ones.
        if (source == null) {
            return null;
        }
        // Sources in tag f_268549_ get no kind and therefore no reduction.
        if (source.m_269533_(DamageTypeTags.f_268549_)) {
            return null;
        }
        // Tag f_268745_ and four listed damage types count as THERMAL.
        if (source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_276093_(DamageTypes.f_268631_)
                || source.m_276093_(DamageTypes.f_268468_)
                || source.m_276093_(DamageTypes.f_268546_)
                || source.m_276093_(DamageTypes.f_268434_)) {
            return DamageKind.THERMAL;
        }
        if (source.m_276093_(DamageTypes.f_268450_)) {
            return DamageKind.ELECTRIC;
        }
        if (source.m_276093_(DamageTypes.f_268444_)) {
            return DamageKind.FROZEN;
        }
        // Two listed damage types take their kind from the player's current effects: ELECTRIC with
        // ELECTROSHOCK, otherwise FROZEN with CRYOLOCK. Without either effect they fall through to
        // the tag checks below.
        if (source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_)) {
            if (player.m_21023_(CyberpunkEffects.ELECTROSHOCK.get())) {
                return DamageKind.ELECTRIC;
            }
            if (player.m_21023_(CyberpunkEffects.CRYOLOCK.get())) {
                return DamageKind.FROZEN;
            }
        }
        // Tag f_268490_ gives null only after the elemental checks, so a source already classified
        // above keeps its kind.
        if (source.m_269533_(DamageTypeTags.f_268490_)) {
            return null;
        }
        if (source.m_269533_(DamageTypeTags.f_268524_)) {
            return DamageKind.PROJECTILE;
        }
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            return DamageKind.EXPLOSION;
        }
        return DamageKind.PHYSICAL;
    }

    /**
     * In the tier tables below, each resolver reads one ability prefix and returns its lowest
     * value when no tier is unlocked. The >= test on the top tier also covers any higher value.
     */
    private static double resolveTitaniumPhysicalReduction(ServerPlayer player) {
        int tier = tier(player, TITANIUM_BONES, "bone_matrix_", 2);
        return tier >= 2 ? 0.12D : (tier == 1 ? 0.10D : 0.08D);
    }

    private static double resolveTitaniumKnockbackBonus(ServerPlayer player) {
        int tier = tier(player, TITANIUM_BONES, "titanium_stability_", 2);
        return tier >= 2 ? 0.20D : (tier == 1 ? 0.18D : 0.15D);
    }

    private static double resolveTitaniumElementalReduction(ServerPlayer player) {
        int tier = tier(player, TITANIUM_BONES, "elemental_conduction_", 2);
        return tier >= 2 ? 0.12D : (tier == 1 ? 0.09D : 0.06D);
    }

    private static double resolveBionicMovementBonus(ServerPlayer player) {
        int tier = tier(player, BIONIC_JOINTS, "lubrication_", 2);
        return tier >= 2 ? 0.20D : (tier == 1 ? 0.18D : 0.15D);
    }

    private static double resolveBionicKnockbackStrengthReduction(ServerPlayer player) {
        int tier = tier(player, BIONIC_JOINTS, "joint_stability_", 2);
        return tier >= 2 ? 0.20D : (tier == 1 ? 0.15D : 0.10D);
    }

    /**
     * Titanium adds 0.25 fall damage, while the other pieces subtract by tier. The floor at -0.95
     * keeps at least 5% of the multiplier. For example, Bionic impact_dampers tier 3 (-0.40) plus
     * Spring fall_springs tier 2 (-0.30) gives -0.70.
     */
    private static double resolveFallDamageModifier(ServerPlayer player, Set<String> installed) {
        double modifier = 0.0D;
        if (installed.contains(TITANIUM_BONES)) {
            modifier += 0.25D;
        }
        if (installed.contains(BIONIC_JOINTS)) {
            int tier = tier(player, BIONIC_JOINTS, "impact_dampers_", 3);
            modifier -= tier >= 3 ? 0.40D : (tier == 2 ? 0.35D : (tier == 1 ? 0.30D : 0.25D));
        }
        if (installed.contains(HOLLOW_BONES)) {
            int tier = tier(player, HOLLOW_BONES, "soft_landing_", 2);
            modifier -= tier >= 2 ? 0.35D : (tier == 1 ? 0.28D : 0.20D);
        }
        if (installed.contains(SPRING_JOINTS)) {
            int tier = tier(player, SPRING_JOINTS, "fall_springs_", 2);
            modifier -= tier >= 2 ? 0.30D : (tier == 1 ? 0.22D : 0.15D);
        }
        return Math.max(-0.95D, modifier);
    }

    /**
     * Bonuses add together. Hollow gives at least 1.0 with no tier, and Spring contributes only
     * inside its rebound fall window.
     */
    private static double resolveSafeFallDistanceBonus(ServerPlayer player, RuntimeState state, Set<String> installed) {
        double bonus = 0.0D;
        if (installed.contains(HOLLOW_BONES)) {
            bonus += resolveHollowSafeFallDistanceBonusByTier(tier(player, HOLLOW_BONES, "featherweight_launch_", 2));
        }
        if (installed.contains(SPRING_JOINTS) && state.springReboundFallBonusTicks > 0) {
            bonus += resolveSpringReboundSafeFallDistanceBonusByTier(tier(player, SPRING_JOINTS, "impact_rebound_", 2));
        }
        return bonus;
    }

    /**
     * Melee and fury bonuses both read compressed_fibers, so one unlock raises both tables
     * together.
     */
    private static double resolveDenseMeleeBonus(ServerPlayer player) {
        int tier = tier(player, DENSE_MARROW, "compressed_fibers_", 3);
        return tier >= 3 ? 0.27D : (tier == 2 ? 0.25D : (tier == 1 ? 0.22D : 0.20D));
    }

    private static double resolveDenseFuryBonus(ServerPlayer player) {
        int tier = tier(player, DENSE_MARROW, "compressed_fibers_", 3);
        return tier >= 3 ? 0.35D : (tier == 2 ? 0.32D : (tier == 1 ? 0.28D : 0.25D));
    }

    /**
     * The conductive slam damage bonus also needs Titanium Bones, while the radius bonus needs
     * Bionic Joints instead.
     */
    private static double resolveDenseConductiveSlamBonus(ServerPlayer player, Set<String> installed) {
        int tier = tier(player, DENSE_MARROW, "conductive_skeleton_", 2);
        if (tier <= 0 || !installed.contains(TITANIUM_BONES)) {
            return 0.0D;
        }
        return tier >= 2 ? 0.05D : 0.03D;
    }

    private static double resolveEpimorphicHealthBonus(ServerPlayer player) {
        int tier = tier(player, EPIMORPHIC_SKELETON, "bone_structure_", 2);
        return tier >= 2 ? 0.18D : (tier == 1 ? 0.15D : 0.13D);
    }

    private static double resolveEpimorphicHealingBonus(ServerPlayer player) {
        int tier = tier(player, EPIMORPHIC_SKELETON, "medical_compatibility_", 2);
        return tier >= 2 ? 0.20D : (tier == 1 ? 0.15D : 0.10D);
    }

    private static double resolveEpimorphicDefensivePressureReduction(ServerPlayer player) {
        int tier = tier(player, EPIMORPHIC_SKELETON, "stable_architecture_", 3);
        return tier >= 3 ? 0.12D : (tier == 2 ? 0.10D : (tier == 1 ? 0.07D : 0.05D));
    }

    private static double resolveKineticMitigationAmount(ServerPlayer player) {
        int tier = tier(player, KINETIC_FRAME, "impact_redirection_", 2);
        return tier >= 2 ? 0.35D : (tier == 1 ? 0.30D : 0.25D);
    }

    /**
     * Maps a momentum_recovery tier to its window length. Tier 0 gives 0, and applyIncomingDamage
     * only asks for positive tiers.
     */
    private static int resolveKineticMomentumDurationTicks(int tier) {
        return switch (Mth.m_14045_(tier, 0, 3)) {
            case 1 -> MOMENTUM_RECOVERY_TICKS_TIER_1;
            case 2 -> MOMENTUM_RECOVERY_TICKS_TIER_2;
            case 3 -> MOMENTUM_RECOVERY_TICKS_TIER_3;
            default -> 0;
        };
    }

    private static double resolveKineticMomentumSpeedBonus(ServerPlayer player) {
        int tier = tier(player, KINETIC_FRAME, "momentum_recovery_", 3);
        return switch (Mth.m_14045_(tier, 0, 3)) {
            case 1 -> 0.10D;
            case 2 -> 0.15D;
            case 3 -> 0.20D;
            default -> 0.0D;
        };
    }

    /**
     * Never mitigates while braced or while m_6144_ holds, nor when neither movement flag is set.
     * The chance comes from a two-row table compared against m_188500_ from the player's
     * m_217043_. For example, at motion_calibration tier 2 a high-movement player rolls against
     * 0.22 and a merely moving one against 0.15.
     */
    private static boolean shouldKineticFrameMitigate(ServerPlayer player, RuntimeState state) {
        if (state.scarabBrace || player.m_6144_()) {
            return false;
        }
        if (!state.moving && !state.highMovement) {
            return false;
        }
        int tier = tier(player, KINETIC_FRAME, "motion_calibration_", 2);
        double chance = state.highMovement
                ? (tier >= 2 ? 0.22D : (tier == 1 ? 0.20D : 0.18D))
                : (tier >= 2 ? 0.15D : (tier == 1 ? 0.14D : 0.12D));
        return player.m_217043_().m_188500_() < chance;
    }

    private static double resolveParaPhysicalReduction(ServerPlayer player) {
        int tier = tier(player, PARA_BELLUM, "combat_skeleton_", 2);
        return tier >= 2 ? 0.15D : (tier == 1 ? 0.135D : 0.12D);
    }

    private static double resolveParaProjectileReduction(ServerPlayer player) {
        int tier = tier(player, PARA_BELLUM, "ballistic_reinforcement_", 2);
        return tier >= 2 ? 0.15D : (tier == 1 ? 0.12D : 0.08D);
    }

    private static double resolveParaExplosionReduction(ServerPlayer player) {
        int tier = tier(player, PARA_BELLUM, "blast_hardened_", 2);
        return tier >= 2 ? 0.15D : (tier == 1 ? 0.12D : 0.08D);
    }

    private static double resolveParaElementalReduction(ServerPlayer player) {
        int tier = tier(player, PARA_BELLUM, "insulated_armor_", 2);
        return tier >= 2 ? 0.10D : (tier == 1 ? 0.08D : 0.05D);
    }

    /**
     * The largest single entry, 0.40 to 0.50. It shares the iconic_reinforcement prefix with the
     * projectile table.
     */
    private static double resolveRaraPhysicalReduction(ServerPlayer player) {
        int tier = tier(player, RARA_AVIS, "iconic_reinforcement_", 2);
        return tier >= 2 ? 0.50D : (tier == 1 ? 0.45D : 0.40D);
    }

    private static double resolveRaraProjectileReduction(ServerPlayer player) {
        int tier = tier(player, RARA_AVIS, "iconic_reinforcement_", 2);
        return tier >= 2 ? 0.30D : (tier == 1 ? 0.28D : 0.25D);
    }

    /**
     * A flat 0.20 with no tier lookup.
     */
    private static double resolveRaraExplosionReduction(ServerPlayer player) {
        return 0.20D;
    }

    private static double resolveRaraElementalReduction(ServerPlayer player) {
        int tier = tier(player, RARA_AVIS, "iconic_insulation_", 2);
        return tier >= 2 ? 0.15D : (tier == 1 ? 0.13D : 0.10D);
    }

    private static double resolveScarPhysicalReduction(ServerPlayer player) {
        int tier = tier(player, SCAR_COALESCER, "scar_tissue_", 2);
        return tier >= 2 ? 0.30D : (tier == 1 ? 0.26D : 0.22D);
    }

    private static double resolveScarabPhysicalReduction(ServerPlayer player) {
        int tier = tier(player, SCARAB, "scarab_plating_", 2);
        return tier >= 2 ? 0.28D : (tier == 1 ? 0.24D : 0.20D);
    }

    /**
     * 0.15 while crouched and 0.20 once braced. Burrowing adds 0.15 or 0.25 by burrowed_defense
     * tier, so a tier-2 burrow reaches 0.45.
     */
    private static double resolveScarabProjectileReduction(ServerPlayer player, RuntimeState state) {
        double reduction = state.scarabBrace ? 0.20D : 0.15D;
        if (state.scarabBurrowed) {
            int tier = tier(player, SCARAB, "burrowed_defense_", 2);
            reduction += tier >= 2 ? 0.25D : tier == 1 ? 0.15D : 0.00D;
        }
        return reduction;
    }

    private static double resolveSpringStrongImpactReduction(ServerPlayer player) {
        int tier = tier(player, SPRING_JOINTS, "elastic_fibers_", 2);
        return tier >= 2 ? 0.24D : (tier == 1 ? 0.21D : 0.18D);
    }

    /**
     * A two-row table keyed by stacks and plating tier, plus up to 0.05 while the blood pump
     * window is open. For example, two stacks with plating tier 2 and blood tier 2 give 0.23.
     */
    private static double resolveUniversalBoosterReduction(ServerPlayer player, RuntimeState state) {
        int platingTier = tier(player, UNIVERSAL_BOOSTER, "booster_plating_", 2);
        boolean twoStacks = state.universalBoosterStacks >= 2;
        double base = twoStacks
                ? (platingTier >= 2 ? 0.18D : (platingTier == 1 ? 0.17D : 0.15D))
                : (platingTier >= 2 ? 0.13D : (platingTier == 1 ? 0.12D : 0.10D));

        if (state.bloodPumpBoostTicks > 0) {
            int bloodTier = tier(player, UNIVERSAL_BOOSTER, "blood_pump_integration_", 2);
            base += bloodTier >= 2 ? 0.05D : (bloodTier == 1 ? 0.03D : 0.00D);
        }

        return base;
    }

    /**
     * Both Hollow speed bonuses read carbon_lattice, so together they give 0.25 at tier 0, 0.30 at
     * tier 1 and 0.34 at tier 2.
     */
    private static double resolveHollowSpeedBonus(ServerPlayer player) {
        int tier = tier(player, HOLLOW_BONES, "carbon_lattice_", 2);
        return tier >= 2 ? 0.14D : (tier == 1 ? 0.12D : 0.10D);
    }

    private static double resolveHollowLightMovementBonus(ServerPlayer player) {
        int tier = tier(player, HOLLOW_BONES, "carbon_lattice_", 2);
        return tier >= 2 ? 0.20D : (tier == 1 ? 0.18D : 0.15D);
    }

    private static double resolveHollowJumpBonus(ServerPlayer player) {
        int tier = tier(player, HOLLOW_BONES, "featherweight_launch_", 2);
        return tier >= 2 ? 0.25D : (tier == 1 ? 0.20D : 0.15D);
    }

    /**
     * Needs an evasion_skeleton tier, the moving flag, and no brace. The chance is 10% at tier 1
     * and 15% at tier 2.
     */
    private static boolean shouldHollowEvasionMitigate(ServerPlayer player, RuntimeState state) {
        int tier = tier(player, HOLLOW_BONES, "evasion_skeleton_", 2);
        if (tier <= 0 || !state.moving || state.scarabBrace) {
            return false;
        }
        double chance = tier >= 2 ? 0.15D : 0.10D;
        return player.m_217043_().m_188500_() < chance;
    }

    /**
     * Redline means a health ratio at or below 0.35. It gates the pressure, fury, slam and
     * incoming-damage bonuses.
     */
    private static boolean isRaraRedline(ServerPlayer player) {
        return healthRatio(player) <= 0.35D;
    }

    /**
     * Adds the heal to a tally for the current level-time second. It then triggers the booster if
     * this heal or the tally reaches 4.0, or if the blood pump score is positive. For example,
     * three heals of 1.5 within one second trigger on the third, when the tally reaches 4.5.
     */
    private static void recordHealingForUniversalBooster(ServerPlayer player, RuntimeState state, float amount) {
        long second = player.m_284548_().m_46467_() / 20L;
        if (state.lastHealSecond != second) {
            state.lastHealSecond = second;
            state.healingThisSecond = 0.0F;
        }
        state.healingThisSecond += amount;

        boolean strongHeal = amount >= (float) HEALING_IMPORTANT_THRESHOLD
                || state.healingThisSecond >= (float) HEALING_IMPORTANT_THRESHOLD;
        boolean bloodPump = getScore(player, "er_bp_active_ticks") > 0;

        if (strongHeal || bloodPump) {
            triggerUniversalBooster(player, state, bloodPump);
        }
    }

    /**
     * Each trigger sets the window to at least 100 + 20 x extended_flow tier ticks, raises stacks
     * by one up to 2, and opens the 60-tick pressure spike. The emergency frame below 30% health
     * jumps straight to two stacks, applies a 100-tick effect and removes BLEED.
     */
    private static void triggerUniversalBooster(ServerPlayer player, RuntimeState state, boolean bloodPumpTriggered) {
        int duration = UNIVERSAL_BASE_DURATION_TICKS
                + (tier(player, UNIVERSAL_BOOSTER, "extended_flow_", 2) * 20);
        state.universalBoosterTicks = Math.max(state.universalBoosterTicks, duration);
        // Stacks go 0 to 1 to 2 and then stay at 2. The inner max is a floor of 1 and the outer
        // min a ceiling of 2.
        state.universalBoosterStacks = Math.min(2, Math.max(1, state.universalBoosterStacks + 1));
        state.universalPressureSpikeTicks = Math.max(state.universalPressureSpikeTicks, UNIVERSAL_PRESSURE_SPIKE_TICKS);

        // The blood pump window reuses the same duration, so it ends with the booster window
        // unless a later trigger extends only one of them.
        if (bloodPumpTriggered && tier(player, UNIVERSAL_BOOSTER, "blood_pump_integration_", 2) > 0) {
            state.bloodPumpBoostTicks = Math.max(state.bloodPumpBoostTicks, duration);
        }

        if (unlocked(player, UNIVERSAL_BOOSTER, "emergency_medical_frame")
                && healthRatio(player) <= 0.30D) {
            state.universalBoosterStacks = 2;
            player.m_147207_(new MobEffectInstance(MobEffects.f_19617_, 100, 0, false, true, true), player);
            player.m_21195_(CyberpunkEffects.BLEED.get());
        }
    }

    /**
     * Returns false and changes nothing while m_38722_ is 0.2 or less. With a saturation_burn tier
     * it sets m_38717_ to 0.35 or 0.60 less, never below 0; with no tier it calls m_36399_(0.20F).
     * Both of these paths return true, so tier 0 still counts as a burn for callers.
     */
    private static boolean consumeDenseSaturation(ServerPlayer player) {
        int burnTier = tier(player, DENSE_MARROW, "saturation_burn_", 2);
        FoodData food = player.m_36324_();
        if (food.m_38722_() <= 0.2F) {
            return false;
        }
        if (burnTier > 0) {
            food.m_38717_(Math.max(0.0F, food.m_38722_() - (burnTier >= 2 ? 0.60F : 0.35F)));
            return true;
        }
        player.m_36399_(0.20F);
        return true;
    }

    /**
     * Hits each living Enemy other than the player inside m_20191_ widened by m_82400_(3.0),
     * dealing 2.5 damage at tier 1 or 4.0 at tier 2 from a source built with the player. It then
     * calls m_147240_ at strength 0.35 with the negated player-to-target offset.
     */
    private static void emitRaraShockwave(ServerPlayer player, int tier) {
        ServerLevel level = player.m_284548_();
        float damage = tier >= 2 ? 4.0F : 2.5F;
        AABB area = player.m_20191_().m_82400_(3.0D);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, entity -> entity != player && entity.m_6084_())) {
            if (!(target instanceof Enemy)) {
                continue;
            }
            target.m_6469_(player.m_269291_().m_269075_(player), damage);
            Vec3 push = target.m_20182_().m_82546_(player.m_20182_());
            target.m_147240_(0.35D, -push.f_82479_, -push.f_82481_);
        }
    }

    /**
     * Never shortens an existing tag. Each hit moves the end to 160 ticks after the latest hit.
     */
    private static void tagCombat(ServerPlayer player, RuntimeState state) {
        state.combatTaggedUntil = Math.max(state.combatTaggedUntil, player.m_284548_().m_46467_() + COMBAT_TAG_TICKS);
    }

    /**
     * Tagged while the stored end tick is still ahead of the current level time.
     */
    private static boolean isCombatTagged(ServerPlayer player, RuntimeState state) {
        return state.combatTaggedUntil > player.m_284548_().m_46467_();
    }

    /**
     * Returns the installed skeleton cyberware, cached per game tick.
     */
    private static Set<String> getInstalledSkeletons(ServerPlayer player) {
        RuntimeState runtime = STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());
        long gameTime = player.m_284548_().m_46467_();
        // Later calls at the same level time return the cached set, so the several events fired
        // for one player in one tick read CyberwareStore only once.
        if (runtime.installedSkeletonCacheTick == gameTime) {
            return runtime.installedSkeletonCache;
        }

        // Ids from installedItemsForPowerSnapshot are normalized and filtered through
        // SKELETON_IDS, and duplicates collapse in the set.
        CyberwareState state = CyberwareStore.read(player);
        Set<String> installed = new HashSet<>();
        for (String itemId : state.installedItemsForPowerSnapshot()) {
            String normalized = normalize(itemId);
            if (SKELETON_IDS.contains(normalized)) {
                installed.add(normalized);
            }
        }

        // The returned set cannot be modified. Empty results share Set.of(), which lets callers
        // test isEmpty() cheaply.
        Set<String> snapshot = installed.isEmpty() ? Set.of() : Collections.unmodifiableSet(installed);
        runtime.installedSkeletonCache = snapshot;
        runtime.installedSkeletonCacheTick = gameTime;
        return snapshot;
    }

    private static String normalize(String itemId) {
        return CyberwareDataUtil.normalizeItemId(itemId).toLowerCase(Locale.ROOT);
    }

    private static boolean unlocked(ServerPlayer player, String powerId, String abilityId) {
        return SandevistanPalladiumBridge.isAbilityUnlocked(player, powerId, abilityId);
    }

    /**
     * A maxTier of 0 or less turns the prefix into a single unlock check returning 0 or 1.
     * Otherwise the bridge resolves the tier for the prefix up to maxTier.
     */
    private static int tier(ServerPlayer player, String powerId, String abilityPrefix, int maxTier) {
        if (maxTier <= 0) {
            return unlocked(player, powerId, abilityPrefix) ? 1 : 0;
        }
        return SandevistanPalladiumBridge.getUnlockedTier(player, powerId, abilityPrefix, maxTier);
    }

    private static boolean isActuallyMoving(ServerPlayer player) {
        Vec3 movement = player.m_20184_();
        // Moving means the movement's m_165925_ exceeds 0.0025 while m_6144_ is false.
        return movement.m_165925_() > 0.0025D && !player.m_6144_();
    }

    private static double healthRatio(ServerPlayer player) {
        // The ratio of m_21223_ to m_21233_, bounded to 0..1. A non-positive m_21233_ reports 1.0
        // instead of dividing by it.
        return player.m_21233_() <= 0.0F ? 1.0D : Mth.m_14036_(player.m_21223_() / player.m_21233_(), 0.0F, 1.0F);
    }

    private static int getScore(ServerPlayer player, String objectiveName) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        Objective objective = scoreboard.m_83477_(objectiveName);
        // Returns 0 when the objective does not exist or when m_83461_ is false for the player's
        // m_6302_ name, so an absent scoreboard entry reads as inactive.
        if (objective == null || !scoreboard.m_83461_(player.m_6302_(), objective)) {
            return 0;
        }
        return scoreboard.m_83471_(player.m_6302_(), objective).m_83400_();
    }

    /**
     * Unboxes the list for the varargs combineReductions. A null or empty list gives an empty
     * array, which combines to 0.
     */
    private static double[] toArray(List<Double> values) {
        if (values == null || values.isEmpty()) {
            return new double[0];
        }
        double[] out = new double[values.size()];
        for (int i = 0; i < values.size(); i++) {
            out[i] = values.get(i);
        }
        return out;
    }

    /**
     * Removes the modifier with this id first, then adds a fresh one only when |amount| exceeds
     * 1e-6. A zero amount therefore leaves no modifier, and the id never appears twice. A missing
     * attribute instance is skipped.
     */
    private static void upsertModifier(ServerPlayer player, Attribute attribute, UUID id, String name, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        instance.m_22120_(id);
        if (Math.abs(amount) > 1.0E-6D) {
            instance.m_22118_(new AttributeModifier(id, name, amount, operation));
        }
    }

    /**
     * Removes only this runtime's modifier by id, leaving other modifiers on the attribute in
     * place.
     */
    private static void clearAttribute(ServerPlayer player, Attribute attribute, UUID id) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(id);
        }
    }

    /**
     * The kinds classifyDamage returns. capSkeletonReduction caps PHYSICAL at 0.70 and every other
     * kind at 0.55.
     */
    public enum DamageKind {
        PHYSICAL,
        PROJECTILE,
        EXPLOSION,
        THERMAL,
        ELECTRIC,
        FROZEN
    }

    /**
     * Mutable per-player state shared by every handler through STATES. Fields are updated in place
     * and read back by later events.
     */
    private static final class RuntimeState {
        /**
         * moving and highMovement are refreshed only in tickState, so damage handlers see the
         * values from the latest player tick.
         */
        boolean moving;
        boolean highMovement;
        boolean scarabBrace;
        boolean scarabBurrowed;
        /**
         * Consecutive Scarab crouch ticks; scarabBrace and scarabBurrowed are derived from it at
         * 20 and 40.
         */
        int scarabCrouchTicks;
        int sprintTicks;
        /**
         * Level time at which the combat tag ends. Its default of 0 means untagged until the first
         * hit.
         */
        long combatTaggedUntil;
        /**
         * The int timers that follow through counterweightTicks hold remaining ticks, and
         * tickState lowers each by one per tick down to 0.
         */
        int densePressureTicks;
        int universalBoosterTicks;
        /**
         * Ranges from 0 to 2 and returns to 0 whenever universalBoosterTicks reaches 0.
         */
        int universalBoosterStacks;
        int universalPressureSpikeTicks;
        int bloodPumpBoostTicks;
        int momentumRecoveryTicks;
        int speedBuffTicks;
        int springReboundTicks;
        int springReboundFallBonusTicks;
        int counterweightTicks;
        /**
         * Long.MIN_VALUE makes the first second comparison fail, so the first heal starts a fresh
         * tally.
         */
        long lastHealSecond = Long.MIN_VALUE;
        float healingThisSecond;
        /**
         * Long.MIN_VALUE forces the first getInstalledSkeletons call to read the store.
         */
        long installedSkeletonCacheTick = Long.MIN_VALUE;
        Set<String> installedSkeletonCache = Set.of();
    }
}
