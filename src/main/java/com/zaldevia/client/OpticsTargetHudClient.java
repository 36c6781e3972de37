/*
 * Shows a card on the HUD for the living entity the player is aiming at, with its name, an
 * attitude label, a distance readout, a health bar, a sorted list of effects and a small model
 * preview. updateTargetState turns the target it is given into pending, active and visible targets
 * by counting calls for each one, and it moves revealProgress. renderTargetCard then draws from
 * that same static state, so the update must run before the render for the state to be current.
 * Effects come from the entity itself and from a reply to CyberpunkNetwork.sendOpticsEffectRequest
 * that arrives through applySyncedEffects. clearVisualState and resetAll return the shared state
 * to empty.
 */
package com.zaldevia.client;

import com.zaldevia.client.cyberpsychosis.CyberpsychosisClientState;
import com.zaldevia.face.FaceCyberwareProfiles;
import com.zaldevia.network.CyberpunkNetwork;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

public final class OpticsTargetHudClient {

    public static final String KEY_OPTICS_HUD = "key.project_zaldevia.optics_hud";

    /**
     * Default binding is GLFW H. handleKeyInput uses it to flip the toggle on a press, and
     * isHudEnabled reads OPTICS_HUD_KEY.m_90857_ when the mode is HOLD.
     */
    private static final KeyMapping OPTICS_HUD_KEY = new KeyMapping(
            KEY_OPTICS_HUD,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.project_zaldevia");

    /**
     * Number of consecutive updateTargetState calls with the same candidate needed to lock a
     * target when nothing is active yet; SWITCH_CONFIRM_TICKS is the lower count used to replace
     * an already active target.
     */
    private static final int ACQUIRE_CONFIRM_TICKS = 4;
    private static final int SWITCH_CONFIRM_TICKS = 2;
    /**
     * lostGraceTicks is incremented before this comparison, so an active target with no candidate
     * survives six empty calls and is dropped on the seventh, or earlier if it stops being
     * renderable.
     */
    private static final int LOST_GRACE_TICKS = 6;
    /**
     * Per-call change of revealProgress at NORMAL speed. Opening from 0 to 1 takes 3 calls at
     * NORMAL (0.385, 0.769, then capped at 1), 4 at SLOW (step about 0.277) and 2 at FAST (step
     * about 0.519).
     */
    private static final float REVEAL_STEP_BASE = 0.3846154f;
    private static final int MAX_EFFECT_ICONS = 4;

    /**
     * Inset from the card edge used for the preview panel, the text column, the right-aligned
     * distance and the right end of the health bar.
     */
    private static final int CARD_MARGIN = 6;
    private static final int CARD_MIN_WIDTH = 168;
    private static final int CARD_MAX_WIDTH = 214;

    /**
     * Side length in pixels of the square preview panel; it also feeds the card width and the
     * start of the text column.
     */
    private static final int ENTITY_PANEL_SIZE = 42;
    private static final int STATIC_CARD_RIGHT_MARGIN = 18;
    private static final int STATIC_CARD_TOP_MARGIN = 24;
    /**
     * Thickness of the four card border strips and of each seal line; it also sets how far the
     * UPWARD and CENTER seals sit above the bottom of the open area.
     */
    private static final int BORDER_THICKNESS = 2;
    /**
     * Smallest open height of the frame clip while the card holds closed, so a thin strip of the
     * card stays visible during the hold.
     */
    private static final int CLOSED_SEAL_HEIGHT = 5;
    /**
     * Number of updates with revealProgress at zero before visibleTarget is released and the card
     * disappears.
     */
    private static final int CLOSED_HOLD_TICKS = 5;
    /**
     * Minimum gap in world time between two effect requests for the same target id; a change of
     * target skips this wait.
     */
    private static final int EFFECT_SYNC_REQUEST_INTERVAL_TICKS = 6;
    /**
     * A synced effect list older than this, measured against the world time stored in
     * syncedEffectsTick, is ignored in favour of the effects read locally.
     */
    private static final int EFFECT_SYNC_STALE_TICKS = 40;

    /**
     * First declared field of MobEffectInstance whose type is MobEffectInstance itself, found once
     * by reflection; when it is null, each effect chain holds a single entry.
     */
    @Nullable
    private static final Field HIDDEN_EFFECT_FIELD = locateHiddenEffectField();

    /**
     * Target that is locked; it is set only after the confirmation counts and cleared after the
     * grace period or when it stops being renderable.
     */
    @Nullable
    private static LivingEntity activeTarget;
    /**
     * Candidate that is waiting for confirmation, together with pendingTargetTicks, its count of
     * consecutive calls.
     */
    @Nullable
    private static LivingEntity pendingTarget;
    /**
     * Entity the card draws. It can outlive activeTarget while the card animates closed and during
     * the closed hold.
     */
    @Nullable
    private static LivingEntity visibleTarget;
    /**
     * Consecutive updates for which pendingTarget stayed the candidate.
     */
    private static int pendingTargetTicks;
    /**
     * Consecutive updates with no candidate while a target was active.
     */
    private static int lostGraceTicks;
    /**
     * Remaining updates of the closed hold that start once revealProgress reaches zero.
     */
    private static int closedHoldTicks;
    /**
     * Animation value in the range 0 to 1; it moves by resolveAnimationStep each update toward 1
     * while locked and toward 0 otherwise.
     */
    private static float revealProgress;

    private static float anchorX;
    private static float anchorY;
    private static boolean anchorInitialized;
    private static int anchorTargetId = Integer.MIN_VALUE;
    /**
     * Target id that syncedEffects belongs to; resolveHudEffects ignores the list for any other
     * entity.
     */
    private static int syncedEffectsTargetId = Integer.MIN_VALUE;
    /**
     * Value of mc.f_91073_.m_46467_ when syncedEffects arrived, or 0 if there was no level then.
     */
    private static long syncedEffectsTick = Long.MIN_VALUE;
    /**
     * World time and target id of the last effect request, read by requestSyncedEffects to
     * throttle repeat requests.
     */
    private static long lastEffectRequestTick = Long.MIN_VALUE;
    private static int lastRequestedEffectsTargetId = Integer.MIN_VALUE;
    /**
     * Last effect list delivered through applySyncedEffects; an empty list makes resolveHudEffects
     * use local effects only.
     */
    private static List<MobEffectInstance> syncedEffects = List.of();

    /**
     * toggleEnabled is read from config.toggleEnabled on first use and then owned here, so later
     * flips do not write back to the config.
     */
    private static boolean toggleStateInitialized;
    private static boolean toggleEnabled;
    /**
     * IFF state from the last render, read by resolvePalette next to the flag passed in.
     */
    private static boolean lastIffBroken;
    /**
     * Item id used for the palette when renderTargetCard gets no profile; updateTargetState
     * replaces it with each valid profile's id.
     */
    private static String lastProfileItemId = "project_zaldevia:basic_kiroshi_optics";
    @Nullable
    private static LivingEntity hallucinationPreviewEntity;
    private static int hallucinationPreviewSourceId = Integer.MIN_VALUE;
    @Nullable
    private static CyberpsychosisClientState.HallucinationArchetype hallucinationPreviewArchetype;

    /**
     * Filled by captureWorldProjection. The matrix and quaternion are final and are overwritten in
     * place with set() instead of being replaced.
     */
    private static final Matrix4f WORLD_PROJECTION = new Matrix4f();
    private static final Quaternionf CAMERA_ROTATION = new Quaternionf();
    private static Vec3 cameraPosition = Vec3.f_82478_;
    private static boolean worldProjectionValid;

    private OpticsTargetHudClient() {
    }

    /**
     * Must be called from the key mapping registration event so that OPTICS_HUD_KEY is known
     * before handleKeyInput matches against it.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPTICS_HUD_KEY);
    }

    /**
     * Reacts only to a press that OPTICS_HUD_KEY.m_90832_ accepts for the key and scan code.
     * Presses while mc.f_91080_ is set are ignored, and only TOGGLE mode flips the state; HOLD
     * mode reads the key directly in isHudEnabled.
     */
    public static void handleKeyInput(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_PRESS || !OPTICS_HUD_KEY.m_90832_(event.getKey(), event.getScanCode())) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null) {
            return;
        }

