/*
 * Drives a local-player soundtrack of four channel layers (visor, system, motor, sync) plus
 * heartbeat and whisper pulses, and plays one-shot stingers for cues. tick resolves a director
 * state from CyberpsychosisClientState, builds a target per layer from effect intensities, phase,
 * pressure, active flags and decaying cue boosts, feeds each through smoothLayer into the stored
 * layer, and fires a pulse when its layer passes a threshold and its scheduled tick has come.
 * onCue plays the cue sound and records emphasis deadlines and duck windows in the same static
 * fields that tick reads, so both work on the same client tick clock. All state is static; reset
 * returns it to its start values.
 */
package com.zaldevia.client.cyberpsychosis;

import com.zaldevia.cyberpsychosis.CyberpsychosisFsm;
import com.zaldevia.registry.CyberpunkSounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

/**
 * Client-side composer for the Cyberpsychosis 4-channel soundtrack.
 * <p>
 * Audio output is local-player only.
 * </p>
 */
public final class CyberpsychosisAudioClient {
    /**
     * Per-channel levels carried from tick to tick; they set pulse volume, pitch and spacing and
     * are only pulled toward zero by fadeOutLayers, never reset there.
     */
    private static float visorLayer;
    private static float systemLayer;
    private static float motorLayer;
    private static float syncLayer;

    /**
     * Client tick at or after which each pulse may fire again; 0 lets the first qualifying tick
     * fire at once.
     */
    private static long nextVisorPulseTick;
    private static long nextSystemPulseTick;
    private static long nextMotorPulseTick;
    private static long nextSyncPulseTick;
    private static long nextHeartbeatTick;
    private static long nextWhisperTick;
    /**
     * While now is below duckUntilTick, every tick pulse volume is multiplied by duckGainFloor;
     * stingers and channel cues are not scaled by it.
     */
    private static long duckUntilTick;
    private static float duckGainFloor = 1.0f;

    /**
     * Deadlines set by applyCueEmphasis; cueBoost turns the time left until each one into a 0..1
     * floor for its layer.
     */
    private static long cueVisorUntil;
    private static long cueSystemUntil;
    private static long cueMotorUntil;
    private static long cueSyncUntil;
    /**
     * Kept so that a later escalation of the director state can extend the emphasis windows of the
     * most recent cue again.
     */
    @Nullable
    private static CyberpsychosisFsm.CueWindow lastCue;
    private static DirectorState directorState = DirectorState.DORMANT;

    private CyberpsychosisAudioClient() {
    }

    /**
     * Declared from calmest to most intense; applyDirectorTransition compares ordinals, so
     * reordering the constants changes which transitions count as escalations.
     */
    public enum DirectorState {
        DORMANT,
        ESCALATING,
        PARANOIA,
        CONTROL_LOSS,
        BERSERK
    }

    /**
     * Silent paths do not return straight away: they call fadeOutLayers first, so layers decay
     * across ticks instead of jumping, and pulse schedules are left untouched.
     */
    public static void tick(Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            fadeOutLayers(0.18f);
            return;
        }

        CyberpsychosisAudioConfig config = CyberpsychosisAudioConfig.get();
        // The masterVolume cut-off matches the one in onCue; with the same config, onCue stays
        // silent exactly when tick fades out.
        if (!config.enabled || config.masterVolume <= 0.001f) {
            fadeOutLayers(0.22f);
            return;
        }

        // The larger of the render phase and the actual phase is used; onCue and
        // resolveDirectorState take it the same way.
        int phase = Math.max(CyberpsychosisClientState.getLocalRenderPhase(), CyberpsychosisClientState.getLocalPhase());
        long now = CyberpsychosisClientState.getClientTicks();
        DirectorState nextState = resolveDirectorState();
        // applyDirectorTransition runs before the field is assigned, because it compares the
        // incoming state against the old one to decide on emphasis and ducking.
        if (nextState != directorState) {
            applyDirectorTransition(player, nextState, phase, now);
            directorState = nextState;
        }

