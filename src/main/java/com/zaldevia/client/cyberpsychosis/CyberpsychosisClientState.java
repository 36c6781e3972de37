/*
 * Keeps the client-side copy of the cyberpsychosis state sent by the server and turns it into
 * popups, effect intensities, camera control and hallucination overlays. applySync stores a few
 * fields for every player and copies the full packet only for the local player; it also softens
 * terminal effects when the phase drops below 5, schedules a hallucination refresh and applies any
 * cue it carries. tick runs once per client tick to count timers down, drop expired cues, popups
 * and hallucinations, hold the forced camera and rebuild hallucinations every 25 ticks. All state
 * is static, and every deadline is measured against clientTicks, so deadlines set in applySync
 * expire through tick. clear wipes everything, including audio.
 */
package com.zaldevia.client.cyberpsychosis;

import com.zaldevia.cyberpsychosis.CyberpsychosisFsm;
import com.zaldevia.network.CyberpsychosisSyncPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class CyberpsychosisClientState {
    /**
     * Keyed by player UUID; entries are created on first sync and updated in place, and only clear
     * removes them.
     */
    private static final Map<UUID, SharedPlayerState> SHARED_STATES = new HashMap<>();
    /**
     * Ordered by insertion, not by expiry; enqueuePopup evicts from the front and tick only
     * removes expired entries from the front.
     */
    private static final ArrayDeque<PopupMessage> POPUPS = new ArrayDeque<>();
    /**
     * Rebuilt from scratch on each hallucination refresh and holds at most six entries, the
     * phase-5 cap.
     */
    private static final List<HallucinationInstance> HALLUCINATIONS = new ArrayList<>();

    private static boolean localWatcherEyesActive;
    private static boolean localHallucinationActive;
    private static boolean localIffBroken;
    private static boolean localForcedThirdPerson;
    private static boolean localEpisodeActive;
    private static int localPhase;
    private static int localRenderPhase;
    private static int localPressure;
    private static int localDegradation;
    private static int localTransitionEtaTicks;
    private static int localTransitionDirection;
    private static int localTerminalRemainingTicks;
    /**
     * These countdowns use Integer.MAX_VALUE as a value that tick never decrements, so a
     * server-sent MAX_VALUE stays fixed.
     */
    private static int localNextPopupTicks;
    private static int localNextMisfireTicks;
    private static int localNextDebuffTicks;
    private static int localNextMotorLockTicks;
    private static int localNextEpisodeTicks;
    private static float localControlYaw;
    private static float localControlPitch;
    private static CyberpsychosisFsm.ControlState localControlState = CyberpsychosisFsm.ControlState.NORMAL;
    @Nullable
    private static CyberpsychosisFsm.CueWindow localLastCue;

    /**
     * 0 means no cue is active and Long.MAX_VALUE means a persistent cue; any other value is the
     * clientTicks at which the cue is dropped.
     */
    private static long localCueUntil;
    /**
     * Each channel deadline is a clientTicks value; decayIntensity turns the ticks left before it
     * into a fading intensity.
     */
    private static long localVisorFxUntil;
    private static long localSystemFxUntil;
    private static long localMotorFxUntil;
    private static long localSyncFxUntil;
    /**
     * On a drop out of phase 5, popup n (counting from 0) gets 60 + 8n ticks, so the third popup
     * fades after 76 ticks.
     */
    private static final long PHASE_DROP_POPUP_FADE_BASE_TICKS = 60L;
    private static final long PHASE_DROP_POPUP_FADE_STEP_TICKS = 8L;
    private static final long PHASE_DROP_CHANNEL_FADE_TICKS = 90L;

    /**
     * Advanced only by tick and reset by clear, so it is a local clock unrelated to the server's
     * tick count.
     */
    private static long clientTicks;
    /**
     * 0 forces a rebuild on the next tick, since clientTicks is never below 0.
     */
    private static long nextHallucinationRefreshTick;
    @Nullable
    private static CameraType previousCameraType;

    private CyberpsychosisClientState() {
    }

    /**
     * The shared part is stored even when no local player exists, so other players' phases are
     * still tracked while the local player is absent.
     */
    public static void applySync(CyberpsychosisSyncPacket packet) {
        SharedPlayerState shared = SHARED_STATES.computeIfAbsent(packet.playerId(), ignored -> new SharedPlayerState());
        shared.phase = packet.phase();
        shared.renderPhase = packet.renderPhase();
        shared.sharedEyeBurstActive = packet.sharedEyeBurstActive();
        shared.sharedEyeSeed = packet.sharedEyeSeed();

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer localPlayer = mc.f_91074_;
        if (localPlayer == null || !packet.playerId().equals(localPlayer.m_20148_())) {
            return;
        }

        // Both values are captured before the overwrite so the phase-drop and hallucination-start
        // checks below can compare old and new.
        boolean hallucinationWasActive = localHallucinationActive;
        int previousPhase = localPhase;
        localPhase = packet.phase();
        localRenderPhase = packet.renderPhase();
        localPressure = packet.pressure();
        localDegradation = packet.degradation();
        localTransitionEtaTicks = packet.transitionEtaTicks();
        localTransitionDirection = packet.transitionDirection();
        localTerminalRemainingTicks = packet.terminalRemainingTicks();
        localNextPopupTicks = packet.nextPopupTicks();
        localNextMisfireTicks = packet.nextMisfireTicks();
        localNextDebuffTicks = packet.nextDebuffTicks();
        localNextMotorLockTicks = packet.nextMotorLockTicks();
        localNextEpisodeTicks = packet.nextEpisodeTicks();
        localControlYaw = packet.controlYaw();
        localControlPitch = packet.controlPitch();
        localControlState = packet.controlState();
        localWatcherEyesActive = packet.watcherEyesActive();
        localHallucinationActive = packet.hallucinationActive();
        localIffBroken = packet.iffBroken();
        localForcedThirdPerson = packet.forcedThirdPerson();
        localEpisodeActive = packet.episodeActive();
        // Only a drop from 5 or above to below 5 triggers softening; a drop from 4 to 3 changes
        // nothing here.
        if (previousPhase >= 5 && localPhase < 5) {
            softenTerminalDropState();
        }
        // Each branch resets the refresh so the next tick rebuilds hallucinations: when the field
        // turns on, or when a HALLUCINATION cue arrives while it was already on.
        if (!localHallucinationActive) {
            nextHallucinationRefreshTick = 0L;
        } else if (!hallucinationWasActive) {
            nextHallucinationRefreshTick = 0L;
        } else if (packet.cue() != null && packet.cue().kind() == CyberpsychosisFsm.CueKind.HALLUCINATION) {
            nextHallucinationRefreshTick = 0L;
        }
        // Cues flagged as not present are ignored, so a packet without a real cue leaves the last
        // cue, popups and channel deadlines as they were.
        if (packet.cue() != null && packet.cue().present()) {
            applyCue(packet.cue());
            CyberpsychosisAudioClient.onCue(mc, packet.cue());
        }
    }

    /**
     * Runs once per client tick; the order matters because expiring hallucinations happens before
     * the field check that may clear them all.
     */
    public static void tick(Minecraft mc) {
        clientTicks++;

        // Transition ETA and terminal time have no MAX_VALUE guard, unlike the next-event
        // countdowns below, which stay frozen at MAX_VALUE.
        if (localTransitionEtaTicks > 0) {
            localTransitionEtaTicks--;
        }
        if (localTerminalRemainingTicks > 0) {
            localTerminalRemainingTicks--;
        }
        if (localNextPopupTicks > 0 && localNextPopupTicks < Integer.MAX_VALUE) {
            localNextPopupTicks--;
        }
        if (localNextMisfireTicks > 0 && localNextMisfireTicks < Integer.MAX_VALUE) {
            localNextMisfireTicks--;
        }
        if (localNextDebuffTicks > 0 && localNextDebuffTicks < Integer.MAX_VALUE) {
            localNextDebuffTicks--;
        }
        if (localNextMotorLockTicks > 0 && localNextMotorLockTicks < Integer.MAX_VALUE) {
            localNextMotorLockTicks--;
        }
        if (localNextEpisodeTicks > 0 && localNextEpisodeTicks < Integer.MAX_VALUE) {
            localNextEpisodeTicks--;
        }

        // Persistent cues (MAX_VALUE) and the 0 "none" value are both skipped; only a finite
        // deadline already reached clears the cue.
        if (localCueUntil != Long.MAX_VALUE && localCueUntil > 0L && localCueUntil <= clientTicks) {
            localCueUntil = 0L;
            localLastCue = null;
        }

        // In the terminal phase popups are kept until the phase drops
        if (localPhase < 5) {
            // Only expired entries at the head are removed; an expired popup behind a longer-lived
            // one waits until everything in front of it has gone.
            while (!POPUPS.isEmpty() && POPUPS.peekFirst().expiresAt <= clientTicks) {
                POPUPS.removeFirst();
            }
        }
        // Entries are also dropped as soon as their source entity stops passing isRenderable, not
        // only when their 32-tick lifetime ends.
        HALLUCINATIONS.removeIf(instance -> instance.expiresAt <= clientTicks || !instance.isRenderable(mc.f_91073_));

        maintainCamera(mc);

        // A broken IFF keeps hallucinations running even when the hallucination flag itself is
        // off.
        boolean hallucinationFieldActive = localHallucinationActive || localIffBroken;
        if (!hallucinationFieldActive) {
            HALLUCINATIONS.clear();
            nextHallucinationRefreshTick = 0L;
            return;
        }

        // With a 25-tick period and a 32-tick lifetime, each set of instances is still alive when
        // the next rebuild replaces it.
        if (clientTicks >= nextHallucinationRefreshTick) {
            spawnHallucinations(mc);
            nextHallucinationRefreshTick = clientTicks + 25L;
        }
    }

    /**
     * previousCameraType is dropped without being written back, so a camera forced to third person
     * at that moment is not restored here.
     */
    public static void clear() {
        SHARED_STATES.clear();
        POPUPS.clear();
        HALLUCINATIONS.clear();
        localWatcherEyesActive = false;
        localHallucinationActive = false;
        localIffBroken = false;
        localForcedThirdPerson = false;
        localEpisodeActive = false;
        localPhase = 0;
        localRenderPhase = 0;
        localPressure = 0;
        localDegradation = 0;
        localTransitionEtaTicks = 0;
        localTransitionDirection = 0;
        localTerminalRemainingTicks = 0;
        localNextPopupTicks = 0;
        localNextMisfireTicks = 0;
        localNextDebuffTicks = 0;
        localNextMotorLockTicks = 0;
        localNextEpisodeTicks = 0;
        localControlYaw = 0.0F;
        localControlPitch = 0.0F;
        localControlState = CyberpsychosisFsm.ControlState.NORMAL;
        localLastCue = null;
        localCueUntil = 0L;
        localVisorFxUntil = 0L;
        localSystemFxUntil = 0L;
        localMotorFxUntil = 0L;
        localSyncFxUntil = 0L;
        clientTicks = 0L;
        nextHallucinationRefreshTick = 0L;
        previousCameraType = null;
        CyberpsychosisAudioClient.reset();
    }

    @Nullable
    public static SharedPlayerState getSharedState(UUID playerId) {
        return SHARED_STATES.get(playerId);
    }

    /**
     * Returns the live deque itself, so callers see later changes, and any change they make alters
     * this state.
     */
    public static Iterable<PopupMessage> popups() {
        return POPUPS;
    }

    /**
     * Returns the backing list itself, not a copy, so it changes on every refresh.
     */
    public static List<HallucinationInstance> hallucinations() {
        return HALLUCINATIONS;
    }

    /**
     * Linear scan returning the first match; the list is small because of the per-phase cap.
     */
    @Nullable
    public static HallucinationInstance getHallucinationForSource(int entityId) {
        for (HallucinationInstance instance : HALLUCINATIONS) {
            if (instance.sourceEntityId == entityId) {
                return instance;
            }
        }
        return null;
    }

    public static boolean shouldHideBaseEntity(int entityId) {
        HallucinationInstance instance = getHallucinationForSource(entityId);
        return instance != null && instance.hideBaseEntity;
    }

    public static boolean isLocalWatcherEyesActive() {
        return localWatcherEyesActive;
    }

    public static boolean isLocalHallucinationActive() {
        return localHallucinationActive;
    }

    public static boolean isLocalIffBroken() {
        return localIffBroken;
    }

    public static boolean isLocalEpisodeActive() {
        return localEpisodeActive;
    }

    public static boolean isManualControlLocked() {
        return localForcedThirdPerson;
    }

    public static int getLocalPhase() {
        return localPhase;
    }

    public static int getLocalRenderPhase() {
        return localRenderPhase;
    }

    public static int getLocalDegradation() {
        return localDegradation;
    }

    public static int getLocalPressure() {
        return localPressure;
    }

    public static int getLocalTransitionEtaTicks() {
        return localTransitionEtaTicks;
    }

    public static int getLocalTransitionDirection() {
        return localTransitionDirection;
    }

    public static int getLocalTerminalRemainingTicks() {
        return localTerminalRemainingTicks;
    }

    public static float getLocalControlYaw() {
        return localControlYaw;
    }

    public static float getLocalControlPitch() {
        return localControlPitch;
    }

    public static CyberpsychosisFsm.ControlState getLocalControlState() {
        return localControlState;
    }

    public static int getLocalNextPopupTicks() {
        return localNextPopupTicks;
    }

    public static int getLocalNextMisfireTicks() {
        return localNextMisfireTicks;
    }

    public static int getLocalNextDebuffTicks() {
        return localNextDebuffTicks;
    }

    public static int getLocalNextMotorLockTicks() {
        return localNextMotorLockTicks;
    }

    public static int getLocalNextEpisodeTicks() {
        return localNextEpisodeTicks;
    }

    @Nullable
    public static CyberpsychosisFsm.CueWindow getLocalLastCue() {
        return localLastCue;
    }

    public static long getLocalCueUntil() {
        return localCueUntil;
    }

    public static boolean isLocalWorsening() {
        return localTransitionDirection == 1;
    }

    public static boolean isLocalStabilizing() {
        return localTransitionDirection == -1;
    }

    public static long getClientTicks() {
        return clientTicks;
    }

    /**
     * Result is a phase factor times the channel decay; for example, render phase 3 with 30 ticks
     * left of a 60-tick fade gives 0.68 × 0.5 = 0.34.
     */
    public static float getLocalVisorFxIntensity() {
        float phaseBoost;
        if (localRenderPhase >= 5) {
            phaseBoost = 0.95F;
        } else if (localRenderPhase >= 4) {
            phaseBoost = 0.82F;
        } else if (localRenderPhase >= 3) {
            phaseBoost = 0.68F;
        } else if (localRenderPhase >= 2) {
            phaseBoost = 0.55F;
        } else {
            phaseBoost = 0.40F;
        }
        return phaseBoost * decayIntensity(localVisorFxUntil, 60L);
    }

    /**
     * Same scheme as the visor channel but with a 70-tick fade and a factor that reaches 1.0 at
     * phase 5.
     */
    public static float getLocalSystemFxIntensity() {
        float phaseBoost;
        if (localRenderPhase >= 5) {
            phaseBoost = 1.0F;
        } else if (localRenderPhase >= 4) {
            phaseBoost = 0.86F;
        } else if (localRenderPhase >= 3) {
            phaseBoost = 0.74F;
        } else if (localRenderPhase >= 2) {
            phaseBoost = 0.60F;
        } else {
            phaseBoost = 0.42F;
        }
        return phaseBoost * decayIntensity(localSystemFxUntil, 70L);
    }

    public static float getLocalMotorFxIntensity() {
        float phaseBoost;
        if (localRenderPhase >= 5) {
            phaseBoost = 0.95F;
        } else if (localRenderPhase >= 4) {
            phaseBoost = 0.80F;
        } else if (localRenderPhase >= 3) {
            phaseBoost = 0.66F;
        } else if (localRenderPhase >= 2) {
            phaseBoost = 0.50F;
        } else {
            phaseBoost = 0.35F;
        }
        return phaseBoost * decayIntensity(localMotorFxUntil, 50L);
    }

    public static float getLocalSyncFxIntensity() {
        float phaseBoost;
        if (localRenderPhase >= 5) {
            phaseBoost = 1.0F;
        } else if (localRenderPhase >= 4) {
            phaseBoost = 0.88F;
        } else if (localRenderPhase >= 3) {
            phaseBoost = 0.75F;
        } else if (localRenderPhase >= 2) {
            phaseBoost = 0.56F;
        } else {
            phaseBoost = 0.38F;
        }
        return phaseBoost * decayIntensity(localSyncFxUntil, 78L);
    }

    /**
     * An active cue with a channel wins outright; otherwise the strongest channel is chosen, with
     * ties going to visor, then system, then motor, then sync.
     */
    public static String getDominantErrorChannel() {
        if (localLastCue != null && localCueUntil > clientTicks && localLastCue.channel() != CyberpsychosisFsm.CueChannel.NONE) {
            return localLastCue.channel().name();
        }
        float visor = getLocalVisorFxIntensity();
        float system = getLocalSystemFxIntensity();
        float motor = getLocalMotorFxIntensity();
        float sync = getLocalSyncFxIntensity();
        float max = Math.max(Math.max(visor, system), Math.max(motor, sync));
        // Below 0.02 every channel counts as idle, so a fade in its final ticks reports NONE.
        if (max <= 0.02F) {
            return "NONE";
        }
        if (max == visor) {
            return "VISOR";
        }
        if (max == system) {
            return "SYSTEM";
        }
        if (max == motor) {
            return "MOTOR";
        }
        return "SYNC";
    }

    private static void applyCue(CyberpsychosisFsm.CueWindow cue) {
        localLastCue = cue;
        // A non-persistent cue lasts at least one tick, so a duration of 0 or less still expires
        // on the next tick.
        localCueUntil = cue.persistent() ? Long.MAX_VALUE : clientTicks + Math.max(1L, cue.durationTicks());

        // Cues with blank text still light their effect channels but add no popup.
        if (!cue.text().isBlank()) {
            enqueuePopup(cue);
        }
        activateCueVisuals(cue);
    }

    private static void enqueuePopup(CyberpsychosisFsm.CueWindow cue) {
        // The larger of the synced render phase and the cue's own phase sets the popup cap; for
        // example, phase 3 caps at 4, so with 4 queued the oldest is removed before the new one is
        // added.
        int effectivePhase = Math.max(localRenderPhase, Mth.m_14045_(cue.phase(), 0, 5));
        int maxPopups;
        if (effectivePhase >= 5) {
            maxPopups = 120;
        } else if (effectivePhase >= 4) {
            maxPopups = 5;
        } else if (effectivePhase >= 3) {
            maxPopups = 4;
        } else if (effectivePhase >= 2) {
            maxPopups = 3;
        } else {
            maxPopups = 2;
        }
        while (POPUPS.size() >= maxPopups) {
            POPUPS.removeFirst();
        }

        CyberpsychosisFsm.CueLayout layout = CyberpsychosisFsm.layoutForCue(cue);
        // Persistent popups get expiresAt = Long.MAX_VALUE and only leave the queue through
        // eviction, softening or clear.
        int clampedDuration = Math.max(1, cue.durationTicks());
        long expiresAt = cue.persistent() ? Long.MAX_VALUE : clientTicks + clampedDuration;
        POPUPS.addLast(new PopupMessage(
            cue.text(),
            clampedDuration,
            expiresAt,
            layout.xNorm(),
            layout.yNorm(),
            layout.warningQuadrant(),
            effectivePhase
        ));
    }

    /**
     * Returns early when mc.f_91066_ is null, leaving both the camera and previousCameraType
     * untouched.
     */
    private static void maintainCamera(Minecraft mc) {
        if (mc.f_91066_ == null) {
            return;
        }

        if (localForcedThirdPerson) {
            // The camera type is captured only on the first forced tick, so later ticks do not
            // overwrite the pre-lock value with THIRD_PERSON_BACK.
            if (previousCameraType == null) {
                previousCameraType = mc.f_91066_.m_92176_();
            }
            if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
                mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            }
            return;
        }

        // The saved type is written back once and then cleared, so later camera changes by the
        // user are not undone.
        if (previousCameraType != null) {
            mc.f_91066_.m_92157_(previousCameraType);
            previousCameraType = null;
        }
    }

    private static void spawnHallucinations(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        LocalPlayer player = mc.f_91074_;
        if (level == null || player == null) {
            return;
        }

        List<LivingEntity> nearby = level.m_6443_(
            LivingEntity.class,
            player.m_20191_().m_82400_(18.0),
            candidate -> isHallucinationTarget(player, candidate)
        );

        // The list is cleared in both branches, so a rebuild with no candidates or a phase below 3
        // leaves no hallucinations.
        if (nearby.isEmpty()) {
            HALLUCINATIONS.clear();
            return;
        }

        HALLUCINATIONS.clear();
        // Sorted in ascending order of the value player::m_20280_ gives for each entity, so the
        // cap keeps candidates from the front of that order.
        nearby.sort(Comparator.comparingDouble(player::m_20280_));

        // Only render phases 3 to 5 produce hallucinations; any other phase gets a cap of 0 and
        // returns with the list empty.
        int renderPhase = Math.max(0, localRenderPhase);
        int maxCount = switch (renderPhase) {
            case 3 -> 2;
            case 4 -> 4;
            case 5 -> 6;
            default -> 0;
        };
        if (maxCount <= 0) {
            return;
        }

        double replacementChance = switch (renderPhase) {
            case 3 -> 0.20;
            case 4 -> 0.35;
            case 5 -> 0.55;
            default -> 0.0;
        };
        // Selection is stable per entity within each 25-tick window
        long window = clientTicks / 25L;
        for (LivingEntity entity : nearby) {
            if (HALLUCINATIONS.size() >= maxCount) {
                break;
            }
            // The seed depends only on the entity UUID, the render phase and the window, so the
            // same entity gets the same roll and archetype on every rebuild within one window.
            long seed = mix64(entity.m_20148_().getMostSignificantBits()
                ^ entity.m_20148_().getLeastSignificantBits()
                ^ ((long) renderPhase * 0x9E3779B97F4A7C15L)
                ^ (window * 0x94D049BB133111EBL));
            // Takes 16 bits of the seed as a roll in 0..1; at phase 4 the chance is 0.35, so a
            // roll of 0.30 selects the entity and 0.40 skips it.
            double roll = ((seed >>> 11) & 0xFFFFL) / 65535.0;
            if (roll > replacementChance) {
                continue;
            }
            // Each instance lives 32 ticks, is built with offset Vec3.f_82478_, and asks for the
            // source entity to be hidden.
            HALLUCINATIONS.add(new HallucinationInstance(
                entity.m_19879_(),
                Vec3.f_82478_,
                clientTicks + 32L,
                resolveArchetype(entity, seed),
                true
            ));
        }
    }

    /**
     * Accepts only Player or Mob instances that are not the local player, not armor stands and not
     * Enemy or NeutralMob; players for which m_7500_ or m_5833_ is true are also excluded.
     */
    private static boolean isHallucinationTarget(LocalPlayer player, LivingEntity entity) {
        if (entity == null || entity == player || !entity.m_6084_() || entity.m_213877_()) {
            return false;
        }
        if (entity instanceof ArmorStand) {
            return false;
        }
        if (entity instanceof Enemy || entity instanceof NeutralMob) {
            return false;
        }
        if (entity instanceof Player other && (other.m_7500_() || other.m_5833_())) {
            return false;
        }
        return entity instanceof Player || entity instanceof Mob;
    }

    /**
     * Picks from a pool chosen by height band (below 0.90, up to 1.60, up to 2.20, above);
     * floorMod keeps the index non-negative even if the int cast of the seed bits is negative.
     */
    private static HallucinationArchetype resolveArchetype(LivingEntity entity, long seed) {
        double height = entity.m_20206_();
        HallucinationArchetype[] pool;
        if (height < 0.90) {
            pool = new HallucinationArchetype[] {
                HallucinationArchetype.SILVERFISH,
                HallucinationArchetype.CAVE_SPIDER
            };
        } else if (height <= 1.60) {
            pool = new HallucinationArchetype[] {
                HallucinationArchetype.SPIDER,
                HallucinationArchetype.CREEPER
            };
        } else if (height <= 2.20) {
            pool = new HallucinationArchetype[] {
                HallucinationArchetype.ZOMBIE,
                HallucinationArchetype.SKELETON,
                HallucinationArchetype.PILLAGER
            };
        } else {
            pool = new HallucinationArchetype[] {
                HallucinationArchetype.ENDERMAN,
                HallucinationArchetype.WITHER_SKELETON
            };
        }
        return pool[Math.floorMod((int) (seed >>> 19), pool.length)];
    }

    // SplitMix64 finalizer
    private static long mix64(long value) {
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return value;
    }

    /**
     * Deadlines are only extended with Math.max, so a short cue never cuts short a longer effect
     * that is already running.
     */
    private static void activateCueVisuals(CyberpsychosisFsm.CueWindow cue) {
        if (cue == null || !cue.present()) {
            return;
        }

        int effectivePhase = Math.max(localRenderPhase, Mth.m_14045_(cue.phase(), 0, 5));
        long phaseBonus = switch (effectivePhase) {
            case 2 -> 42L;
            case 3 -> 58L;
            case 4 -> 76L;
            case 5 -> 96L;
            default -> 28L;
        };
        long severityBonus = switch (cue.severity()) {
            case CRITICAL -> 28L;
            case HIGH -> 18L;
            case MEDIUM -> 10L;
            default -> 0L;
        };
        // Lifetime is at least 32 ticks; for example, a 40-tick HIGH cue at phase 3 lasts 40 + 58
        // + 18 = 116 ticks.
        long channelLifetime = Math.max(32L, cue.durationTicks() + phaseBonus + severityBonus);
        // Bits: 1 visor, 2 system, 4 motor, 8 sync
        int visualMask = CyberpsychosisFsm.layoutForCue(cue).bleedMask();
        if ((visualMask & 1) != 0) {
            localVisorFxUntil = Math.max(localVisorFxUntil, clientTicks + channelLifetime);
        }
        if ((visualMask & 2) != 0) {
            localSystemFxUntil = Math.max(localSystemFxUntil, clientTicks + channelLifetime);
        }
        if ((visualMask & 4) != 0) {
            localMotorFxUntil = Math.max(localMotorFxUntil, clientTicks + channelLifetime);
        }
        if ((visualMask & 8) != 0) {
            localSyncFxUntil = Math.max(localSyncFxUntil, clientTicks + channelLifetime);
        }
        // A cue with no mask bits on the SYSTEM channel still lights the system effect.
        if (visualMask == 0 && cue.channel() == CyberpsychosisFsm.CueChannel.SYSTEM) {
            localSystemFxUntil = Math.max(localSystemFxUntil, clientTicks + channelLifetime);
        }
    }

    /**
     * Rebuilds the popup queue because PopupMessage is a record and cannot be changed in place;
     * queue order is kept.
     */
    private static void softenTerminalDropState() {
        if (!POPUPS.isEmpty()) {
            ArrayDeque<PopupMessage> softened = new ArrayDeque<>();
            int index = 0;
            for (PopupMessage popup : POPUPS) {
                long fadeTicks = PHASE_DROP_POPUP_FADE_BASE_TICKS + (index * PHASE_DROP_POPUP_FADE_STEP_TICKS);
                long fallbackExpiry = clientTicks + Math.max(20L, fadeTicks);
                // Persistent popups get a staggered fade deadline, while finite ones keep their
                // own expiry unless the fade deadline is later.
                long nextExpiry = popup.expiresAt() == Long.MAX_VALUE
                    ? fallbackExpiry
                    : Math.max(popup.expiresAt(), fallbackExpiry);
                softened.addLast(new PopupMessage(
                    popup.text(),
                    popup.duration(),
                    nextExpiry,
                    popup.xNorm(),
                    popup.yNorm(),
                    popup.warningQuadrant(),
                    popup.phase()
                ));
                index++;
            }
            POPUPS.clear();
            POPUPS.addAll(softened);
        }

        // A persistent cue becomes a 90-tick fade, and every channel stays lit at least that long,
        // so the drop from phase 5 fades out instead of cutting off.
        long fadeUntil = clientTicks + PHASE_DROP_CHANNEL_FADE_TICKS;
        if (localCueUntil == Long.MAX_VALUE) {
            localCueUntil = fadeUntil;
        }
        localVisorFxUntil = Math.max(localVisorFxUntil, fadeUntil);
        localSystemFxUntil = Math.max(localSystemFxUntil, fadeUntil);
        localMotorFxUntil = Math.max(localMotorFxUntil, fadeUntil);
        localSyncFxUntil = Math.max(localSyncFxUntil, fadeUntil);
    }

    /**
     * Returns 0 once the deadline has passed; otherwise the ratio of ticks left to fadeTicks, with
     * fadeTicks floored at 1 so it never divides by zero.
     */
    private static float decayIntensity(long untilTick, long fadeTicks) {
        if (untilTick <= clientTicks) {
            return 0.0F;
        }
        long remaining = untilTick - clientTicks;
        return Mth.m_14036_((float) remaining / (float) Math.max(1L, fadeTicks), 0.0F, 1.0F);
    }

    /**
     * Holds the packet fields kept for every player, not only the local one; applySync updates
     * each instance in place.
     */
    public static final class SharedPlayerState {
        public int phase;
        public int renderPhase;
        public boolean sharedEyeBurstActive;
        public int sharedEyeSeed;
    }

    /**
     * phase is the effective phase at enqueue time, and expiresAt is a clientTicks value, with
     * Long.MAX_VALUE for persistent popups.
     */
    public record PopupMessage(
        String text,
        int duration,
        long expiresAt,
        double xNorm,
        double yNorm,
        int warningQuadrant,
        int phase
    ) {
    }

    public record HallucinationInstance(
        int sourceEntityId,
        Vec3 offset,
        long expiresAt,
        HallucinationArchetype archetype,
        boolean hideBaseEntity
    ) {
        /**
         * False when there is no level or when the id does not resolve to a LivingEntity that
         * passes the m_6084_ and m_213877_ checks; tick removes instances that fail this check.
         */
        public boolean isRenderable(@Nullable ClientLevel level) {
            if (level == null) {
                return false;
            }
            Entity entity = level.m_6815_(this.sourceEntityId);
            return entity instanceof LivingEntity living && living.m_6084_() && !living.m_213877_();
        }
    }

    /**
     * Each archetype carries the EntityType used for its overlay; resolveArchetype groups them
     * into four height-based pools.
     */
    public enum HallucinationArchetype {
        SILVERFISH(EntityType.f_20523_),
        CAVE_SPIDER(EntityType.f_20554_),
        SPIDER(EntityType.f_20479_),
        CREEPER(EntityType.f_20558_),
        ZOMBIE(EntityType.f_20501_),
        SKELETON(EntityType.f_20524_),
        PILLAGER(EntityType.f_20513_),
        ENDERMAN(EntityType.f_20566_),
        WITHER_SKELETON(EntityType.f_20497_);

        private final EntityType<? extends LivingEntity> entityType;

        HallucinationArchetype(EntityType<? extends LivingEntity> entityType) {
            this.entityType = entityType;
        }

        public EntityType<? extends LivingEntity> entityType() {
            return this.entityType;
        }
    }
}
