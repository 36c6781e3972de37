/*
 * Adjusts client sound pitch and volume after the sound engine computes them. Pitch passes first
 * through the Sandevistan scale and then the hearing scale, and volume passes through the hearing
 * volume scale. After each non-paused engine tick, every active channel gets fresh values from the
 * two shadowed per-sound float methods. That way sounds already playing follow changes in the
 * scaling, not only sounds that are just starting.
 */
package com.zaldevia.mixin;

import com.zaldevia.client.cyberpsychosis.CyberpsychosisHearingAudioClient;
import com.zaldevia.client.sandevistanfx.SandevistanAudioClient;

import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SoundEngine.class)
public abstract class SoundEngineSandevistanMixin {
    @Shadow
    @Final
    private Map<SoundInstance, ChannelAccess.ChannelHandle> f_120226_;

    @Shadow
    protected abstract float m_120324_(SoundInstance soundInstance);

    @Shadow
    protected abstract float m_120327_(SoundInstance soundInstance);

    @Inject(method = "calculatePitch", at = @At("RETURN"), cancellable = true)
    private void cyberpunk$applyPitchSlowdown(SoundInstance soundInstance, CallbackInfoReturnable<Float> cir) {
        // The order matters: the hearing scale receives the pitch already changed by the
        // Sandevistan scale, so their effects combine.
        float pitch = SandevistanAudioClient.applyPitchScale(soundInstance, cir.getReturnValue());
        pitch = CyberpsychosisHearingAudioClient.applyPitchScale(soundInstance, pitch);
        cir.setReturnValue(pitch);
    }

    @Inject(method = "calculateVolume", at = @At("RETURN"), cancellable = true)
    private void cyberpunk$applyHearingLossVolume(SoundInstance soundInstance, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(CyberpsychosisHearingAudioClient.applyVolumeScale(soundInstance, cir.getReturnValue()));
    }

    @Inject(method = "tickNonPaused", at = @At("TAIL"))
    private void cyberpunk$refreshActiveChannelPitch(CallbackInfo ci) {
        // With no active channels, the tick adds no per-sound work.
        if (this.f_120226_.isEmpty()) {
            return;
        }

        this.f_120226_.forEach((soundInstance, channelHandle) -> {
            // Pitch and volume are worked out outside the channel callback and captured by it, so
            // the callback only applies them.
            float targetPitch = this.m_120324_(soundInstance);
            float targetVolume = this.m_120327_(soundInstance);
            channelHandle.m_120154_(channel -> {
                channel.m_83650_(targetPitch);
                channel.m_83666_(targetVolume);
            });
        });
    }
}
