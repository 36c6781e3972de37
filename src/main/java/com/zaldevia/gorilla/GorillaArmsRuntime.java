/*
 * Runs the gorilla arms on the server as a per-player state machine. Its state lives in scoreboard
 * objectives, and a small RuntimeState per UUID holds the tick counters. Each END-phase tick
 * checks installation, syncs the power flag and upgrade scores, and consumes the one-shot toggle
 * request. It then counts down cooldowns, advances the extending, grab or slam logic and decays
 * fury. Damage events and grab input read the same scores, so they only act after a tick has set
 * the state to ACTIVE or GRABBING. forceReset, resetUpgradeData and reconcileInstallationState let
 * other code clear or resync that state.
 */
package com.zaldevia.gorilla;

import com.zaldevia.cyberware.SkeletonCyberwareRuntime;
import com.zaldevia.registry.CyberpunkEffects;
import com.zaldevia.registry.CyberpunkSounds;
import com.zaldevia.sandevistan.SandevistanPalladiumBridge;
import com.zaldevia.util.CyberwareDataUtil;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Objective;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server side of the gorilla arms: extension, fury, ground slam, grab and throw, augments. All the
 * state the clients read lives in the er_ga_* scores, which only this runtime writes.
 */
@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GorillaArmsRuntime {
    /**
     * Palladium power id. hasPower decides whether the arms may be out, and isAbilityUnlocked
     * grants the finisher, fury and slam upgrades.
     */
    public static final String POWER_ID = "project_zaldevia:gorilla_arms";

    /**
     * er_ga_state values. Any positive state locks the hands; only ACTIVE fights and slams.
     */
    public static final int STATE_OFF = 0;
    public static final int STATE_EXTENDING = 1;
    public static final int STATE_ACTIVE = 2;
    public static final int STATE_GRABBING = 3;
    public static final int MOVE_NONE = 0;
    public static final int MOVE_SLAM = 2;
    public static final int MOVE_SLAM_RECOVER = 7;

    /**
     * The toggle tick only sets EXTENDING, and each later tick decrements the counter, so ACTIVE
     * is reached on the tenth tick after the toggle.
     */
    public static final int EXTEND_TICKS = 10;
    public static final int FURY_MAX = 1000;
    public static final int FURY_PER_HIT = 60;
    public static final int FURY_PER_THROW = 120;
    /**
     * Decay starts once more than 100 ticks pass after the last hit. With a last hit at tick 1000
     * the first decay is at tick 1101, and 60 fury then drains to zero in 30 ticks at 2 per tick.
     */
    public static final int FURY_DECAY_DELAY_TICKS = 100;
    public static final int FURY_DECAY_PER_TICK = 2;
    /**
     * Entering the slam move needs at least this much fury, and landing subtracts it, clamped at
     * zero.
     */
    public static final int SLAM_FURY_COST = 500;
    public static final double SLAM_BASE_RADIUS = 4.0D;
    public static final float SLAM_BASE_DAMAGE = 8.0F;
    public static final int SLAM_RECOVER_TICKS = 12;
    public static final double GRAB_REACH = 4.0D;
    public static final int GRAB_MAX_HOLD_TICKS = 60;
    public static final int GRAB_COOLDOWN_TICKS = 60;
    public static final float THROW_DAMAGE = 10.0F;
    public static final int AUGMENT_COOLDOWN_TICKS = 100;
    /**
     * Compared both against the button of a SWAP click and against a slot's container index, so
     * the offhand counts as locked like the selected hotbar slot.
     */
    public static final int OFFHAND_INVENTORY_SLOT = 40;

    /**
     * Persistent-data keys cleared by resetUpgradeData. The next syncUpgradeScores rebuilds the
     * upgrade scores from whatever the power's ability unlocks still grant.
     */
    private static final String[] UPGRADE_NBT_KEYS = {
            "cyb_ga_dmg_tier", "cyb_ga_bleed_tier", "cyb_ga_aug", "cyb_ga_aug_sel",
            "cyb_ga_finisher_unlock", "cyb_ga_fury_unlock", "cyb_ga_slam_unlock",
            "cyb_ga_aug_unlock_thermal", "cyb_ga_aug_unlock_electric", "cyb_ga_aug_unlock_toxic", "cyb_ga_aug_unlock_frozen"
    };
    /**
     * Indexed by the er_ga_aug value: 1 thermal, 2 electric (the client sparks read 2), 3 toxic,
     * 4 frozen.
     */
    private static final String[] AUGMENT_UNLOCK_KEYS = {
            "", "cyb_ga_aug_unlock_thermal", "cyb_ga_aug_unlock_electric", "cyb_ga_aug_unlock_toxic", "cyb_ga_aug_unlock_frozen"
    };
    /**
     * Transient objectives zeroed by forceReset. The upgrade scores er_ga_fin, er_ga_fury_u,
     * er_ga_slam, er_ga_slam_r and er_ga_aug are left to syncUpgradeScores.
     */
    private static final String[] STATE_SCORES = {
            "er_ga_state", "er_ga_move", "er_ga_fury", "er_ga_grab_cd", "er_ga_aug_cd", "er_ga_grabbed"
    };

    /**
     * Keyed by player UUID and written from event handlers. Entries are created lazily by state()
     * and dropped on logout or forceReset, so a returning player starts with zeroed counters.
     */
    private static final Map<UUID, RuntimeState> STATES = new ConcurrentHashMap<>();

    private GorillaArmsRuntime() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of a ServerPlayer whose level does not have f_46443_ set goes on to
        // the tick logic.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        tickPlayer(player);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    /**
     * Melee hits with the arms out grow fury and carry the damage, bleed and augment upgrades.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Requires that m_7639_ and m_7640_ of the source are both the attacking player, that the
        // target is someone else, and that the arms are fully ACTIVE. EXTENDING and GRABBING hits
        // add nothing.
        if (target.m_9236_().f_46443_
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player
                || target == player
                || getScore(player, "er_ga_state") != STATE_ACTIVE) {
            return;
        }
        CompoundTag persistent = player.getPersistentData();
        int damageTier = Math.max(0, persistent.m_128451_("cyb_ga_dmg_tier"));
        if (damageTier > 0) {
            // Each damage tier adds 1.5, so tier 2 turns an 8.0 hit into 11.0. Negative stored
            // tiers are clamped to 0 above.
            event.setAmount(event.getAmount() + 1.5F * damageTier);
        }
        int bleedTier = Math.max(0, persistent.m_128451_("cyb_ga_bleed_tier"));
        if (bleedTier > 0) {
            // Duration scales as 60 ticks per tier and the amplifier is tier minus one, so tier 2
            // gives 120 ticks at amplifier 1.
            target.m_147207_(new MobEffectInstance(CyberpunkEffects.BLEED.get(), 60 * bleedTier, bleedTier - 1), player);
        }
        int augment = getScore(player, "er_ga_aug");
        // The augment cooldown is a score counted down once per player tick, so one augment fires
        // at most every AUGMENT_COOLDOWN_TICKS however many hits land.
        if (augment > 0 && getScore(player, "er_ga_aug_cd") <= 0) {
            applyAugment(player, target, augment);
            setScore(player, "er_ga_aug_cd", AUGMENT_COOLDOWN_TICKS);
        }
        addFury(player, SkeletonCyberwareRuntime.adjustGorillaFuryGain(player, FURY_PER_HIT));
        // Recording the hit tick pushes back fury decay in tickPlayer.
        state(player).lastHitTick = player.m_284548_().m_46467_();
    }

    /**
     * Fury from other systems (skeleton procs); it only builds while the fury upgrade is owned and
     * the arms are out, and is not scaled again.
     */
    public static void grantExternalFury(@Nullable ServerPlayer player, int amount) {
        // Any positive state passes, so external fury also builds while EXTENDING or GRABBING.
        // addFury still refuses it without the fury upgrade score.
        if (player == null || player.m_9236_().f_46443_ || amount <= 0 || getScore(player, "er_ga_state") <= STATE_OFF) {
            return;
        }
        addFury(player, amount);
        // External fury also resets the decay timer, like a melee hit.
        state(player).lastHitTick = player.m_284548_().m_46467_();
    }

    /**
     * Use key pressed with the arms out grabs the finisher target in front of the player (needs
     * the finisher upgrade and no grab cooldown); releasing it throws what is held.
     */
    public static void handleGrabInput(ServerPlayer player, boolean held) {
        if (player == null || player.m_9236_().f_46443_ || !isInstalled(player)) {
            return;
        }
        int state = getScore(player, "er_ga_state");
        // A release only matters mid-grab. Releasing in any other state is ignored.
        if (!held) {
            if (state == STATE_GRABBING) {
                throwGrabbed(player);
            }
            return;
        }
        // er_ga_fin is the finisher upgrade flag written by syncUpgradeScores, and er_ga_grab_cd
        // is the post-throw cooldown.
        if (state != STATE_ACTIVE || getScore(player, "er_ga_fin") <= 0 || getScore(player, "er_ga_grab_cd") > 0) {
            return;
        }
        LivingEntity target = findGrabTarget(player);
        if (target == null) {
            return;
        }
        // The held entity is tracked by its m_19879_ id in a score, so tickGrab and throwGrabbed
        // look it up again each call. A cleared slot holds 0.
        setScore(player, "er_ga_grabbed", target.m_19879_());
        // Clearing the move drops any pending slam or recovery so the grab starts from a neutral
        // move.
        setScore(player, "er_ga_move", MOVE_NONE);
        setScore(player, "er_ga_state", STATE_GRABBING);
        state(player).grabTicks = 0;
    }

    public static boolean shouldBlockInventoryInteraction(ServerPlayer player) {
        // Any positive state, EXTENDING included, counts as locked hands.
        return player != null && getScore(player, "er_ga_state") > STATE_OFF;
    }

    /**
     * While the hands are locked, only clicks that would move the selected hotbar stack or the
     * offhand stack are refused: number-key swaps into either, and clicks touching their slots.
     */
    public static boolean shouldBlockContainerClick(ServerPlayer player, int slotNum, int button, ClickType clickType, IntSet changedSlots) {
        if (!shouldBlockInventoryInteraction(player)) {
            return false;
        }
        int selected = player.m_150109_().f_35977_;
        // For a SWAP click the button is the hotbar or offhand index being swapped with, so it is
        // checked directly rather than through the slot list.
        if (clickType == ClickType.SWAP && (button == selected || button == OFFHAND_INVENTORY_SLOT)) {
            return true;
        }
        if (isLockedHandSlot(player, slotNum, selected)) {
            return true;
        }
        // changedSlots can be null. When present, every slot it lists is checked, so drags or
        // spreads that touch a locked hand slot are refused too.
        if (changedSlots != null) {
            for (int slot : changedSlots) {
                if (isLockedHandSlot(player, slot, selected)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops every transient gorilla state (arms, move, fury, grab, cooldowns) and any pending
     * toggle; upgrades and the power flag are kept.
     */
    public static void forceReset(@Nullable ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        for (String objective : STATE_SCORES) {
            setScore(player, objective, 0);
        }
        // Removing the pending toggle keeps a request made before the reset from re-extending the
        // arms on the next tick.
        player.getPersistentData().m_128473_("cyb_ga_toggle_req");
        STATES.remove(player.m_20148_());
    }

    public static void resetUpgradeData(@Nullable ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        CompoundTag persistent = player.getPersistentData();
        for (String key : UPGRADE_NBT_KEYS) {
            persistent.m_128473_(key);
        }
        // These scores mirror the removed keys. Clearing er_ga_aug_cd as well means a later
        // augment is not held back by an old cooldown.
        for (String objective : new String[]{"er_ga_fin", "er_ga_fury_u", "er_ga_slam", "er_ga_slam_r", "er_ga_aug", "er_ga_aug_cd"}) {
            setScore(player, objective, 0);
        }
    }

    /**
     * Without the arms installed all gorilla state is dropped; otherwise the power flag and the
     * upgrade scores are brought up to date.
     */
    public static void reconcileInstallationState(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        if (!isInstalled(player)) {
            // forceReset runs before the power flag is cleared, and it does not touch er_ga_power
            // itself.
            forceReset(player);
            syncPowerFlag(player, false);
            return;
        }
        syncPowerFlag(player, SandevistanPalladiumBridge.hasPower(player, POWER_ID));
        syncUpgradeScores(player);
    }

    private static void tickPlayer(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!isInstalled(player)) {
            // The toggle flag is discarded while uninstalled, so a stale press cannot extend the
            // arms after installation.
            persistent.m_128473_("cyb_ga_toggle_req");
            // The reset only runs when something is still non-zero, which keeps the scoreboard
            // from being rewritten every tick.
            if (getScore(player, "er_ga_state") != 0 || getScore(player, "er_ga_fury") != 0 || getScore(player, "er_ga_power") != 0) {
                forceReset(player);
                syncPowerFlag(player, false);
            }
            return;
        }
        boolean power = SandevistanPalladiumBridge.hasPower(player, POWER_ID);
        // Power and upgrade scores are resynced every tick before any state logic, so the checks
        // below see current unlocks.
        syncPowerFlag(player, power);
        syncUpgradeScores(player);
        RuntimeState runtime = state(player);
        long now = player.m_284548_().m_46467_();
        int state = getScore(player, "er_ga_state");

        // The toggle request is a one-shot flag written by the power's key ability.
        if (persistent.m_128451_("cyb_ga_toggle_req") > 0) {
            persistent.m_128473_("cyb_ga_toggle_req");
            // The toggle retracts when the arms are out in any state, and extends only when off
            // and the power is present. Without power the request is simply dropped.
            if (state > STATE_OFF) {
                retract(player);
                // Both toggle branches return, so cooldowns and fury decay skip the tick on which
                // a toggle is handled.
                return;
            }
            if (power) {
                setScore(player, "er_ga_state", STATE_EXTENDING);
                runtime.extendTicks = EXTEND_TICKS;
                playSound(player, CyberpunkSounds.EXTEND_SHRINK_GORILLA_ARMS.get());
                return;
            }
        }
        // Losing the power while extended forces a retract, which throws anything being held.
        if (state > STATE_OFF && !power) {
            retract(player);
            return;
        }

        // Cooldowns tick down before the state step, so a cooldown that reaches 0 here already
        // allows a grab this tick.
        countDown(player, "er_ga_grab_cd");
        countDown(player, "er_ga_aug_cd");
        // The decrement only happens while EXTENDING, since the condition short-circuits for other
        // states.
        if (state == STATE_EXTENDING && --runtime.extendTicks <= 0) {
            setScore(player, "er_ga_state", STATE_ACTIVE);
        } else if (state == STATE_GRABBING) {
            tickGrab(player, runtime);
        } else if (state == STATE_ACTIVE) {
            tickSlam(player, runtime);
        }

        int fury = getScore(player, "er_ga_fury");
        // Decay runs in every state. 2 per tick clamped at 0, so fury 3 becomes 1 and then 0.
        if (fury > 0 && now - runtime.lastHitTick > FURY_DECAY_DELAY_TICKS) {
            setScore(player, "er_ga_fury", Math.max(0, fury - FURY_DECAY_PER_TICK));
        }
    }

    private static void retract(ServerPlayer player) {
        // throwGrabbed sets the state back to ACTIVE through endGrab, so the OFF write must come
        // after it.
        if (getScore(player, "er_ga_state") == STATE_GRABBING) {
            throwGrabbed(player);
        }
        setScore(player, "er_ga_state", STATE_OFF);
        setScore(player, "er_ga_move", MOVE_NONE);
        setScore(player, "er_ga_grabbed", 0);
        playSound(player, CyberpunkSounds.EXTEND_SHRINK_GORILLA_ARMS.get());
    }

    /**
     * The move goes to SLAM while falling with enough fury, and the landing strikes everything
     * within the slam radius, then holds SLAM_RECOVER (the client's crack decal) for a moment.
     */
    private static void tickSlam(ServerPlayer player, RuntimeState runtime) {
        int move = getScore(player, "er_ga_move");
        // Recovery counts down from SLAM_RECOVER_TICKS and returns to MOVE_NONE when it hits 0.
        // While it runs, no new slam can start.
        if (move == MOVE_SLAM_RECOVER) {
            if (--runtime.recoverTicks <= 0) {
                setScore(player, "er_ga_move", MOVE_NONE);
            }
            return;
        }
        boolean onGround = player.m_20096_();
        // Once armed, the slam waits for the landing with no further fury check. Fury can decay in
        // flight, which is why slam clamps its subtraction at zero.
        if (move == MOVE_SLAM) {
            if (onGround) {
                slam(player, runtime);
            }
            return;
        }
        // Besides the -0.25 falling threshold, arming needs the slam upgrade score and at least
        // SLAM_FURY_COST fury.
        if (!onGround && player.m_20184_().f_82480_ < -0.25D && getScore(player, "er_ga_slam") > 0
                && getScore(player, "er_ga_fury") >= SLAM_FURY_COST) {
            setScore(player, "er_ga_move", MOVE_SLAM);
        }
    }

    private static void slam(ServerPlayer player, RuntimeState runtime) {
        int fury = getScore(player, "er_ga_fury");
        // Only a full FURY_MAX bar gives the strong slam: 1.5 times damage and the strong sound.
        boolean strong = fury >= FURY_MAX;
        double radius = SLAM_BASE_RADIUS * SkeletonCyberwareRuntime.getGorillaSlamRadiusMultiplier(player);
        float damage = (float) (SLAM_BASE_DAMAGE * SkeletonCyberwareRuntime.getGorillaSlamDamageMultiplier(player)) * (strong ? 1.5F : 1.0F);
        double knockback = 0.8D * SkeletonCyberwareRuntime.getGorillaSlamKnockbackMultiplier(player);
        List<LivingEntity> struck = new ArrayList<>();
        // The box is inflated by the radius, but the check below keeps only targets inside the
        // horizontal circle and ignores height. With radius 4, a target at dx 3, dz 3 sits in the
        // box but 18 > 16 skips it.
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius),
                entity -> entity != player && entity.m_6084_())) {
            double dx = target.m_20185_() - player.m_20185_();
            double dz = target.m_20189_() - player.m_20189_();
            if (dx * dx + dz * dz > radius * radius) {
                continue;
            }
            target.m_6469_(player.m_269291_().m_269075_(player), damage);
            // m_147240_ gets the negated horizontal offsets of each target, scaled by the skeleton
            // knockback multiplier on a 0.8 base.
            target.m_147240_(knockback, -dx, -dz);
            struck.add(target);
        }
        playSound(player, strong ? CyberpunkSounds.GROUND_SLAM_STRONG.get() : CyberpunkSounds.GROUND_SLAM_WEAK.get());
        // Example: 1000 fury becomes 500 after the slam. 600 becomes 100.
        setScore(player, "er_ga_fury", Math.max(0, fury - SLAM_FURY_COST));
        setScore(player, "er_ga_move", MOVE_SLAM_RECOVER);
        runtime.recoverTicks = SLAM_RECOVER_TICKS;
        // Runs after damage, sound and score updates, with only the targets that passed the radius
        // check.
        SkeletonCyberwareRuntime.afterGorillaSlam(player, struck);
    }

    /**
     * The held entity is pulled to a point in front of the player each tick; a target that is gone
     * ends the grab, and holding past GRAB_MAX_HOLD_TICKS throws it.
     */
    private static void tickGrab(ServerPlayer player, RuntimeState runtime) {
        // An id of 0 or an unknown id yields no entity here and falls into endGrab.
        Entity held = player.m_284548_().m_6815_(getScore(player, "er_ga_grabbed"));
        if (!(held instanceof LivingEntity living) || !living.m_6084_()) {
            // A vanished or dead target ends the grab without the throw cooldown, which only
            // throwGrabbed sets.
            endGrab(player);
            return;
        }
        // grabTicks starts at 0 and is pre-incremented, so the throw happens on the 61st held
        // tick.
        if (++runtime.grabTicks > GRAB_MAX_HOLD_TICKS) {
            throwGrabbed(player);
            return;
        }
        // Hold point: 1.5 blocks along the player's look from the eye point, lowered by half the
        // target's height so the target's middle sits there.
        Vec3 hold = player.m_146892_().m_82549_(player.m_20154_().m_82490_(1.5D)).m_82520_(0.0D, -living.m_20206_() / 2.0D, 0.0D);
        // The vector set is half the gap from the target's position to the hold point, so the
        // target closes half the distance each tick rather than snapping.
        living.m_20256_(hold.m_82546_(living.m_20182_()).m_82490_(0.5D));
        living.f_19864_ = true;
    }

    private static void throwGrabbed(ServerPlayer player) {
        Entity held = player.m_284548_().m_6815_(getScore(player, "er_ga_grabbed"));
        if (held instanceof LivingEntity living && living.m_6084_()) {
            Vec3 look = player.m_20154_();
            // The throw vector is the look direction times 1.8 with 0.35 added upward.
            living.m_20256_(look.m_82490_(1.8D).m_82520_(0.0D, 0.35D, 0.0D));
            living.f_19864_ = true;
            // Throw damage grows with the damage tier like melee. Tier 2 gives 10 + 3 = 13.
            float damage = THROW_DAMAGE + 1.5F * Math.max(0, player.getPersistentData().m_128451_("cyb_ga_dmg_tier"));
            living.m_6469_(player.m_269291_().m_269075_(player), damage);
            playSound(player, CyberpunkSounds.GORILLA_ARMS_THROW.get());
            addFury(player, SkeletonCyberwareRuntime.adjustGorillaFuryGain(player, FURY_PER_THROW));
        }
        endGrab(player);
        // The cooldown is set even when the held entity was already gone, so every throw attempt
        // starts the 60-tick wait.
        setScore(player, "er_ga_grab_cd", GRAB_COOLDOWN_TICKS);
    }

    private static void endGrab(ServerPlayer player) {
        setScore(player, "er_ga_grabbed", 0);
        // Ending a grab always returns to ACTIVE. retract overwrites this with OFF afterwards when
        // the arms are coming in.
        setScore(player, "er_ga_state", STATE_ACTIVE);
    }

    /**
     * The living entity nearest the crosshair within reach that is a finisher target: a creeper,
     * or anything at 25% health or less (the same rule as the client prompt).
     */
    @Nullable
    private static LivingEntity findGrabTarget(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        LivingEntity best = null;
        // Starts at 0.85, so only candidates within roughly the narrow cone of the look direction
        // qualify, and the one most aligned wins.
        double bestDot = 0.85D;
        for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(GRAB_REACH),
                entity -> entity != player && entity.m_6084_())) {
            // Measured from the eye to the candidate's mid-height. The entity query box is wider
            // than the reach sphere, so the distance check below trims it.
            Vec3 toTarget = candidate.m_20182_().m_82520_(0.0D, candidate.m_20206_() / 2.0D, 0.0D).m_82546_(eye);
            double distance = toTarget.m_82553_();
            // Zero distance is skipped because normalizing the offset would have no direction.
            if (distance > GRAB_REACH || distance <= 0.0D) {
                continue;
            }
            double dot = toTarget.m_82541_().m_82526_(look);
            boolean finisher = candidate instanceof Creeper
                    || candidate.m_21223_() / Math.max(1.0F, candidate.m_21233_()) <= 0.25F;
            if (finisher && dot > bestDot) {
                bestDot = dot;
                best = candidate;
            }
        }
        return best;
    }

    private static void applyAugment(ServerPlayer player, LivingEntity target, int augment) {
        // Values outside 1 to 4 do nothing. syncUpgradeScores already zeroes the score for
        // augments not unlocked.
        switch (augment) {
            case 1 -> target.m_20254_(4);
            case 2 -> target.m_147207_(new MobEffectInstance(CyberpunkEffects.ELECTROSHOCK.get(), 60, 0), player);
            case 3 -> target.m_147207_(new MobEffectInstance(MobEffects.f_19614_, 100, 1), player);
            case 4 -> target.m_147207_(new MobEffectInstance(CyberpunkEffects.CRYOLOCK.get(), 40, 0), player);
            default -> {
            }
        }
    }

    private static void addFury(ServerPlayer player, int amount) {
        // Without the fury upgrade score no fury builds from any source.
        if (amount <= 0 || getScore(player, "er_ga_fury_u") <= 0) {
            return;
        }
        // Capped at FURY_MAX. 980 + 60 gives 1000.
        setScore(player, "er_ga_fury", Math.min(FURY_MAX, getScore(player, "er_ga_fury") + amount));
    }

    /**
     * Each upgrade counts when its flag is in persistent data or its ability of the power is
     * unlocked. The slam radius score is in hundredths of a block, 0 without the slam upgrade.
     */
    private static void syncUpgradeScores(ServerPlayer player) {
        boolean finisher = hasUpgrade(player, "cyb_ga_finisher_unlock", "finisher");
        boolean fury = hasUpgrade(player, "cyb_ga_fury_unlock", "fury");
        boolean slam = hasUpgrade(player, "cyb_ga_slam_unlock", "slam");
        setScore(player, "er_ga_fin", finisher ? 1 : 0);
        setScore(player, "er_ga_fury_u", fury ? 1 : 0);
        setScore(player, "er_ga_slam", slam ? 1 : 0);
        // Stored as hundredths of a block, so a 1.25 multiplier gives 4.0 * 1.25 * 100 = 500.
        setScore(player, "er_ga_slam_r", slam
                ? (int) Math.round(SLAM_BASE_RADIUS * SkeletonCyberwareRuntime.getGorillaSlamRadiusMultiplier(player) * 100.0D)
                : 0);
        int augment = player.getPersistentData().m_128451_("cyb_ga_aug");
        // The bounds check keeps the array lookup in range. Index 0 is never read because augment
        // must be positive, and a selected augment whose unlock flag is missing scores 0.
        boolean augmentOwned = augment > 0 && augment < AUGMENT_UNLOCK_KEYS.length
                && player.getPersistentData().m_128451_(AUGMENT_UNLOCK_KEYS[augment]) > 0;
        setScore(player, "er_ga_aug", augmentOwned ? augment : 0);
    }

    private static boolean hasUpgrade(ServerPlayer player, String nbtKey, String abilityId) {
        // Either source suffices. Clearing the persistent key in resetUpgradeData does not remove
        // an upgrade the power's ability unlock still grants.
        return player.getPersistentData().m_128451_(nbtKey) > 0
                || SandevistanPalladiumBridge.isAbilityUnlocked(player, POWER_ID, abilityId);
    }

    private static void syncPowerFlag(ServerPlayer player, boolean power) {
        setScore(player, "er_ga_power", power ? 1 : 0);
        if (power) {
            // The persistent flag mirrors the er_ga_power score so code reading persistent data
            // sees the same answer.
            player.getPersistentData().m_128405_("cyb_ga_power_present", 1);
        } else {
            player.getPersistentData().m_128473_("cyb_ga_power_present");
        }
    }

    private static boolean isInstalled(ServerPlayer player) {
        return CyberwareDataUtil.isGorillaArmsInstalled(CyberwareDataUtil.getCyberwareTag(player.getPersistentData()));
    }

    /**
     * True when the container slot holds the player's selected hotbar stack or offhand stack.
     */
    private static boolean isLockedHandSlot(ServerPlayer player, int slotIndex, int selected) {
        List<Slot> slots = player.f_36096_.f_38839_;
        // Out-of-range indices, including negative ones, count as unlocked.
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            return false;
        }
        Slot slot = slots.get(slotIndex);
        // The slot must belong to the player's own inventory. A container slot with the same index
        // in another inventory is not locked.
        return slot.f_40218_ == player.m_150109_()
                && (slot.m_150661_() == selected || slot.m_150661_() == OFFHAND_INVENTORY_SLOT);
    }

    private static void countDown(ServerPlayer player, String objective) {
        int value = getScore(player, objective);
        // Never goes below 0, and a zero score is left unwritten.
        if (value > 0) {
            setScore(player, objective, value - 1);
        }
    }

    private static void playSound(ServerPlayer player, SoundEvent sound) {
        // A null first argument to m_6263_ with the player's coordinates, in the PLAYERS category
        // at volume and pitch 1.
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), sound, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static RuntimeState state(ServerPlayer player) {
        // Creates the entry on first use, so every caller gets a non-null state.
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState());
    }

    private static int getScore(ServerPlayer player, String objectiveName) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        Objective objective = scoreboard == null ? null : scoreboard.m_83477_(objectiveName);
        // A missing scoreboard, objective or entry all read as 0, which the callers treat as OFF,
        // no move, no fury and no cooldown.
        if (objective == null || !scoreboard.m_83461_(player.m_6302_(), objective)) {
            return 0;
        }
        return scoreboard.m_83471_(player.m_6302_(), objective).m_83400_();
    }

    /**
     * Missing objectives are ignored; a missing entry is only created for a non-zero value, and an
     * equal value is not rewritten.
     */
    private static void setScore(ServerPlayer player, String objectiveName, int value) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        Objective objective = scoreboard == null ? null : scoreboard.m_83477_(objectiveName);
        if (objective == null) {
            return;
        }
        boolean present = scoreboard.m_83461_(player.m_6302_(), objective);
        // Present entries are rewritten only when the value differs. Absent entries are created
        // only for non-zero values, so writing 0 to an absent entry leaves it absent, and getScore
        // still reads 0.
        if (present ? scoreboard.m_83471_(player.m_6302_(), objective).m_83400_() != value : value != 0) {
            scoreboard.m_83471_(player.m_6302_(), objective).m_83402_(value);
        }
    }

    /**
     * Per-player tick counters that are never sent to clients. All start at 0 when the entry is
     * created.
     */
    private static final class RuntimeState {
        private int extendTicks;
        private int recoverTicks;
        private int grabTicks;
        /**
         * Game time of the last hit or external fury gain. It starts at 0, so fury that exists
         * before any hit decays straight away.
         */
        private long lastHitTick;
    }
}
