/*
 * Keeps client-side copies of server config values, starting from built-in defaults and replaced
 * through the setters. The getters guard what they return: snapshot counts are never below 1, the
 * sample interval goes through AfterImageConstants, and the trigger slot set always passes through
 * ZaldeviaServerConfig.copyTriggerSlots. onClientLogout puts every field back to the same defaults
 * as its initializer, so values from one server do not carry over into the next session.
 */
package com.zaldevia.client;

import com.zaldevia.afterimage.AfterImageConstants;
import com.zaldevia.config.ZaldeviaServerConfig;

import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ZaldeviaServerConfigClientState {
    /**
     * These three defaults are used both by the field initializers and by the logout reset, so
     * changing one here changes both.
     */
    private static final int AFTERIMAGE_MAX_RENDERED_SNAPSHOTS_DEFAULT = 28;
    private static final int AFTERIMAGE_MAX_HISTORY_SNAPSHOTS_DEFAULT = 200;
    private static final double AFTERIMAGE_MIN_SAMPLE_INTERVAL_SECONDS_DEFAULT = 0.05;

    private static boolean ripperdocCinematicEnabled = true;
    private static Set<ZaldeviaServerConfig.RipperdocTriggerSlot> ripperdocSequenceTriggerSlots =
            ZaldeviaServerConfig.copyTriggerSlots(ZaldeviaServerConfig.DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS);
    private static int afterimageMaxRenderedSnapshots = AFTERIMAGE_MAX_RENDERED_SNAPSHOTS_DEFAULT;
    private static int afterimageMaxHistorySnapshots = AFTERIMAGE_MAX_HISTORY_SNAPSHOTS_DEFAULT;
    private static double afterimageMinSampleIntervalSeconds = AFTERIMAGE_MIN_SAMPLE_INTERVAL_SECONDS_DEFAULT;
    private static boolean temporalDebugOverlayDefault = false;
    private static boolean allowCyberwareNaturalRegeneration = false;

    private ZaldeviaServerConfigClientState() {
    }

    public static boolean isRipperdocCinematicEnabled() {
        return ripperdocCinematicEnabled;
    }

    public static void setRipperdocCinematicEnabled(boolean enabled) {
        ripperdocCinematicEnabled = enabled;
    }

    public static Set<ZaldeviaServerConfig.RipperdocTriggerSlot> getRipperdocSequenceTriggerSlots() {
        // A null field falls back to the default trigger slots rather than returning null.
        if (ripperdocSequenceTriggerSlots == null) {
            return ZaldeviaServerConfig.copyTriggerSlots(ZaldeviaServerConfig.DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS);
        }
        return ZaldeviaServerConfig.copyTriggerSlots(ripperdocSequenceTriggerSlots);
    }

    public static void setRipperdocSequenceTriggerSlots(Set<ZaldeviaServerConfig.RipperdocTriggerSlot> value) {
        // A null argument stores the default slots, so the field is not set to null through this
        // setter.
        ripperdocSequenceTriggerSlots = value == null
                ? ZaldeviaServerConfig.copyTriggerSlots(ZaldeviaServerConfig.DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS)
                : ZaldeviaServerConfig.copyTriggerSlots(value);
    }

    public static int getAfterimageMaxRenderedSnapshots() {
        // The value is clamped on both write and read, so the result is at least 1; a stored 0 or
        // -5 returns 1.
        return Math.max(1, afterimageMaxRenderedSnapshots);
    }

    public static int getAfterimageMaxHistorySnapshots() {
        return Math.max(1, afterimageMaxHistorySnapshots);
    }

    public static double getAfterimageMinSampleIntervalSeconds() {
        // The interval is sanitized on both write and read by the same AfterImageConstants method.
        return AfterImageConstants.sanitizeSampleIntervalSeconds(afterimageMinSampleIntervalSeconds);
    }

    public static void setAfterimageLimits(
            int maxRenderedSnapshots,
            int maxHistorySnapshots,
            double minSampleIntervalSeconds
    ) {
        // For example, setAfterimageLimits(0, 300, x) stores 1 and 300, and x after sanitizing.
        afterimageMaxRenderedSnapshots = Math.max(1, maxRenderedSnapshots);
        afterimageMaxHistorySnapshots = Math.max(1, maxHistorySnapshots);
        afterimageMinSampleIntervalSeconds = AfterImageConstants.sanitizeSampleIntervalSeconds(minSampleIntervalSeconds);
    }

    public static boolean isTemporalDebugOverlayDefault() {
        return temporalDebugOverlayDefault;
    }

    public static void setTemporalDebugOverlayDefault(boolean temporalDebugOverlayDefault) {
        ZaldeviaServerConfigClientState.temporalDebugOverlayDefault = temporalDebugOverlayDefault;
    }

    public static boolean isCyberwareNaturalRegenerationAllowed() {
        return allowCyberwareNaturalRegeneration;
    }

    public static void setCyberwareNaturalRegenerationAllowed(boolean enabled) {
        allowCyberwareNaturalRegeneration = enabled;
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // These match the field initializers, including the trigger slots being rebuilt from
        // DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS.
        ripperdocCinematicEnabled = true;
        ripperdocSequenceTriggerSlots = ZaldeviaServerConfig.copyTriggerSlots(
                ZaldeviaServerConfig.DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS
        );
        afterimageMaxRenderedSnapshots = AFTERIMAGE_MAX_RENDERED_SNAPSHOTS_DEFAULT;
        afterimageMaxHistorySnapshots = AFTERIMAGE_MAX_HISTORY_SNAPSHOTS_DEFAULT;
        afterimageMinSampleIntervalSeconds = AFTERIMAGE_MIN_SAMPLE_INTERVAL_SECONDS_DEFAULT;
        temporalDebugOverlayDefault = false;
        allowCyberwareNaturalRegeneration = false;
    }
}