        OpticsHudConfig config = OpticsHudConfig.get();
        // Runs before the flip so the first press inverts the configured starting value, not the
        // field's default.
        ensureToggleStateInitialized(config);
        if (config.activationMode == OpticsHudConfig.ActivationMode.TOGGLE) {
            toggleEnabled = !toggleEnabled;
        }
    }

    /**
     * Copies the projection matrix, the camera rotation and the camera position for later use. A
     * missing camera or matrix marks the copy invalid instead of keeping the previous frame's
     * values.
     */
    public static void captureWorldProjection(RenderLevelStageEvent event) {
        Camera camera = event.getCamera();
        if (camera == null || event.getProjectionMatrix() == null) {
            worldProjectionValid = false;
            return;
        }

        WORLD_PROJECTION.set(event.getProjectionMatrix());
        CAMERA_ROTATION.set(camera.m_253121_());
        cameraPosition = camera.m_90583_();
        worldProjectionValid = true;
    }

    /**
     * Advances the target state machine by one step. Example with nothing locked: candidate A on
     * four calls in a row counts pendingTargetTicks 1, 2, 3, 4 and locks A on the fourth. If
     * candidate B then shows up on two calls, A is replaced by B. A candidate that changes between
     * calls restarts its count at 1.
     */
    public static void updateTargetState(
            Minecraft mc,
            @Nullable LocalPlayer player,
            @Nullable FaceCyberwareProfiles.FaceProfile profile,
            @Nullable LivingEntity resolvedTarget) {
        // No profile, or a profile whose visorHud is false, clears everything at once with no
        // closing animation.
        if (mc == null || player == null || profile == null || !profile.visorHud()) {
            clearVisualState();
            return;
        }

        // Stored so resolvePalette can still choose colours when a render call arrives without a
        // profile.
        lastProfileItemId = profile.itemId();
        OpticsHudConfig config = OpticsHudConfig.get();
        ensureToggleStateInitialized(config);

        // While mc.f_91080_ is set and allowed as an overlay, the state is frozen: the active
        // target stays visible and its effects are still requested, but no counter or animation
        // advances.
        if (mc.f_91080_ != null && FaceCyberwareClient.isHudOverlayScreenAllowed(mc.f_91080_)) {
            if (activeTarget != null && isRenderable(activeTarget)) {
                visibleTarget = activeTarget;
                requestSyncedEffects(mc, activeTarget);
            }
            return;
        }

        // A target is considered only when the HUD is enabled by its mode and the resolved entity
        // passes isRenderable; otherwise this call counts as having no candidate.
        LivingEntity candidate = isHudEnabled(mc, config) ? sanitizeTarget(resolvedTarget) : null;
        if (candidate == null) {
            // Losing the candidate resets any confirmation in progress, so acquisition must start
            // over from 1.
            pendingTarget = null;
            pendingTargetTicks = 0;

            if (activeTarget != null) {
                lostGraceTicks++;
                if (lostGraceTicks > LOST_GRACE_TICKS || !isRenderable(activeTarget)) {
                    activeTarget = null;
                }
            }
        } else {
            // Acquisition path: nothing is locked yet, so ACQUIRE_CONFIRM_TICKS consecutive calls
            // are required.
            if (activeTarget == null) {
                lostGraceTicks = 0;
                if (sameEntity(candidate, pendingTarget)) {
                    pendingTargetTicks++;
                } else {
                    pendingTarget = candidate;
                    pendingTargetTicks = 1;
                }

                if (pendingTargetTicks >= ACQUIRE_CONFIRM_TICKS) {
                    activeTarget = candidate;
                    visibleTarget = candidate;
                    pendingTarget = null;
                    pendingTargetTicks = 0;
                }
            } else if (sameEntity(candidate, activeTarget)) {
                lostGraceTicks = 0;
                pendingTarget = null;
                pendingTargetTicks = 0;
                visibleTarget = activeTarget;
            } else {
                lostGraceTicks = 0;
                if (sameEntity(candidate, pendingTarget)) {
                    pendingTargetTicks++;
                } else {
                    pendingTarget = candidate;
                    pendingTargetTicks = 1;
                }

                if (pendingTargetTicks >= SWITCH_CONFIRM_TICKS) {
                    activeTarget = candidate;
                    visibleTarget = candidate;
                    pendingTarget = null;
                    pendingTargetTicks = 0;
                }
            }
        }

        // While locked, effects are requested on every call; requestSyncedEffects applies its own
        // throttle. Resetting the last requested id when nothing is locked makes the request go
        // out at once if the same entity is locked again.
        if (activeTarget != null) {
            visibleTarget = activeTarget;
            closedHoldTicks = 0;
            requestSyncedEffects(mc, activeTarget);
        } else {
            lastRequestedEffectsTargetId = Integer.MIN_VALUE;
        }

        // Closing example at NORMAL: 1.0, 0.615, 0.231, then 0 with the hold set to 5. The next
        // five calls count it down 4, 3, 2, 1, 0, and the fifth releases visibleTarget.
        float revealStep = resolveAnimationStep(config);
        if (activeTarget != null) {
            revealProgress = approach(revealProgress, 1.0f, revealStep);
        } else if (revealProgress > 0.001f) {
            revealProgress = approach(revealProgress, 0.0f, revealStep);
            // Values at or below 0.001 are snapped to exactly 0 so that the hold can begin and the
            // float steps do not stop just above zero.
            if (revealProgress <= 0.001f) {
                revealProgress = 0.0f;
                if (visibleTarget != null) {
                    closedHoldTicks = CLOSED_HOLD_TICKS;
                }
            }
        } else if (visibleTarget != null && closedHoldTicks > 0) {
            closedHoldTicks--;
            if (closedHoldTicks <= 0) {
                visibleTarget = null;
                anchorInitialized = false;
                anchorTargetId = Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Draws the card for visibleTarget using the current revealProgress; it needs
     * updateTargetState to have run first. It returns early when there is no player or target, or
     * when the card is fully closed and the hold is over.
     */
    public static void renderTargetCard(
            GuiGraphics graphics,
            int guiWidth,
            int guiHeight,
            @Nullable LocalPlayer player,
            @Nullable FaceCyberwareProfiles.FaceProfile profile,
            boolean iffBroken) {
        if (graphics == null || player == null || visibleTarget == null) {
            return;
        }
        if (revealProgress <= 0.001f && closedHoldTicks <= 0) {
            return;
        }

        // A target that died or was removed is dropped from activeTarget here instead of waiting
        // out the grace period, so the closing animation starts on the next update.
        boolean renderableVisibleTarget = isRenderable(visibleTarget);
        if (!renderableVisibleTarget && activeTarget != null) {
            // Handle immediate death/despawn.
            activeTarget = null;
        }
        // A non-renderable target is still drawn while the card is closing or holding; it is
        // released only when both have finished.
        if (!renderableVisibleTarget && revealProgress <= 0.001f && closedHoldTicks <= 0) {
            visibleTarget = null;
            return;
        }
        // Remembered so resolvePalette keeps the IFF colours for this call and the next.
        lastIffBroken = iffBroken;

        OpticsHudConfig config = OpticsHudConfig.get();
        HudPalette palette = resolvePalette(profile, iffBroken);
        // closing holds whenever nothing is locked. solidSealPhase covers the last stretch of
        // closing at progress 0.12 or below, and holdingClosed the hold that follows it.
        boolean closing = activeTarget == null;
        boolean holdingClosed = closing && revealProgress <= 0.001f && closedHoldTicks > 0;
        boolean solidSealPhase = closing && revealProgress <= 0.12f;
        float eased = easeInOutCubic(revealProgress);
        float inverse = 1.0f - eased;

        // During the hold the alpha is 0.92. Otherwise it runs from 0.24 at eased 0 to 1.0 at
        // eased 1; for example, eased 0.5 gives 0.24 + 0.38 = 0.62.
        float visualAlpha = holdingClosed
                ? 0.92f
                : Mth.m_14036_(0.24f + eased * 0.76f, 0.0f, 1.0f);
        // As eased goes from 0 to 1, the scale grows from 0.96 to 1, the upward offset shrinks
        // from 4 to 0 and the sideways offset from 7 to 0.
        float cardScale = 0.96f + 0.04f * eased;
        float floatRise = inverse * 4.0f;
        float sideSlide = inverse * 7.0f;

        Minecraft mc = Minecraft.m_91087_();
        // Local effects merged with the synced list when that list is fresh and belongs to this
        // target; see resolveHudEffects.
        List<MobEffectInstance> effects = resolveHudEffects(mc, visibleTarget);
        String nameText = trimToWidth(mc.f_91062_, visibleTarget.m_5446_().getString(), 108);
        String attitudeText = resolveAttitudeLabel(visibleTarget, iffBroken);
        // player.m_20270_(visibleTarget) is shown with one decimal and an m suffix under
        // Locale.ROOT, for example 12.34 becomes 12.3m with a dot in every locale.
        String distanceText = String.format(Locale.ROOT, "%.1fm", player.m_20270_(visibleTarget));
        String healthValueText = formatHealthValue(visibleTarget.m_21223_());

        Font font = mc.f_91062_;
        // The widest text row decides the card width. The +12 terms leave a gap between the name
        // and health text and between the attitude and distance text.
        int headerWidth = Math.max(font.m_92895_(nameText), font.m_92895_(healthValueText) + 12);
        int metaWidth = font.m_92895_(attitudeText) + 12 + font.m_92895_(distanceText);
        int effectsWidth = measureEffectListWidth(font, effects);
        // bodyWidth is the widest row plus 12, passed through Mth.m_14045_ with 110 and 154. The
        // card width then adds the panel and 22 more, e.g. 42 + 110 + 22 = 174, before
        // Mth.m_14045_ with CARD_MIN_WIDTH and CARD_MAX_WIDTH.
        int bodyWidth = Mth.m_14045_(Math.max(Math.max(headerWidth, metaWidth), effectsWidth) + 12, 110, 154);
        int cardWidth = Mth.m_14045_(ENTITY_PANEL_SIZE + bodyWidth + 22, CARD_MIN_WIDTH, CARD_MAX_WIDTH);
        int cardHeight = computeCardHeight(effects);
        // The card and the lock marker are placed separately through HudLayoutConfig; the lock
        // marker is given a fixed 20 by 24 footprint.
        HudLayoutConfig.ResolvedPlacement cardPlacement = HudLayoutConfig.resolve(
                HudLayoutConfig.HudElement.OPTICS_TARGET_CARD,
                guiWidth,
                guiHeight,
                cardWidth,
                cardHeight);
        HudLayoutConfig.ResolvedPlacement lockPlacement = HudLayoutConfig.resolve(
                HudLayoutConfig.HudElement.OPTICS_LOCK,
                guiWidth,
                guiHeight,
                20,
                24);

        float baseX = cardPlacement.x();
        float baseY = cardPlacement.y();
        // Shifts the scaled card so it stays centred on its unscaled footprint. For width 174 at
        // scale 0.96 the shift is (174 − 167.04) × 0.5 = 3.48, plus the sideways slide of 7,
        // giving baseX + 10.48, which is rounded to baseX + 10.
        float drawX = baseX + sideSlide + (cardWidth - (cardWidth * cardScale)) * 0.5f;
        float drawY = baseY + (cardHeight - (cardHeight * cardScale)) * 0.5f - floatRise;
        // Rounded so the card lands on whole pixels.
        drawX = Math.round(drawX);
        drawY = Math.round(drawY);
        // Can return a cached hallucination entity instead of the real target;
        // renderablePanelTarget then decides between the model and the placeholder cross.
        LivingEntity panelTarget = resolveEntityPanelTarget(mc, visibleTarget);
        boolean renderablePanelTarget = isRenderable(panelTarget);
        FrameClipBounds frameClip = computeFrameClipBounds(
                config.frameAnimationStyle,
                cardWidth,
                cardHeight,
                revealProgress,
                holdingClosed);
        // The clip is used only when some edge is inside the card; a fully open card returns the
        // whole rectangle and skips it.
        boolean useFrameClip = frameClip.left() > 0
                || frameClip.top() > 0
                || frameClip.right() < cardWidth
                || frameClip.bottom() < cardHeight;

        if (useFrameClip) {
            // Opens the clip rectangle with m_280588_. Every branch below calls m_280618_ when
            // useFrameClip is set, so the two calls stay paired even when the card placement is
            // disabled.
            graphics.m_280588_(
                    Math.round(drawX + frameClip.left()),
                    Math.round(drawY + frameClip.top()),
                    Math.round(drawX + frameClip.right()),
                    Math.round(drawY + frameClip.bottom()));
        }
        if (cardPlacement.enabled()) {
            // The m_280168_ calls wrap the card so the shell, panel and text can all draw in
            // card-relative coordinates starting at 0,0 with the card scale applied.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(drawX, drawY, 0.0f);
            graphics.m_280168_().m_85841_(cardScale, cardScale, 1.0f);
            renderCardShell(graphics, palette, cardWidth, cardHeight, visualAlpha);
            renderTargetPanel(graphics, palette, panelTarget, cardHeight, visualAlpha, renderablePanelTarget);
            renderCardText(graphics, font, palette, nameText, attitudeText, distanceText, healthValueText, visibleTarget, effects, cardWidth, cardHeight, visualAlpha);
            graphics.m_280168_().m_85849_();
            // The seals are drawn after m_280618_, under the same offset and scale, so the clip
            // rectangle does not cut them off.
            if (useFrameClip) {
                graphics.m_280618_();
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(drawX, drawY, 0.0f);
                graphics.m_280168_().m_85841_(cardScale, cardScale, 1.0f);
                renderFrameSeals(graphics, palette, cardWidth, cardHeight, frameClip, visualAlpha, holdingClosed, solidSealPhase);
                graphics.m_280168_().m_85849_();
            }
        } else if (useFrameClip) {
            graphics.m_280618_();
        }

        // The lock marker appears only while a target is locked and the card is more than 8% open;
        // eased is passed as its alpha factor so it fades in with the card.
        if (lockPlacement.enabled() && activeTarget != null && revealProgress > 0.08f) {
            renderCenterLockAccent(graphics, lockPlacement.x(), lockPlacement.y(), palette, eased);
        }
    }

    /**
     * Drops targets, counters, animation, synced effects, the preview cache and the projection.
     * The toggle state, the last profile id and lastIffBroken are kept; resetAll clears those as
     * well.
     */
    public static void clearVisualState() {
        activeTarget = null;
        pendingTarget = null;
        visibleTarget = null;
        pendingTargetTicks = 0;
        lostGraceTicks = 0;
        closedHoldTicks = 0;
        revealProgress = 0.0f;
        anchorInitialized = false;
        anchorTargetId = Integer.MIN_VALUE;
        syncedEffectsTargetId = Integer.MIN_VALUE;
        syncedEffectsTick = Long.MIN_VALUE;
        lastEffectRequestTick = Long.MIN_VALUE;
        lastRequestedEffectsTargetId = Integer.MIN_VALUE;
        syncedEffects = List.of();
        clearHallucinationPreviewCache();
        worldProjectionValid = false;
    }

    /**
     * Stores the reply to an effect request. A null list becomes empty, and the arrival time is
     * taken from the level's m_46467_, or 0 without a level, which resolveHudEffects compares
     * against EFFECT_SYNC_STALE_TICKS.
     */
    public static void applySyncedEffects(int targetEntityId, List<MobEffectInstance> effects) {
        syncedEffectsTargetId = targetEntityId;
        syncedEffects = effects == null ? List.of() : copyEffectList(effects);
        Minecraft mc = Minecraft.m_91087_();
        syncedEffectsTick = mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
    }

    /**
     * After this the toggle is re-read from config on next use, because toggleStateInitialized is
     * false again; the true set here is replaced at that point.
     */
    public static void resetAll() {
        clearVisualState();
        toggleStateInitialized = false;
        toggleEnabled = true;
        lastProfileItemId = "project_zaldevia:basic_kiroshi_optics";
        lastIffBroken = false;
    }

    /**
     * Draws in card-relative coordinates: a shadow offset by 3, the body, a 52-wide panel strip,
     * four border strips, 34-wide accents at both top corners, and a 1-pixel line every 6 pixels
     * from y = 10 while y is below cardHeight − 6. For height 61 the lines fall at 10, 16 and so
     * on up to 52.
     */
    private static void renderCardShell(
            GuiGraphics graphics,
            HudPalette palette,
            int cardWidth,
            int cardHeight,
            float alpha) {
        int shadow = alphaColor(0x000000, (int) (72 * alpha));
        int body = applyAlpha(palette.bodyColor(), alpha);
        int panel = applyAlpha(palette.panelColor(), alpha);
        int border = applyAlpha(palette.borderColor(), alpha);
        int accent = applyAlpha(palette.accentColor(), alpha);
        int muted = applyAlpha(palette.mutedAccentColor(), alpha);

        graphics.m_280509_(3, 3, cardWidth + 3, cardHeight + 3, shadow);
        graphics.m_280509_(0, 0, cardWidth, cardHeight, body);
        graphics.m_280509_(0, 0, 52, cardHeight, panel);

        graphics.m_280509_(0, 0, cardWidth, BORDER_THICKNESS, border);
        graphics.m_280509_(0, cardHeight - BORDER_THICKNESS, cardWidth, cardHeight, border);
        graphics.m_280509_(0, 0, BORDER_THICKNESS, cardHeight, border);
        graphics.m_280509_(cardWidth - BORDER_THICKNESS, 0, cardWidth, cardHeight, border);

        renderTopEdgeAccent(graphics, 0, 0, 34, true, muted, accent);
        renderTopEdgeAccent(graphics, cardWidth - 34, 0, 34, false, muted, accent);

        for (int y = 10; y < cardHeight - 6; y += 6) {
            graphics.m_280509_(2, y, cardWidth - 2, y + 1, applyAlpha(0x18FFFFFF, alpha * 0.45f));
        }
    }

    private static void renderFrameSeals(
            GuiGraphics graphics,
            HudPalette palette,
            int cardWidth,
            int cardHeight,
            FrameClipBounds clip,
            float alpha,
            boolean holdingClosed,
            boolean solidSealPhase) {
        // A negative primary seal means the frame is fully open, so there are no seals to draw.
        if (clip.primarySealY() < 0) {
            return;
        }

        int border = applyAlpha(palette.borderColor(), alpha);
        int accent = applyAlpha(palette.accentColor(), alpha);
        // During the hold the seal colours use an alpha byte of 0xFF instead of the faded alpha.
        if (holdingClosed) {
            border = (0xFF000000 | (palette.borderColor() & 0x00FFFFFF));
            accent = (0xFF000000 | (palette.accentColor() & 0x00FFFFFF));
        }

        // Near the end of closing, the whole open strip is filled with the border colour, leaving
        // only the seal shapes visible.
        if (solidSealPhase) {
            graphics.m_280509_(clip.left(), clip.top(), clip.right(), clip.bottom(), border);
        }
        drawSealLine(graphics, cardWidth, cardHeight, clip.primarySealY(), border, accent);
        // Only CENTER sets a second seal; it is skipped when it lands on the same row as the
        // first, which happens once the open area is at most BORDER_THICKNESS high.
        if (clip.secondarySealY() >= 0 && clip.secondarySealY() != clip.primarySealY()) {
            drawSealLine(graphics, cardWidth, cardHeight, clip.secondarySealY(), border, accent);
        }
    }

    /**
     * Draws one seal: a BORDER_THICKNESS-high bar across the card at sealY, kept inside the card
     * height, with 1-pixel accent segments near each end. For width 174 the segments span 6–26 and
     * 148–168.
     */
    private static void drawSealLine(
            GuiGraphics graphics,
            int cardWidth,
            int cardHeight,
            int sealY,
            int border,
            int accent) {
        int clampedY = Mth.m_14045_(sealY, 0, Math.max(0, cardHeight - 1));
        int bottom = Math.min(cardHeight, clampedY + BORDER_THICKNESS);
        int leftAccentEnd = Math.min(cardWidth - 6, 26);
        int rightAccentStart = Math.max(6, cardWidth - 26);
        int rightAccentEnd = Math.max(rightAccentStart, cardWidth - 6);

        graphics.m_280509_(0, clampedY, cardWidth, bottom, border);
        if (leftAccentEnd > 6) {
            graphics.m_280509_(6, clampedY, leftAccentEnd, clampedY + 1, accent);
        }
        if (rightAccentEnd > rightAccentStart) {
            graphics.m_280509_(rightAccentStart, clampedY, rightAccentEnd, clampedY + 1, accent);
        }
    }

    /**
     * The panel square runs from (6, 9) to (48, 51) in card coordinates. It shows the entity model
     * when renderEntity is set and the target is present, and a 20-pixel cross otherwise.
     */
    private static void renderTargetPanel(
            GuiGraphics graphics,
            HudPalette palette,
            @Nullable LivingEntity target,
            int cardHeight,
            float alpha,
            boolean renderEntity) {
        int panelX = CARD_MARGIN;
        int panelY = CARD_MARGIN + 3;
        int panelRight = panelX + ENTITY_PANEL_SIZE;
        int panelBottom = panelY + ENTITY_PANEL_SIZE;

        graphics.m_280509_(panelX, panelY, panelRight, panelBottom, applyAlpha(0x4C02060B, alpha));
        graphics.m_280509_(panelX, panelY, panelRight, panelY + 1, applyAlpha(palette.accentColor(), alpha));
        graphics.m_280509_(panelX, panelBottom - 1, panelRight, panelBottom, applyAlpha(palette.mutedAccentColor(), alpha));

        if (renderEntity && target != null) {
            int scale = computeEntityScale(target, ENTITY_PANEL_SIZE, ENTITY_PANEL_SIZE);
            int renderX = panelX + (ENTITY_PANEL_SIZE / 2);
            // computeCardHeight never returns less than 61, so cardHeight − 10 is at least 51 and
            // the model's base row is panelBottom − 1, which is 50.
            int renderY = Math.min(cardHeight - 10, panelBottom - 1);
            renderEntityInPanel(graphics, target, renderX, renderY, scale);
            return;
        }

        int centerX = panelX + (ENTITY_PANEL_SIZE / 2);
        int centerY = panelY + (ENTITY_PANEL_SIZE / 2);
        int faint = applyAlpha(palette.mutedAccentColor(), alpha * 0.7f);
        graphics.m_280509_(centerX - 10, centerY - 1, centerX + 10, centerY + 1, faint);
        graphics.m_280509_(centerX - 1, centerY - 10, centerX + 1, centerY + 10, faint);
    }

    @Nullable
    private static LivingEntity resolveEntityPanelTarget(Minecraft mc, @Nullable LivingEntity baseTarget) {
        if (!isRenderable(baseTarget) || mc == null || mc.f_91073_ == null) {
            clearHallucinationPreviewCache();
            return baseTarget;
        }

        CyberpsychosisClientState.HallucinationInstance instance =
                CyberpsychosisClientState.getHallucinationForSource(baseTarget.m_19879_());
        if (instance == null) {
            clearHallucinationPreviewCache();
            return baseTarget;
        }

        if (hallucinationPreviewEntity == null
                || hallucinationPreviewEntity.m_9236_() != mc.f_91073_
                || hallucinationPreviewEntity.m_213877_()
                || hallucinationPreviewSourceId != baseTarget.m_19879_()
                || hallucinationPreviewArchetype != instance.archetype()) {
            Entity created = instance.archetype().entityType().m_20615_(mc.f_91073_);
            // If the archetype's entity type gives something that is not a LivingEntity, the panel
            // falls back to the real target and the cache is cleared.
            if (!(created instanceof LivingEntity living)) {
                clearHallucinationPreviewCache();
                return baseTarget;
            }
            hallucinationPreviewEntity = living;
            hallucinationPreviewSourceId = baseTarget.m_19879_();
            hallucinationPreviewArchetype = instance.archetype();
        }

        syncHallucinationPreviewEntity(hallucinationPreviewEntity, baseTarget, instance.offset());
        return hallucinationPreviewEntity;
    }

    private static void syncHallucinationPreviewEntity(LivingEntity hallucination, LivingEntity source, Vec3 offset) {
        Vec3 renderPos = source.m_20182_().m_82549_(offset);
        hallucination.m_6034_(renderPos.f_82479_, renderPos.f_82480_, renderPos.f_82481_);
        hallucination.f_19854_ = source.f_19854_ + offset.f_82479_;
        hallucination.f_19855_ = source.f_19855_ + offset.f_82480_;
        hallucination.f_19856_ = source.f_19856_ + offset.f_82481_;
        hallucination.f_19797_ = source.f_19797_;

        hallucination.f_20919_ = source.f_20919_;
        hallucination.f_20916_ = source.f_20916_;
        hallucination.f_20913_ = source.f_20913_;
        hallucination.f_20911_ = source.f_20911_;
        hallucination.m_20124_(source.m_20089_());
        hallucination.m_146922_(source.m_146908_());
        hallucination.f_19859_ = source.f_19859_;
        hallucination.m_146926_(source.m_146909_());
        hallucination.f_19860_ = source.f_19860_;
        hallucination.m_5616_(source.m_6080_());
        hallucination.f_20886_ = source.f_20886_;
        hallucination.f_20883_ = source.f_20883_;
        hallucination.f_20884_ = source.f_20884_;
        hallucination.m_6853_(source.m_20096_());
    }

    private static void clearHallucinationPreviewCache() {
        hallucinationPreviewEntity = null;
        hallucinationPreviewSourceId = Integer.MIN_VALUE;
        hallucinationPreviewArchetype = null;
    }

    /**
     * Lays out the text column starting at x = 6 + 42 + 8 = 56: the name at y 9, the attitude and
     * the right-aligned distance at y 22, the health bar at y 38, and the effect list starting 8
     * pixels below the bar. computeCardHeight repeats these offsets, so any change must be made in
     * both places.
     */
    private static void renderCardText(
            GuiGraphics graphics,
            Font font,
            HudPalette palette,
            String nameText,
            String attitudeText,
            String distanceText,
            String healthValueText,
            LivingEntity target,
            List<MobEffectInstance> effects,
            int cardWidth,
            int cardHeight,
            float alpha) {
        int textX = CARD_MARGIN + ENTITY_PANEL_SIZE + 8;
        int topY = CARD_MARGIN + 3;
        int shadow = alphaColor(0x000000, (int) (124 * alpha));
        int primary = applyAlpha(palette.textPrimaryColor(), alpha);
        int secondary = applyAlpha(palette.textSecondaryColor(), alpha);
        int accent = applyAlpha(palette.accentColor(), alpha);
        int muted = applyAlpha(palette.mutedAccentColor(), alpha);

        graphics.m_280056_(font, nameText, textX + 1, topY + 1, shadow, false);
        graphics.m_280056_(font, nameText, textX, topY, primary, false);

        int infoY = topY + 9 + 4;
        graphics.m_280056_(font, attitudeText, textX + 1, infoY + 1, shadow, false);
        graphics.m_280056_(font, attitudeText, textX, infoY, accent, false);

        int distanceX = cardWidth - CARD_MARGIN - 2 - font.m_92895_(distanceText);
        graphics.m_280056_(font, distanceText, distanceX + 1, infoY + 1, shadow, false);
        graphics.m_280056_(font, distanceText, distanceX, infoY, secondary, false);

        int barX = textX;
        int barY = infoY + 9 + 7;
        // For card width 174 the bar is 174 − 56 − 6 − 2 = 110 wide, with an inner fill area of
        // 108.
        int barWidth = cardWidth - barX - CARD_MARGIN - 2;
        int barHeight = 8;
        // The divisor is at least 1, so a zero or tiny m_21233_ value cannot divide by zero or
        // blow up the fraction.
        float healthFraction = Mth.m_14036_(target.m_21223_() / Math.max(1.0f, target.m_21233_()), 0.0f, 1.0f);
        int innerWidth = Math.max(0, barWidth - 2);
        // A full fraction uses the whole inner width directly. Otherwise Mth.m_14167_ is applied;
        // for example 7 of 20 gives 108 × 0.35 = 37.8.
        int fillWidth = healthFraction >= 1.0f
                ? innerWidth
                : Mth.m_14167_(innerWidth * healthFraction);
        // Any positive health shows at least one pixel of fill, even when the computed width is 0.
        if (healthFraction > 0.0f && fillWidth <= 0) {
            fillWidth = 1;
        }

        graphics.m_280509_(barX - 1, barY - 1, barX + barWidth + 1, barY + barHeight + 1, applyAlpha(palette.borderColor(), alpha));
        graphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, applyAlpha(palette.barBackgroundColor(), alpha));
        if (fillWidth > 0) {
            graphics.m_280509_(barX + 1, barY + 1, barX + 1 + fillWidth, barY + barHeight - 1, applyAlpha(palette.barFillColor(), alpha));
        }
        // A 1-pixel line along the top of the inner bar, spanning the full inner width whatever
        // the fill.
        graphics.m_280509_(barX + 1, barY + 1, barX + 1 + innerWidth, barY + 2, muted);

        // The health value is drawn at 0.8 scale so it fits inside the 8-pixel bar. Its x is set
        // to end near the right edge of the fill and passed through Mth.m_14045_ with bounds
        // inside the bar; for fill 38 and a scaled label width of 16 that is barX + 2 + 38 − 16 −
        // 2 = barX + 22.
        float hpScale = 0.8f;
        int scaledLabelWidth = Math.max(1, Math.round(font.m_92895_(healthValueText) * hpScale));
        int healthLabelX = Mth.m_14045_(
                barX + 2 + fillWidth - scaledLabelWidth - 2,
                barX + 2,
                barX + barWidth - scaledLabelWidth - 2);
        int healthLabelY = barY + 1;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(healthLabelX, healthLabelY, 0.0f);
        graphics.m_280168_().m_85841_(hpScale, hpScale, 1.0f);
        graphics.m_280056_(font, healthValueText, 1, 1, shadow, false);
        graphics.m_280056_(font, healthValueText, 0, 0, primary, false);
        graphics.m_280168_().m_85849_();

        renderEffectList(graphics, font, palette, effects, textX, cardWidth - CARD_MARGIN - 2, barY + barHeight + 8, alpha);
    }

    /**
     * Draws an EFFECTS heading, then one row per effect every 12 pixels; for startY 54 the rows
     * sit at 65, 77, 89 and so on. Each row has a tinted background, a stripe coloured by
     * category, the name on the left trimmed to leave room for the duration (at least 24 pixels),
     * and the duration right-aligned.
     */
    private static void renderEffectList(
            GuiGraphics graphics,
            Font font,
            HudPalette palette,
            List<MobEffectInstance> effects,
            int startX,
            int rightEdge,
            int startY,
            float alpha) {
        // With no effects nothing is drawn, which matches computeCardHeight returning the shorter
        // height.
        if (effects.isEmpty()) {
            return;
        }

        int shadow = alphaColor(0x000000, (int) (120 * alpha));
        int primary = applyAlpha(palette.textPrimaryColor(), alpha);
        int secondary = applyAlpha(palette.textSecondaryColor(), alpha);
        int accent = applyAlpha(palette.accentColor(), alpha);

        int labelY = startY;
        graphics.m_280056_(font, "EFFECTS", startX + 1, labelY + 1, shadow, false);
        graphics.m_280056_(font, "EFFECTS", startX, labelY, accent, false);

        int lineY = labelY + 9 + 2;
        for (MobEffectInstance effect : effects) {
            int rowTop = lineY - 1;
            int rowBottom = lineY + 9 + 2;
            String durationText = formatEffectDuration(effect);
            int durationWidth = font.m_92895_(durationText);
            String effectName = trimToWidth(font, formatEffectName(effect), Math.max(24, rightEdge - startX - durationWidth - 16));
            int durationX = rightEdge - font.m_92895_(durationText);

            int stripeColor = resolveEffectStripeColor(palette, effect, alpha);
            graphics.m_280509_(startX - 4, rowTop, rightEdge, rowBottom, applyAlpha(0x44030A10, alpha));
            graphics.m_280509_(startX - 4, rowTop, startX - 2, rowBottom, stripeColor);

            graphics.m_280056_(font, effectName, startX + 1, lineY + 1, shadow, false);
            graphics.m_280056_(font, effectName, startX, lineY, primary, false);
            graphics.m_280056_(font, durationText, durationX + 1, lineY + 1, shadow, false);
            graphics.m_280056_(font, durationText, durationX, lineY, secondary, false);
            lineY += 9 + 3;
        }
    }

    private static void renderEffectIcons(
            GuiGraphics graphics,
            HudPalette palette,
            List<MobEffectInstance> effects,
            int startX,
            int maxX,
            int y,
            float alpha) {
        Minecraft mc = Minecraft.m_91087_();
        int iconSize = 18;
        int x = startX;
        int drawn = 0;

        int rowWidth = Math.min(MAX_EFFECT_ICONS, effects.size()) * (iconSize + 3);
        int stripRight = Math.min(maxX, startX + rowWidth + 8);
        int stripBottom = y + iconSize + 3;
        graphics.m_280509_(startX - 4, y - 3, stripRight, stripBottom, applyAlpha(0x4A03070C, alpha));
        graphics.m_280509_(startX - 4, y - 3, stripRight, y - 2, applyAlpha(palette.mutedAccentColor(), alpha));
        graphics.m_280056_(mc.f_91062_, "FX", startX - 2, y - 12, applyAlpha(palette.textSecondaryColor(), alpha), false);

        for (MobEffectInstance effect : effects) {
            if (drawn >= MAX_EFFECT_ICONS) {
                break;
            }

            int frame = resolveEffectFrameColor(palette, effect, alpha);
            graphics.m_280509_(x - 1, y - 1, x + iconSize + 1, y + iconSize + 1, applyAlpha(0x66000000, alpha));
            graphics.m_280509_(x - 1, y - 1, x + iconSize + 1, y, frame);
            graphics.m_280509_(x - 1, y + iconSize, x + iconSize + 1, y + iconSize + 1, frame);
            graphics.m_280509_(x - 1, y, x, y + iconSize, frame);
            graphics.m_280509_(x + iconSize, y, x + iconSize + 1, y + iconSize + 1, frame);

            boolean spriteRendered = false;
            boolean rendered = IClientMobEffectExtensions.of(effect)
                    .renderGuiIcon(effect, mc.f_91065_, graphics, x - 2, y - 2, 0.0f, alpha);
            if (!rendered) {
                TextureAtlasSprite sprite = mc.m_91306_().m_118732_(effect.m_19544_());
                if (sprite == null) {
                    drawEffectFallbackLabel(graphics, mc.f_91062_, effect, x, y, iconSize, alphaColor(0xFFFFFF, Math.round(alpha * 255.0f)));
                } else {
                    graphics.m_280246_(1.0f, 1.0f, 1.0f, alpha);
                    graphics.m_280159_(x + 1, y + 1, 0, iconSize - 2, iconSize - 2, sprite);
                    graphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
                    spriteRendered = true;
                }
            }
            if (!rendered && !spriteRendered) {
                drawEffectFallbackLabel(graphics, mc.f_91062_, effect, x, y, iconSize, applyAlpha(palette.textPrimaryColor(), alpha));
            }
            renderEffectAmplifier(graphics, mc.f_91062_, effect, x, y, iconSize, alphaColor(0x000000, (int) (140 * alpha)), applyAlpha(palette.textPrimaryColor(), alpha));

            x += iconSize + 3;
            drawn++;
        }

        int extraEffects = effects.size() - drawn;
        if (extraEffects > 0) {
            String extraText = "+" + extraEffects;
            graphics.m_280056_(mc.f_91062_, extraText, x + 1, y + 3, alphaColor(0x000000, (int) (120 * alpha)), false);
            graphics.m_280056_(mc.f_91062_, extraText, x, y + 2, applyAlpha(palette.textSecondaryColor(), alpha), false);
        }
    }

    private static void renderTopEdgeAccent(
            GuiGraphics graphics,
            int startX,
            int startY,
            int width,
            boolean left,
            int thinColor,
            int boldColor) {
        if (left) {
            int connectorEnd = startX + 8;
            int thickEnd = startX + 17;
            int thinStart = thickEnd;
            int thinEnd = startX + width;

            graphics.m_280509_(thinStart, startY, thinEnd, startY + 1, thinColor);
            graphics.m_280509_(startX, startY + 2, connectorEnd - 1, startY + 4, boldColor);
            graphics.m_280509_(startX + 1, startY + 1, connectorEnd, startY + 3, boldColor);
            graphics.m_280509_(startX + 3, startY, connectorEnd + 1, startY + 2, boldColor);
            graphics.m_280509_(connectorEnd, startY, thickEnd, startY + 3, boldColor);
            graphics.m_280509_(thickEnd, startY, thinEnd, startY + 1, thinColor);
        } else {
            int connectorStart = startX + width - 8;
            int thickStart = startX + width - 17;
            int thinStart = startX;
            int thinEnd = thickStart;

            graphics.m_280509_(thinStart, startY, thinEnd, startY + 1, thinColor);
            graphics.m_280509_(connectorStart + 1, startY + 2, startX + width, startY + 4, boldColor);
            graphics.m_280509_(connectorStart, startY + 1, startX + width - 1, startY + 3, boldColor);
            graphics.m_280509_(connectorStart - 1, startY, startX + width - 3, startY + 2, boldColor);
            graphics.m_280509_(thickStart, startY, connectorStart, startY + 3, boldColor);
            graphics.m_280509_(thinStart, startY, thickStart, startY + 1, thinColor);
        }
    }

    private static void renderCenterLockAccent(GuiGraphics graphics, int x, int y, HudPalette palette, float alpha) {
        int centerX = x + 10;
        int centerY = y + 12;
        int lineColor = applyAlpha(palette.accentColor(), alpha * 0.58f);
        int faintColor = applyAlpha(palette.mutedAccentColor(), alpha * 0.45f);

        graphics.m_280509_(centerX - 10, centerY - 12, centerX - 2, centerY - 11, lineColor);
        graphics.m_280509_(centerX + 2, centerY - 12, centerX + 10, centerY - 11, lineColor);
        graphics.m_280509_(centerX - 10, centerY + 11, centerX - 2, centerY + 12, lineColor);
        graphics.m_280509_(centerX + 2, centerY + 11, centerX + 10, centerY + 12, lineColor);

        graphics.m_280509_(centerX - 1, centerY - 5, centerX + 1, centerY + 5, faintColor);
        graphics.m_280509_(centerX - 5, centerY - 1, centerX + 5, centerY + 1, faintColor);
    }

    /**
     * Temporarily overwrites the target's body, head and facing fields so the model faces a fixed
     * way while it is drawn through InventoryScreen.m_280432_, then restores them in finally so
     * the live entity's values are put back even if drawing throws.
     */
    private static void renderEntityInPanel(
            GuiGraphics graphics,
            LivingEntity target,
            int x,
            int y,
            int scale) {
        float previousBodyYaw = target.f_20883_;
        float previousYaw = target.m_146908_();
        float previousPitch = target.m_146909_();
        float previousHeadYaw = target.f_20885_;
        float previousHeadYawOld = target.f_20886_;
        // The spin repeats every 7200 ms; 7200 × 0.05 = 360 degrees, so the model turns through a
        // full circle every 7.2 seconds.
        float spin = (System.currentTimeMillis() % 7200L) * 0.05f;

        try {
            float fixedYaw = 180.0f;
            target.f_20883_ = fixedYaw;
            target.m_146922_(fixedYaw);
            target.m_146926_(-5.0f);
            target.f_20885_ = fixedYaw;
            target.f_20886_ = fixedYaw;
            Quaternionf modelRotation = Axis.f_252403_.m_252977_(180.0f);
            modelRotation.mul(Axis.f_252436_.m_252977_(spin - 18.0f));
            InventoryScreen.m_280432_(graphics, x, y, scale, modelRotation, null, target);
        } finally {
            target.f_20883_ = previousBodyYaw;
            target.m_146922_(previousYaw);
            target.m_146926_(previousPitch);
            target.f_20885_ = previousHeadYaw;
            target.f_20886_ = previousHeadYawOld;
        }
    }

    /**
     * Fits the model into the panel. For m_20205_ 0.6 and m_20206_ 1.8 in a 42-pixel panel, 36 /
     * 0.6 = 60 and 36 / 1.8 = 20; the smaller, 20, times 0.9 gives 18, which then goes through
     * Mth.m_14045_ with 8 and 20.
     */
    private static int computeEntityScale(LivingEntity target, int panelWidth, int panelHeight) {
        // The floors of 0.45 and 0.85 keep very small entities from giving huge fit values.
        float safeWidth = Math.max(0.45f, target.m_20205_());
        float safeHeight = Math.max(0.85f, target.m_20206_());
        float fitByWidth = (panelWidth - 6f) / safeWidth;
        float fitByHeight = (panelHeight - 6f) / safeHeight;
        float fitted = Math.min(fitByWidth, fitByHeight) * 0.9f;
        // A non-finite or non-positive result falls back to 14 instead of reaching the bounding
        // call.
        if (Float.isNaN(fitted) || Float.isInfinite(fitted) || fitted <= 0.0f) {
            return 14;
        }
        return Mth.m_14045_(Math.round(fitted), 8, 20);
    }

    @SuppressWarnings("unused")
    @Nullable
    private static ProjectedAnchor projectTargetAnchor(Minecraft mc, LivingEntity target, int guiWidth, int guiHeight) {
        if (!worldProjectionValid || mc == null) {
            return null;
        }

        float partialTick = mc.m_91296_();
        double x = Mth.m_14139_(partialTick, target.f_19854_, target.m_20185_());
        double y = Mth.m_14139_(partialTick, target.f_19855_, target.m_20186_()) + target.m_20206_() + 0.45D;
        double z = Mth.m_14139_(partialTick, target.f_19856_, target.m_20189_());

        Vec3 worldPos = new Vec3(x, y, z);
        Vec3 relative = worldPos.m_82546_(cameraPosition);

        Vector3f cameraSpace = new Vector3f((float) relative.f_82479_, (float) relative.f_82480_, (float) relative.f_82481_);
        cameraSpace.rotate(new Quaternionf(CAMERA_ROTATION).conjugate());
        cameraSpace.z = -cameraSpace.z;

        Vector4f clip = new Vector4f(cameraSpace, 1.0f);
        WORLD_PROJECTION.transform(clip);
        if (clip.w <= 0.0f) {
            return null;
        }

        float ndcX = clip.x / clip.w;
        float ndcY = clip.y / clip.w;
        float ndcZ = clip.z / clip.w;
        if (ndcZ < -1.0f || ndcZ > 1.0f) {
            return null;
        }

        float screenX = (ndcX * 0.5f + 0.5f) * guiWidth;
        float screenY = (1.0f - (ndcY * 0.5f + 0.5f)) * guiHeight;
        return new ProjectedAnchor(screenX, screenY);
    }

    /**
     * Gathers effects from both m_21220_ and the values of m_21221_, follows each one's hidden
     * chain, then removes duplicates and sorts. Reading both sources means one effect usually
     * appears twice, and dedupeEffectList removes that.
     */
    private static List<MobEffectInstance> collectVisibleEffects(LivingEntity target) {
        List<MobEffectInstance> expandedEffects = new ArrayList<>();
        for (MobEffectInstance activeEffect : target.m_21220_()) {
            appendEffectChain(expandedEffects, activeEffect);
        }
        for (MobEffectInstance mapEffect : target.m_21221_().values()) {
            appendEffectChain(expandedEffects, mapEffect);
        }
        List<MobEffectInstance> effects = dedupeEffectList(expandedEffects);
        sortEffects(effects);
        return effects;
    }

    /**
     * The synced list is used only when it is non-empty, belongs to this target's id, and is
     * between 0 and 40 world ticks old. Synced entries are added first, so when keys collide
     * putIfAbsent in dedupeEffectList keeps the synced instance.
     */
    private static List<MobEffectInstance> resolveHudEffects(Minecraft mc, LivingEntity target) {
        List<MobEffectInstance> localEffects = collectVisibleEffects(target);
        if (mc == null || mc.f_91073_ == null || syncedEffects.isEmpty()) {
            return localEffects;
        }
        if (syncedEffectsTargetId != target.m_19879_()) {
            return localEffects;
        }

        long age = mc.f_91073_.m_46467_() - syncedEffectsTick;
        if (age < 0L || age > EFFECT_SYNC_STALE_TICKS) {
            return localEffects;
        }

        List<MobEffectInstance> mergedEffects = copyEffectList(syncedEffects);
        mergedEffects.addAll(localEffects);
        List<MobEffectInstance> deduped = dedupeEffectList(mergedEffects);
        sortEffects(deduped);
        return deduped;
    }

    /**
     * Throttles requests per target. With the same target, last requested at 100, a call at 104 is
     * skipped and one at 106 is sent. A different target id sends at once.
     */
    private static void requestSyncedEffects(Minecraft mc, LivingEntity target) {
        if (mc == null || mc.f_91073_ == null || target == null) {
            return;
        }

        long now = mc.f_91073_.m_46467_();
        int targetId = target.m_19879_();
        boolean targetChanged = targetId != lastRequestedEffectsTargetId;
        if (!targetChanged && now - lastEffectRequestTick < EFFECT_SYNC_REQUEST_INTERVAL_TICKS) {
            return;
        }

        CyberpunkNetwork.sendOpticsEffectRequest(targetId);
        lastRequestedEffectsTargetId = targetId;
        lastEffectRequestTick = now;
    }

    /**
     * Sorts by category priority, highest first (HARMFUL, then NEUTRAL, then the rest), then by
     * m_19564_ highest first, because reversed() applies to both of those keys. Remaining ties go
     * to the longer duration, with infinite effects first.
     */
    private static void sortEffects(List<MobEffectInstance> effects) {
        effects.sort(Comparator
                .<MobEffectInstance>comparingInt(effect -> effectPriority(effect.m_19544_().m_19483_()))
                .thenComparingInt(MobEffectInstance::m_19564_)
                .reversed()
                .thenComparing(Comparator.comparingInt(OpticsTargetHudClient::durationSortValue).reversed()));
    }

    /**
     * Adds the root and each effect reached through resolveHiddenEffect. Stopping after 16 entries
     * bounds the loop even if the links form a cycle.
     */
    private static void appendEffectChain(List<MobEffectInstance> out, @Nullable MobEffectInstance root) {
        int guard = 0;
        MobEffectInstance cursor = root;
        while (cursor != null && guard < 16) {
            out.add(new MobEffectInstance(cursor));
            cursor = resolveHiddenEffect(cursor);
            guard++;
        }
    }

    /**
     * Takes the first declared field of type MobEffectInstance and calls setAccessible on it. If
     * the class declares no such field, the result is null and chains stop at the root.
     */
    @Nullable
    private static Field locateHiddenEffectField() {
        for (Field field : MobEffectInstance.class.getDeclaredFields()) {
            if (field.getType() != MobEffectInstance.class) {
                continue;
            }
            field.setAccessible(true);
            return field;
        }
        return null;
    }

    /**
     * Returns null without the field or on IllegalAccessException, which ends the chain in
     * appendEffectChain.
     */
    @Nullable
    private static MobEffectInstance resolveHiddenEffect(@Nullable MobEffectInstance effect) {
        if (effect == null || HIDDEN_EFFECT_FIELD == null) {
            return null;
        }
        try {
            return (MobEffectInstance) HIDDEN_EFFECT_FIELD.get(effect);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * The key combines the registry id, m_19564_, m_19557_ and m_267577_, so the same effect with
     * a different remaining duration stays as a separate entry. The first instance seen is kept,
     * and LinkedHashMap preserves first-seen order until the caller sorts.
     */
    private static List<MobEffectInstance> dedupeEffectList(List<MobEffectInstance> source) {
        Map<String, MobEffectInstance> uniqueEffects = new LinkedHashMap<>();
        for (MobEffectInstance effect : source) {
            if (effect == null) {
                continue;
            }
            String key = effectRegistryKey(effect)
                    + "|amp=" + effect.m_19564_()
                    + "|dur=" + effect.m_19557_()
                    + "|inf=" + effect.m_267577_();
            uniqueEffects.putIfAbsent(key, effect);
        }
        return new ArrayList<>(uniqueEffects.values());
    }

    /**
     * Null entries are dropped; each remaining entry is passed to new MobEffectInstance and added
     * in the same order.
     */
    private static List<MobEffectInstance> copyEffectList(List<MobEffectInstance> source) {
        List<MobEffectInstance> copy = new ArrayList<>(source.size());
        for (MobEffectInstance effect : source) {
            if (effect != null) {
                copy.add(new MobEffectInstance(effect));
            }
        }
        return copy;
    }

    /**
     * Uses the Forge registry name when the effect is registered, otherwise the effect's m_19481_
     * string; dedupeEffectList and formatEffectName use it as a key.
     */
    private static String effectRegistryKey(MobEffectInstance effect) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_());
        if (id != null) {
            return id.toString();
        }
        return effect.m_19544_().m_19481_();
    }

    private static int effectPriority(MobEffectCategory category) {
        if (category == MobEffectCategory.HARMFUL) {
            return 3;
        }
        if (category == MobEffectCategory.NEUTRAL) {
            return 2;
        }
        return 1;
    }

    /**
     * Infinite effects sort as Integer.MAX_VALUE so they come before any finite duration; negative
     * durations count as 0.
     */
    private static int durationSortValue(MobEffectInstance effect) {
        if (effect == null) {
            return 0;
        }
        if (effect.m_267577_()) {
            return Integer.MAX_VALUE;
        }
        return Math.max(0, effect.m_19557_());
    }

    /**
     * Checks run in order: a broken IFF overrides everything, and Player is tested before Enemy
     * and NeutralMob, so a player is labelled HUMAN whatever else it implements.
     */
    private static String resolveAttitudeLabel(LivingEntity target, boolean iffBroken) {
        if (iffBroken) {
            return "IFF ERROR";
        }
        if (target instanceof Player) {
            return "HUMAN";
        }
        if ((Object) target instanceof Enemy) {
            return "HOSTILE";
        }
        if ((Object) target instanceof NeutralMob) {
            return "NEUTRAL";
        }
        return "PASSIVE";
    }

    /**
     * Returns false whenever FaceCyberwareClient.isHudOverlayScreenAllowed rejects mc.f_91080_.
     * Otherwise HOLD reads the key's current state, TOGGLE reads toggleEnabled, and OFF is false.
     */
    private static boolean isHudEnabled(Minecraft mc, OpticsHudConfig config) {
        if (!FaceCyberwareClient.isHudOverlayScreenAllowed(mc.f_91080_)) {
            return false;
        }

        return switch (config.activationMode) {
            case HOLD -> OPTICS_HUD_KEY.m_90857_();
            case TOGGLE -> toggleEnabled;
            case OFF -> false;
        };
    }

    /**
     * Copies the configured starting value once; after that toggleEnabled changes only through key
     * presses or resetAll.
     */
    private static void ensureToggleStateInitialized(OpticsHudConfig config) {
        if (toggleStateInitialized) {
            return;
        }
        toggleEnabled = config.toggleEnabled;
        toggleStateInitialized = true;
    }

    /**
     * Moves toward target by step without overshooting, e.g. approach(0.9, 1, 0.385) gives 1 and
     * approach(0.2, 0, 0.385) gives 0.
     */
    private static float approach(float current, float target, float step) {
        if (current < target) {
            return Math.min(target, current + step);
        }
        return Math.max(target, current - step);
    }

    private static float resolveAnimationStep(OpticsHudConfig config) {
        return REVEAL_STEP_BASE * animationSpeedMultiplier(config.animationSpeed);
    }

    /**
     * A null speed counts as NORMAL.
     */
    private static float animationSpeedMultiplier(@Nullable OpticsHudConfig.AnimationSpeed speed) {
        if (speed == null) {
            return 1.0f;
        }
        return switch (speed) {
            case SLOW -> 0.72f;
            case NORMAL -> 1.0f;
            case FAST -> 1.35f;
        };
    }

    /**
     * Slow at both ends and fast in the middle: 0.25 maps to 4 × 0.015625 = 0.0625, 0.5 to 0.5,
     * and 0.75 to 1 − 0.5³ / 2 = 0.9375.
     */
    private static float easeInOutCubic(float value) {
        float clamped = Mth.m_14036_(value, 0.0f, 1.0f);
        if (clamped < 0.5f) {
            return 4.0f * clamped * clamped * clamped;
        }
        float inverse = -2.0f * clamped + 2.0f;
        return 1.0f - inverse * inverse * inverse / 2.0f;
    }

    /**
     * Works out the visible strip of the card for the frame animation. openSize is progress ×
     * height rounded. For height 61 at progress 0.5 that is 31, which gives: UPWARD top 0, bottom
     * 31, seal 29; CENTER top 15, bottom 46, seals 15 and 44; DOWNWARD top 30, bottom 61, seal 30.
     * A null style is treated as UPWARD.
     */
    static FrameClipBounds computeFrameClipBounds(
            OpticsHudConfig.FrameAnimationStyle style,
            int cardWidth,
            int cardHeight,
            float revealProgress,
            boolean holdingClosed) {
        int safeWidth = Math.max(1, cardWidth);
        int safeHeight = Math.max(1, cardHeight);
        float progress = Mth.m_14036_(revealProgress, 0.0f, 1.0f);
        // During the hold the open area is at least CLOSED_SEAL_HEIGHT pixels, so the seal stays
        // visible; otherwise it can shrink to 1.
        int minOpenSize = holdingClosed ? CLOSED_SEAL_HEIGHT : 1;
        int openSize = Mth.m_14045_(Math.round(progress * safeHeight), minOpenSize, safeHeight);
        OpticsHudConfig.FrameAnimationStyle resolvedStyle = style == null
                ? OpticsHudConfig.FrameAnimationStyle.UPWARD
                : style;

        // A fully open card that is not holding gets the whole rectangle and −1 for both seals,
        // which turns off both the clip and the seal drawing.
        if (progress >= 0.999f && !holdingClosed) {
            return new FrameClipBounds(0, 0, safeWidth, safeHeight, -1, -1);
        }

        return switch (resolvedStyle) {
            case UPWARD -> {
                int top = 0;
                int bottom = openSize;
                int primarySeal = Math.max(0, bottom - BORDER_THICKNESS);
                yield new FrameClipBounds(0, top, safeWidth, bottom, primarySeal, -1);
            }
            case CENTER -> {
                int top = (safeHeight - openSize) / 2;
                int bottom = top + openSize;
                int primarySeal = top;
                int secondarySeal = Math.max(top, bottom - BORDER_THICKNESS);
                yield new FrameClipBounds(0, top, safeWidth, bottom, primarySeal, secondarySeal);
            }
            case DOWNWARD -> {
                int top = safeHeight - openSize;
                int bottom = safeHeight;
                int primarySeal = top;
                yield new FrameClipBounds(0, top, safeWidth, bottom, primarySeal, -1);
            }
        };
    }

    @Nullable
    private static LivingEntity sanitizeTarget(@Nullable LivingEntity candidate) {
        return isRenderable(candidate) ? candidate : null;
    }

    /**
     * A target counts as drawable only when it is non-null, m_6084_ is true and m_213877_ is
     * false; updateTargetState and renderTargetCard both rely on this check.
     */
    private static boolean isRenderable(@Nullable LivingEntity candidate) {
        return candidate != null && candidate.m_6084_() && !candidate.m_213877_();
    }

    /**
     * Matches the same object, or two objects whose m_20148_ values are equal, so a new object for
     * the same entity does not restart confirmation.
     */
    private static boolean sameEntity(@Nullable LivingEntity left, @Nullable LivingEntity right) {
        if (left == right) {
            return true;
        }
        if (left == null || right == null) {
            return false;
        }
        return left.m_20148_().equals(right.m_20148_());
    }

    /**
     * Text that fits is returned unchanged. Otherwise it is cut through font.m_92834_ to maxWidth
     * minus the width of "..." and the dots are appended, so the result stays within maxWidth.
     */
    private static String trimToWidth(Font font, String text, int maxWidth) {
        if (font.m_92895_(text) <= maxWidth) {
            return text;
        }
        String trimmed = font.m_92834_(text, Math.max(0, maxWidth - font.m_92895_("...")));
        return trimmed + "...";
    }

    /**
     * Values within 0.05 of a whole number are shown without decimals, otherwise with one;
     * negatives show as 0. For example 19.97 gives 20, 7.5 gives 7.5 and 7.04 gives 7.
     */
    private static String formatHealthValue(float value) {
        float rounded = (float) Math.round(value);
        if (Math.abs(value - rounded) < 0.05f) {
            return Integer.toString(Math.max(0, Math.round(rounded)));
        }
        return String.format(Locale.ROOT, "%.1f", Math.max(0.0f, value));
    }

    /**
     * Repeats the layout of renderCardText. Without effects the height is max(max(46, 51) + 3, 51
     * + 10) = 61. With effects the rows start at y 65 and each adds 12; one effect gives 65 + 11 +
     * 3 = 79 and three give 103. It throws if mc.f_91062_ is null.
     */
    private static int computeCardHeight(List<MobEffectInstance> effects) {
        Objects.requireNonNull(Minecraft.m_91087_().f_91062_);
        int lineHeight = 9;
        int topY = CARD_MARGIN + 3;
        int infoY = topY + lineHeight + 4;
        int barY = infoY + lineHeight + 7;
        int barBottom = barY + 8;
        int panelBottom = CARD_MARGIN + 3 + ENTITY_PANEL_SIZE;
        int noEffectsHeight = Math.max(Math.max(barBottom, panelBottom) + 2 + 1, panelBottom + 10);
        if (effects.isEmpty()) {
            return noEffectsHeight;
        }

        int rowStep = lineHeight + 3;
        int effectsStartY = barY + 8 + 8;
        int firstLineY = effectsStartY + lineHeight + 2;
        int lastRowBottom = firstLineY + ((effects.size() - 1) * rowStep) + lineHeight + 2;
        int bottomPadding = 3;
        return Math.max(noEffectsHeight, lastRowBottom + bottomPadding);
    }

    /**
     * Returns 0 for an empty list so the effects do not widen the card. Otherwise the result is at
     * least the width of the heading, and each row counts its name, a 12-pixel gap and its
     * duration.
     */
    private static int measureEffectListWidth(Font font, List<MobEffectInstance> effects) {
        int maxWidth = font.m_92895_("EFFECTS");
        if (effects.isEmpty()) {
            return 0;
        }
        for (MobEffectInstance effect : effects) {
            String effectName = formatEffectName(effect);
            String durationText = formatEffectDuration(effect);
            maxWidth = Math.max(maxWidth, font.m_92895_(effectName) + 12 + font.m_92895_(durationText));
        }
        return maxWidth;
    }

    /**
     * A positive m_19564_ is shown as that value plus one after the name, e.g. 1 gives "Name 2".
     * From 10 upward the registry key is added in brackets, e.g. 10 gives "Name 11 [id]".
     */
    private static String formatEffectName(MobEffectInstance effect) {
        String baseName = effect.m_19544_().m_19482_().getString();
        if (effect.m_19564_() <= 0) {
            return baseName;
        }
        String withLevel = baseName + " " + (effect.m_19564_() + 1);
        if (effect.m_19564_() >= 10) {
            return withLevel + " [" + effectRegistryKey(effect) + "]";
        }
        return withLevel;
    }

    /**
     * m_19557_ is read as ticks at 20 per second: 2450 ticks gives 122 seconds, shown as 2:02.
     * Infinite effects show INF.
     */
    private static String formatEffectDuration(MobEffectInstance effect) {
        if (effect == null) {
            return "0:00";
        }
        if (effect.m_267577_()) {
            return "INF";
        }
        int durationTicks = Math.max(0, effect.m_19557_());
        int totalSeconds = durationTicks / 20;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.ROOT, "%d:%02d", minutes, seconds);
    }

    /**
     * Scales the colour's existing alpha byte instead of replacing it: 0xD0 (208) at factor 0.5
     * becomes 104 (0x68), while the RGB bits stay the same.
     */
    private static int applyAlpha(int color, float alphaFactor) {
        alphaFactor = Mth.m_14036_(alphaFactor, 0.0f, 1.0f);
        int alpha = (color >>> 24) & 0xFF;
        int scaledAlpha = Mth.m_14045_((int) (alpha * alphaFactor), 0, 255);
        return (scaledAlpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Replaces the alpha byte with the given value, passed through Mth.m_14045_ with 0 and 255,
     * and keeps only the low 24 bits of rgb.
     */
    private static int alphaColor(int rgb, int alpha) {
        return (Mth.m_14045_(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * HARMFUL and BENEFICIAL effects get fixed colours of their own; every other category uses the
     * palette's border colour. All three are faded by alpha.
     */
    private static int resolveEffectFrameColor(HudPalette palette, MobEffectInstance effect, float alpha) {
        MobEffectCategory category = effect.m_19544_().m_19483_();
        if (category == MobEffectCategory.HARMFUL) {
            return applyAlpha(0xFFF35B5B, alpha);
        }
        if (category == MobEffectCategory.BENEFICIAL) {
            return applyAlpha(0xFF67F3A2, alpha);
        }
        return applyAlpha(palette.borderColor(), alpha);
    }

    /**
     * The alpha factor is raised to at least 0.6, so category stripes stay clearly visible while
     * the rest of the card fades.
     */
    private static int resolveEffectStripeColor(HudPalette palette, MobEffectInstance effect, float alpha) {
        return resolveEffectFrameColor(palette, effect, Math.max(0.6f, alpha));
    }

    private static void drawEffectFallbackLabel(
            GuiGraphics graphics,
            Font font,
            MobEffectInstance effect,
            int x,
            int y,
            int iconSize,
            int color) {
        String label = shortEffectLabel(effect);
        int labelX = x + Math.max(0, (iconSize - font.m_92895_(label)) / 2);
        graphics.m_280056_(font, label, labelX, y + 5, color, false);
    }

    private static void renderEffectAmplifier(
            GuiGraphics graphics,
            Font font,
            MobEffectInstance effect,
            int x,
            int y,
            int iconSize,
            int shadowColor,
            int textColor) {
        if (effect.m_19564_() <= 0) {
            return;
        }
        String level = Integer.toString(effect.m_19564_() + 1);
        int drawX = x + iconSize - font.m_92895_(level) - 1;
        int drawY = y + iconSize - 9;
        graphics.m_280056_(font, level, drawX + 1, drawY + 1, shadowColor, false);
        graphics.m_280056_(font, level, drawX, drawY, textColor, false);
    }

    private static String shortEffectLabel(MobEffectInstance effect) {
        String name = effect.m_19544_().m_19482_().getString().trim().toUpperCase(Locale.ROOT);
        if (name.isEmpty()) {
            return "?";
        }
        StringBuilder builder = new StringBuilder(2);
        for (int i = 0; i < name.length() && builder.length() < 2; i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                builder.append(c);
            }
        }
        if (builder.length() == 0) {
            builder.append(name.charAt(0));
        }
        return builder.toString();
    }

    /**
     * A broken IFF, in this call or the last render, selects CYBERPSYCHOSIS before the item id is
     * looked at. Without a profile the last stored item id is used, and unknown ids fall back to
     * KIROSHI.
     */
    private static HudPalette resolvePalette(
            @Nullable FaceCyberwareProfiles.FaceProfile profile,
            boolean iffBroken) {
        String itemId = profile != null ? profile.itemId() : lastProfileItemId;
        if (iffBroken || lastIffBroken) {
            return HudPalette.CYBERPSYCHOSIS;
        }
        if ("project_zaldevia:clairvoyant".equals(itemId)) {
            return HudPalette.CLAIRVOYANT;
        }
        if ("project_zaldevia:doomsayer".equals(itemId)) {
            return HudPalette.DOOMSAYER;
        }
        if ("project_zaldevia:stalker".equals(itemId)) {
            return HudPalette.STALKER;
        }
        if ("project_zaldevia:the_oracle".equals(itemId)) {
            return HudPalette.ORACLE;
        }
        return HudPalette.KIROSHI;
    }

    private record ProjectedAnchor(float x, float y) {
    }

    /**
     * Edges are in card-relative pixels. A seal row of −1 means that seal is not drawn, and
     * renderFrameSeals returns at once when the primary seal is −1.
     */
    record FrameClipBounds(int left, int top, int right, int bottom, int primarySealY, int secondarySealY) {
    }

    /**
     * Packed ARGB colours. The alpha bytes given here are scaled by applyAlpha at draw time and
     * replaced with 0xFF for the seals while the card holds closed.
     */
    private record HudPalette(
            int bodyColor,
            int panelColor,
            int borderColor,
            int accentColor,
            int mutedAccentColor,
            int barBackgroundColor,
            int barFillColor,
            int textPrimaryColor,
            int textSecondaryColor) {
        private static final HudPalette KIROSHI = new HudPalette(
                0xD80A1116, 0xE0101D25, 0xD03CF3F3, 0xF03CF3F3, 0xA028D7D7,
                0xD0142A33, 0xF03CF3F3, 0xF0F7FFFF, 0xD0ABD7DE);
        private static final HudPalette CLAIRVOYANT = new HudPalette(
                0xD8150C0E, 0xE01F1114, 0xD0FF7C7C, 0xF0F05C5C, 0xA0D34848,
                0xD02D1114, 0xF0F05C5C, 0xF0FFF1F1, 0xD0E3B0B0);
        private static final HudPalette DOOMSAYER = new HudPalette(
                0xD8181107, 0xE022180C, 0xD0FFB96A, 0xF0FF9F45, 0xA0FF8E2F,
                0xD0311E0D, 0xF0FF9F45, 0xF0FFF4E6, 0xD0E3CBA5);
        private static final HudPalette STALKER = new HudPalette(
                0xD70A140A, 0xE0121E12, 0xD09EFF62, 0xF086FF4F, 0xA06BFF3A,
                0xD0122B11, 0xF086FF4F, 0xF0F4FFF0, 0xD0BEDDAF);
        private static final HudPalette ORACLE = new HudPalette(
                0xD8110A19, 0xE01A1126, 0xD09F63FF, 0xF0854AF0, 0xA06B2ED6,
                0xD01F1335, 0xF0854AF0, 0xF0F8F1FF, 0xD0CFC0EA);
        private static final HudPalette CYBERPSYCHOSIS = new HudPalette(
                0xD8150708, 0xE01F0B0D, 0xD0FF6A6A, 0xF0FF4343, 0xA0D33434,
                0xD02E0B0D, 0xF0FF4343, 0xF0FFF0F0, 0xD0E2B0B0);
    }
}
