/*
 * Scales the volume and pitch that callers pass in for a sound instance, so that sounds grow
 * quieter and lower as the local player's cyberpsychosis worsens. Both public methods use the same
 * gate. shouldAffect filters by sound source and exempts the mod's own cue sounds.
 * resolveHearingLoss then combines the local phase, pressure, active symptoms and control state
 * from CyberpsychosisClientState into one loss value of at most 0.92. That loss is weighted per
 * source by sourceWeight before each method applies its own curve, and any sound that fails a
 * check gets its input value back unchanged.
 */
package com.zaldevia.client.cyberpsychosis;

import com.zaldevia.cyberpsychosis.CyberpsychosisFsm;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Client-side hearing-loss emulation by scaling outgoing sound volume and pitch.
 */
public final class CyberpsychosisHearingAudioClient {

    /**
     * Every source in this set has its own case in sourceWeight; sources outside it, such as
     * MASTER, pass through both methods untouched.
     */
    private static final Set<SoundSource> AFFECTED_SOURCES = EnumSet.of(
            SoundSource.WEATHER,
            SoundSource.BLOCKS,
            SoundSource.HOSTILE,
            SoundSource.NEUTRAL,
            SoundSource.PLAYERS,
            SoundSource.AMBIENT,
            SoundSource.MUSIC,
            SoundSource.RECORDS,
            SoundSource.VOICE);

    private CyberpsychosisHearingAudioClient() {}

    public static float applyVolumeScale(SoundInstance soundInstance, float originalVolume) {
        if (!shouldAffect(soundInstance)) {
            return originalVolume;
        }

        float hearingLoss = resolveHearingLoss();
        // resolveHearingLoss yields 0 when the audio config is disabled, when masterVolume is near
        // zero, or when the phase is 0 or lower, so the sound keeps its original volume in those
        // cases.
        if (hearingLoss <= 0.001F) {
            return originalVolume;
        }

        float sourceWeight = sourceWeight(soundInstance.m_8070_());
        // Example: a total loss of 0.65 on a PLAYERS sound gives 0.65 × 0.82 = 0.533.
        float effectiveLoss = Mth.m_14036_(hearingLoss * sourceWeight, 0.0F, 1.0F);

        // Keep environment sounds alive, but compress headroom aggressively at deep phases.
        float scaled = Mth.m_14179_(effectiveLoss, 1.0F, 0.34F);
        return Mth.m_14036_(originalVolume * scaled, 0.0F, 1.5F);
    }

    public static float applyPitchScale(SoundInstance soundInstance, float originalPitch) {
        if (!shouldAffect(soundInstance)) {
            return originalPitch;
        }

        float hearingLoss = resolveHearingLoss();
        if (hearingLoss <= 0.001F) {
            return originalPitch;
        }

        float sourceWeight = sourceWeight(soundInstance.m_8070_());
        float effectiveLoss = Mth.m_14036_(hearingLoss * sourceWeight, 0.0F, 1.0F);

        // Muffled perception tends to lower perceived brightness/clarity of sounds.
        float muffleScale = Mth.m_14179_(effectiveLoss, 1.0F, 0.80F);
        // This factor is 0.94 at an effective loss of 1 and 0.97 at 0.5, a small extra drop on top
        // of muffleScale.
        float subtleLowPass = 1.0F - (effectiveLoss * 0.06F);
        float scaled = originalPitch * muffleScale * subtleLowPass;
        return Mth.m_14036_(scaled, 0.55F, 2.0F);
    }

    private static boolean shouldAffect(SoundInstance soundInstance) {
        if (soundInstance == null) {
            return false;
        }

        SoundSource source = soundInstance.m_8070_();
        if (source == null || !AFFECTED_SOURCES.contains(source)) {
            return false;
        }

        // Preserve dedicated cyberpsychosis client cues.
        ResourceLocation id = soundInstance.m_7904_();
        // A sound without an id cannot be one of the exempt cues, so it is treated like any other
        // sound from an affected source.
        if (id == null) {
            return true;
        }
        // Only ids in the project_zaldevia namespace whose path starts with cyberpsychosis_ are
        // exempt; the mod's other sounds are still affected.
        return !("project_zaldevia".equals(id.m_135827_()) && id.m_135815_().startsWith("cyberpsychosis_"));
    }

    private static float resolveHearingLoss() {
        CyberpsychosisAudioConfig config = CyberpsychosisAudioConfig.get();
        if (!config.enabled || config.masterVolume <= 0.001F) {
            return 0.0F;
        }

        // The higher of the render phase and the logical phase is used, so the loss follows
        // whichever of the two is further along.
        int phase = Math.max(CyberpsychosisClientState.getLocalRenderPhase(), CyberpsychosisClientState.getLocalPhase());
        if (phase <= 0) {
            return 0.0F;
        }

        // Every phase from 5 upward shares the 0.78 value.
        float phaseLoss = switch (phase) {
            case 1 -> 0.08F;
            case 2 -> 0.16F;
            case 3 -> 0.42F;
            case 4 -> 0.62F;
            default -> 0.78F;
        };

        // Pressure adds a gradual increase even inside one phase.
        float pressureNorm = Mth.m_14036_(CyberpsychosisClientState.getLocalPressure() / 1000.0F, 0.0F, 1.0F);
        float symptomBonus = 0.0F;
        if (CyberpsychosisClientState.isLocalWatcherEyesActive()) {
            symptomBonus += 0.04F;
        }
        if (CyberpsychosisClientState.isLocalHallucinationActive()) {
            symptomBonus += 0.10F;
        }
        if (CyberpsychosisClientState.isLocalEpisodeActive()) {
            symptomBonus += 0.18F;
        }

        CyberpsychosisFsm.ControlState controlState = CyberpsychosisClientState.getLocalControlState();
        symptomBonus += switch (controlState) {
            case PARANOIA -> 0.06F;
            case CONTROL_LOCK, EPISODE_LEAD_IN -> 0.10F;
            case BERSERK, FINAL_RAMPAGE -> 0.15F;
            default -> 0.0F;
        };

        // Example: phase 3 (0.42) with pressure 500 adds 0.5 × 0.14 = 0.07, an active
        // hallucination adds 0.10 and PARANOIA adds 0.06, for 0.65 in total.
        return Mth.m_14036_(phaseLoss + pressureNorm * 0.14F + symptomBonus, 0.0F, 0.92F);
    }

    private static float sourceWeight(SoundSource source) {
        return switch (source) {
            case WEATHER, AMBIENT, MUSIC, RECORDS -> 1.0F;
            case BLOCKS, HOSTILE, NEUTRAL -> 0.90F;
            case PLAYERS, VOICE -> 0.82F;
            default -> 0.75F;
        };
    }
}