        // Layers keep fading only when both phase and director state are idle; a non-dormant state
        // from a flag such as watcher eyes keeps the soundtrack running at phase 0.
        if (phase <= 0 && directorState == DirectorState.DORMANT) {
            fadeOutLayers(0.15f);
            return;
        }
        // Restores full gain only once the duck window has passed, which also clears the lowest
        // floor kept by overlapping duck windows.
        if (now >= duckUntilTick) {
            duckGainFloor = 1.0f;
        }

        boolean watcher = CyberpsychosisClientState.isLocalWatcherEyesActive();
        boolean hallucination = CyberpsychosisClientState.isLocalHallucinationActive();
        boolean episode = CyberpsychosisClientState.isLocalEpisodeActive();

        // Pressure is divided by 1000 and passed to Mth.m_14036_ with 0 and 1; it then feeds the
        // floors and every urgency value.
        float pressureNorm = Mth.m_14036_(CyberpsychosisClientState.getLocalPressure() / 1000.0f, 0.0f, 1.0f);
        float duckGain = now < duckUntilTick ? duckGainFloor : 1.0f;
        // Math.min folds any phase above 5 into case 5; phases 0 and 1, and any negative value,
        // take the default 0.70.
        float phaseBoost = switch (Math.min(phase, 5)) {
            case 5 -> 1.22f;
            case 4 -> 1.08f;
            case 3 -> 0.96f;
            case 2 -> 0.82f;
            default -> 0.70f;
        };
        float directorBoost = switch (directorState) {
            case DORMANT -> 0.0f;
            case ESCALATING -> 0.04f;
            case PARANOIA -> 0.12f;
            case CONTROL_LOSS -> 0.18f;
            case BERSERK -> 0.26f;
        };
        // Example: phase 3, pressureNorm 0.5, watcher only, PARANOIA gives 0.02 + 0.025 + 0.05 +
        // 0.12 = 0.215 before each layer weights it.
        float floorBase = 0.0f;
        if (phase >= 1) {
            floorBase += 0.02f + pressureNorm * 0.05f;
        }
        if (watcher) {
            floorBase += 0.05f;
        }
        if (hallucination) {
            floorBase += 0.06f;
        }
        if (episode) {
            floorBase += 0.08f;
        }
        if (phase >= 5) {
            floorBase += 0.08f;
        }
        floorBase += directorBoost;

        // Horizons differ per channel, so the same deadline yields a different boost; 27 ticks
        // left gives 27/54 = 0.5 for visor but 27/64 ≈ 0.42 for sync.
        float cueVisorFloor = cueBoost(cueVisorUntil, 54);
        float cueSystemFloor = cueBoost(cueSystemUntil, 58);
        float cueMotorFloor = cueBoost(cueMotorUntil, 52);
        float cueSyncFloor = cueBoost(cueSyncUntil, 64);

        // Each target adds scaled effect intensity, a share of floorBase that rises when the flag
        // tied to that channel is active, and a weighted cue boost, with 0 and 1.35 as the
        // Mth.m_14036_ bounds.
        float targetVisor = Mth.m_14036_((CyberpsychosisClientState.getLocalVisorFxIntensity() * phaseBoost)
                + (floorBase * (watcher ? 0.95f : 0.40f))
                + (cueVisorFloor * 0.58f), 0.0f, 1.35f);
        float targetSystem = Mth.m_14036_((CyberpsychosisClientState.getLocalSystemFxIntensity() * phaseBoost)
                + (floorBase * (episode ? 1.08f : 0.45f))
                + (cueSystemFloor * 0.62f), 0.0f, 1.35f);
        float targetMotor = Mth.m_14036_((CyberpsychosisClientState.getLocalMotorFxIntensity() * phaseBoost)
                + (floorBase * (episode ? 1.15f : 0.40f))
                + (cueMotorFloor * 0.64f), 0.0f, 1.35f);
        float targetSync = Mth.m_14036_((CyberpsychosisClientState.getLocalSyncFxIntensity() * phaseBoost)
                + (floorBase * ((hallucination || watcher) ? 0.95f : 0.32f))
                + (cueSyncFloor * 0.68f), 0.0f, 1.35f);

