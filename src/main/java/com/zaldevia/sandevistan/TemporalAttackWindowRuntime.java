/*
 * Delays melee, Warden sonic boom and Guardian beam attacks when the attacker and defender are
 * slowed by different amounts, then replays each attack later from snapshots taken when it was
 * committed. The public entry points work out an extra delay with TemporalMath and return early
 * when it is zero or less. Otherwise they build a PendingTemporalAttack and register it in two
 * maps: one keyed by attack id and an index keyed by attacker id, which the code keeps in step. At
 * the end of each server tick, attacks whose deadline has passed are taken out of both maps and
 * resolved through their profile, followed by hit or miss effects. Death, leaving a level, logout
 * and server stop purge the stored state, and a thread-local Warden context lets sonic-boom
 * suppression queries work without a parameter.
 */
package com.zaldevia.sandevistan;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.config.ZaldeviaServerConfig;
import com.zaldevia.mixin.GuardianAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TemporalAttackWindowRuntime {
    /**
     * Primary store of queued attacks, keyed by attack id and scanned every server tick; an entry
     * is removed before its attack resolves, so it can resolve only once.
     */
    private static final Map<UUID, PendingTemporalAttack> PENDING_ATTACKS = new ConcurrentHashMap<>();
    /**
     * Attacker id to the ids of that attacker's pending attacks, letting findPendingAttack and
     * removeAttacksForAttacker avoid scanning PENDING_ATTACKS; removePendingAttack drops a set
     * once it becomes empty.
     */
    private static final Map<UUID, Set<UUID>> PENDING_BY_ATTACKER = new ConcurrentHashMap<>();
    /**
     * Per-player bookkeeping used to collapse several inputs within one tick, created lazily and
     * dropped on logout, attacker purge or server stop.
     */
    private static final Map<UUID, PlayerInputState> PLAYER_INPUT_STATES = new ConcurrentHashMap<>();
    /**
     * A mob whose id is in this set makes tryQueueMobMelee return false, so its melee is not
     * queued; the id is cleared by removeAttacksForAttacker and on server stop.
     */
    private static final Set<UUID> MOB_REPLAY_BYPASS = ConcurrentHashMap.newKeySet();
    /**
     * Warden whose sonic boom is running on the current thread, set and cleared by the push and
     * pop methods so shouldSuppressCurrentWardenSonicBoomImpact can find it without an argument.
     */
    private static final ThreadLocal<Warden> CURRENT_WARDEN_SONIC_BOOM = new ThreadLocal<>();

    private TemporalAttackWindowRuntime() {
    }

    /**
     * Returning true means the click is used up, either because the attack was stopped or because
     * it was queued; returning false tells the caller to go on with its own immediate attack.
     */
    public static boolean handlePlayerTargetAttack(ServerPlayer player, Entity rawTarget) {
        // When the Forge hook cancels the attack, the click is still reported as handled, so the
        // caller does nothing further.
        if (!ForgeHooks.onPlayerAttackTarget(player, rawTarget)) {
            return true;
        }
        // Targets rejected by either of these entity checks are also reported as handled, so
        // nothing happens.
        if (!rawTarget.m_6097_() || rawTarget.m_7313_(player)) {
            return true;
        }
        // Non-living or failing targets are handed back to the caller by returning false.
        if (!(rawTarget instanceof LivingEntity target) || !target.m_6084_()) {
            return false;
        }

        double epsilon = ZaldeviaServerConfig.getTemporalQueryEpsilon();
        TemporalAttackProfile profile = TemporalAttackProfiles.PLAYER_MELEE;
        double dodgeSlowPct = resolveAttackDodgeSlow(player, target);
        int extraDelay = TemporalMath.resolveAttackExtraDelayTicks(
            profile.baseWindupTicks(player, target),
            dodgeSlowPct,
            epsilon
        );
        // No extra delay means no slow mismatch to show, so the caller attacks at once. The tick
        // is still recorded so that an air swing in the same tick returns early.
        if (extraDelay <= 0) {
            rememberTargetAttack(player.m_284548_().m_46467_(), player, null);
            return false;
        }

        long now = player.m_284548_().m_46467_();
        // Created on first use, so the lookup below works on a player's first input.
        PlayerInputState state = PLAYER_INPUT_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerInputState());
        // An air swing queued in the same tick is superseded by this targeted attack.
        UUID replacedAirAttackId = state.lastAirSwingTick == now ? state.lastAirSwingAttackId : null;
        // The earlier air swing is removed from both maps, so this click resolves as a single
        // attack.
        if (replacedAirAttackId != null) {
            removePendingAttack(replacedAirAttackId);
            state.lastAirSwingAttackId = null;
        }

        // The snapshot fixes the attack volume at commit time; resolution later tests victims
        // against it, not against the player's position at that later moment.
        TemporalAttackSnapshot snapshot = profile.createSnapshot(player, target);
        PendingTemporalAttack attack = new PendingTemporalAttack(
            UUID.randomUUID(),
            player.m_20148_(),
            target.m_20148_(),
            player.m_9236_().m_46472_(),
            profile.type(),
            now,
            0,
            profile.baseWindupTicks(player, target),
            snapshot,
            TemporalAttackOffenseSnapshot.forPlayer(player)
        );
        // A replaced air swing in the same tick has already consumed the cooldown. For example, an
        // air swing and then a targeted attack both at tick 100 reach consumePlayerCooldown twice,
        // but the second call returns early.
        consumePlayerCooldown(player, state, now);
        // The main-hand call runs only when no air swing was replaced, because the replaced swing
        // already made it on the same tick.
        if (replacedAirAttackId == null) {
            player.m_21011_(InteractionHand.MAIN_HAND, true);
        }
        // Registration comes before rememberTargetAttack, and the stored id marks that this tick's
        // targeted attack was queued.
        registerPendingAttack(player.m_284548_(), player, target, profile, attack);
        rememberTargetAttack(now, player, attack.attackId());
        return true;
    }

    /**
     * Queues an untargeted melee swing, but only when some possible victim inside the swing volume
     * would cause an extra delay; otherwise it returns quietly and the swing stays ordinary.
     */
    public static void handlePlayerAirSwing(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        PlayerInputState state = PLAYER_INPUT_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerInputState());
        // At most one queued swing per tick: a targeted attack or an earlier air swing in the same
        // tick makes this one return early.
        if (state.lastTargetAttackTick == now || state.lastAirSwingTick == now) {
            return;
        }
        if (player.m_6117_()) {
            return;
        }

        TemporalAttackProfile profile = TemporalAttackProfiles.PLAYER_MELEE;
        TemporalAttackSnapshot snapshot = profile.createSnapshot(player, null);
        // A ray from the eye along the look direction, as long as the snapshot range, that stops
        // on a block means the swing is treated as hitting a block and nothing is queued.
        if (isLikelyBlockSwing(player, snapshot.range())) {
            return;
        }
        Collection<LivingEntity> nearbyVictims = collectCandidates(player.m_284548_(), player, snapshot, false);
        if (nearbyVictims.isEmpty()) {
            return;
        }

        // The delay is sized for the victim with the largest mismatch. For example, candidates
        // giving 0.2 and 0.5 lead to 0.5 being passed on.
        double maxDodgeSlowPct = 0.0D;
        for (LivingEntity candidate : nearbyVictims) {
            maxDodgeSlowPct = Math.max(maxDodgeSlowPct, resolveAttackDodgeSlow(player, candidate));
        }
        int extraDelay = TemporalMath.resolveAttackExtraDelayTicks(
            profile.baseWindupTicks(player, null),
            maxDodgeSlowPct,
            ZaldeviaServerConfig.getTemporalQueryEpsilon()
        );
        if (extraDelay <= 0) {
            return;
        }

        // No initial target is stored, so at resolution the profile picks the victim from the
        // snapshot volume.
        PendingTemporalAttack attack = new PendingTemporalAttack(
            UUID.randomUUID(),
            player.m_20148_(),
            null,
            player.m_9236_().m_46472_(),
            profile.type(),
            now,
            0,
            profile.baseWindupTicks(player, null),
            snapshot,
            TemporalAttackOffenseSnapshot.forPlayer(player)
        );
        consumePlayerCooldown(player, state, now);
        registerPendingAttack(player.m_284548_(), player, null, profile, attack);
        // The tick and id are recorded after registration, so that a targeted attack later in this
        // tick can find and replace this swing.
        state.lastAirSwingTick = now;
        state.lastAirSwingAttackId = attack.attackId();
    }

    /**
     * Returns true only when the melee was queued, meaning the caller should skip its immediate
     * hit; false leaves the normal attack to the caller.
     */
    public static boolean tryQueueMobMelee(Mob attacker, LivingEntity target) {
        if (MOB_REPLAY_BYPASS.contains(attacker.m_20148_()) || !target.m_6084_()) {
            return false;
        }

        TemporalAttackProfile profile = TemporalAttackProfiles.MOB_MELEE;
        double dodgeSlowPct = resolveAttackDodgeSlow(attacker, target);
        int extraDelay = TemporalMath.resolveAttackExtraDelayTicks(
            profile.baseWindupTicks(attacker, target),
            dodgeSlowPct,
            ZaldeviaServerConfig.getTemporalQueryEpsilon()
        );
        if (extraDelay <= 0) {
            return false;
        }

        long now = attacker.m_9236_().m_46467_();
        PendingTemporalAttack attack = new PendingTemporalAttack(
            UUID.randomUUID(),
            attacker.m_20148_(),
            target.m_20148_(),
            attacker.m_9236_().m_46472_(),
            profile.type(),
            now,
            0,
            profile.baseWindupTicks(attacker, target),
            profile.createSnapshot(attacker, target),
            TemporalAttackOffenseSnapshot.forMob(attacker)
        );
        // The cast assumes the mob is in a server level.
        registerPendingAttack((ServerLevel) attacker.m_9236_(), attacker, target, profile, attack);
        return true;
    }

    /**
     * Only one sonic boom per Warden can be pending; a second request while one is queued is
     * ignored.
     */
    public static void tryQueueWardenSonicBoom(ServerLevel level, Warden warden, int vanillaWarmupTicks) {
        if (findPendingAttack(warden.m_20148_(), TemporalAttackType.WARDEN_SONIC_BOOM) != null) {
            return;
        }
        // The target is read from the Warden's brain memory, not passed in, and an absent or
        // failing target ends the request.
        LivingEntity target = warden.m_6274_().m_21952_(MemoryModuleType.f_26372_).orElse(null);
        if (target == null || !target.m_6084_()) {
            return;
        }

        TemporalAttackProfile profile = TemporalAttackProfiles.WARDEN_SONIC_BOOM;
        double dodgeSlowPct = resolveAttackDodgeSlow(warden, target);
        int extraDelay = TemporalMath.resolveAttackExtraDelayTicks(
            vanillaWarmupTicks,
            dodgeSlowPct,
            ZaldeviaServerConfig.getTemporalQueryEpsilon()
        );
        if (extraDelay <= 0) {
            return;
        }

        long now = level.m_46467_();
        // The warmup is passed as both tick values, so shouldResolveNow waits the warmup plus the
        // recomputed extra delay; for example, a warmup of 40 with an extra delay of 12 resolves
        // after 52 elapsed ticks.
        PendingTemporalAttack attack = new PendingTemporalAttack(
            UUID.randomUUID(),
            warden.m_20148_(),
            target.m_20148_(),
            level.m_46472_(),
            profile.type(),
            now,
            vanillaWarmupTicks,
            vanillaWarmupTicks,
            profile.createSnapshot(warden, target),
            TemporalAttackOffenseSnapshot.forWardenSonicBoom(warden)
        );
        registerPendingAttack(level, warden, target, profile, attack);
    }

    /**
     * Same pattern as the Warden path: one pending beam per Guardian, with the attack duration
     * used as both the fixed delay and the base for the extra delay.
     */
    public static void tryQueueGuardianBeam(Guardian guardian, LivingEntity target) {
        if (findPendingAttack(guardian.m_20148_(), TemporalAttackType.GUARDIAN_BEAM) != null || !target.m_6084_()) {
            return;
        }

        TemporalAttackProfile profile = TemporalAttackProfiles.GUARDIAN_BEAM;
        int attackDuration = guardian.m_7552_();
        int extraDelay = TemporalMath.resolveAttackExtraDelayTicks(
            attackDuration,
            resolveAttackDodgeSlow(guardian, target),
            ZaldeviaServerConfig.getTemporalQueryEpsilon()
        );
        if (extraDelay <= 0) {
            return;
        }

        long now = guardian.m_9236_().m_46467_();
        PendingTemporalAttack attack = new PendingTemporalAttack(
            UUID.randomUUID(),
            guardian.m_20148_(),
            target.m_20148_(),
            guardian.m_9236_().m_46472_(),
            profile.type(),
            now,
            attackDuration,
            attackDuration,
            profile.createSnapshot(guardian, target),
            TemporalAttackOffenseSnapshot.forGuardianBeam(guardian)
        );
        registerPendingAttack((ServerLevel) guardian.m_9236_(), guardian, target, profile, attack);
    }

    /**
     * A null Warden is ignored, so it cannot replace a context that is already set.
     */
    public static void pushWardenSonicBoomContext(Warden warden) {
        if (warden != null) {
            CURRENT_WARDEN_SONIC_BOOM.set(warden);
        }
    }

    /**
     * Clears the context only when the Warden passed in is the one stored, so a mismatched pop
     * leaves the current context in place.
     */
    public static void popWardenSonicBoomContext(Warden warden) {
        Warden current = CURRENT_WARDEN_SONIC_BOOM.get();
        if (current == warden) {
            CURRENT_WARDEN_SONIC_BOOM.remove();
        }
    }

    /**
     * True only when a Warden context is set and that Warden has a sonic boom pending in the
     * queue.
     */
    public static boolean shouldSuppressCurrentWardenSonicBoomImpact() {
        Warden warden = CURRENT_WARDEN_SONIC_BOOM.get();
        return warden != null && findPendingAttack(warden.m_20148_(), TemporalAttackType.WARDEN_SONIC_BOOM) != null;
    }

    public static boolean shouldSuppressGuardianBeamImpact(Guardian guardian) {
        return findPendingAttack(guardian.m_20148_(), TemporalAttackType.GUARDIAN_BEAM) != null;
    }

    /**
     * Prefers the original target when it is still a valid victim, inside the snapshot volume and
     * visible. Otherwise it returns the candidate with the lowest snapshot.sortKey, or null when
     * no candidate qualifies.
     */
    @Nullable
    public static LivingEntity resolveSnapshotTarget(
        ServerLevel level,
        LivingEntity attacker,
        @Nullable LivingEntity initialTarget,
        TemporalAttackSnapshot snapshot,
        boolean beamStyle
    ) {
        if (isValidVictim(attacker, initialTarget) && snapshot.contains(initialTarget) && passesVisibility(attacker, initialTarget, snapshot, beamStyle)) {
            return initialTarget;
        }

        // The candidates are copied into a list so they can be sorted.
        List<LivingEntity> candidates = new ArrayList<>(collectCandidates(level, attacker, snapshot, beamStyle));
        candidates.sort(Comparator.comparingDouble(snapshot::sortKey));
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Replays a player melee hit from the offense snapshot instead of the player's current state.
     * It returns false when the damage would be zero or the hurt call is rejected, and true once
     * the hit lands and its side effects have run.
     */
    public static boolean applyPlayerSnapshotAttack(
        ServerLevel level,
        ServerPlayer player,
        LivingEntity target,
        PendingTemporalAttack attack
    ) {
        TemporalAttackOffenseSnapshot offense = attack.offenseSnapshot();
        float scaledBaseDamage = offense.attackDamage();
        float attackStrengthScale = offense.attackStrengthScale();
        // Strength scaling: with a scale of 0.5 the factor is 0.2 + 0.25 * 0.8 = 0.4, so 10 base
        // damage becomes 4; a full scale of 1 keeps all of it.
        scaledBaseDamage *= 0.2F + attackStrengthScale * attackStrengthScale * 0.8F;
        // The weapon bonus is scaled linearly by strength, so a bonus of 2 at a scale of 0.5 gives
        // 1.
        float enchantBonus = offense.resolveWeaponBonus(target.m_6336_()) * attackStrengthScale;
        if (scaledBaseDamage <= 0.0F && enchantBonus <= 0.0F) {
            return false;
        }

        boolean strongHit = attackStrengthScale > 0.9F;
        boolean crit = false;
        if (offense.criticalEligible()) {
            // The Forge critical-hit event is given a vanilla crit flag of true and a 1.5
            // modifier; a non-null result means the crit applies with the event's modifier.
            CriticalHitEvent criticalHitEvent = ForgeHooks.getCriticalHit(player, target, true, 1.5F);
            if (criticalHitEvent != null) {
                scaledBaseDamage *= criticalHitEvent.getDamageModifier();
                crit = true;
            }
        }

        float totalDamage = scaledBaseDamage + enchantBonus;
        boolean primedFire = false;
        // primedFire records that this call touched a target's fire state, so a rejected hit can
        // undo it below.
        if (offense.fireAspect() > 0 && !target.m_6060_()) {
            primedFire = true;
            target.m_20254_(1);
        }

        // Motion and health are captured before the hurt call: the motion is for restoring a
        // player target below, and the health is for working out the damage actually dealt.
        Vec3 originalMotion = target.m_20184_();
        float previousHealth = target.m_21223_();
        boolean hit = target.m_6469_(level.m_269111_().m_269075_(player), totalDamage);
        // A rejected hit undoes the primed fire state, plays the player's sound and reports a
        // miss.
        if (!hit) {
            if (primedFire) {
                target.m_20095_();
            }
            level.m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                SoundEvents.f_12315_,
                player.m_5720_(),
                1.0F,
                1.0F
            );
            return false;
        }

        float knockback = offense.attackKnockback() + offense.enchantKnockbackBonus();
        // A sprint knockback on a strong hit adds 1 to knockback and plays its own sound.
        if (offense.sprintKnockback() && strongHit) {
            level.m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                SoundEvents.f_12314_,
                player.m_5720_(),
                1.0F,
                1.0F
            );
            ++knockback;
        }

        if (knockback > 0.0F) {
            // The snapshot yaw is in degrees; 0.017453292 converts it to radians.
            float yaw = offense.attackerYaw() * 0.017453292F;
            // Half the summed knockback is applied, directed by the snapshot yaw. Afterwards the
            // attacker's own horizontal motion is multiplied by 0.6.
            target.m_147240_(knockback * 0.5F, Mth.m_14031_(yaw), -Mth.m_14089_(yaw));
            player.m_20256_(player.m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
            player.m_6858_(false);
        }

        if (offense.sweepingEligible()) {
            // Sweep damage is 1 plus the ratio times the main hit: a ratio of 0.5 on 8 total
            // damage gives 5.
            float sweepDamage = 1.0F + offense.sweepingDamageRatio() * totalDamage;
            ItemStack sweepWeapon = offense.weaponSnapshot();
            // Victims come from the snapshot weapon's sweep box and must not be the player, the
            // main target, an ally by m_7307_ or an armor stand passing m_31677_. They must also
            // be within squared entity reach of the player.
            for (LivingEntity other : level.m_45976_(LivingEntity.class, sweepWeapon.getSweepHitBox(player, target))) {
                double reachSq = Mth.m_144952_(player.getEntityReach());
                if (other != player
                    && other != target
                    && !player.m_7307_(other)
                    && (!(other instanceof ArmorStand armorStand) || !armorStand.m_31677_())
                    && player.m_20280_(other) < reachSq) {
                    float yaw = offense.attackerYaw() * 0.017453292F;
                    other.m_147240_(0.4000000059604645D, Mth.m_14031_(yaw), -Mth.m_14089_(yaw));
                    other.m_6469_(level.m_269111_().m_269075_(player), sweepDamage);
                }
            }
            level.m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                SoundEvents.f_12317_,
                player.m_5720_(),
                1.0F,
                1.0F
            );
            player.m_36346_();
        }

        // When a player target's motion flag is set, the current motion is sent to that client and
        // the flag cleared. The server-side motion is then put back to its pre-hit value.
        if (target instanceof ServerPlayer serverTarget && target.f_19864_) {
            serverTarget.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(target));
            target.f_19864_ = false;
            target.m_20256_(originalMotion);
        }
        // A crit plays its own sound. A non-sweeping hit plays the strong or weak sound, and a
        // sweep has already played its sweep sound above.
        if (crit) {
            level.m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                SoundEvents.f_12313_,
                player.m_5720_(),
                1.0F,
                1.0F
            );
            player.m_5704_(target);
        } else if (!offense.sweepingEligible()) {
            level.m_6263_(
                null,
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                strongHit ? SoundEvents.f_12316_ : SoundEvents.f_12318_,
                player.m_5720_(),
                1.0F,
                1.0F
            );
        }

        if (enchantBonus > 0.0F) {
            player.m_5700_(target);
        }
        player.m_21335_(target);
        EnchantmentHelper.m_44823_(target, player);
        EnchantmentHelper.m_44896_(player, target);

        // Durability is charged only when the main-hand stack still matches the snapshot weapon
        // and the target is alive. The copy lets the destroy event see the item if the stack runs
        // out, after which the hand is emptied.
        ItemStack currentWeapon = player.m_21205_();
        if (!currentWeapon.m_41619_() && ItemStack.m_150942_(currentWeapon, offense.weaponSnapshot()) && target.m_6084_()) {
            ItemStack copy = currentWeapon.m_41777_();
            currentWeapon.m_41640_(target, player);
            if (currentWeapon.m_41619_()) {
                ForgeEventFactory.onPlayerDestroyItem(player, copy, InteractionHand.MAIN_HAND);
                player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            }
        }

        // Damage is measured from health lost, never negative. The stat stores tenths, so 3.46
        // damage records 35.
        float damageDealt = Math.max(0.0F, previousHealth - target.m_21223_());
        player.m_36222_(Stats.f_12928_, Math.round(damageDealt * 10.0F));
        // The fire aspect level is multiplied by 4 here, so level 2 passes 8.
        if (offense.fireAspect() > 0) {
            target.m_20254_(offense.fireAspect() * 4);
        }
        if (damageDealt > 2.0F) {
            // Particles appear only above 2 damage, with half the damage truncated as the count: 7
            // damage gives 3.
            int count = (int) (damageDealt * 0.5D);
            level.m_8767_(
                ParticleTypes.f_123798_,
                target.m_20185_(),
                target.m_20227_(0.5D),
                target.m_20189_(),
                count,
                0.1D,
                0.0D,
                0.1D,
                0.2D
            );
        }
        player.m_36399_(0.1F);
        return true;
    }

    /**
     * Replays a mob melee hit as flat snapshot damage plus the weapon bonus against the target,
     * with no strength scaling, crit or sweep. It returns false when the hurt call is rejected.
     */
    public static boolean applyMobSnapshotAttack(
        ServerLevel level,
        Mob mob,
        LivingEntity target,
        PendingTemporalAttack attack
    ) {
        TemporalAttackOffenseSnapshot offense = attack.offenseSnapshot();
        float damage = offense.attackDamage() + offense.resolveWeaponBonus(target.m_6336_());
        float knockback = offense.attackKnockback() + offense.enchantKnockbackBonus();
        boolean hit = target.m_6469_(level.m_269111_().m_269333_(mob), damage);
        if (!hit) {
            return false;
        }

        if (knockback > 0.0F) {
            float yaw = offense.attackerYaw() * 0.017453292F;
            target.m_147240_(knockback * 0.5F, Mth.m_14031_(yaw), -Mth.m_14089_(yaw));
        }
        if (offense.fireAspect() > 0) {
            target.m_20254_(offense.fireAspect() * 4);
        }
        mob.m_19970_(mob, target);
        mob.m_21335_(target);
        // Wardens also broadcast entity event byte 4 and play their attack sound.
        if (mob instanceof Warden warden) {
            level.m_7605_(warden, (byte) 4);
            warden.m_5496_(SoundEvents.f_215778_, 10.0F, warden.m_6100_());
        }
        return true;
    }

    /**
     * Plays the impact effects first, then deals snapshot damage and pushes the target along the
     * direction stored at commit time. The push happens even when the damage is rejected, and the
     * return value reflects only the damage.
     */
    public static boolean applyWardenSonicBoomSnapshot(
        ServerLevel level,
        Warden warden,
        LivingEntity target,
        PendingTemporalAttack attack
    ) {
        safePlayWardenImpact(level, warden, attack);
        boolean hit = target.m_6469_(level.m_269111_().m_269285_(warden), attack.offenseSnapshot().attackDamage());
        // The push is scaled down by the target's attribute value: an attribute of 0.25 keeps 75
        // percent of the push.
        double resistScale = 1.0D - target.m_21133_(Attributes.f_22278_);
        Vec3 direction = attack.snapshot().direction();
        target.m_5997_(
            direction.f_82479_ * attack.offenseSnapshot().fixedHorizontalKnockback() * resistScale,
            direction.f_82480_ * attack.offenseSnapshot().fixedVerticalKnockback() * resistScale,
            direction.f_82481_ * attack.offenseSnapshot().fixedHorizontalKnockback() * resistScale
        );
        return hit;
    }

    /**
     * Two separate hurt calls, fixed magic damage and then attack damage, count as a hit if either
     * lands. The Guardian's active target is cleared afterwards in both cases.
     */
    public static boolean applyGuardianBeamSnapshot(
        ServerLevel level,
        Guardian guardian,
        LivingEntity target,
        PendingTemporalAttack attack
    ) {
        safePlayGuardianImpact(level, guardian, attack);
        boolean first = target.m_6469_(
            level.m_269111_().m_269104_(guardian, guardian),
            attack.offenseSnapshot().fixedMagicDamage()
        );
        boolean second = target.m_6469_(
            level.m_269111_().m_269333_(guardian),
            attack.offenseSnapshot().attackDamage()
        );
        ((GuardianAccessor) guardian).cyberpunk$invokeSetActiveAttackTarget(0);
        guardian.m_6710_(null);
        return first || second;
    }

    /**
     * Runs once per tick at the END phase. Due attacks are gathered first and resolved afterwards,
     * so attacks queued during resolution wait for a later tick, and attacks whose level is not
     * loaded stay pending.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING_ATTACKS.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        List<PendingTemporalAttack> dueAttacks = new ArrayList<>();
        for (PendingTemporalAttack attack : PENDING_ATTACKS.values()) {
            ServerLevel level = server.m_129880_(attack.dimension());
            if (level == null) {
                continue;
            }
            if (shouldResolveNow(server, level, attack)) {
                dueAttacks.add(attack);
            }
        }

        for (PendingTemporalAttack attack : dueAttacks) {
            // Removing an attack before resolving it means it cannot be picked up again, even if
            // resolution throws.
            removePendingAttack(attack.attackId());
            resolvePendingAttack(server, attack);
        }
    }

    /**
     * A dying entity's queued attacks are dropped, so they do not resolve after death.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        removeAttacksForAttacker(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // The purge runs only when the level's f_46443_ flag is false.
        if (!event.getLevel().f_46443_) {
            removeAttacksForAttacker(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        removeAttacksForAttacker(event.getEntity().m_20148_());
        PLAYER_INPUT_STATES.remove(event.getEntity().m_20148_());
    }

    /**
     * Clears every static structure, so nothing queued carries over into a later server start in
     * the same process.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PENDING_ATTACKS.clear();
        PENDING_BY_ATTACKER.clear();
        PLAYER_INPUT_STATES.clear();
        MOB_REPLAY_BYPASS.clear();
        CURRENT_WARDEN_SONIC_BOOM.remove();
    }

    /**
     * A missing level or an absent or failing attacker drops the attack without effects, since it
     * has already left the maps. Otherwise the profile picks the victim and applies the hit. Hit
     * effects need a non-null target, and a failed hit also resets a Guardian's beam target before
     * the miss effects.
     */
    private static void resolvePendingAttack(MinecraftServer server, PendingTemporalAttack attack) {
        ServerLevel level = server.m_129880_(attack.dimension());
        if (level == null) {
            return;
        }

        LivingEntity attacker = resolveLivingEntity(server, level, attack.attackerId());
        if (attacker == null || !attacker.m_6084_()) {
            return;
        }

        LivingEntity initialTarget = attack.initialTargetId() == null
            ? null
            : resolveLivingEntity(server, level, attack.initialTargetId());
        TemporalAttackProfile profile = TemporalAttackProfiles.forType(attack.type());
        LivingEntity resolvedTarget = profile.resolveTarget(level, attacker, initialTarget, attack.snapshot());
        boolean hit = profile.apply(level, attacker, resolvedTarget, attack);
        if (!hit) {
            if (attack.type() == TemporalAttackType.GUARDIAN_BEAM && attacker instanceof Guardian guardian) {
                ((GuardianAccessor) guardian).cyberpunk$invokeSetActiveAttackTarget(0);
                guardian.m_6710_(null);
            }
            safePlayMissFx(level, attacker, profile, attack);
        } else if (resolvedTarget != null) {
            safePlayHitFx(level, attacker, resolvedTarget, attack);
        }
    }

    /**
     * The maps are filled before the commit effects, so an effects failure, which is caught, still
     * leaves the attack queued.
     */
    private static void registerPendingAttack(
        ServerLevel level,
        LivingEntity attacker,
        @Nullable LivingEntity initialTarget,
        TemporalAttackProfile profile,
        PendingTemporalAttack attack
    ) {
        PENDING_ATTACKS.put(attack.attackId(), attack);
        PENDING_BY_ATTACKER.computeIfAbsent(attacker.m_20148_(), ignored -> ConcurrentHashMap.newKeySet())
            .add(attack.attackId());
        safePlayCommitFx(level, attacker, initialTarget, profile, attack);
    }

    /**
     * Each effects wrapper catches RuntimeException and LinkageError and logs them, so an effects
     * failure cannot stop queueing or resolution.
     */
    private static void safePlayCommitFx(
        ServerLevel level,
        LivingEntity attacker,
        @Nullable LivingEntity initialTarget,
        TemporalAttackProfile profile,
        PendingTemporalAttack attack
    ) {
        try {
            profile.playCommitFx(level, attacker, initialTarget, attack.snapshot());
        } catch (RuntimeException | LinkageError exception) {
            logFxFailure("commit", attacker, attack, exception);
        }
    }

    private static void safePlayMissFx(
        ServerLevel level,
        LivingEntity attacker,
        TemporalAttackProfile profile,
        PendingTemporalAttack attack
    ) {
        try {
            profile.playMissFx(level, attacker, attack.snapshot());
        } catch (RuntimeException | LinkageError exception) {
            logFxFailure("miss", attacker, attack, exception);
        }
    }

    private static void safePlayHitFx(
        ServerLevel level,
        LivingEntity attacker,
        LivingEntity target,
        PendingTemporalAttack attack
    ) {
        try {
            TemporalAttackFxResolver.playHitFx(level, attacker, target, attack.type());
        } catch (RuntimeException | LinkageError exception) {
            logFxFailure("hit", attacker, attack, exception);
        }
    }

    private static void safePlayWardenImpact(ServerLevel level, Warden warden, PendingTemporalAttack attack) {
        try {
            TemporalAttackFxResolver.playWardenImpact(level, warden, attack.snapshot());
        } catch (RuntimeException | LinkageError exception) {
            logFxFailure("warden_impact", warden, attack, exception);
        }
    }

    private static void safePlayGuardianImpact(ServerLevel level, Guardian guardian, PendingTemporalAttack attack) {
        try {
            TemporalAttackFxResolver.playGuardianImpact(level, guardian, attack.snapshot());
        } catch (RuntimeException | LinkageError exception) {
            logFxFailure("guardian_impact", guardian, attack, exception);
        }
    }

    /**
     * Tolerates a null attacker or attack in the log message.
     */
    private static void logFxFailure(
        String phase,
        @Nullable LivingEntity attacker,
        PendingTemporalAttack attack,
        Throwable exception
    ) {
        ZaldeviaMod.LOGGER.warn(
            "[Zaldevia] Temporal attack {} FX failed for attacker={} type={}; continuing without visual FX.",
            phase,
            attacker == null ? "<null>" : attacker.m_6302_(),
            attack == null ? "<unknown>" : attack.type(),
            exception
        );
    }

    /**
     * An absent or failing attacker makes the attack due at once, so the next pass removes it and
     * resolvePendingAttack drops it. The extra delay is recomputed every tick, so the deadline
     * moves as slows change; elapsed time is clamped to at least 0.
     */
    private static boolean shouldResolveNow(MinecraftServer server, ServerLevel level, PendingTemporalAttack attack) {
        LivingEntity attacker = resolveLivingEntity(server, level, attack.attackerId());
        if (attacker == null || !attacker.m_6084_()) {
            return true;
        }

        long elapsedTicks = Math.max(0L, level.m_46467_() - attack.commitTick());
        int requiredTicks = attack.minimumDelayTicks() + resolveCurrentExtraDelayTicks(server, level, attacker, attack);
        return elapsedTicks >= requiredTicks;
    }

    private static int resolveCurrentExtraDelayTicks(
        MinecraftServer server,
        ServerLevel level,
        LivingEntity attacker,
        PendingTemporalAttack attack
    ) {
        // A non-positive base, for example a zero windup, adds no extra delay.
        int baseWindupTicks = attack.dodgeWindowBaseTicks();
        if (baseWindupTicks <= 0) {
            return 0;
        }

        double dodgeSlowPct = resolveCurrentAttackDodgeSlow(server, level, attacker, attack);
        return TemporalMath.resolveAttackExtraDelayTicks(
            baseWindupTicks,
            dodgeSlowPct,
            ZaldeviaServerConfig.getTemporalQueryEpsilon()
        );
    }

    /**
     * Uses the original target when it is still a valid victim. Otherwise it takes the largest
     * mismatch among the snapshot candidates, with beam-style visibility for sonic booms and
     * beams, and falls back to 0 when there are none.
     */
    private static double resolveCurrentAttackDodgeSlow(
        MinecraftServer server,
        ServerLevel level,
        LivingEntity attacker,
        PendingTemporalAttack attack
    ) {
        LivingEntity initialTarget = attack.initialTargetId() == null
            ? null
            : resolveLivingEntity(server, level, attack.initialTargetId());
        if (isValidVictim(attacker, initialTarget)) {
            return resolveAttackDodgeSlow(attacker, initialTarget);
        }

        boolean beamStyle = attack.type() == TemporalAttackType.WARDEN_SONIC_BOOM
            || attack.type() == TemporalAttackType.GUARDIAN_BEAM;
        double strongestDodgeSlowPct = 0.0D;
        for (LivingEntity candidate : collectCandidates(level, attacker, attack.snapshot(), beamStyle)) {
            strongestDodgeSlowPct = Math.max(strongestDodgeSlowPct, resolveAttackDodgeSlow(attacker, candidate));
        }
        return strongestDodgeSlowPct;
    }

    /**
     * A null or unknown id does nothing. Otherwise the id is also removed from the attacker index,
     * and the index entry is deleted once its set is empty.
     */
    private static void removePendingAttack(@Nullable UUID attackId) {
        if (attackId == null) {
            return;
        }
        PendingTemporalAttack removed = PENDING_ATTACKS.remove(attackId);
        if (removed == null) {
            return;
        }
        Set<UUID> byAttacker = PENDING_BY_ATTACKER.get(removed.attackerId());
        if (byAttacker != null) {
            byAttacker.remove(attackId);
            if (byAttacker.isEmpty()) {
                PENDING_BY_ATTACKER.remove(removed.attackerId());
            }
        }
    }

    /**
     * Removes the whole index set first, then each attack it lists, and also clears the bypass
     * entry and input state for that id.
     */
    private static void removeAttacksForAttacker(UUID attackerId) {
        Set<UUID> pendingIds = PENDING_BY_ATTACKER.remove(attackerId);
        if (pendingIds != null) {
            for (UUID pendingId : pendingIds) {
                PENDING_ATTACKS.remove(pendingId);
            }
        }
        MOB_REPLAY_BYPASS.remove(attackerId);
        PLAYER_INPUT_STATES.remove(attackerId);
    }

    /**
     * Returns the first pending attack of the given type for the attacker, in set iteration order,
     * or null.
     */
    @Nullable
    private static PendingTemporalAttack findPendingAttack(UUID attackerId, TemporalAttackType type) {
        Set<UUID> pendingIds = PENDING_BY_ATTACKER.get(attackerId);
        if (pendingIds == null || pendingIds.isEmpty()) {
            return null;
        }
        for (UUID pendingId : pendingIds) {
            PendingTemporalAttack attack = PENDING_ATTACKS.get(pendingId);
            if (attack != null && attack.type() == type) {
                return attack;
            }
        }
        return null;
    }

    /**
     * Lets the cooldown call run at most once per player per tick.
     */
    private static void consumePlayerCooldown(ServerPlayer player, PlayerInputState state, long now) {
        if (state.lastCooldownConsumptionTick == now) {
            return;
        }
        player.m_36334_();
        state.lastCooldownConsumptionTick = now;
    }

    /**
     * A null attackId records a targeted attack that was not queued.
     */
    private static void rememberTargetAttack(long now, ServerPlayer player, @Nullable UUID attackId) {
        PlayerInputState state = PLAYER_INPUT_STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerInputState());
        state.lastTargetAttackTick = now;
        state.lastTargetAttackId = attackId;
    }

    /**
     * Combines the effective slow percentages of both sides into one dodge-slow value.
     */
    private static double resolveAttackDodgeSlow(LivingEntity attacker, LivingEntity defender) {
        return TemporalMath.resolveAttackDodgeSlowPct(
            TemporalHooks.getEffectiveSlowPct(attacker),
            TemporalHooks.getEffectiveSlowPct(defender)
        );
    }

    /**
     * Casts against block colliders only, ignoring fluids, from the player's eye out to the given
     * reach.
     */
    private static boolean isLikelyBlockSwing(ServerPlayer player, double entityReach) {
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(entityReach));
        HitResult hitResult = player.m_9236_().m_45547_(new ClipContext(
            start,
            end,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            player
        ));
        return hitResult.m_6662_() == HitResult.Type.BLOCK;
    }

    /**
     * Collects entities in the snapshot's broad-phase box, then keeps those passing the victim
     * rules, the exact snapshot volume and the visibility test.
     */
    private static Collection<LivingEntity> collectCandidates(
        ServerLevel level,
        LivingEntity attacker,
        TemporalAttackSnapshot snapshot,
        boolean beamStyle
    ) {
        return level.m_6443_(
            LivingEntity.class,
            snapshot.broadPhaseBounds(),
            candidate -> isValidVictim(attacker, candidate)
                && snapshot.contains(candidate)
                && passesVisibility(attacker, candidate, snapshot, beamStyle)
        );
    }

    /**
     * Rejects null, the attacker itself, entities failing m_6084_ or passing m_213877_, players
     * matching m_7500_, m_5833_ or the f_35934_ ability, and allies by m_7307_. It also rejects
     * players the attacking player may not harm and, for Wardens, candidates m_219385_ rejects.
     * Anything left is decided by m_5789_.
     */
    private static boolean isValidVictim(LivingEntity attacker, @Nullable LivingEntity candidate) {
        if (candidate == null || candidate == attacker || !candidate.m_6084_() || candidate.m_213877_()) {
            return false;
        }
        if (candidate instanceof Player player && (player.m_7500_() || player.m_5833_() || player.m_150110_().f_35934_)) {
            return false;
        }
        if (attacker.m_7307_(candidate)) {
            return false;
        }
        if (attacker instanceof Player player1
            && candidate instanceof Player otherPlayer
            && !player1.m_7099_(otherPlayer)) {
            return false;
        }
        if (attacker instanceof Warden warden && !warden.m_219385_(candidate)) {
            return false;
        }
        return candidate.m_5789_();
    }

    /**
     * Melee uses the attacker's own sight check. Beam-style attacks instead cast from the snapshot
     * start to the centre of the candidate's box and pass only when no block is hit.
     */
    private static boolean passesVisibility(
        LivingEntity attacker,
        LivingEntity candidate,
        TemporalAttackSnapshot snapshot,
        boolean beamStyle
    ) {
        if (!beamStyle) {
            return attacker.m_142582_(candidate);
        }

        HitResult blockHit = attacker.m_9236_().m_45547_(new ClipContext(
            snapshot.start(),
            candidate.m_20191_().m_82399_(),
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            attacker
        ));
        return blockHit.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Player UUIDs are resolved through the player list first; a player in a different level gives
     * null instead of falling through to the level lookup.
     */
    @Nullable
    private static LivingEntity resolveLivingEntity(MinecraftServer server, ServerLevel fallbackLevel, UUID entityUuid) {
        ServerPlayer player = server.m_6846_().m_11259_(entityUuid);
        if (player != null) {
            return player.m_9236_() == fallbackLevel ? player : null;
        }

        Entity entity = fallbackLevel.m_8791_(entityUuid);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Long.MIN_VALUE works as a "never" tick, so no real tick matches before the first input is
     * recorded.
     */
    private static final class PlayerInputState {
        private long lastTargetAttackTick = Long.MIN_VALUE;
        @Nullable
        private UUID lastTargetAttackId;
        private long lastAirSwingTick = Long.MIN_VALUE;
        @Nullable
        private UUID lastAirSwingAttackId;
        private long lastCooldownConsumptionTick = Long.MIN_VALUE;
    }
}
