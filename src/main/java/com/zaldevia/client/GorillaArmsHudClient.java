/*
 * Draws the client-side overlay for locked hands, fury and finisher using state read from
 * GorillaArmsClientState. The tick handler keeps three static counters (last fury, slam toast
 * time, combat bar linger time), and the render handlers, the public fury bar method and
 * reservedHudHeight read them. Two render paths, in-game HUD and allowed screens, share
 * renderGorillaOverlay, so the overlay looks the same behind either. The counters are zeroed when
 * the player or level is absent, when the fury upgrade is missing, and on logout, so no toast or
 * bar carries over into a new session.
 */
package com.zaldevia.client;

import com.zaldevia.face.FaceCyberwareProfiles;
import com.zaldevia.face.overlay.FaceOverlayStateResolver;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GorillaArmsHudClient {
	private static final ResourceLocation FINISHER_ICON = ResourceLocation.fromNamespaceAndPath(
			"project_zaldevia",
			"textures/gui/gorilla/finisher.png"
	);
	private static final ResourceLocation RMB_ICON = ResourceLocation.fromNamespaceAndPath(
			"project_zaldevia",
			"textures/gui/gorilla/mouse_right.png"
	);

	private static final int FURY_BAR_WIDTH = 108;
	private static final int FURY_BAR_HEIGHT = 8;
	private static final int BORDER_COLOR = 0x800B0505;
	private static final int BACKGROUND_COLOR = 0x700D1410;
	private static final int FILL_COLOR = 0xD0D05E32;
	private static final int FILL_READY_COLOR = 0xD0E7AA4F;
	private static final int ACCENT_COLOR = 0xC8F0C67E;
	private static final int TEXT_COLOR = 0xF0F5F5F5;
	private static final int SHADOW_COLOR = 0x80202828;
	private static final int LOCK_FILL_COLOR = 0x40180404;
	private static final int LOCK_BORDER_OUTER = 0xE0B92A2A;
	private static final int LOCK_BORDER_INNER = 0xC8F26D6D;
	private static final int SLAM_READY_TICKS = 40;
	private static final int COMBAT_HUD_TICKS = 40;
	private static final int PROMPT_THRESHOLD_PCT = 25;

	/**
	 * Fury seen on the previous tick, used to catch the moment fury crosses 500.
	 */
	private static int lastFury;
	/**
	 * Ticks left to show the slam toast; positive only after a crossing.
	 */
	private static int slamReadyTicks;
	/**
	 * Ticks the fury bar lingers after combat activity stops, letting it show even at zero fury.
	 */
	private static int combatHudTicks;

	private GorillaArmsHudClient() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		long section = WorldJoinLoadDebugProfiler.beginSection("GorillaArmsHudClient.onClientTick");
		try {
			// Counters change once per tick, only in the END phase, so they are not stepped twice.
			if (event.phase != TickEvent.Phase.END) {
				return;
			}

			Minecraft mc = Minecraft.m_91087_();
			LocalPlayer player = mc.f_91074_;
			if (player == null || mc.f_91073_ == null) {
				lastFury = 0;
				slamReadyTicks = 0;
				combatHudTicks = 0;
				return;
			}

			int fury = GorillaArmsClientState.getFury(player);
			boolean furyUnlocked = GorillaArmsClientState.hasFuryUpgrade(player);
			boolean slamUnlocked = GorillaArmsClientState.hasSlamUpgrade(player);
			if (!furyUnlocked) {
				lastFury = 0;
				slamReadyTicks = 0;
				combatHudTicks = 0;
				return;
			}

			// Edge-triggered: fires only when last tick was below 500 and this tick is at or above
			// it, e.g. 480 then 520, so holding fury at 600 does not re-arm the toast.
			if (slamUnlocked
					&& lastFury < 500
					&& fury >= 500) {
				slamReadyTicks = SLAM_READY_TICKS;
			}

			// Stored after the crossing check; updating it first would make lastFury equal fury
			// and the check would never fire.
			lastFury = fury;
			// Any of these activity signals refreshes the linger timer to the full 40 ticks; the
			// else branch counts down only when none holds, so the bar stays about two seconds
			// after the last activity.
			if (GorillaArmsClientState.isHandsLocked(player)
					&& (
							fury > 0
							|| GorillaArmsClientState.getMove(player) != 0
							|| GorillaArmsClientState.getState(player) == 3
					)) {
				combatHudTicks = COMBAT_HUD_TICKS;
			} else if (combatHudTicks > 0) {
				combatHudTicks--;
			}

			// Decremented in the same tick it is set, so a fresh toast leaves this handler at 39
			// and stays positive for 39 more ticks.
			if (slamReadyTicks > 0) {
				slamReadyTicks--;
			}
		} finally {
			WorldJoinLoadDebugProfiler.endSection("GorillaArmsHudClient.onClientTick", section);
		}
	}

	@SubscribeEvent
	public static void onRenderGuiPost(RenderGuiEvent.Post event) {
		long section = WorldJoinLoadDebugProfiler.beginSection("GorillaArmsHudClient.onRenderGuiPost");
		try {
			Minecraft mc = Minecraft.m_91087_();
			LocalPlayer player = mc.f_91074_;
			// Skipped while the field checked here is non-null, since onScreenRenderPost draws the
			// overlay in that case; this keeps it from being drawn twice.
			if (player == null || mc.f_91073_ == null || mc.f_91080_ != null) {
				return;
			}

			renderGorillaOverlay(event.getGuiGraphics(), event.getWindow().m_85445_(), event.getWindow().m_85446_(), mc, player);
		} finally {
			WorldJoinLoadDebugProfiler.endSection("GorillaArmsHudClient.onRenderGuiPost", section);
		}
	}

	@SubscribeEvent
	public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
		long section = WorldJoinLoadDebugProfiler.beginSection("GorillaArmsHudClient.onScreenRenderPost");
		try {
			Minecraft mc = Minecraft.m_91087_();
			LocalPlayer player = mc.f_91074_;
			// The screen path runs only for screens FaceCyberwareClient allows, and takes its size
			// from the window because the screen event does not supply it.
			if (
					player == null
					|| mc.f_91073_ == null
					|| mc.f_91080_ == null
					|| !FaceCyberwareClient.isHudOverlayScreenAllowed(mc.f_91080_)
			) {
				return;
			}

			renderGorillaOverlay(event.getGuiGraphics(), mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), mc, player);
		} finally {
			WorldJoinLoadDebugProfiler.endSection("GorillaArmsHudClient.onScreenRenderPost", section);
		}
	}

	private static void renderGorillaOverlay(GuiGraphics graphics, int width, int height, Minecraft mc, LocalPlayer player) {
		if (!FaceOverlayStateResolver.hasInstalledFaceCyberware(player)) {
			return;
		}

		if (!GorillaArmsClientState.isHandsLocked(player)) {
			return;
		}

		// The slot lock frames are drawn for any installed face cyberware, but prompts and toasts
		// also need a visor HUD profile.
		renderLockedSlotOverlay(graphics, player, width, height);

		if (!hasVisorHud(player)) {
			return;
		}

		boolean finisherPrompt = shouldShowFinisherPrompt(mc, player);
		// The finisher prompt wins over the slam toast; both sit near the same height above the
		// hotbar and would overlap.
		if (finisherPrompt) {
			renderFinisherPrompt(graphics, width, height, Component.m_237115_("hud.project_zaldevia.gorilla.finisher_prompt"));
		} else if (slamReadyTicks > 0) {
			renderSlamReadyToast(graphics, width, height, Component.m_237115_("hud.project_zaldevia.gorilla.slam_ready"));
		}
	}

	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		long section = WorldJoinLoadDebugProfiler.beginSection("GorillaArmsHudClient.onClientLogout");
		try {
			lastFury = 0;
			slamReadyTicks = 0;
			combatHudTicks = 0;
		} finally {
			WorldJoinLoadDebugProfiler.endSection("GorillaArmsHudClient.onClientLogout", section);
		}
	}

	/**
	 * Draws the labelled fury bar with its top-left at (x, y) and returns the y for the next HUD
	 * element, or y unchanged when nothing is drawn. Its conditions and height must stay in step
	 * with reservedHudHeight.
	 */
	public static int renderFuryStatusHud(GuiGraphics graphics, LocalPlayer player, int x, int y) {
		if (!FaceOverlayStateResolver.hasInstalledFaceCyberware(player)) {
			return y;
		}

		if (!GorillaArmsClientState.isHandsLocked(player) || !GorillaArmsClientState.hasFuryUpgrade(player)) {
			return y;
		}

		int fury = GorillaArmsClientState.getFury(player);
		if (fury <= 0 && combatHudTicks <= 0) {
			return y;
		}

		Minecraft mc = Minecraft.m_91087_();
		int innerWidth = FURY_BAR_WIDTH - 2;
		// Fury is clamped to 0..1 of 1000 and scaled to the 106-pixel inner width; e.g. fury 500
		// gives 53 pixels, and fury above 1000 fills all 106.
		int fillWidth = Mth.m_14167_(innerWidth * Mth.m_14036_(fury / 1000.0F, 0.0F, 1.0F));
		int fillColor = fury >= 1000 ? FILL_READY_COLOR : FILL_COLOR;
		// The label sits above the bar: one font line plus 3 pixels over y.
		int labelY = y - mc.f_91062_.f_92710_ - 3;
		String label = "GORILLA FURY";
		graphics.m_280056_(mc.f_91062_, label, x + 1, labelY + 1, SHADOW_COLOR, false);
		graphics.m_280056_(mc.f_91062_, label, x, labelY, TEXT_COLOR, false);
		graphics.m_280509_(x - 2, y - 2, x + FURY_BAR_WIDTH + 2, y + FURY_BAR_HEIGHT + 2, BORDER_COLOR);
		graphics.m_280509_(x, y, x + FURY_BAR_WIDTH, y + FURY_BAR_HEIGHT, BACKGROUND_COLOR);
		if (fillWidth > 0) {
			graphics.m_280509_(x + 1, y + 1, x + 1 + fillWidth, y + FURY_BAR_HEIGHT - 1, fillColor);
		}

		graphics.m_280509_(x + 1, y + 1, x + 1 + innerWidth, y + 2, ACCENT_COLOR);
		// Marker at half the inner width (53 of 106), which is where fury 500 lands, the slam
		// threshold.
		int markerX = x + 1 + Mth.m_14143_(innerWidth * 0.5F);
		graphics.m_280509_(markerX, y - 1, markerX + 1, y + FURY_BAR_HEIGHT + 1, 0x90FFF1D4);
		// Advances past the bar, a font line and 8 pixels of gap, the same sum reservedHudHeight
		// returns.
		return y + FURY_BAR_HEIGHT + mc.f_91062_.f_92710_ + 8;
	}

	/**
	 * Space the fury bar will take, or 0 when renderFuryStatusHud would draw nothing; the checks
	 * mirror it, plus a null player guard.
	 */
	static int reservedHudHeight(LocalPlayer player) {
		if (
				player == null
				|| !FaceOverlayStateResolver.hasInstalledFaceCyberware(player)
				|| !GorillaArmsClientState.isHandsLocked(player)
				|| !GorillaArmsClientState.hasFuryUpgrade(player)
		) {
			return 0;
		}

		int fury = GorillaArmsClientState.getFury(player);
		if (fury <= 0 && combatHudTicks <= 0) {
			return 0;
		}

		return FURY_BAR_HEIGHT + Minecraft.m_91087_().f_91062_.f_92710_ + 8;
	}

	private static void renderFinisherPrompt(GuiGraphics graphics, int width, int height, Component text) {
		Minecraft mc = Minecraft.m_91087_();
		int y = height - 64;
		int iconY = y - 2;
		int textWidth = mc.f_91062_.m_92852_(text);
		int finisherSize = 14;
		int mouseWidth = 10;
		int mouseHeight = 12;
		// Row is mouse icon, 5 pixel gap, finisher icon, 7 pixel gap, text, centred as a whole;
		// e.g. text 64 wide gives 100 total, so at width 320 it starts at x 110.
		int totalWidth = finisherSize + 5 + mouseWidth + 7 + textWidth;
		int x = (width - totalWidth) / 2;
		// Source textures are 16 and 32 pixels square and are scaled down to the drawn sizes
		// through blitScaled.
		blitScaled(graphics, RMB_ICON, x, iconY + 1, mouseWidth, mouseHeight, 16, 16);
		blitScaled(graphics, FINISHER_ICON, x + mouseWidth + 5, iconY, finisherSize, finisherSize, 32, 32);
		int textX = x + mouseWidth + 5 + finisherSize + 7;
		graphics.m_280614_(mc.f_91062_, text, textX + 1, y + 1, SHADOW_COLOR, false);
		graphics.m_280614_(mc.f_91062_, text, textX, y, TEXT_COLOR, false);
	}

	private static void renderSlamReadyToast(GuiGraphics graphics, int width, int height, Component text) {
		Minecraft mc = Minecraft.m_91087_();
		int textWidth = mc.f_91062_.m_92852_(text);
		int paddingX = 8;
		// Box is the text plus 8 pixels of padding on each side, centred on the screen.
		int boxWidth = textWidth + paddingX * 2;
		int x = (width - boxWidth) / 2;
		int y = height - 66;
		graphics.m_280509_(x - 1, y - 3, x + boxWidth + 1, y + mc.f_91062_.f_92710_ + 5, BORDER_COLOR);
		graphics.m_280509_(x, y - 2, x + boxWidth, y + mc.f_91062_.f_92710_ + 4, BACKGROUND_COLOR);
		graphics.m_280614_(mc.f_91062_, text, x + paddingX + 1, y + 1, SHADOW_COLOR, false);
		graphics.m_280614_(mc.f_91062_, text, x + paddingX, y, ACCENT_COLOR, false);
	}

	private static void renderLockedSlotOverlay(GuiGraphics graphics, LocalPlayer player, int width, int height) {
		// The hotbar is 182 pixels wide centred on the screen, with 20 pixels per slot; e.g. width
		// 320 and slot 3 give hotbarX 69 and selectedX 129.
		int hotbarX = width / 2 - 91;
		int hotbarY = height - 22;
		int selectedX = hotbarX + player.m_150109_().f_35977_ * 20;
		drawLockOverlay(graphics, selectedX, hotbarY, 22, 22);

		// The second frame goes 29 pixels left of the hotbar when m_5737_ returns RIGHT, otherwise
		// 6 pixels past its right end.
		int offhandX = player.m_5737_() == HumanoidArm.RIGHT
				? hotbarX - 29
				: hotbarX + 182 + 6;
		drawLockOverlay(graphics, offhandX, hotbarY, 22, 22);
	}

	/**
	 * Fills the rectangle with a faint tint, then draws a 1-pixel outer border and a 1-pixel inner
	 * border inset by 2 pixels.
	 */
	private static void drawLockOverlay(GuiGraphics graphics, int x, int y, int width, int height) {
		graphics.m_280509_(x, y, x + width, y + height, LOCK_FILL_COLOR);
		graphics.m_280509_(x, y, x + width, y + 1, LOCK_BORDER_OUTER);
		graphics.m_280509_(x, y + height - 1, x + width, y + height, LOCK_BORDER_OUTER);
		graphics.m_280509_(x, y, x + 1, y + height, LOCK_BORDER_OUTER);
		graphics.m_280509_(x + width - 1, y, x + width, y + height, LOCK_BORDER_OUTER);
		graphics.m_280509_(x + 2, y + 2, x + width - 2, y + 3, LOCK_BORDER_INNER);
		graphics.m_280509_(x + 2, y + height - 3, x + width - 2, y + height - 2, LOCK_BORDER_INNER);
		graphics.m_280509_(x + 2, y + 2, x + 3, y + height - 2, LOCK_BORDER_INNER);
		graphics.m_280509_(x + width - 3, y + 2, x + width - 2, y + height - 2, LOCK_BORDER_INNER);
	}

	private static void blitScaled(
			GuiGraphics graphics,
			ResourceLocation texture,
			int x,
			int y,
			int width,
			int height,
			int sourceWidth,
			int sourceHeight
	) {
		// The transform is saved, moved to (x, y) and scaled by width/sourceWidth and
		// height/sourceHeight, e.g. 10/16 = 0.625 for the mouse icon, then restored so the scale
		// does not leak into later drawing.
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(x, y, 0.0F);
		graphics.m_280168_().m_85841_(width / (float)sourceWidth, height / (float)sourceHeight, 1.0F);
		graphics.m_280163_(texture, 0, 0, 0.0F, 0.0F, sourceWidth, sourceHeight, sourceWidth, sourceHeight);
		graphics.m_280168_().m_85849_();
	}

	/**
	 * The prompt needs the arms active, the finisher upgrade and no grab cooldown, then a valid
	 * target under the crosshair hit result.
	 */
	private static boolean shouldShowFinisherPrompt(Minecraft mc, LocalPlayer player) {
		if (
				!GorillaArmsClientState.isActive(player)
				|| !GorillaArmsClientState.hasFinisherUpgrade(player)
				|| GorillaArmsClientState.getGrabCooldown(player) > 0
		) {
			return false;
		}

		HitResult hit = mc.f_91077_;
		if (hit == null) {
			return false;
		}

		if (hit.m_6662_() == HitResult.Type.ENTITY && hit instanceof EntityHitResult entityHit) {
			return isPromptTargetValid(entityHit.m_82443_());
		} else if (hit.m_6662_() == HitResult.Type.BLOCK && hit instanceof BlockHitResult blockHit) {
			// A block hit counts only when the block there is Blocks.f_50077_.
			return player.m_9236_().m_8055_(blockHit.m_82425_()).m_60713_(Blocks.f_50077_);
		}

		return false;
	}

	private static boolean isPromptTargetValid(@Nullable Entity entity) {
		if (entity == null || entity.m_213877_()) {
			return false;
		} else if (
				entity instanceof Creeper
				|| entity instanceof PrimedTnt
				|| entity instanceof AbstractMinecart
				|| entity instanceof Boat
		) {
			return true;
		} else if (entity instanceof LivingEntity living && living.m_6084_()) {
			// Divisor is held at least 1 so a zero value cannot divide by zero; e.g. 5 of 20 is
			// 25% and qualifies, 6 of 20 is 30% and does not.
			return (living.m_21223_() / Math.max(1.0F, living.m_21233_())) * 100.0F <= PROMPT_THRESHOLD_PCT;
		}

		return false;
	}

	private static boolean hasVisorHud(@Nullable LocalPlayer player) {
		// A null profile means no installed face cyberware, which is treated as no visor HUD.
		FaceCyberwareProfiles.FaceProfile profile = FaceOverlayStateResolver.resolveInstalledProfile(player);
		return profile != null && profile.visorHud();
	}
}