        // Alphas differ per layer, so motor (0.21) follows its target faster than system (0.17).
        visorLayer = smoothLayer(visorLayer, targetVisor, 0.18f);
        systemLayer = smoothLayer(systemLayer, targetSystem, 0.17f);
        motorLayer = smoothLayer(motorLayer, targetMotor, 0.21f);
        syncLayer = smoothLayer(syncLayer, targetSync, 0.19f);
        // Added to every layer's urgency, so a more intense director state shortens all four
        // channel pulse intervals.
        float directorCadenceFactor = switch (directorState) {
            case DORMANT -> 0.00f;
            case ESCALATING -> 0.08f;
            case PARANOIA -> 0.16f;
            case CONTROL_LOSS -> 0.24f;
            case BERSERK -> 0.32f;
        };

        // Thresholds drop as phase rises and drop 0.02 more in the listed states; Math.max keeps
        // at least 0.03, so phase 4 PARANOIA gives max(0.03, 0.03) = 0.03.
        float visorTrigger = phase >= 4 ? 0.05f : phase >= 2 ? 0.07f : 0.09f;
        if (directorState == DirectorState.PARANOIA || directorState == DirectorState.CONTROL_LOSS || directorState == DirectorState.BERSERK) {
            visorTrigger -= 0.02f;
        }
        // A pulse fires only when both the layer level and the schedule allow it; volume and pitch
        // grow with the layer and get a small jitter.
        if (visorLayer > Math.max(0.03f, visorTrigger) && now >= nextVisorPulseTick) {
            float volume = (0.08f + visorLayer * 0.32f) * duckGain;
            float pitch = 0.92f + visorLayer * 0.28f + jitter(player, 0.05f);
            playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_CHANNEL_VISOR.get(), volume, pitch);
            float visorUrgency = Mth.m_14036_((watcher ? 0.45f : 0.12f)
                            + (hallucination ? 0.25f : 0.0f)
                            + (cueVisorFloor * 0.45f)
                            + (pressureNorm * 0.30f)
                            + directorCadenceFactor,
                    0.0f, 1.0f);
            // Scheduling from now rather than from the previous deadline means a pulse held back
            // by a low layer starts a fresh interval when it finally plays.
            nextVisorPulseTick = now + pulseIntervalTicks(phase, visorLayer, 18, 56, visorUrgency);
        }

        // System and motor thresholds lower only under CONTROL_LOSS and BERSERK; motor at phase 4
        // would reach 0.025 there, and Math.max lifts it to 0.03.
        float systemTrigger = phase >= 4 ? 0.05f : phase >= 2 ? 0.065f : 0.085f;
        if (directorState == DirectorState.CONTROL_LOSS || directorState == DirectorState.BERSERK) {
            systemTrigger -= 0.02f;
        }
        if (systemLayer > Math.max(0.03f, systemTrigger) && now >= nextSystemPulseTick) {
            float volume = (0.07f + systemLayer * 0.34f) * duckGain;
            float pitch = 0.80f + systemLayer * 0.22f + jitter(player, 0.04f);
            playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_CHANNEL_SYSTEM.get(), volume, pitch);
            float systemUrgency = Mth.m_14036_((episode ? 0.62f : 0.16f)
                            + (cueSystemFloor * 0.48f)
                            + (pressureNorm * 0.4f)
                            + directorCadenceFactor,
                    0.0f, 1.0f);
            nextSystemPulseTick = now + pulseIntervalTicks(phase, systemLayer, 16, 50, systemUrgency);
        }

        float motorTrigger = phase >= 4 ? 0.045f : phase >= 2 ? 0.065f : 0.085f;
        if (directorState == DirectorState.CONTROL_LOSS || directorState == DirectorState.BERSERK) {
            motorTrigger -= 0.02f;
        }
        if (motorLayer > Math.max(0.03f, motorTrigger) && now >= nextMotorPulseTick) {
            float volume = (0.06f + motorLayer * 0.33f) * duckGain;
            float pitch = 0.78f + motorLayer * 0.20f + jitter(player, 0.03f);
            playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_CHANNEL_MOTOR.get(), volume, pitch);
            float motorUrgency = Mth.m_14036_((episode ? 0.70f : 0.14f)
                            + (cueMotorFloor * 0.52f)
                            + (pressureNorm * 0.36f)
                            + directorCadenceFactor,
                    0.0f, 1.0f);
            nextMotorPulseTick = now + pulseIntervalTicks(phase, motorLayer, 14, 46, motorUrgency);
        }

        // Sync lowers under PARANOIA and BERSERK but not CONTROL_LOSS, unlike the other channels.
        float syncTrigger = phase >= 4 ? 0.05f : phase >= 2 ? 0.07f : 0.09f;
        if (directorState == DirectorState.PARANOIA || directorState == DirectorState.BERSERK) {
            syncTrigger -= 0.02f;
        }
        if (syncLayer > Math.max(0.03f, syncTrigger) && now >= nextSyncPulseTick) {
            float volume = (0.07f + syncLayer * 0.35f) * duckGain;
            float pitch = 1.02f + syncLayer * 0.16f + jitter(player, 0.05f);
            playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_CHANNEL_SYNC.get(), volume, pitch);
            float syncUrgency = Mth.m_14036_((hallucination ? 0.64f : watcher ? 0.36f : 0.16f)
                            + (cueSyncFloor * 0.56f)
                            + (pressureNorm * 0.36f)
                            + directorCadenceFactor,
                    0.0f, 1.0f);
            nextSyncPulseTick = now + pulseIntervalTicks(phase, syncLayer, 15, 48, syncUrgency);
        }

        // Heartbeat needs no layer threshold: any of these conditions plus its schedule is enough.
        boolean canHeartbeat = directorState != DirectorState.DORMANT || phase >= 2 || watcher || hallucination || episode;
        if (canHeartbeat && now >= nextHeartbeatTick) {
            // In CONTROL_LOSS and BERSERK a pressure-scaled minimum intensity is used, so the
            // heartbeat stays strong even while the system and motor layers are low.
            float pulseIntensity = Math.max(systemLayer, motorLayer);
            if (directorState == DirectorState.BERSERK) {
                pulseIntensity = Math.max(pulseIntensity, 0.72f + pressureNorm * 0.22f);
            } else if (directorState == DirectorState.CONTROL_LOSS) {
                pulseIntensity = Math.max(pulseIntensity, 0.56f + pressureNorm * 0.18f);
            }
            // Phase 2 and the default share 0.90, so phases 0 through 2 sound alike here.
            float phaseBoostHeartbeat = switch (Math.min(phase, 5)) {
                case 5 -> 1.30f;
                case 4 -> 1.16f;
                case 3 -> 1.04f;
                case 2 -> 0.90f;
                default -> 0.90f;
            };
            float heartbeatVolume = (0.04f + pulseIntensity * 0.24f) * phaseBoostHeartbeat * duckGain;
            float pitch = 0.70f + pulseIntensity * 0.15f + jitter(player, 0.02f);
            playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_HEARTBEAT.get(), heartbeatVolume, pitch);
            // Example: CONTROL_LOSS with pressureNorm 0.4 gives 0.55 + 0.18 = 0.73 before
            // Mth.m_14036_.
            float heartbeatUrgency = Mth.m_14036_((directorState == DirectorState.BERSERK
                            ? 0.80f
                            : directorState == DirectorState.CONTROL_LOSS
                            ? 0.55f
                            : 0.24f)
                            + (pressureNorm * 0.45f),
                    0.0f, 1.0f);
            nextHeartbeatTick = now + pulseIntervalTicks(phase, pulseIntensity, 11, 30, heartbeatUrgency);
        }

        // Whispers need PARANOIA or higher, or phase 4 and up; ESCALATING alone never enables
        // them.
        boolean canWhisper = directorState == DirectorState.PARANOIA
                || directorState == DirectorState.CONTROL_LOSS
                || directorState == DirectorState.BERSERK
                || phase >= 4;
        if (canWhisper && now >= nextWhisperTick) {
            float whisperBase = Math.max(syncLayer, visorLayer);
            // The else-if order sets precedence: BERSERK wins over an active hallucination, which
            // wins over watcher eyes.
            if (directorState == DirectorState.BERSERK) {
                whisperBase = Math.max(whisperBase, 0.70f + pressureNorm * 0.24f);
            } else if (hallucination) {
                whisperBase = Math.max(whisperBase, 0.56f + pressureNorm * 0.28f);
            } else if (watcher) {
                whisperBase = Math.max(whisperBase, 0.38f + pressureNorm * 0.18f);
            }
            // Only phases 4 and 5 raise whisper volume; every lower phase uses 1.00.
            float phaseBoostWhisper = switch (Math.min(phase, 5)) {
                case 5 -> 1.36f;
                case 4 -> 1.18f;
                case 3 -> 1.00f;
                default -> 1.00f;
            };
            float whisperVolume = (0.03f + whisperBase * 0.18f) * phaseBoostWhisper * duckGain;
            float whisperPitch = 1.02f + whisperBase * 0.20f + jitter(player, 0.04f);
            playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_WHISPER.get(), whisperVolume, whisperPitch);
            float whisperUrgency = Mth.m_14036_((directorState == DirectorState.BERSERK
                            ? 0.84f
                            : hallucination
                            ? 0.72f
                            : watcher
                            ? 0.42f
                            : 0.22f)
                            + (pressureNorm * 0.45f),
                    0.0f, 1.0f);
            nextWhisperTick = now + pulseIntervalTicks(phase, whisperBase, 22, 72, whisperUrgency);
        }
    }

    /**
     * Cue sounds bypass the layer thresholds and the duck gain; each branch then opens a duck
     * window that lowers the tick pulses that follow.
     */
    public static void onCue(Minecraft minecraft, CyberpsychosisFsm.CueWindow cue) {
        if (minecraft == null || cue == null || !cue.present()) {
            return;
        }
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            return;
        }

        CyberpsychosisAudioConfig config = CyberpsychosisAudioConfig.get();
        if (!config.enabled || config.masterVolume <= 0.001f) {
            return;
        }

        long now = CyberpsychosisClientState.getClientTicks();
        int phase = Math.max(CyberpsychosisClientState.getLocalRenderPhase(), CyberpsychosisClientState.getLocalPhase());
        // Stored and emphasised before the switch, so every cue kind, the default branch included,
        // extends the layer boosts.
        lastCue = cue;
        applyCueEmphasis(cue, now);
        switch (cue.kind()) {
            case WATCHER_EYES -> {
                // Stinger volume grows with the local phase; at phase 3 this is 0.40 + 0.09 =
                // 0.49.
                playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_STINGER_WATCHER.get(), 0.40f + phase * 0.03f, 1.03f + jitter(player, 0.04f));
                applyDuckWindow(now, 20, 0.74f);
            }
            case HALLUCINATION -> {
                playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_STINGER_HALLUCINATION.get(), 0.46f + phase * 0.04f, 0.96f + jitter(player, 0.05f));
                applyDuckWindow(now, 26, 0.62f);
            }
            // These three kinds share the loudest non-critical stinger and the deepest common
            // duck, 38 ticks at 0.48.
            case EPISODE_START, TERMINAL_WINDOW, CONTROL_LOCK -> {
                playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_STINGER_EPISODE.get(), 0.58f + phase * 0.05f, 0.90f + jitter(player, 0.03f));
                applyDuckWindow(now, 38, 0.48f);
            }
            // Uses the phase carried by the cue, not the local phase, to choose between the
            // critical stinger and the phase stinger.
            case PHASE_SHIFT_UP -> {
                if (cue.phase() >= 4) {
                    playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_STINGER_CRITICAL.get(), 0.56f + cue.phase() * 0.05f, 0.88f + jitter(player, 0.03f));
                    applyDuckWindow(now, 40, 0.44f);
                } else {
                    playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_STINGER_PHASE.get(), 0.30f + cue.phase() * 0.04f, 1.03f + jitter(player, 0.03f));
                    applyDuckWindow(now, 14, 0.78f);
                }
            }
            // Math.max keeps a negative cue phase from lowering the base volume of 0.22.
            case PHASE_SHIFT_DOWN -> {
                playLocal(player, CyberpunkSounds.CYBERPSYCHOSIS_STINGER_PHASE.get(), 0.22f + Math.max(0, cue.phase()) * 0.03f, 0.83f + jitter(player, 0.03f));
                applyDuckWindow(now, 10, 0.86f);
            }
            // These kinds play the sound of the cue's own channel instead of a stinger.
            case WARNING, MISFIRE, DEBUFF, MOTOR_LOCK, DEBUG -> playChannelCue(player, cue, phase, now);
            default -> {
            }
        }
    }

    public static DirectorState getDirectorState() {
        return directorState;
    }

    /**
     * Clearing lastCue as well means the next escalation after reset cannot re-apply an old cue's
     * emphasis.
     */
    public static void reset() {
        visorLayer = 0.0f;
        systemLayer = 0.0f;
        motorLayer = 0.0f;
        syncLayer = 0.0f;
        nextVisorPulseTick = 0L;
        nextSystemPulseTick = 0L;
        nextMotorPulseTick = 0L;
        nextSyncPulseTick = 0L;
        nextHeartbeatTick = 0L;
        nextWhisperTick = 0L;
        duckUntilTick = 0L;
        duckGainFloor = 1.0f;
        cueVisorUntil = 0L;
        cueSystemUntil = 0L;
        cueMotorUntil = 0L;
        cueSyncUntil = 0L;
        lastCue = null;
        directorState = DirectorState.DORMANT;
    }

    /**
     * Checks run from most to least intense, so a state that matches several conditions takes the
     * highest one; phase 4 alone gives PARANOIA, and phase 1 to 3 gives ESCALATING.
     */
    private static DirectorState resolveDirectorState() {
        CyberpsychosisFsm.ControlState control = CyberpsychosisClientState.getLocalControlState();
        int phase = Math.max(CyberpsychosisClientState.getLocalRenderPhase(), CyberpsychosisClientState.getLocalPhase());
        if (control == CyberpsychosisFsm.ControlState.BERSERK || control == CyberpsychosisFsm.ControlState.FINAL_RAMPAGE) {
            return DirectorState.BERSERK;
        }
        if (control == CyberpsychosisFsm.ControlState.CONTROL_LOCK || control == CyberpsychosisFsm.ControlState.EPISODE_LEAD_IN) {
            return DirectorState.CONTROL_LOSS;
        }
        if (control == CyberpsychosisFsm.ControlState.PARANOIA
                || CyberpsychosisClientState.isLocalHallucinationActive()
                || CyberpsychosisClientState.isLocalWatcherEyesActive()
                || phase >= 4) {
            return DirectorState.PARANOIA;
        }
        if (control == CyberpsychosisFsm.ControlState.ESCALATING || phase > 0) {
            return DirectorState.ESCALATING;
        }
        return DirectorState.DORMANT;
    }

    /**
     * Only rising into PARANOIA, CONTROL_LOSS or BERSERK ducks; moving to ESCALATING or DORMANT
     * changes nothing but the state.
     */
    private static void applyDirectorTransition(LocalPlayer player, DirectorState incoming, int phase, long now) {
        if (player == null || incoming == directorState) {
            return;
        }
        // Emphasis is re-applied only when the ordinal rises, so the last cue's layer boosts are
        // renewed from now on escalation but not on calming down.
        if (incoming.ordinal() > directorState.ordinal() && lastCue != null && lastCue.present()) {
            applyCueEmphasis(lastCue, now);
        }
        switch (incoming) {
            case PARANOIA -> applyDuckWindow(now, 14, 0.82f);
            case CONTROL_LOSS -> applyDuckWindow(now, 20, 0.70f);
            case BERSERK -> applyDuckWindow(now, 28, 0.58f);
            default -> {
            }
        }
    }

    /**
     * Volume and duck depth scale with cue severity; the tick pulses of the same channel keep
     * their own schedule.
     */
    private static void playChannelCue(LocalPlayer player, CyberpsychosisFsm.CueWindow cue, int phase, long now) {
        SoundEvent sound = switch (cue.channel()) {
            case VISOR -> CyberpunkSounds.CYBERPSYCHOSIS_CHANNEL_VISOR.get();
            case MOTOR -> CyberpunkSounds.CYBERPSYCHOSIS_CHANNEL_MOTOR.get();
            case SYNC -> CyberpunkSounds.CYBERPSYCHOSIS_CHANNEL_SYNC.get();
            // Any channel not listed, SYSTEM included, uses the system sound.
            default -> CyberpunkSounds.CYBERPSYCHOSIS_CHANNEL_SYSTEM.get();
        };

        float severityBoost = switch (cue.severity()) {
            case CRITICAL -> 0.22f;
            case HIGH -> 0.16f;
            case MEDIUM -> 0.10f;
            case LOW -> 0.04f;
            default -> 0.0f;
        };
        // Example: phase 3 with HIGH severity gives 0.20 + 0.12 + 0.16 = 0.48 before the master
        // volume.
        float volume = 0.20f + Math.max(0, phase) * 0.04f + severityBoost;
        float pitch = 0.93f + jitter(player, 0.05f);
        playLocal(player, sound, volume, pitch);
        // CRITICAL ducks deepest and longest (0.64 for 16 ticks); MEDIUM, LOW and any other
        // severity share 0.78 for 12 ticks.
        float duckFloor = cue.severity() == CyberpsychosisFsm.CueSeverity.CRITICAL
                ? 0.64f
                : cue.severity() == CyberpsychosisFsm.CueSeverity.HIGH
                ? 0.70f
                : 0.78f;
        long duckTicks = cue.severity() == CyberpsychosisFsm.CueSeverity.CRITICAL ? 16 : 12;
        applyDuckWindow(now, duckTicks, duckFloor);
    }

    private static void applyCueEmphasis(CyberpsychosisFsm.CueWindow cue, long now) {
        // Integer division, so an odd duration loses one tick.
        long baseDuration = cue.durationTicks() / 2L;
        long severityPadding = switch (cue.severity()) {
            case CRITICAL -> 36L;
            case HIGH -> 24L;
            case MEDIUM -> 16L;
            case LOW -> 10L;
            default -> 0L;
        };
        long emphasis = baseDuration + severityPadding;
        // The emphasis is held between 28 and 120 ticks; duration 40 with MEDIUM gives 20 + 16 =
        // 36, while 300 with CRITICAL gives 186 and is capped at 120.
        long until = now + Math.max(28L, Math.min(120L, emphasis));
        // Visual mask bits: 1 = visor, 2 = system, 4 = motor, 8 = sync.
        int mask = cue.visualMask();
        // A layer is emphasised when either its mask bit is set or the cue targets its channel;
        // Math.max keeps a later deadline that is already set.
        if ((mask & 1) != 0 || cue.channel() == CyberpsychosisFsm.CueChannel.VISOR) {
            cueVisorUntil = Math.max(cueVisorUntil, until);
        }
        if ((mask & 2) != 0 || cue.channel() == CyberpsychosisFsm.CueChannel.SYSTEM) {
            cueSystemUntil = Math.max(cueSystemUntil, until);
        }
        if ((mask & 4) != 0 || cue.channel() == CyberpsychosisFsm.CueChannel.MOTOR) {
            cueMotorUntil = Math.max(cueMotorUntil, until);
        }
        if ((mask & 8) != 0 || cue.channel() == CyberpsychosisFsm.CueChannel.SYNC) {
            cueSyncUntil = Math.max(cueSyncUntil, until);
        }
    }

    /**
     * Reads the clock itself instead of taking now from tick; both use getClientTicks.
     */
    private static float cueBoost(long until, long horizonTicks) {
        long now = CyberpsychosisClientState.getClientTicks();
        if (until <= now) {
            return 0.0f;
        }
        long remaining = until - now;
        // Math.max guards against a zero or negative horizon; more time left than the horizon
        // gives t above 1, which is passed to Mth.m_14036_ with 0 and 1.
        float t = (float) remaining / (float) Math.max(1L, horizonTicks);
        return Mth.m_14036_(t, 0.0f, 1.0f);
    }

    /**
     * Phase 3 and up shrink the base range by a fixed factor, and urgency adds a second factor
     * from Mth.m_14179_, so higher phases and urgencies give shorter gaps between pulses.
     */
    private static int pulseIntervalTicks(int phase, float layerIntensity, int minBase, int maxBase, float urgency01) {
        float phaseCompression = phase >= 5
                ? 0.54f
                : phase >= 4
                ? 0.68f
                : phase >= 3
                ? 0.82f
                : 1.0f;
        float clampedUrgency = Mth.m_14036_(urgency01, 0.0f, 1.0f);
        float urgencyCompression = Mth.m_14179_(clampedUrgency, 1.0f, 0.62f);
        // Example: minBase 18 at phase 4 (0.68) with an urgency factor of 0.8 gives round(9.792) =
        // 10; the floor of 4 stops very short intervals.
        int min = Math.max(4, Math.round(minBase * phaseCompression * urgencyCompression));
        // The second bound is kept at least two ticks above the first, so the range never
        // collapses even when both round to the same value; maxBase 56 in the example gives
        // round(30.464) = 30.
        int max = Math.max(min + 2, Math.round(maxBase * phaseCompression * urgencyCompression));
        // inverse is 1 minus the layer intensity passed to Mth.m_14036_ with 0 and 1, and it
        // becomes the first argument to Mth.m_14179_ with min and max.
        float inverse = 1.0f - Mth.m_14036_(layerIntensity, 0.0f, 1.0f);
        return Mth.m_14143_(Mth.m_14179_(inverse, min, max));
    }

    /**
     * Overlapping windows merge: the end tick takes the later value and the floor the lower one,
     * so a short light duck never cuts a deeper one short.
     */
    private static void applyDuckWindow(long now, long durationTicks, float floor) {
        duckUntilTick = Math.max(duckUntilTick, now + Math.max(1L, durationTicks));
        // The floor passes through Mth.m_14036_ with 0.35 and 1.0 before the minimum is taken; it
        // only goes back to 1.0 in tick once the window ends.
        duckGainFloor = Math.min(duckGainFloor, Mth.m_14036_(floor, 0.35f, 1.0f));
    }

    /**
     * The 1.35 bound matches the upper bound of every target built in tick.
     */
    private static float smoothLayer(float current, float target, float alpha) {
        return Mth.m_14036_(Mth.m_14179_(alpha, current, target), 0.0f, 1.35f);
    }

    /**
     * Only the four layers change; schedules, cue deadlines and the director state stay as they
     * are.
     */
    private static void fadeOutLayers(float amount) {
        visorLayer = Mth.m_14179_(amount, visorLayer, 0f);
        systemLayer = Mth.m_14179_(amount, systemLayer, 0f);
        motorLayer = Mth.m_14179_(amount, motorLayer, 0f);
        syncLayer = Mth.m_14179_(amount, syncLayer, 0f);
    }

    /**
     * The master volume from the config is applied here, so each caller passes a volume before
     * master scaling.
     */
    private static void playLocal(LocalPlayer player, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        float master = CyberpsychosisAudioConfig.get().masterVolume;
        float finalVolume = Mth.m_14036_(volume * master, 0.0f, 1.6f);
        // Sounds whose scaled volume is 0.01 or less are skipped rather than played near silently;
        // a null sound is skipped the same way.
        if (sound == null || finalVolume <= 0.01f) {
            return;
        }
        player.m_5496_(sound, finalVolume, Mth.m_14036_(pitch, 0.55f, 1.8f));
    }

    /**
     * The value from player.m_217043_().m_188501_() goes through v * 2 - 1 and is scaled by
     * magnitude; for v between 0 and 1 the offset lies within plus or minus magnitude.
     */
    private static float jitter(LocalPlayer player, float magnitude) {
        return (player.m_217043_().m_188501_() * 2.0f - 1.0f) * magnitude;
    }
}
