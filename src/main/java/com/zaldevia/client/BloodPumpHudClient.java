/*
 * Draws a charge counter and a recharge shutter for the blood pump on top of Palladium's ability
 * bar, both in the plain HUD pass and over allowed screens. Both event handlers lead into
 * renderBloodPumpOverlay. It stops unless the player has charges, the bar has a shown position,
 * and the selected ability list is a non-simple list whose power id is project_zaldevia:cyberware.
 * Palladium's renderer is reached only through reflection, which ensurePalladiumReflection
 * resolves once and caches in static fields that the lookup helpers read. Slot positions count
 * only abilities that CyberwareAbilityBarLayout reports as visible.
 */
package com.zaldevia.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.PalladiumConfig;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BloodPumpHudClient {
	private static final ResourceLocation CYBERWARE_POWER_ID = ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberware");

	/**
	 * Fallback slot for the pump when its ability isn't found in the displayed list.
	 */
	private static final int CIRCULATORY_SLOT_INDEX = 3;
	private static final int ABILITY_BAR_WIDTH = 24;
	private static final int SLOT_OFFSET_X = 3;
	private static final int SLOT_OFFSET_Y = 3;
	/**
	 * Vertical distance between consecutive slots; a slot's index is multiplied by it.
	 */
	private static final int SLOT_STEP = 22;
	private static final int SHUTTER_OFFSET_X = 5;
	/**
	 * Negative, so the shutter lands one slot above the pump's own row; for index 3 the icon Y is
	 * originY + 3 + 66 - 23 = originY + 46.
	 */
	private static final int SHUTTER_OFFSET_Y = -23;
	private static final int SHUTTER_EXPAND_X = 1;
	private static final int SHUTTER_EXPAND_Y = 1;
	private static final int COUNTER_SLOT_INDEX = 2;
	private static final int SLOT_PIXEL_SIZE = 16;
	private static final int SHUTTER_PIXEL_SIZE = 18;
	private static final int COUNTER_PADDING_X = 1;
	private static final int COUNTER_OFFSET_X = 4;
	private static final int COUNTER_OFFSET_Y = 3;
	private static final int HUD_TEXT_SHADOW = 0xB0101010;
	private static final int SHUTTER_COLOR = 0xB83C98FF;
	private static final int SHUTTER_COLOR_EMPTY = 0xD04FA8FF;

	private static final String BLOOD_PUMP_ABILITY_ID = "blood_pump";
	private static final String BLOOD_PUMP_POINTER_ABILITY_ID = "cyberware_circulatory";
	/**
	 * Reflection handles filled by ensurePalladiumReflection; the getDisplayedAbilities,
	 * getReference/abilityId and id lookups may each stay null on their own, while the rest are
	 * required.
	 */
	@Nullable private static Method abilityBarGetSelectedList;
	@Nullable private static Field abilityListSimpleField;
	@Nullable private static Method abilityListGetPower;
	@Nullable private static Method abilityListGetDisplayedAbilities;
	@Nullable private static Method powerGetId;
	@Nullable private static Method abilityInstanceGetReference;
	@Nullable private static Method abilityReferenceGetAbilityId;
	@Nullable private static Field abilityInstanceIdField;
	/**
	 * Both start false and at most one is set by the first ensurePalladiumReflection call; neither
	 * is ever reset, so a failed lookup is not retried.
	 */
	private static boolean palladiumReflectionReady;
	private static boolean palladiumReflectionFailed;

	private BloodPumpHudClient() {
	}

	@SubscribeEvent
	public static void onRenderGuiPost(final RenderGuiEvent.Post event) {
		final Minecraft mc = Minecraft.m_91087_();
		final LocalPlayer player = mc.f_91074_;
		// Runs only while f_91080_ holds no screen; onScreenRenderPost covers the opposite case,
		// so a frame is not drawn twice.
		if (player == null || mc.f_91073_ == null || mc.f_91080_ != null) {
			return;
		}

		renderBloodPumpOverlay(event.getGuiGraphics(), mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), mc, player);
	}

	@SubscribeEvent
	public static void onScreenRenderPost(final ScreenEvent.Render.Post event) {
		final Minecraft mc = Minecraft.m_91087_();
		final LocalPlayer player = mc.f_91074_;
		// Needs a screen to be open, which is the inverse of the HUD handler's condition.
		if (player == null || mc.f_91073_ == null || mc.f_91080_ == null) {
			return;
		}
		// Keep Blood Pump counter/shutter visible while allowed GUIs are open.
		if (!FaceCyberwareClient.isHudOverlayScreenAllowed(mc.f_91080_)) {
			return;
		}

		renderBloodPumpOverlay(event.getGuiGraphics(), mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), mc, player);
	}

	private static void renderBloodPumpOverlay(final GuiGraphics graphics, final int guiWidth, final int guiHeight, final Minecraft mc, final LocalPlayer player) {
		BloodPumpClientStateUtil.State state = BloodPumpClientStateUtil.resolve(player);
		// A zero or negative max hides the overlay, which also guarantees renderChargeCounter
		// always sees a positive max.
		if (state.maxCharges() <= 0) {
			return;
		}

		String positionName = resolveAbilityBarPositionName(mc);
		// Null covers an unset config value as well as the hidden case that
		// resolveAbilityBarPositionName produces.
		if (positionName == null || "HIDDEN".equals(positionName)) {
			return;
		}

		Object selectedAbilityList = getSelectedAbilityList();
		// isSimpleList reports true when reflection is unavailable, so missing Palladium classes
		// hide the overlay instead of drawing at guessed positions.
		if (selectedAbilityList == null || isSimpleList(selectedAbilityList)) {
			return;
		}
		if (!isCyberwareList(selectedAbilityList)) {
			return;
		}

		renderBloodPumpHud(graphics, mc, player, positionName, state, selectedAbilityList, guiWidth, guiHeight);
	}

	private static void renderBloodPumpHud(final GuiGraphics graphics, final Minecraft mc, final LocalPlayer player, final String positionName, final BloodPumpClientStateUtil.State state,
			final Object selectedAbilityList, final int guiWidth, final int guiHeight) {
		// May be null; the slot count and pump index then fall back to 5 and 3.
		Object[] displayedAbilities = resolveDisplayedAbilities(selectedAbilityList);
		int slotCount = resolveVisibleSlotCount(displayedAbilities, player);
		int originX = resolveAbilityBarOriginX(positionName, guiWidth);
		int originY = resolveAbilityBarOriginY(positionName, guiHeight, slotCount);
		int bloodPumpAbilityIndex = resolveBloodPumpAbilityIndex(displayedAbilities, slotCount, player);
		// Shutter first so the counter text is painted over it.
		renderRechargeShutter(graphics, originX, originY, state, bloodPumpAbilityIndex);
		renderChargeCounter(graphics, mc, originX, originY, state, bloodPumpAbilityIndex);
	}

	private static void renderRechargeShutter(final GuiGraphics graphics, final int originX, final int originY, final BloodPumpClientStateUtil.State state, final int bloodPumpAbilityIndex) {
		// Nothing to show unless a recharge is still pending.
		if (state.nextRechargeTicks() <= 0) {
			return;
		}

		int nextRechargeSlot = state.nextRechargeSlot();
		int nextRechargeMaxTicks = state.slotRechargeMaxTicks(nextRechargeSlot);
		// Both the pending slot number and that slot's max ticks must be positive, which also
		// rules out dividing by zero below.
		if (nextRechargeSlot <= 0 || nextRechargeMaxTicks <= 0) {
			return;
		}

		// Share of the recharge already done, bounded to 0..1: 30 ticks left of 120 gives 1 - 0.25
		// = 0.75.
		float fraction = Mth.m_14036_(1.0F - (state.nextRechargeTicks() / (float) nextRechargeMaxTicks), 0.0F, 1.0F);
		// A finished recharge uses all 18 pixels; otherwise 18 × fraction goes through m_14167_,
		// e.g. 18 × 0.75 = 13.5.
		int overlayHeight = fraction >= 1.0F ? SHUTTER_PIXEL_SIZE : Mth.m_14167_(SHUTTER_PIXEL_SIZE * fraction);
		// Any progress at all shows at least one pixel.
		if (fraction > 0.0F && overlayHeight <= 0) {
			overlayHeight = 1;
		}
		if (overlayHeight <= 0) {
			return;
		}

		// The shutter column starts 8 pixels right of the origin, then moves one pixel left so the
		// 18-pixel fill spans iconX - 1 to iconX + 17.
		int iconX = originX + SLOT_OFFSET_X + SHUTTER_OFFSET_X;
		int iconY = originY + SLOT_OFFSET_Y + (bloodPumpAbilityIndex * SLOT_STEP) + SHUTTER_OFFSET_Y;
		int overlayX = iconX - SHUTTER_EXPAND_X;
		int overlayY = iconY - SHUTTER_EXPAND_Y;
		int overlayBottom = overlayY + SHUTTER_PIXEL_SIZE;
		// The fill grows upward from the bottom edge: a height of 14 puts the top at overlayY + 4,
		// and the max keeps it inside the 18-pixel square.
		int overlayTop = Math.max(overlayY, overlayBottom - overlayHeight);
		// Different fill color once no charge is left.
		int fillColor = state.currentCharges() <= 0 ? SHUTTER_COLOR_EMPTY : SHUTTER_COLOR;

		graphics.m_280509_(overlayX, overlayTop, overlayX + SHUTTER_PIXEL_SIZE, overlayBottom, fillColor);
	}

	private static void renderChargeCounter(final GuiGraphics graphics, final Minecraft mc, final int originX, final int originY, final BloodPumpClientStateUtil.State state,
			final int bloodPumpAbilityIndex) {
		// Negative values are floored at 0 for both the printed number and the color choice.
		int currentCharges = Math.max(0, state.currentCharges());
		int maxCharges = Math.max(0, state.maxCharges());
		// Counter sits in the slot before the pump's, or slot 0 when the pump is first; pump index
		// 3 gives slot 2 and slotY = originY + 3 + 44 + 3 = originY + 50.
		int counterSlotIndex = Math.max(0, bloodPumpAbilityIndex - 1);
		int slotX = originX + SLOT_OFFSET_X + COUNTER_OFFSET_X;
		int slotY = originY + SLOT_OFFSET_Y + (counterSlotIndex * SLOT_STEP) + COUNTER_OFFSET_Y;
		int textColor = resolveCounterColor(currentCharges, maxCharges);
		float scale = 0.75F;
		// Text height after the 0.75 scale, never below 1.
		int scaledTextHeight = Math.max(1, Math.round(mc.f_91062_.f_92710_ * scale));
		int drawX = COUNTER_PADDING_X;
		// Bottom-aligns the text in the 16-pixel slot: a font height of 9 scales to round(6.75) =
		// 7, giving drawY 9.
		int drawY = Math.max(0, SLOT_PIXEL_SIZE - scaledTextHeight);

		// The move to slotX/slotY and the 0.75 scale are applied to m_280168_ between the m_85836_
		// and m_85849_ calls, so drawX/drawY are local units inside that transform.
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(slotX, slotY, 0.0F);
		graphics.m_280168_().m_85841_(scale, scale, 1.0F);
		// Drawn one unit down and right in HUD_TEXT_SHADOW, then again in the count color, which
		// gives a shadow; only the current charges are printed.
		graphics.m_280056_(mc.f_91062_, Integer.toString(currentCharges), drawX + 1, drawY + 1, HUD_TEXT_SHADOW, false);
		graphics.m_280056_(mc.f_91062_, Integer.toString(currentCharges), drawX, drawY, textColor, false);
		graphics.m_280168_().m_85849_();
	}

	/**
	 * Three colors: none left, full (current at or above max), and partly charged.
	 */
	private static int resolveCounterColor(final int currentCharges, final int maxCharges) {
		if (currentCharges <= 0) {
			return 0xFFF87272;
		}
		if (currentCharges >= maxCharges) {
			return 0xFFF3E9DA;
		}
		return 0xFFFFD9B8;
	}

	@Nullable
	private static String resolveAbilityBarPositionName(final Minecraft mc) {
		Object rawPosition = PalladiumConfig.Client.ABILITY_BAR_POSITION.get();
		if (rawPosition == null) {
			return null;
		}

		String positionName = String.valueOf(rawPosition);
		// Top positions give null, hiding the overlay, while option f_92062_ is set.
		if ("TOP_LEFT".equals(positionName) || "TOP_RIGHT".equals(positionName)) {
			if (mc.f_91066_.f_92062_) {
				return null;
			}
		}
		else if (mc.f_91080_ instanceof ChatScreen) {
			// With a ChatScreen open, bottom positions are reported as their top counterparts, so
			// the origin is worked out as for a top bar; other values pass through unchanged.
			if ("BOTTOM_LEFT".equals(positionName)) {
				return "TOP_LEFT";
			}
			if ("BOTTOM_RIGHT".equals(positionName)) {
				return "TOP_RIGHT";
			}
		}
		return positionName;
	}

	@Nullable
	private static Object getSelectedAbilityList() {
		if (!ensurePalladiumReflection()) {
			return null;
		}
		try {
			// Called with a null receiver, as a static method; a reflective failure gives null and
			// the overlay is skipped.
			return abilityBarGetSelectedList.invoke(null);
		}
		catch (final ReflectiveOperationException ignored) {
			return null;
		}
	}

	private static boolean isSimpleList(final Object abilityList) {
		if (!ensurePalladiumReflection()) {
			return true;
		}
		try {
			return abilityListSimpleField.getBoolean(abilityList);
		}
		catch (final IllegalAccessException ignored) {
			return true;
		}
	}

	private static boolean isCyberwareList(final Object abilityList) {
		if (!ensurePalladiumReflection()) {
			return false;
		}
		try {
			// Compares getPower().getId() with the cyberware id; a null power or a reflective
			// failure counts as not cyberware.
			Object power = abilityListGetPower.invoke(abilityList);
			if (power == null) {
				return false;
			}
			Object id = powerGetId.invoke(power);
			return CYBERWARE_POWER_ID.equals(id);
		}
		catch (final ReflectiveOperationException ignored) {
			return false;
		}
	}

	/**
	 * Returns the pump's position among visible slots. Null entries and abilities that
	 * CyberwareAbilityBarLayout hides are skipped without advancing displayIndex, so the index
	 * matches the bar. Either blood_pump or cyberware_circulatory counts as the pump.
	 */
	private static int resolveBloodPumpAbilityIndex(final Object[] abilities, final int slotCount, final LocalPlayer player) {
		if (abilities == null) {
			// Without a list the fallback is 3, not clamped to any slot count.
			return CIRCULATORY_SLOT_INDEX;
		}

		int displayIndex = 0;
		for (int index = 0; index < abilities.length; index++) {
			Object ability = abilities[index];
			if (ability == null) {
				continue;
			}

			String abilityId = resolveAbilityId(ability);
			if (!CyberwareAbilityBarLayout.isCyberwareAbilityVisible(player, abilityId)) {
				continue;
			}
			if (BLOOD_PUMP_POINTER_ABILITY_ID.equals(abilityId) || BLOOD_PUMP_ABILITY_ID.equals(abilityId)) {
				return displayIndex;
			}
			displayIndex++;
		}
		// Not found: slot 3, clamped to the last visible slot, so 2 visible slots give 1.
		return slotCount > 0 ? Math.min(CIRCULATORY_SLOT_INDEX, slotCount - 1) : CIRCULATORY_SLOT_INDEX;
	}

	@Nullable
	private static Object[] resolveDisplayedAbilities(final Object abilityList) {
		if (!ensurePalladiumReflection()) {
			return null;
		}
		if (abilityListGetDisplayedAbilities == null) {
			return null;
		}
		try {
			Object rawDisplayedAbilities = abilityListGetDisplayedAbilities.invoke(abilityList);
			// Any result that isn't an Object[] counts as unavailable.
			return (rawDisplayedAbilities instanceof Object[] abilities) ? abilities : null;
		}
		catch (final ReflectiveOperationException ignored) {
			return null;
		}
	}

	private static int resolveVisibleSlotCount(@Nullable final Object[] abilities, final LocalPlayer player) {
		if (abilities == null) {
			// Default of 5 slots when the list is unknown; the count drives the bottom-anchored
			// origin Y.
			return 5;
		}
		int count = 0;
		for (Object ability : abilities) {
			if (ability == null) {
				continue;
			}
			if (CyberwareAbilityBarLayout.isCyberwareAbilityVisible(player, resolveAbilityId(ability))) {
				count++;
			}
		}
		// Zero visible abilities also falls back to 5.
		return count <= 0 ? 5 : count;
	}

	/**
	 * Prefers getReference().abilityId(), then the id field, and returns an empty string when both
	 * fail, so callers never receive null.
	 */
	private static String resolveAbilityId(final Object abilityInstance) {
		if (abilityInstanceGetReference != null && abilityReferenceGetAbilityId != null) {
			try {
				Object reference = abilityInstanceGetReference.invoke(abilityInstance);
				if (reference != null) {
					Object abilityId = abilityReferenceGetAbilityId.invoke(reference);
					if (abilityId != null) {
						return String.valueOf(abilityId);
					}
				}
			}
			catch (final ReflectiveOperationException ignored) {
				// Fall back to the direct field below.
			}
		}

		if (abilityInstanceIdField != null) {
			try {
				Object abilityId = abilityInstanceIdField.get(abilityInstance);
				return abilityId == null ? "" : String.valueOf(abilityId);
			}
			catch (final IllegalAccessException ignored) {
				return "";
			}
		}
		return "";
	}

	private static boolean ensurePalladiumReflection() {
		if (palladiumReflectionReady) {
			return true;
		}
		if (palladiumReflectionFailed) {
			return false;
		}
		try {
			// The five classes and the getSelectedList, simple, getPower and getId members are
			// required; getMethod and getField only find public members, and any failure here
			// marks reflection as failed for good.
			Class<?> rendererClass = Class.forName("net.threetag.palladium.client.screen.AbilityBarRenderer");
			Class<?> abilityListClass = Class.forName("net.threetag.palladium.client.screen.AbilityBarRenderer$AbilityList");
			Class<?> powerClass = Class.forName("net.threetag.palladium.power.Power");
			Class<?> abilityInstanceClass = Class.forName("net.threetag.palladium.power.ability.AbilityInstance");
			Class<?> abilityReferenceClass = Class.forName("net.threetag.palladium.power.ability.AbilityReference");
			abilityBarGetSelectedList = rendererClass.getMethod("getSelectedList");
			abilityListSimpleField = abilityListClass.getField("simple");
			abilityListGetPower = abilityListClass.getMethod("getPower");
			powerGetId = powerClass.getMethod("getId");
			// The remaining lookups are optional and fall back to null one by one;
			// resolveDisplayedAbilities and resolveAbilityId check for null before use.
			try {
				abilityListGetDisplayedAbilities = abilityListClass.getMethod("getDisplayedAbilities");
			}
			catch (final ReflectiveOperationException ignored) {
				abilityListGetDisplayedAbilities = null;
			}
			try {
				abilityInstanceGetReference = abilityInstanceClass.getMethod("getReference");
				abilityReferenceGetAbilityId = abilityReferenceClass.getMethod("abilityId");
			}
			catch (final ReflectiveOperationException ignored) {
				abilityInstanceGetReference = null;
				abilityReferenceGetAbilityId = null;
			}
			try {
				abilityInstanceIdField = abilityInstanceClass.getField("id");
			}
			catch (final ReflectiveOperationException ignored) {
				abilityInstanceIdField = null;
			}
			palladiumReflectionReady = true;
			return true;
		}
		catch (final ReflectiveOperationException ex) {
			palladiumReflectionFailed = true;
			return false;
		}
	}

	private static int resolveAbilityBarOriginX(final String positionName, final int guiWidth) {
		return switch (positionName) {
		// Right-side bars sit 4 pixels from the right edge: a width of 320 gives 320 - 24 - 4 =
		// 292; every other position uses x = 4.
		case "TOP_RIGHT", "BOTTOM_RIGHT" -> guiWidth - ABILITY_BAR_WIDTH - 4;
		default -> 4;
		};
	}

	private static int resolveAbilityBarOriginY(final String positionName, final int guiHeight, final int slotCount) {
		return switch (positionName) {
		case "TOP_LEFT", "TOP_RIGHT" -> 4;
		// Bottom bars sit 4 pixels above the bottom, with the bar height taken from the visible
		// slot count.
		default -> guiHeight - CyberwareAbilityBarLayout.abilityBarHeightForSlots(slotCount) - 4;
		};
	}
}
