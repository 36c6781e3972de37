/*
 * Drives the speed of each blood pump slot's regen layer animation on the client so that it
 * finishes about when that slot's recharge does. At the end of every client tick it reads a
 * snapshot from BloodPumpClientStateUtil.resolve. For slots 1 to 3 it then finds the
 * GeckoLayerState controller of the slot's render layer and sets its speed from a
 * SlotAnimationTracker. The trackers are static and carry progress from tick to tick. They are
 * reset when the local player's UUID changes, on login and logout, and when the snapshot reports
 * no charges.
 */
package com.zaldevia.client;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.client.renderer.renderlayer.IPackRenderLayer;
import net.threetag.palladium.client.renderer.renderlayer.PackRenderLayerManager;
import net.threetag.palladium.client.renderer.renderlayer.RenderLayerStates;
import net.threetag.palladium.compat.geckolib.renderlayer.GeckoLayerState;
import net.threetag.palladium.entity.PalladiumLivingEntityExtension;

import software.bernie.geckolib.core.animation.AnimationController;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BloodPumpAnimationClient {

    /**
     * Clamp bounds for the speed ratio computed in syncSlotAnimation.
     */
    private static final double MIN_SPEED = 0.05D;
    private static final double MAX_SPEED = 8.0D;

    /**
     * Indexed by slot number 1 to 3; entry 0 is null and never read, because every loop starts at
     * slot 1.
     */
    private static final ResourceLocation[] REGEN_RENDER_LAYER_IDS = new ResourceLocation[]{
            null,
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "blood_pump_1_regen"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "blood_pump_2_regen"),
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "blood_pump_3_regen")
    };

    /**
     * One tracker per slot, indexed the same way as REGEN_RENDER_LAYER_IDS.
     */
    private static final SlotAnimationTracker[] SLOT_TRACKERS = new SlotAnimationTracker[]{
            null,
            new SlotAnimationTracker(),
            new SlotAnimationTracker(),
            new SlotAnimationTracker()
    };

    /**
     * UUID of the player the trackers were last driven for; null after clearTrackers.
     */
    @Nullable
    private static UUID trackedPlayerUuid;

    private BloodPumpAnimationClient() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            return;
        }

        // A different UUID means the stored progress belongs to another player entity, so it is
        // discarded before reuse.
        if (trackedPlayerUuid != null && !trackedPlayerUuid.equals(player.m_20148_())) {
            clearTrackers();
        }
        trackedPlayerUuid = player.m_20148_();

        BloodPumpClientStateUtil.State state = BloodPumpClientStateUtil.resolve(player);
        // maxCharges is 0 only for State.empty, because resolveMaxCharges never returns less than
        // 1; in that case every slot stops.
        if (state.maxCharges() <= 0) {
            clearTrackers();
            return;
        }

        for (int slot = 1; slot <= 3; slot++) {
            syncSlotAnimation(player, state, slot);
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearTrackers();
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        clearTrackers();
    }

    /**
     * Decides whether a slot's regen animation shows and at what speed. Slots above maxCharges
     * read as zero everywhere, so they count as hidden.
     */
    private static void syncSlotAnimation(LocalPlayer player, BloodPumpClientStateUtil.State state, int slot) {
        SlotAnimationTracker tracker = SLOT_TRACKERS[slot];
        if (tracker == null) {
            return;
        }

        int remainingRechargeTicks = slot <= state.maxCharges() ? state.slotRechargeTicks(slot) : 0;
        int currentRechargeMaxTicks = slot <= state.maxCharges() ? state.slotRechargeMaxTicks(slot) : 0;
        int injectTicks = slot <= state.maxCharges() ? state.slotInjectTicks(slot) : 0;

        // 注射期间不显示充能动画
        boolean regenVisible = remainingRechargeTicks > 0 && injectTicks <= 0;

        AnimationController<GeckoLayerState> controller = getRegenController(player, slot);

        // When hidden, the controller goes back to normal speed and the tracker is reset, so the
        // next recharge starts from a clean state.
        if (!regenVisible) {
            if (controller != null) {
                controller.setAnimationSpeed(1.0D);
            }
            tracker.reset();
            return;
        }

        long gameTime = player.m_9236_().m_46467_();

        // A restart happens on the first visible tick or when the remaining ticks grow, which
        // means a new recharge began; the animation is rewound to match.
        if (!tracker.active || remainingRechargeTicks > tracker.lastRechargeTicks) {
            tracker.start(gameTime, remainingRechargeTicks, currentRechargeMaxTicks);
            if (controller != null) {
                controller.forceAnimationReset();
            }
        } else if (tracker.lastGameTime >= 0L && gameTime > tracker.lastGameTime) {
            double elapsedTicks = gameTime - tracker.lastGameTime;
            tracker.visualRemainingTicks = Math.max(0.0D, tracker.visualRemainingTicks - tracker.lastAppliedSpeed * elapsedTicks);
        }

        // Speed is the visual remainder over the real remainder, so the animation ends with the
        // recharge. Example: remaining 300 with max 600 starts at visual 600, speed 2.0; one tick
        // later visual is 598 and remaining is 299, so speed stays 2.0.
        double speed = tracker.visualRemainingTicks / Math.max(1.0D, remainingRechargeTicks);
        speed = Mth.m_14008_(speed, MIN_SPEED, MAX_SPEED);

        tracker.active = true;
        tracker.lastGameTime = gameTime;
        tracker.lastRechargeTicks = remainingRechargeTicks;
        tracker.lastAppliedSpeed = speed;

        if (controller != null) {
            controller.setAnimationSpeed(speed);
        }
    }

    /**
     * Returns the "main" controller of the slot's regen layer state. Returns null when the player
     * lacks the Palladium extension, when the layer manager has no layer for the id, when there
     * are no layer states, or when the state is not a GeckoLayerState.
     */
    @Nullable
    private static AnimationController<GeckoLayerState> getRegenController(LocalPlayer player, int slot) {
        if (!(player instanceof PalladiumLivingEntityExtension extension)) {
            return null;
        }

        IPackRenderLayer layer = PackRenderLayerManager.getInstance().getLayer(REGEN_RENDER_LAYER_IDS[slot]);
        if (layer == null) {
            return null;
        }

        RenderLayerStates states = extension.palladium$getRenderLayerStates();
        if (states == null) {
            return null;
        }

        RenderLayerStates.State state = states.getOrCreate(layer);
        if ((Object) state instanceof GeckoLayerState geckoState) {
            return geckoState.getController("main");
        }

        return null;
    }

    /**
     * Also clears the tracked UUID, so the next tick adopts whichever player is present without
     * another reset.
     */
    private static void clearTrackers() {
        trackedPlayerUuid = null;
        for (int slot = 1; slot <= 3; slot++) {
            if (SLOT_TRACKERS[slot] != null) {
                SLOT_TRACKERS[slot].reset();
            }
        }
    }

    /**
     * Per-slot progress between ticks. lastGameTime of -1 marks that there was no previous tick,
     * and visualRemainingTicks is the animation length still to play, counted in ticks at speed 1.
     */
    private static final class SlotAnimationTracker {

        private boolean active;
        private long lastGameTime = -1L;
        private int lastRechargeTicks;
        private double lastAppliedSpeed = 1.0D;

        // 视觉剩余进度：数值越大，后续画面越快。
        private double visualRemainingTicks = 600.0D;

        /**
         * Visual length is the larger of the remaining ticks (at least 1) and the max ticks. When
         * the max is 0 or less, 600 is used instead.
         */
        private void start(long gameTime, int rechargeTicks, int rechargeMaxTicks) {
            this.active = true;
            this.lastGameTime = gameTime;
            this.lastRechargeTicks = Math.max(0, rechargeTicks);
            this.lastAppliedSpeed = 1.0D;
            this.visualRemainingTicks = Math.max(Math.max(1, rechargeTicks), rechargeMaxTicks > 0 ? rechargeMaxTicks : 600);
        }

        private void reset() {
            this.active = false;
            this.lastGameTime = -1L;
            this.lastRechargeTicks = 0;
            this.lastAppliedSpeed = 1.0D;
            this.visualRemainingTicks = 600.0D;
        }
    }
}
