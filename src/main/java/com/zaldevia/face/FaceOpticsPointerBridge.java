/*
 * Runs at the end of every server tick and treats the cyberware pointer ability as a button by
 * noticing when it goes from off to on for each player, with the last state kept per UUID in a
 * shared map. Each such press toggles the manual scan ability of the face profile installed on
 * that player. A press cancels a running scan and publishes its cooldown; otherwise it starts a
 * timed scan, but only when neither the scoreboard nor the ability reports a cooldown.
 * syncRuntimeScores mirrors the scan's state into three scoreboard objectives, which
 * getPlayerScore reads back so the two methods share state.
 */
package com.zaldevia.face;

import com.zaldevia.util.CyberwareDataUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FaceOpticsPointerBridge {
    /**
     * Length of a started scan: 20 × 60 = 1200 ticks, one minute at the standard 20 ticks per
     * second.
     */
    public static final int FACE_SCAN_DURATION_TICKS = 20 * 60;

    private static final ResourceLocation CYBERWARE_POINTER_POWER_ID = ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberware");
    private static final String POINTER_FACE_ABILITY_ID = "cyberware_face";

    /**
     * Pointer state seen on each player's previous tick, keyed by UUID. tickPlayer adds an entry
     * for every player it checks, and only clearPlayer removes one.
     */
    private static final Map<UUID, Boolean> POINTER_ENABLED_LAST = new ConcurrentHashMap<>();

    private FaceOpticsPointerBridge() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in both START and END phases, so filtering on END keeps each player
        // from being processed twice per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            tickPlayer(player);
        }
    }

    /**
     * With the entry gone, getOrDefault yields false, so an already-enabled pointer counts as a
     * fresh press on the next tick.
     */
    static void clearPlayer(ServerPlayer player) {
        if (player != null) {
            POINTER_ENABLED_LAST.remove(player.m_20148_());
        }
    }

    /**
     * Does nothing unless the profile has a manual scan and its ability is found. A zero ability
     * cooldown leaves the existing er_cw_cd_face score unchanged rather than writing 0.
     */
    public static void syncRuntimeScores(ServerPlayer player, @Nullable FaceCyberwareProfiles.FaceProfile profile) {
        if (player == null || profile == null || !profile.supportsManualScan()) {
            return;
        }

        AbilityInstance scanAbility = getScanAbility(player, profile);
        if (scanAbility == null) {
            return;
        }

        // Both conditions must hold, so an ability that is enabled but has a zero activation timer
        // counts as inactive.
        boolean scanActive = scanAbility.isEnabled() && scanAbility.activationTimer > 0;
        if (scanActive) {
            setPlayerScore(player, "er_face_active_ticks", scanAbility.activationTimer);
            setPlayerScore(player, "er_face_scan_mode", profile.scanModeScore());
            // An active scan never shows as a cooldown.
            setPlayerScore(player, "er_cw_cd_face", 0);
            return;
        }

        setPlayerScore(player, "er_face_active_ticks", 0);
        // Only the mode value this profile wrote is cleared: with scanModeScore() at 2, a score of
        // 2 becomes 0, but a score of 3 is left alone.
        if (getPlayerScore(player, "er_face_scan_mode") == profile.scanModeScore()) {
            setPlayerScore(player, "er_face_scan_mode", 0);
        }

        int abilityCooldown = Math.max(0, scanAbility.cooldown);
        if (abilityCooldown > 0) {
            setPlayerScore(player, "er_cw_cd_face", abilityCooldown);
        }
    }

    @Nullable
    private static AbilityInstance getScanAbility(ServerPlayer player, FaceCyberwareProfiles.FaceProfile profile) {
        String scanAbilityId = profile.manualScanAbilityId();
        // A null parse result, a null ability id or a blank ability id each end the lookup with
        // null.
        ResourceLocation facePowerId = ResourceLocation.m_135820_(profile.itemId());
        if (facePowerId == null || scanAbilityId == null || scanAbilityId.isBlank()) {
            return null;
        }

        return getAbility(player, facePowerId, scanAbilityId);
    }

    private static void tickPlayer(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        AbilityInstance pointer = getPointerAbility(player);
        boolean pointerEnabled = pointer != null && pointer.isEnabled();
        // The previous state is read before the map is overwritten, so the comparison below sees
        // the last tick's value.
        boolean wasEnabled = POINTER_ENABLED_LAST.getOrDefault(player.m_20148_(), false);
        POINTER_ENABLED_LAST.put(player.m_20148_(), pointerEnabled);

        // Only the rising edge counts: pointer states false, true, true over three ticks give one
        // press, on the second tick.
        if (pointerEnabled && !wasEnabled) {
            handleFacePointerPress(player);
        }
    }

    /**
     * Repeats the profile and ability lookup from getScanAbility, then toggles: enabled means
     * cancel, disabled means try to start.
     */
    static void handleFacePointerPress(ServerPlayer player) {
        FaceCyberwareProfiles.FaceProfile profile = resolveInstalledProfile(player);
        if (profile == null || !profile.supportsManualScan()) {
            return;
        }

        String scanAbilityId = profile.manualScanAbilityId();
        ResourceLocation facePowerId = ResourceLocation.m_135820_(profile.itemId());
        if (facePowerId == null || scanAbilityId == null || scanAbilityId.isBlank()) {
            return;
        }

        AbilityInstance scanAbility = getAbility(player, facePowerId, scanAbilityId);
        if (scanAbility == null) {
            return;
        }

        boolean scanWasEnabled = scanAbility.isEnabled();
        if (scanWasEnabled) {
            cancelScanAbility(player, scanAbility);
            setPlayerScore(player, "er_face_scan_mode", 0);
            setPlayerScore(player, "er_face_active_ticks", 0);
            // The larger of the current and maximum cooldown is published, e.g. cooldown 0 and
            // maxCooldown 400 give 400, floored at 0.
            setPlayerScore(player, "er_cw_cd_face", Math.max(0, Math.max(scanAbility.cooldown, scanAbility.maxCooldown)));
            return;
        }

        int pointerCooldown = getPlayerScore(player, "er_cw_cd_face");
        // Either source of cooldown blocks a new scan, so the scoreboard value can hold the
        // pointer back even when the ability itself is ready.
        if (pointerCooldown > 0 || scanAbility.cooldown > 0) {
            return;
        }

        scanAbility.startActivationTimer(player, FACE_SCAN_DURATION_TICKS);
    }

    private static void cancelScanAbility(ServerPlayer player, AbilityInstance scanAbility) {
        // Zeroing the timers makes the ability fail the activationTimer > 0 test that
        // syncRuntimeScores uses for an active scan.
        scanAbility.keyPressed = false;
        scanAbility.activationTimer = 0;
        scanAbility.maxActivationTimer = 0;

        // When both cooldown values are 0, no cooldown is started and syncState is called on the
        // cleared state instead.
        int cooldownTicks = Math.max(scanAbility.cooldown, scanAbility.maxCooldown);
        if (cooldownTicks > 0) {
            scanAbility.startCooldown(player, cooldownTicks);
        } else {
            scanAbility.syncState(player);
        }
    }

    @Nullable
    private static FaceCyberwareProfiles.FaceProfile resolveInstalledProfile(ServerPlayer player) {
        // The installed face item id comes from the cyberware tag in the player's persistent data,
        // and the profile is looked up by that id.
        String faceItemId = CyberwareDataUtil.getInstalledFaceItemId(CyberwareDataUtil.getCyberwareTag(player.getPersistentData()));
        return FaceCyberwareProfiles.findByItemId(faceItemId);
    }

    @Nullable
    private static AbilityInstance getPointerAbility(ServerPlayer player) {
        return getAbility(player, CYBERWARE_POINTER_POWER_ID, POINTER_FACE_ABILITY_ID);
    }

    @Nullable
    private static AbilityInstance getAbility(ServerPlayer player, ResourceLocation powerId, String abilityId) {
        // Each step of the chain (level, power, handler, holder) can end the lookup with null, and
        // callers treat that as "no ability".
        if (player.m_9236_() == null) {
            return null;
        }

        Power power = PowerManager.getInstance(player.m_9236_()).getPower(powerId);
        if (power == null) {
            return null;
        }

        PowerHandler handler = (PowerHandler) PowerManager.getPowerHandler(player).orElse(null);
        if (handler == null) {
            return null;
        }

        IPowerHolder holder = handler.getPowerHolder(power);
        if (holder == null) {
            return null;
        }

        return holder.getAbilities().get(abilityId);
    }

    /**
     * A missing scoreboard, objective or score all read as 0, so an absent er_cw_cd_face objective
     * never blocks a scan.
     */
    private static int getPlayerScore(ServerPlayer player, String objectiveName) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) {
            return 0;
        }

        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective != null && scoreboard.m_83461_(player.m_6302_(), objective)) {
            return scoreboard.m_83471_(player.m_6302_(), objective).m_83400_();
        }

        return 0;
    }

    /**
     * Writes are silently skipped when the objective does not exist, so these objectives must be
     * created elsewhere for scores to change.
     */
    private static void setPlayerScore(ServerPlayer player, String objectiveName, int value) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) {
            return;
        }

        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective == null) {
            return;
        }

        scoreboard.m_83471_(player.m_6302_(), objective).m_83402_(value);
    }
}
