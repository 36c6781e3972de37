/*
 * Server-side Forge event handlers that turn the electroshock and cryolock effects into crowd
 * control. When either effect is added, the entity's UUID joins a shared tracking set. Each living
 * tick then re-applies a mob's speed lock and AI interruption, or a player's short vanilla penalty
 * effects, until neither effect remains and the entity is untracked. Removal, expiry, death,
 * joining and leaving a level release mob speed modifiers and stored NoAI tags and keep the set
 * consistent. Client status visuals are sent only when the packed pair of remaining durations
 * changes, recorded per entity id in a second shared map.
 */
package com.zaldevia.effect;

import com.zaldevia.network.CyberpunkNetwork;
import com.zaldevia.registry.CyberpunkEffects;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CyberwareControlEffectRuntime {
    /**
     * Persistent-data keys for a saved NoAI lock: whether an original NoAI value was stored, that
     * value, a numeric lock tag whose presence alone marks a lock, and a numeric id of the effect
     * that caused it.
     */
    private static final String TAG_HAS_ORIGINAL_NO_AI = "ProjectZaldeviaControlHasOriginalNoAi";
    private static final String TAG_ORIGINAL_NO_AI = "ProjectZaldeviaControlOriginalNoAi";
    private static final String TAG_LOCK_UNTIL = "ProjectZaldeviaControlLockUntil";
    private static final String TAG_LOCK_EFFECT = "ProjectZaldeviaControlLockEffect";
    /**
     * Lock-effect id that makes releaseNoAiLock restore NoAI as false, ignoring any stored
     * original.
     */
    private static final int LOCK_CRYOLOCK = 2;
    /**
     * Duration of the vanilla penalty effects given to players; they are re-added every tracked
     * tick, so they lapse within this many ticks after the control effects end.
     */
    private static final int PLAYER_REFRESH_TICKS = 12;
    /**
     * Fixed modifier UUID so the stun can be found, skipped when already present and removed by
     * id; it differs from the cryolock id so each lock is released on its own.
     */
    private static final UUID ELECTROSHOCK_SPEED_MODIFIER_ID = UUID.fromString("568d4533-179f-45fb-a2a4-d38e755c3dc6");
    private static final String ELECTROSHOCK_SPEED_MODIFIER_NAME = "Project Zaldevia electroshock movement lock";
    private static final UUID CRYOLOCK_SPEED_MODIFIER_ID = UUID.fromString("7c1f8b44-2a61-4c9e-9f0d-6b8e4d2a1c03");
    private static final String CRYOLOCK_SPEED_MODIFIER_NAME = "Project Zaldevia cryolock movement lock";
    /**
     * Shatter damage is this base plus the per-amplifier amount for each amplifier level; see
     * shatterCryolock.
     */
    private static final float CRYOLOCK_SHATTER_DAMAGE = 8.0F;
    private static final float CRYOLOCK_SHATTER_DAMAGE_PER_AMPLIFIER = 2.0F;
    /**
     * UUIDs of living entities the tick handler processes; concurrent and held only in memory, so
     * onEntityJoinLevel rebuilds membership from the entity's active effects.
     */
    private static final Set<UUID> CONTROL_TICK_ENTITIES = ConcurrentHashMap.newKeySet();
    /**
     * Last packed duration pair sent per entity id; an entry exists only while non-empty visuals
     * were last sent, and an empty state is sent only when syncVisualState removes an entry.
     */
    private static final Map<Integer, Long> LAST_SENT_VISUALS = new ConcurrentHashMap<>();

    private CyberwareControlEffectRuntime() {
    }

    /**
     * True when the mob's persistent data holds the numeric lock tag, whatever its value; null
     * gives false.
     */
    public static boolean isNoAiLocked(Mob mob) {
        // 99 matches any numeric tag type
        return mob != null && mob.getPersistentData().m_128425_(TAG_LOCK_UNTIL, 99);
    }

    /**
     * Reports the NoAI value saved before a lock when one was recorded, else the mob's current
     * NoAI flag; null gives false.
     */
    public static boolean originalNoAiOrCurrent(Mob mob) {
        if (mob == null) {
            return false;
        }
        CompoundTag data = mob.getPersistentData();
        if (data.m_128471_(TAG_HAS_ORIGINAL_NO_AI)) {
            return data.m_128471_(TAG_ORIGINAL_NO_AI);
        }
        return mob.m_21525_();
    }

    /**
     * Server side only: tracks the entity when the added effect is a control effect and applies
     * its mob lock and visuals; other effects pass through applyControlForEffect with no result.
     */
    @SubscribeEvent
    public static void onMobEffectAdded(MobEffectEvent.Added event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }

        MobEffectInstance instance = event.getEffectInstance();
        if (instance == null) {
            return;
        }

        trackControlEntity(entity, instance.m_19544_());
        applyControlForEffect(entity, instance);
    }

    /**
     * Runs for any removal on the server but acts only for the two control effects; the removed
     * effect is passed down explicitly so visuals and the remaining-effect check treat it as gone,
     * whatever the entity still reports.
     */
    @SubscribeEvent
    public static void onMobEffectRemoved(MobEffectEvent.Remove event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || !isControlEffect(event.getEffect())) {
            return;
        }

        // Cryolock removal spawns the break particles but, unlike expiry, deals no shatter damage.
        if (event.getEffect() == CyberpunkEffects.CRYOLOCK.get()) {
            spawnCryolockBreakParticles(entity);
        }
        syncVisualStateAfterRemoval(entity, event.getEffect());
        if (event.getEffect() == CyberpunkEffects.ELECTROSHOCK.get() && entity instanceof Mob mob) {
            releaseElectroshockMobStun(mob);
        }
        if (event.getEffect() == CyberpunkEffects.CRYOLOCK.get() && entity instanceof Mob mob) {
            releaseCryolockMobFreeze(mob);
            releaseNoAiLock(mob);
        }

        // Releasing the NoAI lock depends only on whether the other control effect remains.
        if (entity instanceof Mob mob && !hasControlEffect(entity, event.getEffect())) {
            releaseNoAiLock(mob);
        }
        untrackIfNoControlEffect(entity);
    }

    /**
     * Expiry follows the same steps as removal but first shatters an expiring cryolock, dealing
     * damage scaled by its amplifier; each step is guarded by the instance being non-null.
     */
    @SubscribeEvent
    public static void onMobEffectExpired(MobEffectEvent.Expired event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }

        MobEffectInstance instance = event.getEffectInstance();
        if (instance != null && instance.m_19544_() == CyberpunkEffects.CRYOLOCK.get()) {
            shatterCryolock(entity, instance.m_19564_());
        }
        if (instance != null && isControlEffect(instance.m_19544_())) {
            syncVisualStateAfterRemoval(entity, instance.m_19544_());
        }
        if (instance != null && instance.m_19544_() == CyberpunkEffects.ELECTROSHOCK.get() && entity instanceof Mob mob) {
            releaseElectroshockMobStun(mob);
        }
        if (instance != null && instance.m_19544_() == CyberpunkEffects.CRYOLOCK.get() && entity instanceof Mob mob) {
            releaseCryolockMobFreeze(mob);
            releaseNoAiLock(mob);
        }
        if (instance != null && entity instanceof Mob mob && isControlEffect(instance.m_19544_()) && !hasAnyControlEffect(entity)) {
            releaseNoAiLock(mob);
        }
        untrackIfNoControlEffect(entity);
    }

    /**
     * Per-tick enforcement for tracked entities on a server level; untracked entities return after
     * one set lookup, so other entities cost almost nothing here.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || !(entity.m_9236_() instanceof ServerLevel)) {
            return;
        }
        if (!CONTROL_TICK_ENTITIES.contains(entity.m_20148_())) {
            return;
        }

        MobEffectInstance electroshock = entity.m_21124_(CyberpunkEffects.ELECTROSHOCK.get());
        MobEffectInstance cryolock = entity.m_21124_(CyberpunkEffects.CRYOLOCK.get());
        // Neither effect is left, for example after a removal that no handler saw: undo every mob
        // lock and stop tracking.
        if (electroshock == null && cryolock == null) {
            if (entity instanceof Mob mob) {
                releaseElectroshockMobStun(mob);
                releaseCryolockMobFreeze(mob);
                releaseNoAiLock(mob);
            }
            CONTROL_TICK_ENTITIES.remove(entity.m_20148_());
            return;
        }

        // Mobs get each lock re-applied or released per effect every tick, so navigation, target
        // and speed stay cleared even if their AI sets them again; players get the refreshed
        // vanilla penalties instead.
        if (entity instanceof Mob mob) {
            if (electroshock != null) {
                applyElectroshockMobStun(mob);
            } else {
                releaseElectroshockMobStun(mob);
            }
            if (cryolock != null) {
                applyCryolockMobFreeze(mob);
                releaseNoAiLock(mob);
            } else {
                releaseCryolockMobFreeze(mob);
                releaseNoAiLock(mob);
            }
        } else if (entity instanceof ServerPlayer player) {
            applyPlayerPenalty(player, electroshock, cryolock);
        }

        // For example, a remaining duration of 300 gives 100 frozen ticks and 5 gives 20; the
        // outer max never lowers frozen ticks the entity already has.
        if (cryolock != null) {
            // Keep the frozen visual active, clamped between 20 and 100 ticks
            entity.m_146917_(Math.max(entity.m_146888_(), Math.min(100, Math.max(20, cryolock.m_19557_()))));
        }
    }

    /**
     * Death clears both maps and every mob lock so nothing lingers for the dead entity.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) {
            return;
        }
        CONTROL_TICK_ENTITIES.remove(entity.m_20148_());
        LAST_SENT_VISUALS.remove(Integer.valueOf(entity.m_19879_()));
        if (entity instanceof Mob mob) {
            releaseElectroshockMobStun(mob);
            releaseCryolockMobFreeze(mob);
            releaseNoAiLock(mob);
        }
    }

    /**
     * Highest priority so the attack is cancelled before other handlers see it; it checks the
     * attacker and the direct source entity, not the victim, so a stunned or frozen entity cannot
     * land attacks.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (isAttackBlockedByControlEffect(event.getSource().m_7639_()) || isAttackBlockedByControlEffect(event.getSource().m_7640_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Rebuilds tracking from the entity's active effects when it joins a server level, and drops
     * speed modifiers or NoAI tags left on a mob whose effect is already gone.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity living) {
            if (hasAnyControlEffect(living)) {
                CONTROL_TICK_ENTITIES.add(living.m_20148_());
            } else {
                CONTROL_TICK_ENTITIES.remove(living.m_20148_());
            }
            if (living instanceof Mob mob) {
                if (!mob.m_21023_(CyberpunkEffects.ELECTROSHOCK.get())) {
                    releaseElectroshockMobStun(mob);
                }
                if (!mob.m_21023_(CyberpunkEffects.CRYOLOCK.get())) {
                    releaseCryolockMobFreeze(mob);
                }
                if (!hasAnyControlEffect(mob)) {
                    releaseNoAiLock(mob);
                }
            }
        }
    }

    /**
     * Leaving a level only forgets tracking and the last visual; locks on the entity stay and are
     * sorted out by onEntityJoinLevel on return.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity living) {
            CONTROL_TICK_ENTITIES.remove(living.m_20148_());
            LAST_SENT_VISUALS.remove(Integer.valueOf(living.m_19879_()));
        }
    }

    /**
     * Only mobs receive the lock and visuals here; players in the set get their penalty from the
     * tick handler and no visual sync from this path.
     */
    private static void applyControlForEffect(LivingEntity entity, MobEffectInstance instance) {
        MobEffect effect = instance.m_19544_();
        if (entity instanceof Mob mob && isControlEffect(effect)) {
            if (effect == CyberpunkEffects.ELECTROSHOCK.get()) {
                applyElectroshockMobStun(mob);
                syncVisualState(entity, instance);
                return;
            }
            if (effect == CyberpunkEffects.CRYOLOCK.get()) {
                applyCryolockMobFreeze(mob);
                releaseNoAiLock(mob);
            }
            syncVisualState(entity, instance);
            return;
        }
    }

    /**
     * Stops a mob in place: the MULTIPLY_TOTAL modifier of -1 scales final speed by (1 - 1), so a
     * base of 0.25 becomes 0; then navigation, target, aggression and three brain memories are
     * cleared.
     */
    private static void applyElectroshockMobStun(Mob mob) {
        if (mob == null || mob.m_9236_().f_46443_) {
            return;
        }
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        // Checking by id first keeps repeated calls from adding the same modifier twice, which the
        // attribute would reject with an exception.
        if (speed != null && speed.m_22111_(ELECTROSHOCK_SPEED_MODIFIER_ID) == null) {
            speed.m_22118_(new AttributeModifier(
                    ELECTROSHOCK_SPEED_MODIFIER_ID,
                    ELECTROSHOCK_SPEED_MODIFIER_NAME,
                    -1.0D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        }
        // These clears run on every call, including each tracked tick, to undo whatever the mob's
        // AI set since the last one.
        mob.m_21573_().m_26573_();
        mob.m_6710_(null);
        mob.m_21561_(false);
        mob.m_7910_(0.0F);
        mob.m_6274_().m_21936_(MemoryModuleType.f_26372_);
        mob.m_6274_().m_21936_(MemoryModuleType.f_26370_);
        mob.m_6274_().m_21936_(MemoryModuleType.f_26371_);
    }

    /**
     * Removes only the electroshock modifier, leaving a concurrent cryolock modifier in place.
     */
    private static void releaseElectroshockMobStun(Mob mob) {
        if (mob == null || mob.m_9236_().f_46443_) {
            return;
        }
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(ELECTROSHOCK_SPEED_MODIFIER_ID) != null) {
            speed.m_22120_(ELECTROSHOCK_SPEED_MODIFIER_ID);
        }
    }

    /**
     * Same lock as the electroshock stun under its own modifier id, plus horizontal velocity
     * zeroed while vertical velocity is kept, so the frozen mob still falls.
     */
    private static void applyCryolockMobFreeze(Mob mob) {
        if (mob == null || mob.m_9236_().f_46443_) {
            return;
        }
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(CRYOLOCK_SPEED_MODIFIER_ID) == null) {
            speed.m_22118_(new AttributeModifier(
                    CRYOLOCK_SPEED_MODIFIER_ID,
                    CRYOLOCK_SPEED_MODIFIER_NAME,
                    -1.0D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        }
        mob.m_21573_().m_26573_();
        mob.m_6710_(null);
        mob.m_21561_(false);
        mob.m_7910_(0.0F);
        mob.m_20334_(0.0D, mob.m_20184_().f_82480_, 0.0D);
        mob.m_6274_().m_21936_(MemoryModuleType.f_26372_);
        mob.m_6274_().m_21936_(MemoryModuleType.f_26370_);
        mob.m_6274_().m_21936_(MemoryModuleType.f_26371_);
    }

    private static void releaseCryolockMobFreeze(Mob mob) {
        if (mob == null || mob.m_9236_().f_46443_) {
            return;
        }
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(CRYOLOCK_SPEED_MODIFIER_ID) != null) {
            speed.m_22120_(CRYOLOCK_SPEED_MODIFIER_ID);
        }
    }

    /**
     * True when the entity is living and has either control effect; null or non-living sources
     * never block.
     */
    private static boolean isAttackBlockedByControlEffect(@Nullable Entity entity) {
        return entity instanceof LivingEntity living
                && (living.m_21023_(CyberpunkEffects.ELECTROSHOCK.get())
                || living.m_21023_(CyberpunkEffects.CRYOLOCK.get()));
    }

    /** Restores the mob's stored NoAI flag and clears the lock tags, if any were set. */
    private static void releaseNoAiLock(Mob mob) {
        if (mob == null || mob.m_9236_().f_46443_) {
            return;
        }

        // Nothing is restored unless a lock tag or a saved original is present, so calls on
        // unlocked mobs leave NoAI untouched.
        CompoundTag data = mob.getPersistentData();
        if (!data.m_128425_(TAG_LOCK_UNTIL, 99) && !data.m_128471_(TAG_HAS_ORIGINAL_NO_AI)) {
            return;
        }

        boolean hadOriginal = data.m_128471_(TAG_HAS_ORIGINAL_NO_AI);
        boolean originalNoAi = hadOriginal && data.m_128471_(TAG_ORIGINAL_NO_AI);
        // A lock recorded as cryolock always ends with NoAI false, even if true was saved.
        if (data.m_128425_(TAG_LOCK_EFFECT, 99)
                && data.m_128451_(TAG_LOCK_EFFECT) == LOCK_CRYOLOCK) {
            originalNoAi = false;
        }
        mob.m_21557_(originalNoAi);
        data.m_128473_(TAG_HAS_ORIGINAL_NO_AI);
        data.m_128473_(TAG_ORIGINAL_NO_AI);
        data.m_128473_(TAG_LOCK_UNTIL);
        data.m_128473_(TAG_LOCK_EFFECT);
    }

    /**
     * Cryolock takes precedence: with both effects the player gets only the stronger pair,
     * amplifiers 6 and 1, versus 3 and 0 for electroshock alone; the effects are non-ambient,
     * without particles, with an icon.
     */
    private static void applyPlayerPenalty(
            ServerPlayer player,
            @Nullable MobEffectInstance electroshock,
            @Nullable MobEffectInstance cryolock
    ) {
        if (cryolock != null) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, PLAYER_REFRESH_TICKS, 6, false, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, PLAYER_REFRESH_TICKS, 1, false, false, true));
            return;
        }

        if (electroshock != null) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, PLAYER_REFRESH_TICKS, 3, false, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, PLAYER_REFRESH_TICKS, 0, false, false, true));
        }
    }

    /**
     * Particles are spawned even for a dead entity, but damage is dealt only to a living one;
     * amplifier 2 gives 8 + 2 x 2 = 12.
     */
    private static void shatterCryolock(LivingEntity entity, int amplifier) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return;
        }
        spawnCryolockBreakParticles(entity);
        if (!entity.m_6084_()) {
            return;
        }
        float damage = CRYOLOCK_SHATTER_DAMAGE + Math.max(0, amplifier) * CRYOLOCK_SHATTER_DAMAGE_PER_AMPLIFIER;
        entity.m_6469_(entity.m_269291_().m_269109_(), damage);
    }

    private static void spawnCryolockBreakParticles(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Spread scales with the hitbox, with floors of 0.35 and 0.8 so tiny entities still get a
        // visible burst; a 0.6 by 1.8 entity spreads 0.432 wide around a point 1.116 above its
        // feet.
        double width = Math.max(0.35D, entity.m_20205_() * 0.72D);
        double height = Math.max(0.8D, entity.m_20206_());
        level.m_8767_(
                ParticleTypes.f_175821_,
                entity.m_20185_(),
                entity.m_20186_() + height * 0.62D,
                entity.m_20189_(),
                34,
                width,
                height * 0.34D,
                width,
                0.012D
        );
    }

    /**
     * The just-added instance overrides whatever the entity reports for its effect, so the sent
     * durations match the new instance.
     */
    private static void syncVisualState(LivingEntity entity, MobEffectInstance activeInstance) {
        MobEffectInstance electroshock = entity.m_21124_(CyberpunkEffects.ELECTROSHOCK.get());
        MobEffectInstance cryolock = entity.m_21124_(CyberpunkEffects.CRYOLOCK.get());

        if (activeInstance.m_19544_() == CyberpunkEffects.ELECTROSHOCK.get()) {
            electroshock = activeInstance;
        } else if (activeInstance.m_19544_() == CyberpunkEffects.CRYOLOCK.get()) {
            cryolock = activeInstance;
        }

        syncVisualState(entity, electroshock, cryolock);
    }

    /**
     * Treats the removed effect as absent and keeps the other effect's current duration.
     */
    private static void syncVisualStateAfterRemoval(LivingEntity entity, MobEffect removedEffect) {
        MobEffectInstance electroshock = removedEffect == CyberpunkEffects.ELECTROSHOCK.get()
                ? null
                : entity.m_21124_(CyberpunkEffects.ELECTROSHOCK.get());
        MobEffectInstance cryolock = removedEffect == CyberpunkEffects.CRYOLOCK.get()
                ? null
                : entity.m_21124_(CyberpunkEffects.CRYOLOCK.get());
        syncVisualState(entity, electroshock, cryolock);
    }

    /** Sends the status visuals only when they differ from the last state sent for this entity. */
    private static void syncVisualState(
            LivingEntity entity,
            @Nullable MobEffectInstance electroshock,
            @Nullable MobEffectInstance cryolock
    ) {
        int electroshockTicks = durationTicks(electroshock);
        int cryolockTicks = durationTicks(cryolock);
        int entityId = entity.m_19879_();
        long signature = packVisualSignature(electroshockTicks, cryolockTicks);

        // With nothing left, a clear packet is sent only if a non-empty state was recorded, so
        // entities never shown as affected get no packet.
        if (electroshockTicks <= 0 && cryolockTicks <= 0) {
            if (LAST_SENT_VISUALS.remove(Integer.valueOf(entityId)) == null) {
                return;
            }
            CyberpunkNetwork.sendCyberwareStatusVisuals(entity, electroshockTicks, cryolockTicks);
            return;
        }

        // The map is updated before comparing; an identical pair, such as a re-add with equal
        // durations, sends nothing.
        Long previous = LAST_SENT_VISUALS.put(entityId, signature);
        if (previous != null && previous.longValue() == signature) {
            return;
        }
        CyberpunkNetwork.sendCyberwareStatusVisuals(entity, electroshockTicks, cryolockTicks);
    }

    private static void trackControlEntity(LivingEntity entity, MobEffect effect) {
        if (isControlEffect(effect)) {
            CONTROL_TICK_ENTITIES.add(entity.m_20148_());
        }
    }

    private static void untrackIfNoControlEffect(LivingEntity entity) {
        if (!hasAnyControlEffect(entity)) {
            CONTROL_TICK_ENTITIES.remove(entity.m_20148_());
        }
    }

    /**
     * Electroshock ticks go in the high 32 bits and cryolock in the low 32, so 40 and 100 pack to
     * 40 x 2^32 + 100; the mask stops the low half from sign-extending over the high half.
     */
    private static long packVisualSignature(int electroshockTicks, int cryolockTicks) {
        return ((long) electroshockTicks << 32) | ((long) cryolockTicks & 0xFFFFFFFFL);
    }

    /**
     * A missing instance counts as 0, and negative durations are clamped to 0.
     */
    private static int durationTicks(@Nullable MobEffectInstance instance) {
        return instance == null ? 0 : Math.max(0, instance.m_19557_());
    }

    /**
     * Identity comparison against the registered instances of the two effects.
     */
    private static boolean isControlEffect(MobEffect effect) {
        return effect == CyberpunkEffects.ELECTROSHOCK.get() || effect == CyberpunkEffects.CRYOLOCK.get();
    }

    /** Whether the entity still has the other control effect after {@code removedEffect} goes away. */
    private static boolean hasControlEffect(LivingEntity entity, MobEffect removedEffect) {
        if (removedEffect == CyberpunkEffects.ELECTROSHOCK.get()) {
            return entity.m_21023_(CyberpunkEffects.CRYOLOCK.get());
        }
        if (removedEffect == CyberpunkEffects.CRYOLOCK.get()) {
            return entity.m_21023_(CyberpunkEffects.ELECTROSHOCK.get());
        }
        return false;
    }

    private static boolean hasAnyControlEffect(LivingEntity entity) {
        return entity.m_21023_(CyberpunkEffects.ELECTROSHOCK.get())
                || entity.m_21023_(CyberpunkEffects.CRYOLOCK.get());
    }
}
