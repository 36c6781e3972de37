/*
 * Drives the client side of face implants. A held zoom key plus the scroll wheel picks a zoom
 * level for each implant, and that level divides the FOV modifier. Each end-of-tick event resolves
 * the installed profile and the active scan profile, then refreshes the aimed-at HUD target,
 * movement trails, enemy markers and hazard markers. The level and GUI render events draw what
 * those ticks gathered. All state sits in static collections and flags: the tick handler fills and
 * clears them, the render handlers and public queries read them, and logout or a missing player or
 * level resets them.
 */
package com.zaldevia.client;

import com.zaldevia.client.cyberpsychosis.CyberpsychosisClientState;
import com.zaldevia.face.FaceCyberwareProfiles;
import com.zaldevia.face.FaceHazardUtil;
import com.zaldevia.face.overlay.FaceOverlayStateResolver;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FaceCyberwareClient {
	/**
	 * Translation keys for the key category and the zoom key's name, both passed to FACE_ZOOM_KEY.
	 */
	public static final String KEY_CATEGORY_CYBERPUNK = "key.categories.project_zaldevia";
	public static final String KEY_FACE_ZOOM = "key.project_zaldevia.face_zoom";

	/**
	 * Colour for the shadow copy of HUD text, which is drawn one pixel down and right before the
	 * text itself.
	 */
	private static final int HUD_TEXT_SHADOW = -2145376216;
	private static final int STATUS_HUD_X = 12;
	private static final int STATUS_HUD_Y = 12;
	/**
	 * Timed status bar geometry in GUI pixels. Each drawn bar moves the stack down by
	 * STATUS_BAR_HEIGHT plus the font line height plus STATUS_BAR_SPACING; with a 9-pixel line
	 * that is 8 + 9 + 8 = 25.
	 */
	private static final int STATUS_BAR_WIDTH = 108;
	private static final int STATUS_BAR_HEIGHT = 8;
	private static final int STATUS_BAR_SPACING = 8;
	/**
	 * Fixed colours for the regeneration bar, used in place of a palette so that bar looks the
	 * same whichever implant is installed.
	 */
	private static final int BLOOD_PUMP_BORDER_COLOR = 1880163846;
	private static final int BLOOD_PUMP_BG_COLOR = 1880820491;
	private static final int BLOOD_PUMP_FILL_COLOR = -795922898;
	private static final int BLOOD_PUMP_ACCENT_COLOR = -926392995;
	private static final int BLOOD_PUMP_TEXT_COLOR = -251662096;
	/**
	 * Trail nodes fade over 120 ticks, and sampling runs every 4 ticks. A trail keeps at most 320
	 * nodes while a trail scan is pinned, otherwise 16.
	 */
	private static final int TRAIL_MAX_AGE_TICKS = 120;
	private static final int TRAIL_SAMPLE_INTERVAL_TICKS = 4;
	private static final int TRAIL_MAX_NODES = 16;
	private static final int TRAIL_ACTIVE_MAX_NODES = 320;
	/**
	 * Enemy and hazard scans rebuild their marker lists on every fifth tick; between rebuilds the
	 * previous lists stay in place.
	 */
	private static final int HAZARD_SCAN_INTERVAL_TICKS = 5;
	private static final int ENEMY_SCAN_INTERVAL_TICKS = 5;
	/**
	 * Caps per scan: at most 96 hazard blocks and 48 enemy markers are collected, and the scan
	 * stops as soon as a cap is reached.
	 */
	private static final int HAZARD_MARKER_MAX_BLOCKS = 96;
	private static final int ENEMY_MARKER_MAX_ENTITIES = 48;
	/**
	 * A new trail node needs a squared move of at least 0.06, which is about 0.245 blocks, from
	 * the previous node.
	 */
	private static final double TRAIL_MIN_SAMPLE_DISTANCE_SQR = 0.06D;
	/**
	 * The HUD target ray reaches 20 blocks, is multiplied by the zoom factor while zooming, and is
	 * limited to 220. The search box is padded by 1.5.
	 */
	private static final double HUD_TARGET_BASE_RANGE = 20.0D;
	private static final double HUD_TARGET_MAX_RANGE = 220.0D;
	private static final double HUD_TARGET_AIM_PADDING = 1.5D;

	/**
	 * Zoom is held rather than toggled. Only while this key is held and no screen is open does
	 * scrolling change the zoom level and the FOV get divided.
	 */
	private static final KeyMapping FACE_ZOOM_KEY = new KeyMapping(
			KEY_FACE_ZOOM,
			InputConstants.Type.KEYSYM,
			67,
			KEY_CATEGORY_CYBERPUNK
	);

	/**
	 * Zoom index keyed by implant score, so each implant keeps its own choice. A missing entry
	 * reads as 0, the first level, and -1 means the visor zoom is off.
	 */
	private static final Map<Integer, Integer> ZOOM_INDEX_BY_IMPLANT = new HashMap<>();
	/**
	 * One trail per tracked entity, keyed by UUID, so a trail survives changes to the entity's
	 * numeric id.
	 */
	private static final Map<UUID, TrailState> TRAILS = new HashMap<>();
	/**
	 * Markers keep numeric entity ids, not entity references. getForcedEntityOutlineColor matches
	 * against these ids, and onRenderLevel draws only the block markers.
	 */
	private static final List<EnemyMarker> ENEMY_MARKERS = new ArrayList<>();
	private static final List<HazardBlockMarker> HAZARD_BLOCK_MARKERS = new ArrayList<>();
	private static final List<HazardEntityMarker> HAZARD_ENTITY_MARKERS = new ArrayList<>();
	/**
	 * Trails and hazard outlines each own a buffer and source. Each batch is ended by its own call
	 * at the end of its block in onRenderLevel.
	 */
	private static final BufferBuilder TRAIL_RENDER_BUFFER = new BufferBuilder(256);
	private static final MultiBufferSource.BufferSource TRAIL_RENDER_SOURCE = MultiBufferSource.m_109898_(TRAIL_RENDER_BUFFER);
	private static final BufferBuilder HAZARD_RENDER_BUFFER = new BufferBuilder(256);
	private static final MultiBufferSource.BufferSource HAZARD_RENDER_SOURCE = MultiBufferSource.m_109898_(HAZARD_RENDER_BUFFER);

	/**
	 * Recomputed each client tick and handed to OpticsTargetHudClient; null when there is no visor
	 * HUD or nothing is aimed at.
	 */
	private static LivingEntity currentHudTarget;
	/**
	 * True while the active scan tracks trails. It raises the node cap, pins trail alpha at 1 and
	 * stops age pruning.
	 */
	private static boolean trailScanPinned;
	/**
	 * The zoom key state from the previous tick, kept so the tick handler can detect the moment of
	 * release.
	 */
	private static boolean zoomKeyWasHeld;
	/**
	 * Counts END-phase client ticks. It paces the scans and ages the trail nodes, and is reset to
	 * 0 on logout.
	 */
	private static long clientTicks = 0L;

	private FaceCyberwareClient() {}

	/**
	 * Registers the zoom key and lets OpticsTargetHudClient add its own mappings to the same
	 * event.
	 */
	public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
		event.register(FACE_ZOOM_KEY);
		OpticsTargetHudClient.registerKeyMappings(event);
	}

	/**
	 * Scroll changes the zoom level only when resolveScrollZoomProfile finds a profile, which
	 * means the zoom key is held with an installed profile that has zoom levels.
	 */
	@SubscribeEvent
	public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		FaceCyberwareProfiles.FaceProfile profile = resolveScrollZoomProfile(mc, player);
		if (profile == null) {
			return;
		}

		// Cancelled before the direction check, so even a zero-delta scroll is swallowed while
		// zooming and vanilla scroll handling never sees it.
		event.setCanceled(true);
		int[] zoomLevels = profile.copyZoomLevels();
		int implantScore = profile.implantScore();
		// The stored index is read with bounds of -1 and the last level, so an index saved under a
		// profile with more levels cannot reach past this array.
		int currentIndex = Mth.m_14045_(ZOOM_INDEX_BY_IMPLANT.getOrDefault(implantScore, 0), -1, zoomLevels.length - 1);
		int direction = event.getScrollDelta() > 0.0D ? 1 : event.getScrollDelta() < 0.0D ? -1 : 0;
		if (direction == 0) {
			return;
		}

		// Only a changed index is stored and announced. With levels {2, 4, 8} and index 0,
		// scrolling down gives -1 and "VISOR OFF", and scrolling up gives 1 and "VISOR 4x".
		int nextIndex = Mth.m_14045_(currentIndex + direction, -1, zoomLevels.length - 1);
		if (nextIndex != currentIndex) {
			ZOOM_INDEX_BY_IMPLANT.put(implantScore, nextIndex);
			mc.f_91065_.m_93063_(
					nextIndex >= 0
							? Component.m_237113_("VISOR " + zoomLevels[nextIndex] + "x")
							: Component.m_237113_("VISOR OFF"),
					false
			);
		}
	}

	@SubscribeEvent
	public static void onKeyInput(InputEvent.Key event) {
		OpticsTargetHudClient.handleKeyInput(event);
	}

	/**
	 * Public form of the scroll-capture test; it uses the same conditions as onMouseScroll, so
	 * callers and the handler agree on when scroll belongs to zoom.
	 */
	public static boolean shouldCaptureScrollForZoom(Minecraft mc, LocalPlayer player) {
		return resolveScrollZoomProfile(mc, player) != null;
	}

	/**
	 * While zooming, the FOV modifier is divided by the selected zoom factor. Because
	 * getSelectedZoomFactor is at least 1, this never widens the view.
	 */
	@SubscribeEvent
	public static void onComputeFovModifier(ComputeFovModifierEvent event) {
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		FaceCyberwareProfiles.FaceProfile profile = getInstalledProfile(player);
		// Only the local player's own FOV event is changed, and only with no screen open and an
		// installed profile.
		if (player == null || event.getPlayer() != player || mc.f_91080_ != null || player.m_150108_() || profile == null) {
			return;
		}

		if (!isZoomInputActive(mc, player) || profile.zoomLevels().length == 0 || !hasActiveZoomLevel(profile)) {
			return;
		}

		float zoomFactor = getSelectedZoomFactor(profile);
		float currentModifier = event.getNewFovModifier();
		// With a modifier of 1.0 and 4x zoom the result is 0.25. At 100x the quotient 0.01 is
		// raised to the floor of 0.02.
		event.setNewFovModifier(Math.max(0.02F, currentModifier / zoomFactor));
	}

	/**
	 * Hooks only the pre-event of the chat panel overlay, so the face HUD is drawn once per GUI
	 * pass at that point in the overlay order.
	 */
	@SubscribeEvent
	public static void onRenderGuiOverlayPre(RenderGuiOverlayEvent.Pre event) {
		if (event.getOverlay() != VanillaGuiOverlay.CHAT_PANEL.type()) {
			return;
		}

		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		if (player == null) {
			return;
		}

		renderFaceHudOverlay(event.getGuiGraphics(), event.getWindow().m_85445_(), event.getWindow().m_85446_(), player);
	}

	/**
	 * Draws the status stack and the target card, but only for a profile with a visor HUD.
	 */
	private static void renderFaceHudOverlay(GuiGraphics graphics, int guiWidth, int guiHeight, LocalPlayer player) {
		if (graphics == null || player == null) {
			return;
		}

		FaceCyberwareProfiles.FaceProfile profile = getInstalledProfile(player);
		if (profile == null || !profile.visorHud()) {
			return;
		}

		HudPalette palette = getHudPalette(profile);
		// A broken IFF state overrides whatever palette the implant chose.
		if (CyberpsychosisClientState.isLocalIffBroken()) {
			palette = HudPalette.CYBERPSYCHOSIS;
		}

		HudLayoutConfig.ResolvedPlacement statusStackPlacement = HudLayoutConfig.resolve(
				HudLayoutConfig.HudElement.COMBAT_STATUS_STACK,
				guiWidth,
				guiHeight,
				136,
				84
		);
		// Each renderer returns the y for the next one, so bars stack downward and an inactive bar
		// takes no space. The order is Sandevistan, scan, regeneration, then fury.
		if (statusStackPlacement.enabled()) {
			int stackY = statusStackPlacement.y();
			stackY = SandevistanHudClient.renderStatusHud(graphics, player, statusStackPlacement.x(), stackY);
			stackY = renderScanStatusHud(graphics, player, profile, palette, statusStackPlacement.x(), stackY);
			stackY = renderBloodPumpStatusHud(graphics, player, statusStackPlacement.x(), stackY);
			GorillaArmsHudClient.renderFuryStatusHud(graphics, player, statusStackPlacement.x(), stackY);
		}
		// The target card is drawn even when the status stack's placement is disabled.
		OpticsTargetHudClient.renderTargetCard(
				graphics,
				guiWidth,
				guiHeight,
				player,
				profile,
				CyberpsychosisClientState.isLocalIffBroken()
		);
	}

	/**
	 * Mirrors the status stack, adding height only for bars that will actually draw. Each timed
	 * bar adds spacing + line height + spacing, equal to what renderTimedStatusHud advances
	 * because bar height and spacing are both 8. It returns 0 with no level or no visor HUD.
	 */
	public static int reservedHudHeight(LocalPlayer player) {
		Minecraft mc = Minecraft.m_91087_();
		FaceCyberwareProfiles.FaceProfile profile = getInstalledProfile(player);
		if (player == null || mc.f_91073_ == null || profile == null || !profile.visorHud()) {
			return 0;
		}

		int height = 0;
		height += SandevistanHudClient.reservedHudHeight(player);
		// Uses the same active-and-max test as renderTimedStatusHud, so the reserved height and
		// the drawn bar cannot disagree.
		if (profile.supportsManualScan() && getScore(player, "er_face_active_ticks") > 0 && getScore(player, "er_face_active_max") > 0) {
			height += STATUS_BAR_SPACING + mc.f_91062_.f_92713_ + STATUS_BAR_SPACING;
		}
		BloodPumpClientStateUtil.State bloodPumpState = BloodPumpClientStateUtil.resolve(player);
		if (bloodPumpState.activeTicks() > 0 && bloodPumpState.activeMaxTicks() > 0) {
			height += STATUS_BAR_SPACING + mc.f_91062_.f_92713_ + STATUS_BAR_SPACING;
		}

		height += GorillaArmsHudClient.reservedHudHeight(player);
		return height;
	}

	/**
	 * Per-tick update that refreshes the target, zoom state, trails and markers from the installed
	 * profile and the scan-mode score.
	 */
	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// The profiler section is closed in finally, so each early return still ends it.
		long section = WorldJoinLoadDebugProfiler.beginSection("FaceCyberwareClient.onClientTick");
		try {
			// Only the END phase counts, so clientTicks advances once per tick.
			if (event.phase != TickEvent.Phase.END) {
				return;
			}

			clientTicks++;
			Minecraft mc = Minecraft.m_91087_();
			LocalPlayer player = mc.f_91074_;
			ClientLevel level = mc.f_91073_;
			// Without a player or level, all gathered state is dropped so nothing from an old
			// world is drawn.
			if (player == null || level == null) {
				currentHudTarget = null;
				trailScanPinned = false;
				zoomKeyWasHeld = false;
				clearEnemyMarkers();
				clearHazardMarkers();
				TRAILS.clear();
				pruneTrails();
				OpticsTargetHudClient.clearVisualState();
				return;
			}

			FaceCyberwareProfiles.FaceProfile installedProfile = getInstalledProfile(player);
			currentHudTarget = installedProfile != null && installedProfile.visorHud()
					? resolveHudTarget(mc, player, installedProfile)
					: null;
			OpticsTargetHudClient.updateTargetState(mc, player, installedProfile, currentHudTarget);

			boolean zoomKeyHeld = isZoomInputActive(mc, player);
			// On the release edge, restoreZoomAfterOffRelease turns an "off" selection back into
			// the first level, so the next press zooms at once.
			if (zoomKeyWasHeld && !zoomKeyHeld) {
				restoreZoomAfterOffRelease(installedProfile);
			}
			zoomKeyWasHeld = zoomKeyHeld;

			FaceCyberwareProfiles.FaceProfile activeScan = getActiveScanProfile(player);
			// Set before sampleTrails and pruneTrails run, because addSample's node cap and
			// pruneTrails' early return both read it.
			trailScanPinned = activeScan != null && activeScan.tracksTrails();
			if (trailScanPinned) {
				sampleTrails(player, level, activeScan);
			} else {
				// Without a trail scan every trail is discarded at once.
				TRAILS.clear();
			}

			if (activeScan != null && activeScan.detectsEnemies()) {
				updateEnemyMarkers(player, level, activeScan);
			} else {
				clearEnemyMarkers();
			}

			if (activeScan != null && activeScan.detectsHazards()) {
				updateHazardMarkers(player, level, activeScan);
			} else {
				clearHazardMarkers();
			}
			// Does nothing while a trail scan is pinned; otherwise it drops aged nodes and empty
			// trails.
			pruneTrails();
		} finally {
			WorldJoinLoadDebugProfiler.endSection("FaceCyberwareClient.onClientTick", section);
		}
	}

	/**
	 * Draws trails and hazard block outlines after particles, skipping the shadow pass.
	 */
	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		long section = WorldJoinLoadDebugProfiler.beginSection("FaceCyberwareClient.onRenderLevel");
		try {
			if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ShaderCompat.isRenderingShadowPass()) {
				return;
			}
			// The projection is captured before the emptiness check, so the target card receives
			// it every frame even with nothing to draw here.
			OpticsTargetHudClient.captureWorldProjection(event);
			if (TRAILS.isEmpty() && HAZARD_BLOCK_MARKERS.isEmpty()) {
				return;
			}

			Minecraft mc = Minecraft.m_91087_();
			if (mc.f_91074_ == null || mc.f_91073_ == null) {
				return;
			}

			// Vertices are given relative to the camera position, so each world coordinate has the
			// camera's subtracted first.
			Camera camera = event.getCamera();
			Vec3 cameraPos = camera.m_90583_();
			double cameraX = cameraPos.f_82479_;
			double cameraY = cameraPos.f_82480_;
			double cameraZ = cameraPos.f_82481_;
			PoseStack poseStack = event.getPoseStack();
			if (!TRAILS.isEmpty()) {
				VertexConsumer trailLines = TRAIL_RENDER_SOURCE.m_6299_(RenderType.m_110504_());
				for (TrailState trailState : TRAILS.values()) {
					if (trailState.nodes.isEmpty()) {
						continue;
					}

					TrailNode previous = null;
					for (TrailNode node : trailState.nodes) {
						// Faded nodes are skipped without becoming previous, so the next segment
						// bridges from the last node that was drawn.
						float alpha = computeTrailAlpha(node.tickCreated);
						if (alpha <= 0.0F) {
							continue;
						}

						double nodeX = node.position.f_82479_ - cameraX;
						double nodeY = node.position.f_82480_ - cameraY;
						double nodeZ = node.position.f_82481_ - cameraZ;
						renderTrailNode(poseStack, trailLines, nodeX, nodeY, nodeZ, trailState.color, alpha);
						if (previous != null) {
							// A segment takes the fainter end's alpha times 0.9; ends at 0.5 and
							// 0.4 give 0.36.
							float segmentAlpha = Math.min(alpha, computeTrailAlpha(previous.tickCreated)) * 0.90F;
							if (segmentAlpha > 0.0F) {
								renderTrailSegment(
										poseStack,
										trailLines,
										previous.position.f_82479_ - cameraX,
										previous.position.f_82480_ - cameraY,
										previous.position.f_82481_ - cameraZ,
										nodeX,
										nodeY,
										nodeZ,
										trailState.color,
										segmentAlpha
								);
							}
						}
						previous = node;
					}
				}

				// All trails are ended together as one batch after the loop, not once per trail.
				TRAIL_RENDER_SOURCE.m_109911_();
			}

			if (!HAZARD_BLOCK_MARKERS.isEmpty()) {
				// seeThroughLines may hand back the plain line type when a shader pack is in use.
				VertexConsumer markerLines = HAZARD_RENDER_SOURCE.m_6299_(CyberpunkRenderTypes.seeThroughLines());
				renderHazardBlockMarkers(poseStack, markerLines, mc.f_91073_, cameraX, cameraY, cameraZ);
				HAZARD_RENDER_SOURCE.m_109911_();
			}
		} finally {
			WorldJoinLoadDebugProfiler.endSection("FaceCyberwareClient.onRenderLevel", section);
		}
	}

	/**
	 * Logout clears everything, including every implant's remembered zoom and the tick counter, so
	 * nothing carries into the next session.
	 */
	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		long section = WorldJoinLoadDebugProfiler.beginSection("FaceCyberwareClient.onClientLogout");
		try {
			TRAILS.clear();
			clearEnemyMarkers();
			clearHazardMarkers();
			ZOOM_INDEX_BY_IMPLANT.clear();
			currentHudTarget = null;
			trailScanPinned = false;
			zoomKeyWasHeld = false;
			clientTicks = 0L;
			OpticsTargetHudClient.resetAll();
		} finally {
			WorldJoinLoadDebugProfiler.endSection("FaceCyberwareClient.onClientLogout", section);
		}
	}

	/**
	 * Adds a sample for each living entity near the player, every fourth tick and only when
	 * trailRange is positive.
	 */
	private static void sampleTrails(LocalPlayer player, ClientLevel level, FaceCyberwareProfiles.FaceProfile profile) {
		if (clientTicks % TRAIL_SAMPLE_INTERVAL_TICKS != 0L) {
			return;
		}

		if (profile.trailRange() <= 0.0D) {
			return;
		}

		AABB bounds = player.m_20191_().m_82400_(profile.trailRange());
		List<Entity> nearby = level.m_6249_(player, bounds, FaceCyberwareClient::isTrackableEntity);
		for (Entity entity : nearby) {
			if (!(entity instanceof LivingEntity living) || entity == player || !living.m_6084_()) {
				continue;
			}

			TrailColor color = resolveTrailColor(living);
			// The sample point is raised 0.05 blocks above the box coordinate it reads.
			Vec3 sample = new Vec3(living.m_20185_(), living.m_20191_().f_82289_ + 0.05D, living.m_20189_());
			// The colour is reassigned on every sample, so a trail's colour follows changes such
			// as a cyberpsychosis phase starting.
			TrailState state = TRAILS.computeIfAbsent(living.m_20148_(), key -> new TrailState(color));
			state.color = color;
			// addSample filters again on tick gap and distance, so a standing entity adds no
			// nodes.
			state.addSample(sample, clientTicks);
		}
	}

	/**
	 * Search filter for trails: living entities other than armor stands, subject to the same alive
	 * check sampleTrails repeats.
	 */
	private static boolean isTrackableEntity(Entity entity) {
		return entity instanceof LivingEntity living && living.m_6084_() && !(entity instanceof ArmorStand);
	}

	/**
	 * Precedence is a cyberpsychosis phase above 0 first, which gives every entity the hostile
	 * colour, then players, Enemy mobs, neutral mobs and finally everything else.
	 */
	private static TrailColor resolveTrailColor(LivingEntity entity) {
		if (CyberpsychosisClientState.getLocalPhase() > 0) {
			return new TrailColor(1.0F, 0.18F, 0.18F);
		}
		if (entity instanceof Player) {
			return new TrailColor(0.20F, 0.55F, 1.0F);
		}
		if (entity instanceof Enemy) {
			return new TrailColor(1.0F, 0.18F, 0.18F);
		}
		if (entity instanceof NeutralMob) {
			return new TrailColor(1.0F, 0.88F, 0.20F);
		}
		return new TrailColor(0.30F, 1.0F, 0.35F);
	}

	private static void pruneTrails() {
		if (trailScanPinned) {
			return;
		}

		Iterator<Map.Entry<UUID, TrailState>> iterator = TRAILS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, TrailState> entry = iterator.next();
			entry.getValue().prune(clientTicks);
			if (entry.getValue().nodes.isEmpty()) {
				iterator.remove();
			}
		}
	}

	/**
	 * Alpha falls linearly with age: a node 30 ticks old gives 1 - 30/120 = 0.75. A negative age,
	 * possible after the counter resets, gives 0, as does an age of 120 or more.
	 */
	private static float computeTrailAlpha(long tickCreated) {
		if (trailScanPinned) {
			return 1.0F;
		}

		float age = (float) (clientTicks - tickCreated);
		if (age < 0.0F || age >= TRAIL_MAX_AGE_TICKS) {
			return 0.0F;
		}
		return 1.0F - (age / TRAIL_MAX_AGE_TICKS);
	}

	/**
	 * Rebuilds the enemy outline list on every fifth tick, stopping at 48 markers.
	 */
	private static void updateEnemyMarkers(LocalPlayer player, ClientLevel level, FaceCyberwareProfiles.FaceProfile profile) {
		if (clientTicks % ENEMY_SCAN_INTERVAL_TICKS != 0L) {
			return;
		}

		clearEnemyMarkers();
		double range = profile.enemyRange();
		if (range <= 0.0D) {
			return;
		}

		AABB bounds = player.m_20191_().m_82400_(range);
		List<Entity> nearby = level.m_6249_(player, bounds, candidate -> isEnemyDetectionTarget(player, candidate));
		int found = 0;
		for (Entity entity : nearby) {
			if (!(entity instanceof LivingEntity living) || entity.m_213877_()) {
				continue;
			}

			ENEMY_MARKERS.add(new EnemyMarker(entity.m_19879_(), resolveEnemyMarkerColor(living)));
			found++;
			if (found >= ENEMY_MARKER_MAX_ENTITIES) {
				break;
			}
		}
	}

	/**
	 * Normally only players passing both player checks and Enemy mobs qualify. With a broken IFF,
	 * every other living entity qualifies too, neutral mobs and animals included.
	 */
	private static boolean isEnemyDetectionTarget(LocalPlayer player, Entity entity) {
		if (!(entity instanceof LivingEntity living) || entity == player || !living.m_6084_() || entity.m_5833_()) {
			return false;
		}

		if (CyberpsychosisClientState.isLocalIffBroken()) {
			return !(entity instanceof Player other && (other.m_7500_() || other.m_5833_()));
		}

		if (entity instanceof Player otherPlayer) {
			return !otherPlayer.m_7500_() && !otherPlayer.m_5833_();
		}

		return entity instanceof Enemy;
	}

	/**
	 * With a broken IFF, players get the same red as everything else, so allies cannot be told
	 * apart.
	 */
	private static HazardColor resolveEnemyMarkerColor(LivingEntity entity) {
		if (CyberpsychosisClientState.isLocalIffBroken()) {
			return new HazardColor(255, 82, 82);
		}
		if (entity instanceof Player) {
			return new HazardColor(72, 132, 255);
		}
		return new HazardColor(255, 82, 82);
	}

	private static void clearEnemyMarkers() {
		ENEMY_MARKERS.clear();
	}

	/**
	 * Hazard entities are collected first with no cap. Blocks follow in a rounded scan around the
	 * player's block, and the return at the cap ends the whole method.
	 */
	private static void updateHazardMarkers(LocalPlayer player, ClientLevel level, FaceCyberwareProfiles.FaceProfile profile) {
		if (clientTicks % HAZARD_SCAN_INTERVAL_TICKS != 0L) {
			return;
		}

		clearHazardMarkers();
		double range = profile.hazardRange();
		if (range <= 0.0D) {
			return;
		}

		AABB bounds = player.m_20191_().m_82400_(range);
		List<Entity> hazardEntities = level.m_6249_(player, bounds, FaceHazardUtil::isHazardEntity);
		for (Entity entity : hazardEntities) {
			if (entity.m_213877_()) {
				continue;
			}
			FaceHazardUtil.HazardKind kind = FaceHazardUtil.getHazardKind(entity);
			HazardColor color = getHazardColor(kind);
			HAZARD_ENTITY_MARKERS.add(new HazardEntityMarker(entity.m_19879_(), color));
		}

		BlockPos origin = player.m_20183_();
		int radius = FaceHazardUtil.getRadiusInBlocks(range);
		int foundBlocks = 0;
		for (int dx = -radius; dx <= radius; dx++) {
			// Columns are limited to a disc: with radius 3 and dx = 2, sqrt(9 - 4) is about 2.24,
			// which floors to 2, so dz runs from -2 to 2.
			int maxDz = (int) Math.floor(Math.sqrt(Math.max(0, radius * radius - dx * dx)));
			for (int dz = -maxDz; dz <= maxDz; dz++) {
				// A negative vertical delta from FaceHazardUtil means the column is skipped
				// entirely.
				int maxDy = FaceHazardUtil.getMaxVerticalDelta(radius, dx, dz);
				if (maxDy < 0) {
					continue;
				}

				// The y range is kept inside the level's vertical limits, so positions outside the
				// world are never read.
				int minY = Math.max(level.m_141937_(), origin.m_123342_() - maxDy);
				int maxY = Math.min(level.m_151558_() - 1, origin.m_123342_() + maxDy);
				for (int y = minY; y <= maxY; y++) {
					BlockPos pos = origin.m_7918_(dx, y - origin.m_123342_(), dz);
					FaceHazardUtil.HazardKind kind = FaceHazardUtil.getHazardKind(level.m_8055_(pos));
					if (kind == null) {
						continue;
					}

					HAZARD_BLOCK_MARKERS.add(new HazardBlockMarker(pos.m_7949_(), getHazardColor(kind)));
					foundBlocks++;
					// Scanning runs from the lowest dx upward, so once 96 blocks are found the
					// remaining columns are never visited.
					if (foundBlocks >= HAZARD_MARKER_MAX_BLOCKS) {
						return;
					}
				}
			}
		}
	}

	private static void clearHazardMarkers() {
		HAZARD_BLOCK_MARKERS.clear();
		HAZARD_ENTITY_MARKERS.clear();
	}

	/**
	 * Public query built on getForcedEntityOutlineColor, where -1 stands for no outline.
	 */
	public static boolean shouldForceEntityOutline(Entity entity) {
		return getForcedEntityOutlineColor(entity) != -1;
	}

	/**
	 * Hazard markers take priority over enemy markers. A marker colour packs 0–255 channels into a
	 * non-negative int, so it can never collide with the -1 sentinel.
	 */
	public static int getForcedEntityOutlineColor(Entity entity) {
		if (entity == null || entity.m_213877_()) {
			return -1;
		}

		int entityId = entity.m_19879_();
		for (HazardEntityMarker marker : HAZARD_ENTITY_MARKERS) {
			if (marker.entityId() == entityId) {
				return marker.color().rgb();
			}
		}

		for (EnemyMarker marker : ENEMY_MARKERS) {
			if (marker.entityId() == entityId) {
				return marker.color().rgb();
			}
		}

		return -1;
	}

	private static void renderHazardBlockMarkers(PoseStack poseStack, VertexConsumer markerLines, ClientLevel level, double cameraX, double cameraY, double cameraZ) {
		for (HazardBlockMarker marker : HAZARD_BLOCK_MARKERS) {
			renderHazardBlockMarker(poseStack, markerLines, level, marker, cameraX, cameraY, cameraZ);
		}
	}

	/**
	 * The block state is read again each frame. A block that has changed since the scan is skipped
	 * by the first check or drawn with its current shape.
	 */
	private static void renderHazardBlockMarker(PoseStack poseStack, VertexConsumer markerLines, ClientLevel level, HazardBlockMarker marker, double cameraX, double cameraY, double cameraZ) {
		BlockState state = level.m_8055_(marker.pos());
		if (state.m_60795_()) {
			return;
		}

		VoxelShape shape = state.m_60808_(level, marker.pos());
		// If the first shape fails the m_83281_ test, a second one is taken from the state; if
		// that fails too, one from Shapes is used.
		if (shape.m_83281_()) {
			shape = state.m_60812_(level, marker.pos());
		}
		if (shape.m_83281_()) {
			shape = Shapes.m_83144_();
		}

		int blockX = marker.pos().m_123341_();
		int blockY = marker.pos().m_123342_();
		int blockZ = marker.pos().m_123343_();
		float red = marker.color().rFloat();
		float green = marker.color().gFloat();
		float blue = marker.color().bFloat();
		// Each box of the shape is outlined at 0.65 alpha, offset by the block position minus the
		// camera position.
		shape.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> LevelRenderer.m_109608_(
				poseStack,
				markerLines,
				blockX + minX - cameraX,
				blockY + minY - cameraY,
				blockZ + minZ - cameraZ,
				blockX + maxX - cameraX,
				blockY + maxY - cameraY,
				blockZ + maxZ - cameraZ,
				red,
				green,
				blue,
				0.65F
		));
	}

	/**
	 * Any other kind, null included, gets the last colour.
	 */
	private static HazardColor getHazardColor(FaceHazardUtil.HazardKind kind) {
		if (kind == FaceHazardUtil.HazardKind.EXPLOSIVE) {
			return new HazardColor(255, 80, 56);
		}
		if (kind == FaceHazardUtil.HazardKind.TRAP) {
			return new HazardColor(255, 168, 25);
		}
		if (kind == FaceHazardUtil.HazardKind.SCULK) {
			return new HazardColor(64, 214, 255);
		}
		return new HazardColor(235, 44, 44);
	}

	/**
	 * Draws a box 0.14 wide and 0.12 tall that rises from the node's height.
	 */
	private static void renderTrailNode(PoseStack poseStack, VertexConsumer consumer, double x, double y, double z, TrailColor color, float alpha) {
		double size = 0.07D;
		LevelRenderer.m_109608_(
				poseStack,
				consumer,
				x - size,
				y,
				z - size,
				x + size,
				y + 0.12D,
				z + size,
				color.r,
				color.g,
				color.b,
				alpha
		);
	}

	/**
	 * Emits one line pair whose normal is the unit direction. For a difference of (3, 0, 4) the
	 * length is 5 and the normal is (0.6, 0, 0.8).
	 */
	private static void renderTrailSegment(PoseStack poseStack, VertexConsumer consumer, double fromX, double fromY, double fromZ, double toX, double toY, double toZ, TrailColor color, float alpha) {
		PoseStack.Pose pose = poseStack.m_85850_();
		Matrix4f poseMatrix = pose.m_252922_();
		float dx = (float) (toX - fromX);
		float dy = (float) (toY - fromY);
		float dz = (float) (toZ - fromZ);
		float lengthSquared = dx * dx + dy * dy + dz * dz;
		// A squared length at or below 1e-6 (length about 0.001) is skipped, which avoids dividing
		// by zero when normalising.
		if (lengthSquared <= 1.0E-6F) {
			return;
		}

		float inverseLength = (float) (1.0D / Math.sqrt(lengthSquared));
		dx *= inverseLength;
		dy *= inverseLength;
		dz *= inverseLength;
		consumer.m_252986_(poseMatrix, (float) fromX, (float) fromY, (float) fromZ)
				.m_85950_(color.r, color.g, color.b, alpha)
				.m_252939_(pose.m_252943_(), dx, dy, dz)
				.m_5752_();
		consumer.m_252986_(poseMatrix, (float) toX, (float) toY, (float) toZ)
				.m_85950_(color.r, color.g, color.b, alpha)
				.m_252939_(pose.m_252943_(), dx, dy, dz)
				.m_5752_();
	}

	private static void renderVisorHud(GuiGraphics graphics, int screenWidth, int screenHeight, LivingEntity target, HudPalette palette) {
		float healthFraction = Mth.m_14036_(target.m_21223_() / Math.max(1.0F, target.m_21233_()), 0.0F, 1.0F);

		// Center reticle
		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		int bracketOffsetX = 24;
		int bracketOffsetY = 18;
		int bracketLength = 12;
		graphics.m_280509_(centerX - bracketOffsetX, centerY - bracketOffsetY, centerX - bracketOffsetX + bracketLength, centerY - bracketOffsetY + 2, palette.visorColor);
		graphics.m_280509_(centerX - bracketOffsetX, centerY - bracketOffsetY, centerX - bracketOffsetX + 2, centerY - bracketOffsetY + bracketLength, palette.visorColor);
		graphics.m_280509_(centerX + bracketOffsetX - bracketLength, centerY - bracketOffsetY, centerX + bracketOffsetX, centerY - bracketOffsetY + 2, palette.visorColor);
		graphics.m_280509_(centerX + bracketOffsetX - 2, centerY - bracketOffsetY, centerX + bracketOffsetX, centerY - bracketOffsetY + bracketLength, palette.visorColor);
		graphics.m_280509_(centerX - bracketOffsetX, centerY + bracketOffsetY - 2, centerX - bracketOffsetX + bracketLength, centerY + bracketOffsetY, palette.visorColor);
		graphics.m_280509_(centerX - bracketOffsetX, centerY + bracketOffsetY - bracketLength, centerX - bracketOffsetX + 2, centerY + bracketOffsetY, palette.visorColor);
		graphics.m_280509_(centerX + bracketOffsetX - bracketLength, centerY + bracketOffsetY - 2, centerX + bracketOffsetX, centerY + bracketOffsetY, palette.visorColor);
		graphics.m_280509_(centerX + bracketOffsetX - 2, centerY + bracketOffsetY - bracketLength, centerX + bracketOffsetX, centerY + bracketOffsetY, palette.visorColor);

		// Health bar
		int barWidth = 92;
		int barHeight = 8;
		int barX = centerX - barWidth / 2;
		int barY = centerY + 28;
		graphics.m_280509_(barX - 2, barY - 2, barX + barWidth + 2, barY + barHeight + 2, palette.visorBgColor);
		graphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, palette.healthBarBgColor);
		int innerWidth = Math.max(0, barWidth - 2);
		int fillWidth = healthFraction >= 1.0F ? innerWidth : Mth.m_14167_(innerWidth * healthFraction);
		if (healthFraction > 0.0F && fillWidth <= 0) {
			fillWidth = 1;
		}
		if (fillWidth > 0) {
			graphics.m_280509_(barX + 1, barY + 1, barX + 1 + fillWidth, barY + barHeight - 1, palette.healthBarSegmentColor);
		}
		graphics.m_280509_(barX + 1, barY + 1, barX + 1 + innerWidth, barY + 2, palette.visorAccentColor);

		String healthText = formatHealthValue(target.m_21223_()) + "/" + formatHealthValue(target.m_21233_()) + " HP";
		int textWidth = Minecraft.m_91087_().f_91062_.m_92895_(healthText);
		int textX = centerX - textWidth / 2;
		int textY = barY + barHeight + 6;
		graphics.m_280056_(Minecraft.m_91087_().f_91062_, healthText, textX + 1, textY + 1, HUD_TEXT_SHADOW, false);
		graphics.m_280056_(Minecraft.m_91087_().f_91062_, healthText, textX, textY, palette.hudTextColor, false);
	}

	/**
	 * Reads the scan timer from the scoreboard and clamps negatives to 0; renderTimedStatusHud
	 * then draws nothing when either value is 0.
	 */
	private static int renderScanStatusHud(GuiGraphics graphics, LocalPlayer player, FaceCyberwareProfiles.FaceProfile profile, HudPalette palette, int x, int y) {
		if (player == null || profile == null || !profile.supportsManualScan()) {
			return y;
		}

		int activeTicks = Math.max(0, getScore(player, "er_face_active_ticks"));
		int maxTicks = Math.max(0, getScore(player, "er_face_active_max"));
		return renderTimedStatusHud(
				graphics,
				x,
				y,
				getScanHudName(profile),
				activeTicks,
				maxTicks,
				palette.visorBgColor,
				palette.healthBarBgColor,
				palette.healthBarSegmentColor,
				palette.visorAccentColor,
				palette.hudTextColor
		);
	}

	/**
	 * Needs only some installed face cyberware, not a visor HUD, and is public so other HUD code
	 * can place the same bar.
	 */
	public static int renderBloodPumpStatusHud(GuiGraphics graphics, LocalPlayer player, int x, int y) {
		if (player == null || !FaceOverlayStateResolver.hasInstalledFaceCyberware(player)) {
			return y;
		}

		BloodPumpClientStateUtil.State state = BloodPumpClientStateUtil.resolve(player);
		int activeTicks = Math.max(0, state.activeTicks());
		int maxTicks = Math.max(0, state.activeMaxTicks());
		return renderTimedStatusHud(
				graphics,
				x,
				y,
				"REGEN ACTIVE",
				activeTicks,
				maxTicks,
				BLOOD_PUMP_BORDER_COLOR,
				BLOOD_PUMP_BG_COLOR,
				BLOOD_PUMP_FILL_COLOR,
				BLOOD_PUMP_ACCENT_COLOR,
				BLOOD_PUMP_TEXT_COLOR
		);
	}

	/**
	 * Returns y unchanged when inactive. Otherwise it returns the next stack position. With 60 of
	 * 100 ticks the fraction is 0.6 of the 106-pixel inner width, and the label reads "3.0/5.0s".
	 */
	private static int renderTimedStatusHud(GuiGraphics graphics, int x, int y, String label, int activeTicks, int maxTicks, int borderColor, int backgroundColor, int fillColor, int accentColor, int textColor) {
		if (activeTicks <= 0 || maxTicks <= 0) {
			return y;
		}

		float fraction = Mth.m_14036_((float) activeTicks / maxTicks, 0.0F, 1.0F);
		int innerWidth = Math.max(0, STATUS_BAR_WIDTH - 2);
		int fillWidth = fraction >= 1.0F ? innerWidth : Mth.m_14167_(innerWidth * fraction);
		// A tiny positive fraction still shows at least one pixel of fill.
		if (fraction > 0.0F && fillWidth <= 0) {
			fillWidth = 1;
		}

		graphics.m_280509_(x - 2, y - 2, x + STATUS_BAR_WIDTH + 2, y + STATUS_BAR_HEIGHT + 2, borderColor);
		graphics.m_280509_(x, y, x + STATUS_BAR_WIDTH, y + STATUS_BAR_HEIGHT, backgroundColor);
		if (fillWidth > 0) {
			graphics.m_280509_(x + 1, y + 1, x + 1 + fillWidth, y + STATUS_BAR_HEIGHT - 1, fillColor);
		}
		graphics.m_280509_(x + 1, y + 1, x + 1 + innerWidth, y + 2, accentColor);

		String labelText = label + " " + formatTicksAsSeconds(activeTicks) + "/" + formatTicksAsSeconds(maxTicks) + "s";
		// The label sits a line height plus 3 pixels above the bar, but never above y = 2.
		int labelY = Math.max(2, y - Minecraft.m_91087_().f_91062_.f_92713_ - 3);
		graphics.m_280056_(Minecraft.m_91087_().f_91062_, labelText, x + 1, labelY + 1, HUD_TEXT_SHADOW, false);
		graphics.m_280056_(Minecraft.m_91087_().f_91062_, labelText, x, labelY, textColor, false);
		return y + STATUS_BAR_HEIGHT + Minecraft.m_91087_().f_91062_.f_92713_ + STATUS_BAR_SPACING;
	}

	/**
	 * The palette is chosen by exact item id; an unknown id or a null profile gets the default
	 * palette.
	 */
	private static HudPalette getHudPalette(FaceCyberwareProfiles.FaceProfile profile) {
		if (profile == null) {
			return HudPalette.KIROSHI;
		}

		String itemId = profile.itemId();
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

	/**
	 * Bar labels follow the same item ids as getHudPalette, with "SCAN" as the fallback.
	 */
	private static String getScanHudName(FaceCyberwareProfiles.FaceProfile profile) {
		if (profile == null) {
			return "SCAN";
		}

		String itemId = profile.itemId();
		if ("project_zaldevia:clairvoyant".equals(itemId)) {
			return "HOSTILE SCAN";
		}
		if ("project_zaldevia:doomsayer".equals(itemId)) {
			return "HAZARD SCAN";
		}
		if ("project_zaldevia:stalker".equals(itemId)) {
			return "TRAIL SCAN";
		}
		if ("project_zaldevia:the_oracle".equals(itemId)) {
			return "DEEP SCAN";
		}
		return "SCAN";
	}

	/**
	 * Casts from the eye along the look vector for the current range. The search box is the
	 * player's box stretched along that vector and padded by 1.5, and range * range is passed as
	 * the distance limit. At 4x zoom the range is 80 blocks.
	 */
	private static LivingEntity resolveHudTarget(Minecraft mc, LocalPlayer player, FaceCyberwareProfiles.FaceProfile profile) {
		double range = getHudTargetRange(mc, player, profile);
		if (range <= 0.0D) {
			return null;
		}

		float partialTick = mc.m_91296_();
		Vec3 eye = player.m_20299_(partialTick);
		Vec3 look = player.m_20252_(partialTick);
		Vec3 end = eye.m_82549_(look.m_82490_(range));
		AABB searchBounds = player.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(HUD_TARGET_AIM_PADDING);
		EntityHitResult entityHit = ProjectileUtil.m_37287_(
				player,
				eye,
				end,
				searchBounds,
				entity -> isValidHudTarget(player, entity),
				range * range
		);
		if (entityHit == null) {
			return null;
		}

		return entityHit.m_82443_() instanceof LivingEntity living ? living : null;
	}

	/**
	 * Rejects dead entities, the player itself and players failing either player check, then ends
	 * with a check of the player against the entity.
	 */
	private static boolean isValidHudTarget(LocalPlayer player, Entity entity) {
		if (!(entity instanceof LivingEntity living) || !living.m_6084_() || entity == player) {
			return false;
		}

		if (entity.m_5833_()) {
			return false;
		}

		if (entity instanceof Player otherPlayer && (otherPlayer.m_7500_() || otherPlayer.m_5833_())) {
			return false;
		}

		return player.m_142582_(entity);
	}

	/**
	 * 20 times the zoom factor while zooming: 4x gives 80, and 16x would give 320, which is
	 * limited to 220.
	 */
	private static double getHudTargetRange(Minecraft mc, LocalPlayer player, FaceCyberwareProfiles.FaceProfile profile) {
		double range = HUD_TARGET_BASE_RANGE;
		if (isZoomInputActive(mc, player) && hasActiveZoomLevel(profile)) {
			return Math.min(HUD_TARGET_MAX_RANGE, range * getSelectedZoomFactor(profile));
		}
		return range;
	}

	/**
	 * True only with no screen in f_91080_, a player present and the zoom key reporting held.
	 */
	private static boolean isZoomInputActive(Minecraft mc, LocalPlayer player) {
		return mc.f_91080_ == null && player != null && FACE_ZOOM_KEY.m_90857_();
	}

	/**
	 * Returns the profile only when scroll should drive zoom; null in every other case, including
	 * a profile with no zoom levels.
	 */
	private static FaceCyberwareProfiles.FaceProfile resolveScrollZoomProfile(Minecraft mc, LocalPlayer player) {
		FaceCyberwareProfiles.FaceProfile profile = getInstalledProfile(player);
		if (mc == null
				|| mc.f_91080_ != null
				|| player == null
				|| player.m_150108_()
				|| profile == null
				|| profile.zoomLevels().length == 0) {
			return null;
		}

		return isZoomInputActive(mc, player) ? profile : null;
	}

	/**
	 * Only an "off" index of -1 is reset, to 0. Any index already at a level is kept.
	 */
	private static void restoreZoomAfterOffRelease(FaceCyberwareProfiles.FaceProfile profile) {
		if (profile == null || profile.zoomLevels().length == 0) {
			return;
		}

		int implantScore = profile.implantScore();
		int currentIndex = Mth.m_14045_(ZOOM_INDEX_BY_IMPLANT.getOrDefault(implantScore, 0), -1, profile.zoomLevels().length - 1);
		if (currentIndex < 0) {
			ZOOM_INDEX_BY_IMPLANT.put(implantScore, 0);
		}
	}

	/**
	 * Returns at least 1, so the FOV division and the range multiplication never shrink the view
	 * or range; "off" also gives 1.
	 */
	private static float getSelectedZoomFactor(FaceCyberwareProfiles.FaceProfile profile) {
		if (profile == null || profile.zoomLevels().length == 0) {
			return 1.0F;
		}

		int[] zoomLevels = profile.copyZoomLevels();
		int zoomIndex = Mth.m_14045_(ZOOM_INDEX_BY_IMPLANT.getOrDefault(profile.implantScore(), 0), -1, zoomLevels.length - 1);
		if (zoomIndex < 0) {
			return 1.0F;
		}

		return Math.max(1.0F, zoomLevels[zoomIndex]);
	}

	private static boolean hasActiveZoomLevel(FaceCyberwareProfiles.FaceProfile profile) {
		if (profile == null || profile.zoomLevels().length == 0) {
			return false;
		}

		int zoomIndex = Mth.m_14045_(ZOOM_INDEX_BY_IMPLANT.getOrDefault(profile.implantScore(), 0), -1, profile.zoomLevels().length - 1);
		return zoomIndex >= 0;
	}

	/**
	 * Overlays may draw with no screen open, or over the pause menu, container screens and chat.
	 */
	public static boolean isHudOverlayScreenAllowed(@Nullable Screen screen) {
		return screen == null
				|| screen instanceof PauseScreen
				|| screen instanceof AbstractContainerScreen
				|| screen instanceof ChatScreen;
	}

	/**
	 * Public query that reports true only while the zoom in use exceeds 10x.
	 */
	public static boolean shouldLowerFovFloorForOpticsZoom() {
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		FaceCyberwareProfiles.FaceProfile profile = getInstalledProfile(player);
		if (mc.f_91080_ != null || player == null || player.m_150108_() || profile == null) {
			return false;
		}
		if (!isZoomInputActive(mc, player) || !hasActiveZoomLevel(profile)) {
			return false;
		}
		return getSelectedZoomFactor(profile) > 10.0F;
	}

	/**
	 * Values within 0.05 of a whole number print as integers, so 19.98 becomes "20" while 7.5
	 * stays "7.5". Negative values print as 0.
	 */
	private static String formatHealthValue(float value) {
		float rounded = Math.round(value);
		if (Math.abs(value - rounded) < 0.05F) {
			return Integer.toString(Math.max(0, Math.round(rounded)));
		}
		return String.format(Locale.ROOT, "%.1f", Math.max(0.0F, value));
	}

	/**
	 * Converts at 20 ticks per second: 60 ticks become "3.0".
	 */
	private static String formatTicksAsSeconds(int ticks) {
		return String.format(Locale.ROOT, "%.1f", Math.max(0, ticks) / 20.0D);
	}

	private static FaceCyberwareProfiles.FaceProfile getInstalledProfile(LocalPlayer player) {
		if (player == null) {
			return null;
		}
		return FaceOverlayStateResolver.resolveInstalledProfile(player);
	}

	/**
	 * The scan-mode score reads 0 when absent; callers treat a null result as no active scan.
	 */
	private static FaceCyberwareProfiles.FaceProfile getActiveScanProfile(LocalPlayer player) {
		return FaceCyberwareProfiles.findByScanMode(getScore(player, "er_face_scan_mode"));
	}

	/**
	 * Any missing piece, whether level, scoreboard, objective or score, yields 0, which callers
	 * read as inactive.
	 */
	private static int getScore(LocalPlayer player, String objectiveName) {
		if (player == null || player.m_9236_() == null) {
			return 0;
		}

		Scoreboard scoreboard = player.m_9236_().m_6188_();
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
	 * Six colours per implant style: reticle, accent, background, bar background, bar fill and
	 * text.
	 */
	private record HudPalette(int visorColor, int visorAccentColor, int visorBgColor, int healthBarBgColor, int healthBarSegmentColor, int hudTextColor) {
		private static final HudPalette KIROSHI = new HudPalette(
				-1607936041,
				-935529485,
				1610877707,
				1879314448,
				-801311757,
				-252182529
		);
		private static final HudPalette CLAIRVOYANT = new HudPalette(
				-1596766136,
				-922780548,
				1611596804,
				1880622598,
				-789554084,
				-251662096
		);
		private static final HudPalette DOOMSAYER = new HudPalette(
				-1593864657,
				-922764950,
				1611597570,
				1880755460,
				-788553915,
				-251661082
		);
		private static final HudPalette STALKER = new HudPalette(
				-1603535046,
				-929104030,
				1610944261,
				1879577352,
				-796459185,
				-252379152
		);
		private static final HudPalette ORACLE = new HudPalette(
				-1603588394,
				-929078273,
				1611269140,
				1880229408,
				-796570896,
				-252120577
		);
		/**
		 * Applied over any implant's palette while the local IFF is broken.
		 */
		private static final HudPalette CYBERPSYCHOSIS = new HudPalette(
				-1596771276,
				-922785174,
				1879704066,
				1880360197,
				-788577469,
				-251662096
		);
	}


	/**
	 * Trail nodes are kept in order of age, oldest first, so both the cap and pruning remove from
	 * the front.
	 */
	private static final class TrailState {
		private final ArrayDeque<TrailNode> nodes = new ArrayDeque<>();
		private Vec3 lastSample;
		/**
		 * Long.MIN_VALUE marks "no sample yet", together with a null lastSample.
		 */
		private long lastSampleTick = Long.MIN_VALUE;
		private TrailColor color;

		private TrailState(TrailColor color) {
			this.color = color;
		}

		private void addSample(Vec3 position, long tick) {
			if (lastSample != null) {
				if (tick - lastSampleTick < TRAIL_SAMPLE_INTERVAL_TICKS) {
					return;
				}
				// Rejects samples closer than about 0.245 blocks to the last accepted one.
				if (lastSample.m_82557_(position) < TRAIL_MIN_SAMPLE_DISTANCE_SQR) {
					return;
				}
			}

			nodes.addLast(new TrailNode(position, tick));
			lastSample = position;
			lastSampleTick = tick;
			// The cap is read at sampling time, so a trail built while pinned can hold up to 320
			// nodes.
			int maxNodes = trailScanPinned ? TRAIL_ACTIVE_MAX_NODES : TRAIL_MAX_NODES;
			while (nodes.size() > maxNodes) {
				nodes.removeFirst();
			}
		}

		/**
		 * Drops nodes 120 or more ticks old. Once empty, the last-sample record is reset so the
		 * next sample is accepted at once.
		 */
		private void prune(long currentTick) {
			while (!nodes.isEmpty() && currentTick - nodes.peekFirst().tickCreated >= TRAIL_MAX_AGE_TICKS) {
				nodes.removeFirst();
			}
			if (nodes.isEmpty()) {
				lastSample = null;
				lastSampleTick = Long.MIN_VALUE;
			}
		}
	}

	private record TrailNode(Vec3 position, long tickCreated) {}

	private record TrailColor(float r, float g, float b) {}

	/**
	 * Stores the entity id, so a marker never keeps an entity alive and is matched against
	 * entities by id.
	 */
	private record EnemyMarker(int entityId, HazardColor color) {}

	private record HazardBlockMarker(BlockPos pos, HazardColor color) {}

	private record HazardEntityMarker(int entityId, HazardColor color) {}

	private record HazardColor(int r, int g, int b) {
		/**
		 * Packs 0xRRGGBB: (255, 82, 82) gives 16711680 + 20992 + 82 = 16732754.
		 */
		private int rgb() {
			return (r << 16) | (g << 8) | b;
		}

		/**
		 * Channel scaled to 0–1 for the line renderer: 255 becomes 1.0 and 82 becomes about 0.32.
		 */
		private float rFloat() {
			return r / 255.0F;
		}

		private float gFloat() {
			return g / 255.0F;
		}

		private float bFloat() {
			return b / 255.0F;
		}
	}

	/**
	 * Subclasses RenderType only to use members it exposes to subclasses.
	 */
	private static final class CyberpunkRenderTypes extends RenderType {
		/**
		 * A LINES render type with a line width of 3.0 and a 256-byte buffer.
		 */
		private static final RenderType SEE_THROUGH_LINES = m_173215_(
			"cyberpunk_marker_lines",
			DefaultVertexFormat.f_166851_,
			VertexFormat.Mode.LINES,
			256,
			false,
			false,
			RenderType.CompositeState.m_110628_()
				.m_173292_(f_173095_)
				.m_110673_(new RenderStateShard.LineStateShard(OptionalDouble.of(3.0D)))
				.m_110669_(f_110119_)
				.m_110685_(f_110139_)
				.m_110663_(f_110111_)
				.m_110661_(f_110110_)
				.m_110687_(f_110115_)
				.m_110691_(false)
		);

		private CyberpunkRenderTypes() {
			super("cyberpunk_marker_lines_dummy", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, 256, false, false, () -> {}, () -> {});
		}

		/**
		 * Falls back to the plain line type when ShaderCompat reports a shader pack in use.
		 */
		private static RenderType seeThroughLines() {
			if (ShaderCompat.isShaderPackInUse()) {
				return RenderType.m_110504_();
			}
			return SEE_THROUGH_LINES;
		}
	}
}
