/*
 * Lowers the pitch of sounds in a fixed set of categories while the local temporal state reports a
 * world speed below normal, so that slowed time also sounds slowed. applyPitchScale takes a sound
 * and the pitch it would play at, and returns either that pitch unchanged or a scaled one. Listed
 * activation, exit and cyberpsychosis sounds, categories outside the set, and the cases with no
 * world or player all keep their own pitch.
 */
package com.zaldevia.client.sandevistanfx;

import com.zaldevia.client.ClientTemporalFieldView;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

public final class SandevistanAudioClient {
    /**
     * Only sounds whose category is in this set are slowed; any other category, such as one
     * missing from the list, keeps its pitch.
     */
    private static final Set<net.minecraft.sounds.SoundSource> SLOWED_SOURCES = EnumSet.of(
            net.minecraft.sounds.SoundSource.WEATHER,
            net.minecraft.sounds.SoundSource.BLOCKS,
            net.minecraft.sounds.SoundSource.HOSTILE,
            net.minecraft.sounds.SoundSource.NEUTRAL,
            net.minecraft.sounds.SoundSource.PLAYERS,
            net.minecraft.sounds.SoundSource.AMBIENT,
            net.minecraft.sounds.SoundSource.MUSIC,
            net.minecraft.sounds.SoundSource.RECORDS
    );

    /**
     * Sound ids exempt from slowing even when their category is in SLOWED_SOURCES, so these cues
     * play at their own pitch inside the slowed field.
     */
    private static final Set<ResourceLocation> UNSLOWED_SOUND_EVENTS = Set.of(
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "sandevistan_activation"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "sandevistan_exit"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberpsychosis_stinger_phase"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberpsychosis_stinger_critical"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberpsychosis_stinger_watcher"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberpsychosis_stinger_hallucination"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberpsychosis_stinger_episode"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberpsychosis_channel_visor"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberpsychosis_channel_system"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberpsychosis_channel_motor"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberpsychosis_channel_sync"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberpsychosis_heartbeat"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberpsychosis_whisper")
    );

    /**
     * Lowest pitch factor and lowest final pitch, so heavy slowdowns still give audible sound.
     */
    private static final float MIN_SLOWED_PITCH = 0.35F;
    /**
     * Exponent below 1 makes the pitch fall more gently than the world speed, e.g. speed 0.25
     * gives a factor of about 0.41, not 0.25.
     */
    private static final float SLOWDOWN_EXPONENT = 0.65F;

    private SandevistanAudioClient() {
    }

    /**
     * Returns the pitch to play with; a null sound gives back originalPitch untouched.
     */
    public static float applyPitchScale(SoundInstance soundInstance, float originalPitch) {
        if (soundInstance == null) {
            return originalPitch;
        }
        // The id from m_7904_ is checked first, so an exempt sound is never slowed whatever its
        // category.
        if (UNSLOWED_SOUND_EVENTS.contains(soundInstance.m_7904_())) {
            return originalPitch;
        }
        SoundSource source = soundInstance.m_8070_();
        // A null category counts as not slowed.
        if (source == null || !SLOWED_SOURCES.contains(source)) {
            return originalPitch;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // With no loaded world or no local player, sounds play at their own pitch.
        if (minecraft.f_91073_ == null || player == null) {
            return originalPitch;
        }

        float worldScale = (float) ClientTemporalFieldView.getLocalState().worldSpeedScale();
        // The speed scale is passed to m_14036_ with bounds 0 and 1 before use.
        worldScale = Mth.m_14036_(worldScale, 0.0F, 1.0F);
        // Scales at or above 0.999 count as normal speed, so tiny differences never shift the
        // pitch.
        if (worldScale >= 0.999F) {
            return originalPitch;
        }

        // Example: speed 0.25 gives pow 0.406, above the 0.35 floor; speed 0.1 gives pow about
        // 0.22, raised to 0.35. The floor takes over below a speed of about 0.2.
        float pitchScale = Math.max(MIN_SLOWED_PITCH, (float) Math.pow(worldScale, SLOWDOWN_EXPONENT));
        // The product is passed to m_14036_ with bounds MIN_SLOWED_PITCH and 2.0, so a low
        // original pitch cannot fall below 0.35.
        return Mth.m_14036_(originalPitch * pitchScale, MIN_SLOWED_PITCH, 2.0F);
    }
}
