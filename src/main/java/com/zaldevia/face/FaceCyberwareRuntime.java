/*
 * Keeps face-implant state in step on the server once per tick. It mirrors the installed implant
 * into scoreboard objectives, clears a scan mode that does not match the implant, and grants or
 * withdraws a night-vision effect while a matching scan runs. Scoreboard objectives hold the scan
 * mode and the remaining active ticks, which this class reads but never decrements. A compound in
 * each player's persistent data marks when the effect is managed here and stashes any outside
 * effect it replaced, so that effect can be given back minus the time it spent stashed.
 */
package com.zaldevia.face;

import com.zaldevia.face.FaceCyberwareProfiles.FaceProfile;
import com.zaldevia.util.CyberwareDataUtil;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FaceCyberwareRuntime {

    /**
     * Caps the length of one managed effect, and is also the upper duration bound
     * isManagedNightVision uses to recognise that effect.
     */
    private static final int NIGHT_VISION_MAX_TICKS = 300;
    private static final int FACE_SCAN_DURATION_TICKS = 1200;
    private static final String NBT_FACE_NIGHT_VISION_STATE = "cyb_face_nv_state";
    private static final String NBT_FACE_NIGHT_VISION_MANAGED = "managed";
    private static final String NBT_FACE_NIGHT_VISION_STASH = "stash";
    private static final String NBT_FACE_NIGHT_VISION_STASHED_AT = "stashed_at";
    private static final String NBT_FACE_NIGHT_VISION_DURATION = "duration";
    private static final String NBT_FACE_NIGHT_VISION_AMPLIFIER = "amplifier";
    private static final String NBT_FACE_NIGHT_VISION_AMBIENT = "ambient";
    private static final String NBT_FACE_NIGHT_VISION_VISIBLE = "visible";
    private static final String NBT_FACE_NIGHT_VISION_SHOW_ICON = "show_icon";
    private static final String NBT_FACE_NIGHT_VISION_INFINITE = "infinite";

    private FaceCyberwareRuntime() {
    }

    /**
     * Acts only in the END phase, so each online player is processed once per server tick.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        List<ServerPlayer> players = event.getServer().m_6846_().m_11314_();
        for (int i = 0; i < players.size(); i++) {
            tickPlayer(players.get(i));
        }
    }

    /**
     * Reconciles the current implant install state immediately instead of waiting for the next server tick.
     */
    public static void reconcileInstallationState(ServerPlayer player) {
        tickPlayer(player);
    }

    /**
     * Stops the managed effect while its state still exists, then drops the state outright to
     * remove any leftover stash, and finally zeroes the four face objectives.
     */
    public static void resetPlayer(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }

        stopManagedNightVision(player);
        clearNightVisionState(player);
        setPlayerScore(player, "er_face_implant", 0);
        setPlayerScore(player, "er_face_scan_mode", 0);
        setPlayerScore(player, "er_face_active_ticks", 0);
        setPlayerScore(player, "er_face_active_max", 0);
    }

    /**
     * Writes the implant score first, then raises er_face_active_max to at least
     * FACE_SCAN_DURATION_TICKS for scan-capable implants, leaving any higher value alone. Scan
     * mode and ticks are read before the night-vision sync, and negative ticks count as 0.
     * Example: with STALKER installed (scan score 3) and er_face_scan_mode at 2, no effect is
     * applied and the mode is reset to 0.
     */
    private static void tickPlayer(ServerPlayer player) {
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }

        FaceProfile profile = resolveInstalledProfile(player);
        setPlayerScore(
            player,
            "er_face_implant",
            profile == null ? 0 : profile.implantScore()
        );

        if (profile != null && profile.supportsManualScan()) {
            int activeMax = getPlayerScore(player, "er_face_active_max");
            if (activeMax < FACE_SCAN_DURATION_TICKS) {
                setPlayerScore(player, "er_face_active_max", FACE_SCAN_DURATION_TICKS);
            }
            FaceOpticsPointerBridge.syncRuntimeScores(player, profile);
        }

        int activeScanMode = getPlayerScore(player, "er_face_scan_mode");
        int activeTicks = Math.max(0, getPlayerScore(player, "er_face_active_ticks"));
        syncNightVision(player, profile, activeScanMode, activeTicks);

        // A mode left over from a removed or different implant is cleared only after
        // syncNightVision has already withdrawn the effect for it.
        if (profile == null
            || !profile.supportsManualScan()
            || activeScanMode != profile.scanModeScore()) {
            if (activeScanMode != 0) {
                setPlayerScore(player, "er_face_scan_mode", 0);
            }
        }
    }

    private static void syncNightVision(ServerPlayer player, FaceProfile profile, int activeScanMode, int activeTicks) {
        boolean shouldApply = profile != null
            && profile.grantsNightVision()
            && activeScanMode == profile.scanModeScore()
            && activeTicks > 0;

        if (!shouldApply) {
            stopManagedNightVision(player);
            return;
        }

        int effectTicks = Math.min(NIGHT_VISION_MAX_TICKS, activeTicks);
        MobEffectInstance current = player.m_21124_(MobEffects.f_19611_);
        if (current != null) {
            // An effect without the managed shape came from elsewhere, so it is stashed before the
            // managed effect below overwrites it.
            if (!isManagedNightVision(current)) {
                stashExternalNightVision(player, current);
            } else {
                // The managed effect is re-applied only once it drops below the threshold, not on
                // every tick. Example: activeTicks 1200 gives effectTicks 300 and a threshold of
                // 290, so an effect at 295 is kept and one at 289 is replaced with 300. With
                // activeTicks 30 the threshold is 40, so the 30-tick effect is re-applied on each
                // tick.
                int refreshThreshold = Math.max(40, effectTicks - 10);
                if (current.m_19557_() >= refreshThreshold) {
                    markManagedNightVision(player, true);
                    return;
                }
            }
        }

        markManagedNightVision(player, true);
        player.m_7292_(createManagedNightVision(effectTicks));
    }

    /**
     * Amplifier 0, not ambient, not visible, icon shown; isManagedNightVision relies on exactly
     * this shape.
     */
    private static MobEffectInstance createManagedNightVision(int effectTicks) {
        return new MobEffectInstance(MobEffects.f_19611_, effectTicks, 0, false, false, true);
    }

    /**
     * Does nothing unless the managed flag is set. The current effect is removed only while it
     * still has the managed shape, and the stash is restored only when no effect remains. The
     * state, stash included, is cleared either way.
     */
    private static void stopManagedNightVision(ServerPlayer player) {
        CompoundTag state = getNightVisionState(player, false);
        if (state == null || !state.m_128471_(NBT_FACE_NIGHT_VISION_MANAGED)) {
            return;
        }

        MobEffectInstance current = player.m_21124_(MobEffects.f_19611_);
        if (isManagedNightVision(current)) {
            player.m_21195_(MobEffects.f_19611_);
        }

        if (!player.m_21023_(MobEffects.f_19611_)) {
            restoreExternalNightVision(player, state);
        }

        clearNightVisionState(player);
    }

    /**
     * Recognises the managed effect by its shape alone: amplifier 0, not ambient, not visible, not
     * infinite, and at most NIGHT_VISION_MAX_TICKS. Any outside effect with the same shape
     * therefore counts as managed too, and null gives false.
     */
    private static boolean isManagedNightVision(MobEffectInstance effect) {
        return effect != null
            && effect.m_19564_() == 0
            && !effect.m_19571_()
            && !effect.m_19572_()
            && !effect.m_267577_()
            && effect.m_19557_() <= NIGHT_VISION_MAX_TICKS;
    }

    /**
     * Records every field needed to rebuild the effect, plus the game time of stashing. A later
     * stash replaces the earlier one.
     */
    private static void stashExternalNightVision(ServerPlayer player, MobEffectInstance effect) {
        CompoundTag state = getNightVisionState(player, true);
        CompoundTag stash = new CompoundTag();
        stash.m_128405_(NBT_FACE_NIGHT_VISION_DURATION, effect.m_19557_());
        stash.m_128405_(NBT_FACE_NIGHT_VISION_AMPLIFIER, effect.m_19564_());
        stash.m_128379_(NBT_FACE_NIGHT_VISION_AMBIENT, effect.m_19571_());
        stash.m_128379_(NBT_FACE_NIGHT_VISION_VISIBLE, effect.m_19572_());
        stash.m_128379_(NBT_FACE_NIGHT_VISION_SHOW_ICON, effect.m_19575_());
        stash.m_128379_(NBT_FACE_NIGHT_VISION_INFINITE, effect.m_267577_());
        stash.m_128356_(NBT_FACE_NIGHT_VISION_STASHED_AT, player.m_9236_().m_46467_());
        state.m_128365_(NBT_FACE_NIGHT_VISION_STASH, stash);
        saveNightVisionState(player, state);
    }

    /**
     * Type 10 is the NBT compound tag id, so a missing stash means nothing to restore. Finite
     * effects lose the game time elapsed since stashing. For example, 600 ticks stashed at time
     * 1000 and restored at 1400 come back as 200, and an effect stashed for too long is dropped.
     * Infinite effects keep their stored duration.
     */
    private static void restoreExternalNightVision(ServerPlayer player, CompoundTag state) {
        if (!state.m_128425_(NBT_FACE_NIGHT_VISION_STASH, 10)) {
            return;
        }

        CompoundTag stash = state.m_128469_(NBT_FACE_NIGHT_VISION_STASH);
        int duration = stash.m_128451_(NBT_FACE_NIGHT_VISION_DURATION);
        if (!stash.m_128471_(NBT_FACE_NIGHT_VISION_INFINITE)) {
            long elapsed = Math.max(0L, player.m_9236_().m_46467_() - stash.m_128454_(NBT_FACE_NIGHT_VISION_STASHED_AT));
            duration = Math.max(0, duration - (int) Math.min(Integer.MAX_VALUE, elapsed));
            if (duration <= 0) {
                return;
            }
        }

        player.m_7292_(new MobEffectInstance(
            MobEffects.f_19611_,
            duration,
            stash.m_128451_(NBT_FACE_NIGHT_VISION_AMPLIFIER),
            stash.m_128471_(NBT_FACE_NIGHT_VISION_AMBIENT),
            stash.m_128471_(NBT_FACE_NIGHT_VISION_VISIBLE),
            stash.m_128471_(NBT_FACE_NIGHT_VISION_SHOW_ICON)
        ));
    }

    /**
     * With managed false and no state present, nothing is created. The tag is rewritten only when
     * the flag actually changes.
     */
    private static void markManagedNightVision(ServerPlayer player, boolean managed) {
        CompoundTag state = getNightVisionState(player, managed);
        if (state == null) {
            return;
        }

        if (state.m_128471_(NBT_FACE_NIGHT_VISION_MANAGED) == managed) {
            return;
        }

        state.m_128379_(NBT_FACE_NIGHT_VISION_MANAGED, managed);
        saveNightVisionState(player, state);
    }

    /**
     * Returns the compound held inside persistent data, so edits to it are stored in place. When
     * create is true and the compound is absent, an empty one is added first.
     */
    private static CompoundTag getNightVisionState(ServerPlayer player, boolean create) {
        CompoundTag persistent = player.getPersistentData();
        if (persistent.m_128425_(NBT_FACE_NIGHT_VISION_STATE, 10)) {
            return persistent.m_128469_(NBT_FACE_NIGHT_VISION_STATE);
        }
        if (!create) {
            return null;
        }

        CompoundTag state = new CompoundTag();
        persistent.m_128365_(NBT_FACE_NIGHT_VISION_STATE, state);
        return state;
    }

    private static void saveNightVisionState(ServerPlayer player, CompoundTag state) {
        player.getPersistentData().m_128365_(NBT_FACE_NIGHT_VISION_STATE, state);
    }

    private static void clearNightVisionState(ServerPlayer player) {
        player.getPersistentData().m_128473_(NBT_FACE_NIGHT_VISION_STATE);
    }

    private static FaceProfile resolveInstalledProfile(ServerPlayer player) {
        String installed = CyberwareDataUtil.getInstalledFaceItemId(CyberwareDataUtil.getCyberwareTag(player.getPersistentData()));
        return FaceCyberwareProfiles.findByItemId(installed);
    }

    /**
     * A missing scoreboard, a missing objective or no entry for the player all read as 0, so
     * absent data looks like an idle implant.
     */
    private static int getPlayerScore(ServerPlayer player, String objectiveName) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) {
            return 0;
        }

        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective == null || !scoreboard.m_83461_(player.m_6302_(), objective)) {
            return 0;
        }

        return scoreboard.m_83471_(player.m_6302_(), objective).m_83400_();
    }

    /**
     * An objective that does not exist is never created here, and the write is silently dropped.
     * Existing scores are written only when the value changes.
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

        Score score = scoreboard.m_83471_(player.m_6302_(), objective);
        if (score.m_83400_() != value) {
            score.m_83402_(value);
        }
    }
}
