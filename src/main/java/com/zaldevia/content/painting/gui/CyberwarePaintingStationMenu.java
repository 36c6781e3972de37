/*
 * Presents one station slot holding a single cyberware item beside the player's 36 inventory
 * slots, and lets callers apply or clear a paint profile on that item. One public constructor
 * reads a block position from a buffer and looks up the station; the other takes the block entity
 * directly. Both pass to the private constructor, which adds the station slot at index 0 and then
 * the player slots at 1 to 36. Edits change the stack in slot 0, store it back and send the menu's
 * changes. Closing the menu on the server then calls CyberwarePaintServerState.collectAndBroadcast
 * for that player.
 */
package com.zaldevia.content.painting.gui;

import com.zaldevia.content.painting.CyberwarePaintingStationBlockEntity;
import com.zaldevia.face.FaceCyberwareProfiles;
import com.zaldevia.paint.CyberwarePaintProfile;
import com.zaldevia.paint.CyberwarePaintRegistry;
import com.zaldevia.paint.CyberwarePaintServerState;
import com.zaldevia.registry.CyberpunkMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CyberwarePaintingStationMenu extends AbstractContainerMenu {
	public static final int PAINT_SLOT_INDEX = 0;
	public static final int PAINT_SLOT_X = 26;
	public static final int PAINT_SLOT_Y = 52;
	public static final int PLAYER_INVENTORY_LEFT = 84;
	public static final int PLAYER_INVENTORY_TOP = 224;
	public static final int PLAYER_HOTBAR_TOP = 282;
	/**
	 * Slot indices 1 to 36 hold the player's 27 main slots followed by the 9 hotbar slots. END is
	 * exclusive.
	 */
	private static final int PLAYER_INVENTORY_START = 1;
	private static final int PLAYER_INVENTORY_END = 37;

	private final Container stationContainer;

	public CyberwarePaintingStationMenu(final int containerId, final Inventory playerInventory, final FriendlyByteBuf data) {
		this(containerId, playerInventory, resolveContainer(playerInventory, data));
	}

	public CyberwarePaintingStationMenu(final int containerId, final Inventory playerInventory,
	                                    final CyberwarePaintingStationBlockEntity station) {
		this(containerId, playerInventory, (Container) station);
	}

	private CyberwarePaintingStationMenu(final int containerId, final Inventory playerInventory,
	                                     final Container stationContainer) {
		super((MenuType<?>) CyberpunkMenus.CYBERWARE_PAINTING_STATION.get(), containerId);
		this.stationContainer = stationContainer;

		this.m_38897_(new PaintableCyberwareSlot(this.stationContainer, PAINT_SLOT_INDEX, PAINT_SLOT_X, PAINT_SLOT_Y));
		this.addPlayerInventorySlots(playerInventory);
	}

	public ItemStack getPaintStack() {
		return this.stationContainer.m_8020_(PAINT_SLOT_INDEX);
	}

	public boolean applyPaintProfile(final CyberwarePaintProfile profile) {
		final ItemStack stack = this.getPaintStack();
		// Returns false for an empty slot, a null profile, an item with no registry entry, or a
		// profile whose isValidFor rejects that asset. Only after all of these pass is the stack
		// written.
		if (stack.m_41619_() || profile == null) {
			return false;
		}

		return CyberwarePaintRegistry.find(stack)
			.filter(profile::isValidFor)
			.map(asset -> {
				CyberwarePaintProfile.writeToStack(stack, profile);
				this.stationContainer.m_6836_(PAINT_SLOT_INDEX, stack);
				this.m_38946_();
				return true;
			})
			.orElse(false);
	}

	public boolean clearPaintProfile() {
		final ItemStack stack = this.getPaintStack();
		if (stack.m_41619_()) {
			return false;
		}

		// Unlike applyPaintProfile, there is no registry check here: any non-empty stack is
		// cleared and reported as true.
		CyberwarePaintProfile.clearFromStack(stack);
		this.stationContainer.m_6836_(PAINT_SLOT_INDEX, stack);
		this.m_38946_();
		return true;
	}

	@Override
	public boolean m_6875_(final Player player) {
		return this.stationContainer.m_6542_(player);
	}

	@Override
	public ItemStack m_7648_(final Player player, final int index) {
		final Slot source = this.f_38839_.get(index);
		if (!source.m_6657_()) {
			return ItemStack.f_41583_;
		}

		final ItemStack sourceStack = source.m_7993_();
		final ItemStack copy = sourceStack.m_41777_();

		// From the station slot, the item moves to the player slots, and the true flag makes the
		// search start at the hotbar end. From a player slot, it moves only into slot 0, and only
		// if isStationEditable accepts it. A failed move returns the empty stack.
		if (index == PAINT_SLOT_INDEX) {
			if (!this.m_38903_(sourceStack, PLAYER_INVENTORY_START, PLAYER_INVENTORY_END, true)) {
				return ItemStack.f_41583_;
			}
		} else {
			if (!isStationEditable(sourceStack)) {
				return ItemStack.f_41583_;
			}
			if (!this.m_38903_(sourceStack, PAINT_SLOT_INDEX, PAINT_SLOT_INDEX + 1, false)) {
				return ItemStack.f_41583_;
			}
		}

		// The copy taken before the move is what gets returned. The source slot is emptied or
		// marked changed depending on what remains in it.
		if (sourceStack.m_41619_()) {
			source.m_5852_(ItemStack.f_41583_);
		} else {
			source.m_6654_();
		}
		return copy;
	}

	@Override
	public void m_6877_(final Player player) {
		super.m_6877_(player);
		if (player instanceof ServerPlayer serverPlayer) {
			CyberwarePaintServerState.collectAndBroadcast(serverPlayer);
		}
	}

	private void addPlayerInventorySlots(final Inventory playerInventory) {
		for (int row = 0; row < 3; ++row) {
			for (int column = 0; column < 9; ++column) {
				// Main inventory indices start at 9. For example, row 1, column 2 gives slot 20 at
				// x = 84 + 36 = 120, y = 224 + 18 = 242. The hotbar row at 282 sits 4 pixels below
				// the last main row's 278.
				final int slot = column + row * 9 + 9;
				this.m_38897_(new Slot(playerInventory, slot, PLAYER_INVENTORY_LEFT + column * 18, PLAYER_INVENTORY_TOP + row * 18));
			}
		}

		for (int hotbar = 0; hotbar < 9; ++hotbar) {
			this.m_38897_(new Slot(playerInventory, hotbar, PLAYER_INVENTORY_LEFT + hotbar * 18, PLAYER_HOTBAR_TOP));
		}
	}

	private static Container resolveContainer(final Inventory playerInventory, final FriendlyByteBuf data) {
		// With no buffer, BlockPos.f_121853_ is looked up instead. If no station block entity is
		// found there, a blank one-slot container still gives slot 0 something to hold.
		final BlockPos pos = data == null ? BlockPos.f_121853_ : data.m_130135_();
		if (playerInventory.f_35978_.m_9236_().m_7702_(pos) instanceof CyberwarePaintingStationBlockEntity station) {
			return station;
		}
		return new SimpleContainer(1);
	}

	private final class PaintableCyberwareSlot extends Slot {
		private PaintableCyberwareSlot(final Container container, final int slot, final int x, final int y) {
			super(container, slot, x, y);
		}

		@Override
		public boolean m_5857_(final ItemStack stack) {
			return isStationEditable(stack);
		}

		@Override
		public int m_6641_() {
			// Caps the station slot at a single item.
			return 1;
		}
	}

	private static boolean isStationEditable(final ItemStack stack) {
		// Accepts items the paint registry marks as paintable, as well as items for which
		// FaceCyberwareProfiles finds a profile.
		return CyberwarePaintRegistry.isPaintable(stack) || FaceCyberwareProfiles.findByStack(stack) != null;
	}
}
