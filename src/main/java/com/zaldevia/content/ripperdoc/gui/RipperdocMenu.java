/*
 * Runs a container menu for installing cyberware, with 20 category-restricted cyberware slots
 * followed by the 36 player inventory slots. On open it rebuilds the slot contents from the saved
 * GUI stacks, fills any gaps from the player's persistent "cyberware" compound, and moves items
 * out of older slot layouts. Whenever the level flag f_46443_ is false, each click or shift-move
 * that touches a cyberware slot rewrites both persisted forms. It then diffs the power ids of a
 * CyberwareSnapshot taken before and after, runs superpower add/remove commands, recomputes
 * capacity and resyncs the HUD; closing the menu repeats this behind extra guards. Static entry
 * points reuse the same persisted data to reapply powers, record the tracked power list, and
 * collect drops on death.
 */
package com.zaldevia.content.ripperdoc.gui;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.config.ZaldeviaServerConfig;
import com.zaldevia.cyberware.CyberwareCapacityService;
import com.zaldevia.cyberware.CyberwareDefinitions;
import com.zaldevia.cyberware.CyberwareSyncService;
import com.zaldevia.cyberware.SkeletonCyberwareRuntime;
import com.zaldevia.registry.CyberpunkMenus;
import com.zaldevia.util.CyberwareDataUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The menu's state lives in two places: the cyberwareSlots container, and the owner's persistent
 * data under ROOT_TAG and KUBEJS_CYBERWARE_ROOT. Each sync writes the container into both, so the
 * container is the source of truth while the menu is open.
 */
public final class RipperdocMenu extends AbstractContainerMenu {
    /**
     * Cyberware slots take menu indices 0–19, and 20 is also where the player inventory range
     * starts in the shift-move logic.
     */
    public static final int CYBERWARE_SLOT_COUNT = 20;
    /**
     * The suppressor slot is skipped by the load-cost sum, and its stack count comes from the
     * stored dose count rather than being fixed at 1.
     */
    public static final int SUPPRESSOR_SLOT_INDEX = 19;
    /**
     * Caps the suppressor slot's stack size, and also clamps the stored dose count whenever it is
     * written or read.
     */
    public static final int SUPPRESSOR_MAX_STACK = 16;
    /**
     * Added to the power set whenever anything at all is installed, and removed again before the
     * tracked-power string is written.
     */
    private static final String BASE_CYBERWARE_POWER = "project_zaldevia:cyberware";
    /**
     * SAVED_MENU_ROOT_TAG and ROOT_TAG hold the same string, so the static death code and the
     * instance save/load code address the same compound.
     */
    public static final String SAVED_MENU_ROOT_TAG = "CyberpunkRipperdocGui";
    private static final String ROOT_TAG = "CyberpunkRipperdocGui";
    private static final String SLOT_PREFIX = "Slot";
    /**
     * Holds a comma-joined, sorted list of slot powers, which syncTrackedSlotPowers rewrites on
     * every sync and the death path resets to "".
     */
    private static final String TRACKED_SLOT_POWERS_KEY = "cyberware_granted_slot_powers";
    private static final String KUBEJS_CYBERWARE_ROOT = "cyberware";
    /**
     * The nested compound that maps "slot_<n>" keys to item ids, one per occupied cyberware slot.
     */
    private static final String KUBEJS_CYBERWARE_INSTALLED_PHYSICAL = "installed_physical";
    /**
     * The nested compound that maps body-slot names to a single item id, where each grouped slot
     * stores only its first non-empty id.
     */
    private static final String KUBEJS_CYBERWARE_INSTALLED_BODY_SLOTS = "installed_body_slots";
    /**
     * The nested compound that maps manual activation slot names to item ids, keyed by the name
     * CyberwareDefinitions returns.
     */
    private static final String KUBEJS_CYBERWARE_INSTALLED_ACTIVATION_SLOTS = "installed_activation_slots";
    private static final String KUBEJS_CYBERWARE_PHYSICAL_SLOT_PREFIX = "slot_";
    /**
     * The older nested compound mirroring os/arms/frontal_cortex/face/circulatory, which is still
     * read as a fallback when installed_components is absent.
     */
    private static final String KUBEJS_CYBERWARE_LEGACY_INSTALLED = "installed";
    /**
     * The integer dose count for the suppressor slot, removed whenever that slot is empty.
     */
    private static final String KUBEJS_CYBERWARE_SUPPRESSOR_DOSES = "suppressor_doses";
    private static final String CYBERWARE_CAPACITY_KEY = "max_capacity";
    private static final boolean RIPPERDOC_DEBUG_SYNC = false;

    /**
     * Slot groups are read in array order by firstNonEmpty, and hydration writes a single stored
     * id only into the first index of a group.
     */
    private static final int[] FRONTAL_CORTEX_SLOT_INDICES = new int[] {1, 2, 3};
    /**
     * The hand slots are 6 and 9, which are not adjacent; slot 9 was a skeleton slot in an older
     * layout (see moveLegacySkeletonSlotIfNeeded).
     */
    private static final int[] HAND_SLOT_INDICES = new int[] {6, 9};
    private static final int[] SKELETON_SLOT_INDICES = new int[] {7, 8};
    private static final int[] CIRCULATORY_SLOT_INDICES = new int[] {10, 11, 12};
    private static final int[] NERVOUS_SYSTEM_SLOT_INDICES = new int[] {13, 14};
    private static final int[] INTEGUMENTARY_SLOT_INDICES = new int[] {15, 16, 17};

    private final Player owner;
    private final Container cyberwareSlots;
    /**
     * Clamped to at least 1 when received through the DataSlot and when written to max_capacity,
     * so load checks never compare against 0.
     */
    private int maxCapacity;
    // Set once at open by reading the canonical KubeJS state.
    // Compared at close to decide whether to trigger the post-install FX.
    private final CyberwareSnapshot sessionStartSnapshot;
    /**
     * Set by any click or shift-move on a cyberware slot and never reset, so one touch is enough
     * to let close-time write an emptied menu.
     */
    private boolean userInteractedWithCyberwareSlots;

    /**
     * Each opening gets a fresh 20-slot SimpleContainer; its contents are rebuilt from persistent
     * data by loadFromPlayer rather than kept between openings.
     */
    public RipperdocMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, new SimpleContainer(CYBERWARE_SLOT_COUNT));
    }

    /**
     * Order matters: capacity is resolved before the DataSlot is registered, the session snapshot
     * is read before loadFromPlayer can change anything, and the slots are added last. Adding the
     * 20 cyberware slots before the inventory is what makes menu indices 0–19 match the container
     * indices.
     */
    private RipperdocMenu(int containerId, Inventory playerInventory, Container cyberwareSlots) {
        super(CyberpunkMenus.RIPPERDOC.get(), containerId);
        this.owner = playerInventory.f_35978_;
        this.cyberwareSlots = cyberwareSlots;
        this.maxCapacity = resolveCapacity();

        // The anonymous DataSlot mirrors maxCapacity, with the first override reporting the field
        // and the second storing an incoming value.
        this.m_38895_(new DataSlot() {
            @Override
            public int m_6501_() {
                return RipperdocMenu.this.maxCapacity;
            }

            @Override
            public void m_6422_(int value) {
                // An incoming 0 or a negative value becomes 1; for example, a received -3 is
                // stored as 1.
                RipperdocMenu.this.maxCapacity = Math.max(1, value);
            }
        });

        this.userInteractedWithCyberwareSlots = false;
        // Read straight from persisted data, before the container is filled, so the close-time FX
        // check compares against what was installed when the menu opened.
        this.sessionStartSnapshot = readKubeJsSnapshot();
        debug(
            "menu-init",
            "player=" + this.owner.m_6302_()
                + " session_start=" + this.sessionStartSnapshot.describe()
                + " root=" + this.owner.getPersistentData().m_128469_(ROOT_TAG)
                + " kubejs=" + this.owner.getPersistentData().m_128469_(KUBEJS_CYBERWARE_ROOT)
        );
        // Must run before the slots are added, because the slots wrap the same container that this
        // fills.
        loadFromPlayer();

        addCyberwareSlots();
        addPlayerInventorySlots(playerInventory);
    }

    /**
     * Menu index equals container index here, because the slots are added in container order 0
     * through 19; reordering these calls would break the index < CYBERWARE_SLOT_COUNT checks. The
     * x/y pairs place each slot in the screen layout.
     */
    private void addCyberwareSlots() {
        // Slot 0 is the OS slot; its acceptance rule also lets in any
        // "project_zaldevia:sandevistan_" id.
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 0, 206, 20, SlotCategory.OS));

        // Frontal cortex layout (up to 3 implants).
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 1, 34, 20, SlotCategory.FRONTAL_CORTEX));
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 2, 52, 20, SlotCategory.FRONTAL_CORTEX));
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 3, 70, 20, SlotCategory.FRONTAL_CORTEX));

        // Slot 4 is the face slot. On load, migrateFaceSlotToFrontalCortexIfNeeded moves a
        // frontal-cortex-tagged item out of it.
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 4, 206, 53, SlotCategory.FACE));
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 5, 52, 53, SlotCategory.ARMS));

        // The two hand slots are 6 and 9, placed at x 197 and 215 on the same row.
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 6, 197, 86, SlotCategory.HANDS));
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 7, 43, 86, SlotCategory.SKELETON));
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 8, 61, 86, SlotCategory.SKELETON));
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 9, 215, 86, SlotCategory.HANDS));

        // circulatory = slots 10,11,12
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 10, 188, 119, SlotCategory.CIRCULATORY_SYSTEM));
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 11, 206, 119, SlotCategory.CIRCULATORY_SYSTEM));
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 12, 224, 119, SlotCategory.CIRCULATORY_SYSTEM));

        // nervous = slots 13,14
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 13, 43, 119, SlotCategory.NERVOUS_SYSTEM));
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 14, 61, 119, SlotCategory.NERVOUS_SYSTEM));

        // integumentary = slots 15,16,17
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 15, 34, 152, SlotCategory.INTEGUMENTARY_SYSTEM));
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 16, 52, 152, SlotCategory.INTEGUMENTARY_SYSTEM));
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 17, 70, 152, SlotCategory.INTEGUMENTARY_SYSTEM));

        // legs = slot 18
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 18, 206, 152, SlotCategory.LEGS));

        // supressors = slot 19
        this.m_38897_(new CyberwareSlot(this.cyberwareSlots, 19, 252, 20, SlotCategory.SUPRESORS));
    }

    /**
     * Adds 27 main-inventory slots and then 9 hotbar slots, so the player inventory occupies menu
     * indices 20–55.
     */
    private void addPlayerInventorySlots(Inventory playerInventory) {
        int inventoryYOffset = 8;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main rows use inventory indices 9–35; for example, row 1, column 2 gives 2 + 9 +
                // 9 = 20, at x = 62 + 36 = 98 and y = 176 + 18 + 8 = 202.
                int slot = column + row * 9 + 9;
                int x = 62 + column * 18;
                int y = 176 + row * 18 + inventoryYOffset;
                this.m_38897_(new Slot(playerInventory, slot, x, y));
            }
        }

        for (int hotbar = 0; hotbar < 9; hotbar++) {
            // Hotbar slots use inventory indices 0–8 on a fixed row at y 242, for example hotbar 3
            // at x = 62 + 54 = 116.
            this.m_38897_(new Slot(playerInventory, hotbar, 62 + hotbar * 18, 242));
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot source = this.f_38839_.get(index);
        if (!source.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        ItemStack copy = sourceStack.m_41777_();

        int playerInventoryStart = CYBERWARE_SLOT_COUNT;
        // 20 + 36 = 56, the exclusive end of the player inventory range.
        int playerInventoryEnd = playerInventoryStart + 36;
        boolean touchedCyberwareSlots = false;

        // Shift+click from cyberware slots counts as explicit interaction with cyberware state.
        // This allows empty state to be accepted at close-time when it was user-driven.
        if (index < CYBERWARE_SLOT_COUNT) {
            this.userInteractedWithCyberwareSlots = true;
            touchedCyberwareSlots = true;
        }

        if (index < CYBERWARE_SLOT_COUNT) {
            // When this move fails, the method returns before touching the source slot or syncing,
            // so persisted state is unchanged.
            if (!this.m_38903_(sourceStack, playerInventoryStart, playerInventoryEnd, true)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(sourceStack, 0, CYBERWARE_SLOT_COUNT, false)) {
            return ItemStack.f_41583_;
        } else {
            this.userInteractedWithCyberwareSlots = true;
            touchedCyberwareSlots = true;
        }

        // A fully moved stack leaves the source slot set to empty; a partial move only calls
        // m_6654_ on the slot.
        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }
        // Shift+click between player inventory and cyberware slots applies runtime power changes
        // immediately instead of waiting for the menu to close.
        if (touchedCyberwareSlots && !player.m_9236_().f_46443_) {
            debug(
                "quick-move-sync",
                "player=" + this.owner.m_6302_()
                    + " slot=" + index
                    + " moved=" + itemIdOrEmpty(copy)
                    + " slots=" + slotSnapshot()
            );
            syncRuntimeFromMenuState();
        }
        // Returns the pre-move copy, not the remaining source stack.
        return copy;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        if (!player.m_9236_().f_46443_) {
            // While death/respawn protection is active for this player's UUID, nothing is written
            // and no commands run.
            if (this.owner instanceof ServerPlayer sp
                    && ZaldeviaMod.isDeathRespawnProtected(sp.m_20148_())) {
                debug("menu-close-guard",
                    "player=" + this.owner.m_6302_()
                        + " reason=respawn-write-protection-active");
                return;
            }

            // Because click and shift-move syncs already rewrote persisted data during the
            // session, this snapshot often equals the menu state, and the diff at close is then
            // only the re-add loop.
            CyberwareSnapshot before = readKubeJsSnapshot();
            boolean menuHasAnyInstalled = hasAnyInstalledInMenuSlots();
            boolean beforeHadAnyInstalled = !before.toPowerIds().isEmpty();

            // Empty snapshot without explicit interaction is treated as malformed/stale menu state,
            // not as user intent to uninstall all cyberware.
            if (!this.userInteractedWithCyberwareSlots && !menuHasAnyInstalled && beforeHadAnyInstalled) {
                debug(
                    "menu-close-guard",
                    "player=" + this.owner.m_6302_()
                        + " reason=prevent-empty-overwrite-without-interaction"
                        + " slots=" + slotSnapshot()
                        + " before=" + before.toPowerIds()
                );
                return;
            }

            debug(
                "menu-close",
                "player=" + this.owner.m_6302_()
                    + " before_snapshot=" + before.describe()
                    + " slots=" + slotSnapshot()
                    + " root=" + this.owner.getPersistentData().m_128469_(ROOT_TAG)
                    + " kubejs=" + this.owner.getPersistentData().m_128469_(KUBEJS_CYBERWARE_ROOT)
                    + " interacted=" + this.userInteractedWithCyberwareSlots
            );
            // The GUI stacks are saved first and the canonical compound second, both from the same
            // container state.
            saveToPlayer();
            // Single write path to KubeJS canonical state.
            CyberwareSnapshot after = syncToKubeJsPersistentData();
            // The tracked-power string is rewritten from the freshly written state before any
            // commands run.
            syncTrackedSlotPowers(this.owner, after);
            debug(
                "menu-close-after-sync",
                "player=" + this.owner.m_6302_()
                    + " after_snapshot=" + after.describe()
                    + " root=" + this.owner.getPersistentData().m_128469_(ROOT_TAG)
                    + " kubejs=" + this.owner.getPersistentData().m_128469_(KUBEJS_CYBERWARE_ROOT)
            );
            applyPowerDiff(before, after, true);
            // Capacity and mirrors are recalculated from canonical KubeJS state.
            if (this.owner instanceof ServerPlayer serverPlayer) {
                this.maxCapacity = CyberwareCapacityService.recomputeAndPersist(serverPlayer);
                syncToKubeJsPersistentData();
                CyberwareSyncService.syncInstalledStateAndHud(serverPlayer);
            }

            // Optional lightweight FX trigger when installed state changes.
            if (shouldTriggerRipperdocPostFx(this.sessionStartSnapshot, after) && this.owner instanceof ServerPlayer serverPlayer) {
                ZaldeviaMod.triggerRipperdocPostFx(serverPlayer);
            }
        }
    }

    @Override
    public void m_150399_(int slotId, int dragType, ClickType clickType, Player player) {
        boolean touchedCyberwareSlot = slotId >= 0 && slotId < CYBERWARE_SLOT_COUNT;
        if (slotId >= 0 && slotId < CYBERWARE_SLOT_COUNT) {
            this.userInteractedWithCyberwareSlots = true;
            debug("slot-click", "player=" + this.owner.m_6302_() + " slot=" + slotId + " drag=" + dragType + " click=" + clickType);
        }
        super.m_150399_(slotId, dragType, clickType, player);
        // Cyberware slot changes should take effect immediately for powers/HUD,
        // not only when the Ripperdoc menu is closed.
        if (touchedCyberwareSlot && !player.m_9236_().f_46443_) {
            // Syncs after the parent click has changed the container, and only when f_46443_ is
            // false.
            syncRuntimeFromMenuState();
        }
    }

    /**
     * The suppressor slot is excluded from this count, so it can differ from the sum of all 20
     * slots.
     */
    public int getUsedCapacity() {
        return computeCurrentLoadCost();
    }

    public int getMaxCapacity() {
        return this.maxCapacity;
    }

    @Override
    public void m_38946_() {
        if (!this.owner.m_9236_().f_46443_) {
            this.maxCapacity = resolveCapacity();
        }
        super.m_38946_();
    }

    /**
     * For a ServerPlayer this delegates to CyberwareCapacityService, which also persists the
     * value. Otherwise max_capacity is read from the cyberware compound, and a missing compound or
     * key yields 0, which is clamped to 1.
     */
    private int resolveCapacity() {
        if (this.owner instanceof ServerPlayer serverPlayer) {
            return CyberwareCapacityService.recomputeAndPersist(serverPlayer);
        }
        CompoundTag persistent = owner.getPersistentData();
        CompoundTag cyberware = persistent.m_128425_(KUBEJS_CYBERWARE_ROOT, 10)
            ? persistent.m_128469_(KUBEJS_CYBERWARE_ROOT)
            : new CompoundTag();
        return Math.max(1, cyberware.m_128451_(CYBERWARE_CAPACITY_KEY));
    }

    /**
     * Saved GUI stacks are placed first, keeping their full NBT and counts. KubeJS-state hydration
     * then fills only the slots left empty, and the two migrations run last so they see the final
     * merged contents.
     */
    private void loadFromPlayer() {
        CompoundTag root = owner.getPersistentData().m_128469_(ROOT_TAG);
        for (int i = 0; i < CYBERWARE_SLOT_COUNT; i++) {
            String key = SLOT_PREFIX + i;
            // A slot key that is absent or fails the type check leaves that container slot
            // untouched.
            if (root.m_128425_(key, 10)) {
                cyberwareSlots.m_6836_(i, ItemStack.m_41712_(root.m_128469_(key)));
            }
        }
        // Fill remaining empty slots from the KubeJS cyberware state.
        hydrateSlotsFromKubeJsPersistent();
        migrateFaceSlotToFrontalCortexIfNeeded();
        migrateLegacyLayoutIfNeeded();
        debug(
            "load-player",
            "player=" + this.owner.m_6302_()
                + " slots=" + slotSnapshot()
                + " root=" + root
                + " kubejs=" + owner.getPersistentData().m_128469_(KUBEJS_CYBERWARE_ROOT)
        );
    }

    /**
     * Sources are applied in priority order: installed_physical, then installed_os, body slots,
     * and finally components or legacy installed. Every write goes through
     * setSlotFromItemIdIfEmpty, so the first source to fill a slot wins and later ones are ignored
     * for it.
     */
    private void hydrateSlotsFromKubeJsPersistent() {
        CompoundTag persistent = owner.getPersistentData();
        if (!persistent.m_128425_(KUBEJS_CYBERWARE_ROOT, 10)) {
            return;
        }

        CompoundTag cyberware = persistent.m_128469_(KUBEJS_CYBERWARE_ROOT);
        if (cyberware.m_128425_(KUBEJS_CYBERWARE_INSTALLED_PHYSICAL, 10)) {
            CompoundTag physical = cyberware.m_128469_(KUBEJS_CYBERWARE_INSTALLED_PHYSICAL);
            for (int slot = 0; slot < CYBERWARE_SLOT_COUNT; slot++) {
                String slotKey = KUBEJS_CYBERWARE_PHYSICAL_SLOT_PREFIX + slot;
                // A "slot_<n>" key takes precedence; the bare numeric key is read only when the
                // prefixed key fails the check.
                if (physical.m_128425_(slotKey, 8)) {
                    setSlotFromItemIdIfEmpty(slot, physical.m_128461_(slotKey));
                    continue;
                }
                // Backward compatible numeric slot keys.
                String numericKey = String.valueOf(slot);
                if (physical.m_128425_(numericKey, 8)) {
                    setSlotFromItemIdIfEmpty(slot, physical.m_128461_(numericKey));
                }
            }
        }

        if (cyberware.m_128425_("installed_os", 8)) {
            setSlotFromItemIdIfEmpty(0, cyberware.m_128461_("installed_os"));
        }

        // Single body slots fill their one index directly; grouped ones fill only the group's
        // first index, and only when the whole group is empty.
        if (cyberware.m_128425_(KUBEJS_CYBERWARE_INSTALLED_BODY_SLOTS, 10)) {
            CompoundTag bodySlots = cyberware.m_128469_(KUBEJS_CYBERWARE_INSTALLED_BODY_SLOTS);
            hydrateBodySlotIfEmpty(bodySlots, "os", 0);
            hydrateGroupedBodySlotIfEmpty(bodySlots, "frontal_cortex", FRONTAL_CORTEX_SLOT_INDICES);
            hydrateBodySlotIfEmpty(bodySlots, "face", 4);
            hydrateBodySlotIfEmpty(bodySlots, "arms", 5);
            hydrateGroupedBodySlotIfEmpty(bodySlots, "hands", HAND_SLOT_INDICES);
            hydrateGroupedBodySlotIfEmpty(bodySlots, "skeleton", SKELETON_SLOT_INDICES);
            hydrateGroupedBodySlotIfEmpty(bodySlots, "circulatory_system", CIRCULATORY_SLOT_INDICES);
            hydrateGroupedBodySlotIfEmpty(bodySlots, "nervous_system", NERVOUS_SYSTEM_SLOT_INDICES);
            hydrateGroupedBodySlotIfEmpty(bodySlots, "integumentary_system", INTEGUMENTARY_SLOT_INDICES);
            hydrateBodySlotIfEmpty(bodySlots, "legs", 18);
            hydrateBodySlotIfEmpty(bodySlots, "supresors", SUPPRESSOR_SLOT_INDEX);
        }

        // Compatibility: keep reading components as a fallback source.
        CompoundTag components = null;
        if (cyberware.m_128425_("installed_components", 10)) {
            components = cyberware.m_128469_("installed_components");
        } else if (cyberware.m_128425_(KUBEJS_CYBERWARE_LEGACY_INSTALLED, 10)) {
            // Legacy compatibility: older state could live inside cyberware.installed.
            components = cyberware.m_128469_(KUBEJS_CYBERWARE_LEGACY_INSTALLED);
            // The legacy OS value is used only when there is no separate installed_os entry.
            if (!cyberware.m_128425_("installed_os", 8)) {
                setSlotFromItemIdIfEmpty(0, components.m_128461_("os"));
            }
        }
        if (components != null) {
            setSlotFromItemIdIfEmpty(5, components.m_128461_("arms"));
            String face = components.m_128461_("face");
            String frontalCortex = components.m_128461_("frontal_cortex");
            // An axolotl stored under face with no frontal_cortex value is treated as frontal
            // cortex: with face = "project_zaldevia:axolotl" and frontal_cortex blank, it goes to
            // slot 1 and slot 4 stays untouched.
            if (frontalCortex.isBlank() && "project_zaldevia:axolotl".equals(face)) {
                frontalCortex = face;
            }
            // The component value is placed only when slots 1–3 are all empty, so it never adds a
            // second frontal implant next to an existing one.
            if (firstNonEmpty(FRONTAL_CORTEX_SLOT_INDICES).isEmpty()) {
                setSlotFromItemIdIfEmpty(1, frontalCortex);
            }
            if (!"project_zaldevia:axolotl".equals(face)) {
                setSlotFromItemIdIfEmpty(4, face);
            }
            // The same rule applies to circulatory: slot 10 is filled from components only if
            // slots 10–12 are empty.
            if (firstNonEmpty(CIRCULATORY_SLOT_INDICES).isEmpty()) {
                setSlotFromItemIdIfEmpty(10, components.m_128461_("circulatory"));
            }
        }
        debug(
            "hydrate-kubejs",
            "player=" + this.owner.m_6302_()
                + " body_slots=" + (cyberware.m_128425_(KUBEJS_CYBERWARE_INSTALLED_BODY_SLOTS, 10)
                    ? cyberware.m_128469_(KUBEJS_CYBERWARE_INSTALLED_BODY_SLOTS)
                    : "<ABSENT>")
                + " components=" + (components == null ? "<ABSENT>" : components)
        );
    }

    /**
     * Hydration never overwrites an occupied slot; this check is what gives earlier sources
     * priority.
     */
    private void setSlotFromItemIdIfEmpty(int slot, String itemId) {
        if (!this.cyberwareSlots.m_8020_(slot).m_41619_()) {
            return;
        }
        setSlotFromItemId(slot, itemId);
    }

    private void setSlotFromItemId(int slot, String itemId) {
        // Ids go through CyberwareDataUtil.normalizeItemId first, and a blank result places
        // nothing.
        String normalizedItemId = CyberwareDataUtil.normalizeItemId(itemId);
        if (normalizedItemId.isBlank()) {
            return;
        }

        // An id that fails to parse comes back as null and is skipped instead of throwing.
        ResourceLocation id = ResourceLocation.m_135820_(normalizedItemId);
        if (id == null) {
            debug("hydrate-skip", "invalid-id slot=" + slot + " itemId=" + itemId + " normalized=" + normalizedItemId);
            return;
        }

        // Unknown ids resolve to Items.f_41852_, which is rejected here along with null.
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || item == Items.f_41852_) {
            debug("hydrate-skip", "missing-item slot=" + slot + " itemId=" + itemId + " normalized=" + normalizedItemId);
            return;
        }

        // A suppressor stack size comes from suppressor_doses clamped to 1–16; for example, stored
        // 40 gives 16, and a missing key (0) gives 1. Every other slot gets a count of 1.
        int count = slot == SUPPRESSOR_SLOT_INDEX
            ? readCanonicalSuppressorDoses(this.owner.getPersistentData().m_128469_(KUBEJS_CYBERWARE_ROOT))
            : 1;
        this.cyberwareSlots.m_6836_(slot, new ItemStack(item, count));
        debug("hydrate-slot", "slot=" + slot + " itemId=" + normalizedItemId);
    }

    /**
     * Does nothing when the body slot key is absent or fails the type check.
     */
    private void hydrateBodySlotIfEmpty(CompoundTag bodySlots, String bodySlot, int slotIndex) {
        if (bodySlots == null || !bodySlots.m_128425_(bodySlot, 8)) {
            return;
        }
        setSlotFromItemIdIfEmpty(slotIndex, bodySlots.m_128461_(bodySlot));
    }

    /**
     * An empty or null index list is a no-op; otherwise only slotIndexes[0] can be filled.
     */
    private void hydrateGroupedBodySlotIfEmpty(CompoundTag bodySlots, String bodySlot, int... slotIndexes) {
        if (slotIndexes == null || slotIndexes.length == 0) {
            return;
        }
        if (!firstNonEmpty(slotIndexes).isEmpty()) {
            return;
        }
        hydrateBodySlotIfEmpty(bodySlots, bodySlot, slotIndexes[0]);
    }

    /**
     * Runs only when all frontal cortex slots 1–3 are empty and slot 4 holds an item tagged
     * cyberware/frontal_cortex; that item is copied into slot 1 and slot 4 is cleared.
     */
    private void migrateFaceSlotToFrontalCortexIfNeeded() {
        if (!this.cyberwareSlots.m_8020_(1).m_41619_()
            || !this.cyberwareSlots.m_8020_(2).m_41619_()
            || !this.cyberwareSlots.m_8020_(3).m_41619_()) {
            return;
        }

        ItemStack legacyFaceStack = this.cyberwareSlots.m_8020_(4);
        if (legacyFaceStack.m_41619_() || !legacyFaceStack.m_204117_(SlotCategory.FRONTAL_CORTEX.tag)) {
            return;
        }

        this.cyberwareSlots.m_6836_(1, legacyFaceStack.m_41777_());
        this.cyberwareSlots.m_6836_(4, ItemStack.f_41583_);
        debug("migrate-face-to-frontal", "itemId=" + itemIdOrEmpty(legacyFaceStack));
    }

    private void migrateLegacyLayoutIfNeeded() {
        // Circulatory runs before skeleton; the two touch disjoint source and target slots, so the
        // order does not change the result.
        moveLegacyCirculatorySlotsIfNeeded();
        moveLegacySkeletonSlotIfNeeded();
    }

    private void moveLegacyCirculatorySlotsIfNeeded() {
        // Move circulatory implants left in slots 13 and 14 into the circulatory slots.
        moveLegacySlotIfCategoryMatches(13, CIRCULATORY_SLOT_INDICES, SlotCategory.CIRCULATORY_SYSTEM, "migrate-circulatory-layout");
        moveLegacySlotIfCategoryMatches(14, CIRCULATORY_SLOT_INDICES, SlotCategory.CIRCULATORY_SYSTEM, "migrate-circulatory-layout");
    }

    private void moveLegacySkeletonSlotIfNeeded() {
        // Move a skeleton implant left in slot 9 to the first available skeleton slot.
        moveLegacySlotIfCategoryMatches(9, SKELETON_SLOT_INDICES, SlotCategory.SKELETON, "migrate-skeleton-layout");
    }

    /**
     * Moves a copy of the source stack into the first empty target and clears the source. The move
     * is skipped when the source is empty or lacks the category tag.
     */
    private void moveLegacySlotIfCategoryMatches(int sourceSlot, int[] targetSlots, SlotCategory category, String debugPhase) {
        ItemStack source = this.cyberwareSlots.m_8020_(sourceSlot);
        if (source.m_41619_() || !source.m_204117_(category.tag)) {
            return;
        }

        // Returns -1 when every target slot is occupied.
        int target = firstEmptySlot(targetSlots);
        if (target < 0) {
            // Keep item in place if there is no free target slot.
            return;
        }

        this.cyberwareSlots.m_6836_(target, source.m_41777_());
        this.cyberwareSlots.m_6836_(sourceSlot, ItemStack.f_41583_);
        debug(debugPhase, "from=" + sourceSlot + " to=" + target + " itemId=" + itemIdOrEmpty(source));
    }

    /**
     * Replaces the whole ROOT_TAG compound with a new one built from the container. Empty slots
     * write no key, so removed implants disappear from the saved GUI state. Blocked while respawn
     * protection is active.
     */
    private void saveToPlayer() {
        if (this.owner instanceof ServerPlayer sp
                && ZaldeviaMod.isDeathRespawnProtected(sp.m_20148_())) {
            ZaldeviaMod.LOGGER.warn(
                    "[Zaldevia] saveToPlayer() BLOCKED by respawn protection for {}",
                    this.owner.m_6302_());
            return;
        }
        CompoundTag root = new CompoundTag();
        for (int i = 0; i < CYBERWARE_SLOT_COUNT; i++) {
            ItemStack stack = this.cyberwareSlots.m_8020_(i);
            if (!stack.m_41619_()) {
                // Each stack is stored with its full NBT and count under "Slot<n>", which is what
                // loadFromPlayer and collectSavedMenuDrops read back.
                root.m_128365_(SLOT_PREFIX + i, stack.m_41739_(new CompoundTag()));
            }
        }
        ZaldeviaMod.LOGGER.debug(
                "[Zaldevia] saveToPlayer() writing GUI for {} \u2014 keys={}",
                this.owner.m_6302_(),
                root.m_128431_());
        this.owner.getPersistentData().m_128365_(ROOT_TAG, root);
    }

    /**
     * Reuses the existing cyberware compound so that keys this method does not own survive. Each
     * derived section (physical, body slots, activation slots, doses, legacy installed) is rebuilt
     * from the container, and any section that comes out empty is removed. Returns a snapshot of
     * the written compound.
     */
    private CyberwareSnapshot syncToKubeJsPersistentData() {
        if (this.owner instanceof ServerPlayer sp
                && ZaldeviaMod.isDeathRespawnProtected(sp.m_20148_())) {
            ZaldeviaMod.LOGGER.warn(
                    "[Zaldevia] syncToKubeJsPersistentData() BLOCKED by respawn protection for {}",
                    this.owner.m_6302_());
            // While blocked, this returns the current persisted snapshot, so a before/after diff
            // built from it shows no change.
            return readKubeJsSnapshot();
        }
        CompoundTag persistent = this.owner.getPersistentData();
        CompoundTag cyberware = persistent.m_128425_(KUBEJS_CYBERWARE_ROOT, 10)
            ? persistent.m_128469_(KUBEJS_CYBERWARE_ROOT)
            : new CompoundTag();

        String osId = itemIdOrEmpty(this.cyberwareSlots.m_8020_(0));
        if (!osId.isEmpty()) {
            cyberware.m_128359_("installed_os", osId);
        } else {
            cyberware.m_128473_("installed_os");
        }

        // Canonical physical truth kept for compatibility.
        CompoundTag physical = new CompoundTag();
        for (int slot = 0; slot < CYBERWARE_SLOT_COUNT; slot++) {
            String id = itemIdOrEmpty(this.cyberwareSlots.m_8020_(slot));
            if (!id.isEmpty()) {
                physical.m_128359_(KUBEJS_CYBERWARE_PHYSICAL_SLOT_PREFIX + slot, id);
            }
        }
        if (physical.m_128431_().isEmpty()) {
            cyberware.m_128473_(KUBEJS_CYBERWARE_INSTALLED_PHYSICAL);
        } else {
            cyberware.m_128365_(KUBEJS_CYBERWARE_INSTALLED_PHYSICAL, physical);
        }

        // Compatibility mirror retained for legacy/bridges.
        CompoundTag components = new CompoundTag();
        putIfPresent(components, "arms", itemIdOrEmpty(this.cyberwareSlots.m_8020_(5)));
        String frontalCortex = firstNonEmpty(FRONTAL_CORTEX_SLOT_INDICES);
        String face = itemIdOrEmpty(this.cyberwareSlots.m_8020_(4));
        // Mirrors the axolotl rule from hydration: with slots 1–3 empty and an axolotl in slot 4,
        // it is recorded as frontal_cortex and face is left blank.
        if (frontalCortex.isEmpty() && "project_zaldevia:axolotl".equals(face)) {
            frontalCortex = face;
            face = "";
        }
        putIfPresent(components, "frontal_cortex", frontalCortex);
        putIfPresent(components, "face", face);
        String circulatory = firstNonEmpty(CIRCULATORY_SLOT_INDICES);
        putIfPresent(components, "circulatory", circulatory);
        cyberware.m_128365_("installed_components", components);

        // Each group collapses to its first non-empty id; with implants in both hand slots 6 and
        // 9, only slot 6's id is stored under "hands".
        CompoundTag bodySlots = new CompoundTag();
        putIfPresent(bodySlots, "os", osId);
        putIfPresent(bodySlots, "supresors", itemIdOrEmpty(this.cyberwareSlots.m_8020_(SUPPRESSOR_SLOT_INDEX)));
        putIfPresent(bodySlots, "frontal_cortex", frontalCortex);
        putIfPresent(bodySlots, "arms", components.m_128461_("arms"));
        putIfPresent(bodySlots, "face", face);
        putIfPresent(bodySlots, "hands", firstNonEmpty(HAND_SLOT_INDICES));
        putIfPresent(bodySlots, "skeleton", firstNonEmpty(SKELETON_SLOT_INDICES));
        putIfPresent(bodySlots, "nervous_system", firstNonEmpty(NERVOUS_SYSTEM_SLOT_INDICES));
        putIfPresent(bodySlots, "circulatory_system", circulatory);
        putIfPresent(bodySlots, "integumentary_system", firstNonEmpty(INTEGUMENTARY_SLOT_INDICES));
        putIfPresent(bodySlots, "legs", itemIdOrEmpty(this.cyberwareSlots.m_8020_(18)));
        if (bodySlots.m_128431_().isEmpty()) {
            cyberware.m_128473_(KUBEJS_CYBERWARE_INSTALLED_BODY_SLOTS);
        } else {
            cyberware.m_128365_(KUBEJS_CYBERWARE_INSTALLED_BODY_SLOTS, bodySlots);
        }

        // Only ids for which CyberwareDefinitions returns a manual activation slot are written,
        // keyed by that slot name; if two ids map to the same name, the later call wins.
        CompoundTag activationSlots = new CompoundTag();
        putActivationSlotIfManual(activationSlots, osId);
        putActivationSlotIfManual(activationSlots, components.m_128461_("arms"));
        putActivationSlotIfManual(activationSlots, face);
        putActivationSlotIfManual(activationSlots, circulatory);
        putActivationSlotIfManual(activationSlots, itemIdOrEmpty(this.cyberwareSlots.m_8020_(SUPPRESSOR_SLOT_INDEX)));
        if (activationSlots.m_128431_().isEmpty()) {
            cyberware.m_128473_(KUBEJS_CYBERWARE_INSTALLED_ACTIVATION_SLOTS);
        } else {
            cyberware.m_128365_(KUBEJS_CYBERWARE_INSTALLED_ACTIVATION_SLOTS, activationSlots);
        }

        // Doses are the suppressor stack count clamped to 1–16, so a stack of 5 stores 5.
        ItemStack suppressorStack = this.cyberwareSlots.m_8020_(SUPPRESSOR_SLOT_INDEX);
        if (!suppressorStack.m_41619_()) {
            cyberware.m_128405_(
                KUBEJS_CYBERWARE_SUPPRESSOR_DOSES,
                Math.max(1, Math.min(SUPPRESSOR_MAX_STACK, suppressorStack.m_41613_()))
            );
        } else {
            cyberware.m_128473_(KUBEJS_CYBERWARE_SUPPRESSOR_DOSES);
        }

        // Rebuilt from the components mirror plus the OS, so it is the same data as
        // installed_components with "os" added.
        CompoundTag legacyInstalled = new CompoundTag();
        putIfPresent(legacyInstalled, "os", osId);
        putIfPresent(legacyInstalled, "arms", components.m_128461_("arms"));
        putIfPresent(legacyInstalled, "frontal_cortex", components.m_128461_("frontal_cortex"));
        putIfPresent(legacyInstalled, "face", components.m_128461_("face"));
        putIfPresent(legacyInstalled, "circulatory", components.m_128461_("circulatory"));
        if (legacyInstalled.m_128431_().isEmpty()) {
            cyberware.m_128473_(KUBEJS_CYBERWARE_LEGACY_INSTALLED);
        } else {
            cyberware.m_128365_(KUBEJS_CYBERWARE_LEGACY_INSTALLED, legacyInstalled);
        }
        debug(
            "sync-components",
            "player=" + this.owner.m_6302_()
                + " os=" + osId
                + " arms=" + components.m_128461_("arms")
                + " frontal_cortex=" + components.m_128461_("frontal_cortex")
                + " face=" + components.m_128461_("face")
                + " circulatory=" + components.m_128461_("circulatory")
                + " body_slots=" + bodySlots
                + " activation_slots=" + activationSlots
                + " legacy_installed=" + legacyInstalled
                + " slots=" + slotSnapshot()
        );

        // current_load excludes the suppressor slot. max_capacity takes the field's current value;
        // callers recompute capacity afterwards and call this again so the stored maximum catches
        // up.
        int currentLoad = computeCurrentLoadCost();
        cyberware.m_128405_("current_load", currentLoad);
        cyberware.m_128405_(CYBERWARE_CAPACITY_KEY, Math.max(1, this.maxCapacity));
        persistent.m_128365_(KUBEJS_CYBERWARE_ROOT, cyberware);
        debug(
            "sync-persistent",
            "player=" + this.owner.m_6302_()
                + " cyberware=" + cyberware
        );
        // The snapshot is built from the compound just written, so it reflects the container
        // contents.
        return CyberwareSnapshot.fromTag(cyberware);
    }

    /**
     * The same sequence as the close path, minus the empty-overwrite guard and the FX trigger. It
     * is skipped when f_46443_ is set or respawn protection is active.
     */
    private void syncRuntimeFromMenuState() {
        if (this.owner.m_9236_().f_46443_) {
            return;
        }

        if (this.owner instanceof ServerPlayer sp
                && ZaldeviaMod.isDeathRespawnProtected(sp.m_20148_())) {
            return;
        }

        CyberwareSnapshot before = readKubeJsSnapshot();
        debug(
            "runtime-sync-start",
            "player=" + this.owner.m_6302_()
                + " before_snapshot=" + before.describe()
                + " slots=" + slotSnapshot()
                + " root=" + this.owner.getPersistentData().m_128469_(ROOT_TAG)
                + " kubejs=" + this.owner.getPersistentData().m_128469_(KUBEJS_CYBERWARE_ROOT)
        );

        // Keep persistent state and powers in sync while the GUI is still open.
        // Without this, shift-click inventory <-> cyberware only affects power activation on close.
        saveToPlayer();
        CyberwareSnapshot after = syncToKubeJsPersistentData();
        syncTrackedSlotPowers(this.owner, after);
        debug(
            "runtime-sync-after-persistent",
            "player=" + this.owner.m_6302_()
                + " after_snapshot=" + after.describe()
                + " root=" + this.owner.getPersistentData().m_128469_(ROOT_TAG)
                + " kubejs=" + this.owner.getPersistentData().m_128469_(KUBEJS_CYBERWARE_ROOT)
        );

        applyPowerDiff(before, after, true);

        if (this.owner instanceof ServerPlayer serverPlayer) {
            this.maxCapacity = CyberwareCapacityService.recomputeAndPersist(serverPlayer);
            syncToKubeJsPersistentData();
            CyberwareSyncService.syncInstalledStateAndHud(serverPlayer);
        }
    }

    /**
     * A missing cyberware compound gives an empty snapshot, whose power set is empty.
     */
    private CyberwareSnapshot readKubeJsSnapshot() {
        CompoundTag persistent = this.owner.getPersistentData();
        if (!persistent.m_128425_(KUBEJS_CYBERWARE_ROOT, 10)) {
            return CyberwareSnapshot.empty();
        }
        return CyberwareSnapshot.fromTag(persistent.m_128469_(KUBEJS_CYBERWARE_ROOT));
    }

    private void applyPowerDiff(CyberwareSnapshot before, CyberwareSnapshot after) {
        applyPowerDiff(before, after, true);
    }

    /**
     * First removes powers that disappeared (when allowRemovals is true), then adds new ones, then
     * re-adds every desired power except consume-once ones. Example: before {a}, after {b}, where
     * b is not consume-once, gives "remove a", "add b", "add b". A consume-once power gets "add"
     * only when it newly appears.
     */
    private void applyPowerDiff(CyberwareSnapshot before, CyberwareSnapshot after, boolean allowRemovals) {
        // Powers are synchronized as a diff between the previous and current snapshot.
        Set<String> beforePowers = before.toPowerIds();
        Set<String> afterPowers = after.toPowerIds();

        debug(
            "power-diff",
            "player=" + this.owner.m_6302_()
                + " allow_removals=" + allowRemovals
                + " before_snapshot=" + before.describe()
                + " after_snapshot=" + after.describe()
                + " before=" + beforePowers
                + " after=" + afterPowers
        );

        if (allowRemovals) {
            for (String removed : beforePowers) {
                if (!afterPowers.contains(removed)) {
                    runSuperpowerCommand("remove", removed);
                }
            }
        }
        for (String added : afterPowers) {
            if (!beforePowers.contains(added)) {
                runSuperpowerCommand("add", added);
            }
        }

        // Re-apply desired powers on each sync, except consume-once powers.
        for (String desired : afterPowers) {
            if (CyberwareDefinitions.isConsumeOncePower(desired)) {
                continue;
            }
            runSuperpowerCommand("add", desired);
        }
    }

    /**
     * Builds "superpower <action> <powerId> <playerName>" and dispatches it on the owner's server.
     * The integer result is only passed to debug. Blank ids and a null server skip the command.
     */
    private void runSuperpowerCommand(String action, String powerId) {
        if (powerId == null || powerId.isBlank()) {
            return;
        }
        MinecraftServer server = this.owner.m_20194_();
        if (server == null) {
            debug("power-cmd-skip", "server-null action=" + action + " power=" + powerId);
            return;
        }
        String playerName = this.owner.m_36316_().getName();
        String command = "superpower " + action + " " + powerId + " " + playerName;
        int result = server.m_129892_().m_230957_(this.owner.m_20203_().m_81324_().m_81325_(2), command);
        debug("power-cmd", "result=" + result + " cmd=" + command);
    }

    /**
     * Rewrites only the tracked-power string from persisted data; no commands run here.
     */
    public static void syncTrackedPowersFromSavedData(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        CompoundTag persistent = player.getPersistentData();
        CyberwareSnapshot snapshot = persistent.m_128425_(KUBEJS_CYBERWARE_ROOT, 10)
            ? CyberwareSnapshot.fromTag(persistent.m_128469_(KUBEJS_CYBERWARE_ROOT))
            : CyberwareSnapshot.empty();
        syncTrackedSlotPowers(player, snapshot);
    }

    /**
     * Example: powers {"b", "a", BASE_CYBERWARE_POWER} are stored as "a,b"; a null or empty
     * snapshot stores "".
     */
    private static void syncTrackedSlotPowers(Player player, CyberwareSnapshot snapshot) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }
        Set<String> trackedPowers = new HashSet<>(snapshot == null ? Collections.emptySet() : snapshot.toPowerIds());
        // The base cyberware power is not tracked as a slot power.
        trackedPowers.remove(BASE_CYBERWARE_POWER);
        List<String> sortedPowers = new ArrayList<>(trackedPowers);
        Collections.sort(sortedPowers);
        player.getPersistentData().m_128359_(TRACKED_SLOT_POWERS_KEY, String.join(",", sortedPowers));
    }

    /**
     * Refreshes the tracked string first, then issues "superpower add" for each non-consume-once
     * power in the persisted snapshot. It never removes powers; with no cyberware compound it only
     * clears the tracked string.
     */
    public static void reapplyPowersFromSavedData(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }

        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128425_(KUBEJS_CYBERWARE_ROOT, 10)) {
            syncTrackedSlotPowers(player, CyberwareSnapshot.empty());
            return;
        }

        CyberwareSnapshot snapshot = CyberwareSnapshot.fromTag(persistent.m_128469_(KUBEJS_CYBERWARE_ROOT));
        syncTrackedSlotPowers(player, snapshot);
        Set<String> powers = snapshot.toPowerIds();
        if (powers.isEmpty()) {
            return;
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        for (String powerId : powers) {
            if (powerId == null || powerId.isBlank()) {
                continue;
            }
            if (CyberwareDefinitions.isConsumeOncePower(powerId)) {
                continue;
            }
            server.m_129892_().m_230957_(
                player.m_20203_().m_81324_().m_81325_(2),
                "superpower add " + powerId + " " + player.m_36316_().getName()
            );
        }
    }

    /**
     * Order matters: powers are removed while the cyberware compound still exists, drops are
     * collected from both persisted forms, and only then are both roots deleted and the tracked
     * string reset. Consume-once powers are also removed here, unlike in the reapply path.
     */
    public static List<ItemStack> collectAndClearCyberwareForDeath(ServerPlayer player) {
        if (player == null) {
            return Collections.emptyList();
        }

        List<ItemStack> drops = new ArrayList<>();
        CompoundTag persistent = player.getPersistentData();

        // Commands are sent only when f_46443_ is false, the cyberware compound exists and a
        // server is available; drops are collected either way.
        if (!player.m_9236_().f_46443_ && persistent.m_128425_(KUBEJS_CYBERWARE_ROOT, 10)) {
            CyberwareSnapshot snapshot = CyberwareSnapshot.fromTag(persistent.m_128469_(KUBEJS_CYBERWARE_ROOT));
            Set<String> powers = snapshot.toPowerIds();
            MinecraftServer server = player.m_20194_();
            if (server != null && !powers.isEmpty()) {
                for (String powerId : powers) {
                    if (powerId == null || powerId.isBlank()) {
                        continue;
                    }
                    server.m_129892_().m_230957_(
                        player.m_20203_().m_81324_().m_81325_(2),
                        "superpower remove " + powerId + " " + player.m_36316_().getName()
                    );
                }
            }
        }

        Set<String> collectedPhysicalSlots = new HashSet<>();
        Set<String> collectedProjectedItems = new HashSet<>();
        // Saved GUI stacks go first so they keep their full NBT and counts; the canonical pass
        // then fills in only the slots and item ids these did not cover.
        collectSavedMenuDrops(persistent, drops, collectedPhysicalSlots, collectedProjectedItems);
        collectCanonicalCyberwareDrops(persistent, drops, collectedPhysicalSlots, collectedProjectedItems);

        persistent.m_128473_(SAVED_MENU_ROOT_TAG);
        persistent.m_128473_(KUBEJS_CYBERWARE_ROOT);
        persistent.m_128359_(TRACKED_SLOT_POWERS_KEY, "");

        return drops;
    }

    /**
     * Each non-empty saved stack is dropped as is, and its "slot_<n>" key and normalized id are
     * recorded so the canonical pass skips them.
     */
    private static void collectSavedMenuDrops(
            CompoundTag persistent,
            List<ItemStack> drops,
            Set<String> collectedPhysicalSlots,
            Set<String> collectedProjectedItems
    ) {
        if (!persistent.m_128425_(SAVED_MENU_ROOT_TAG, 10)) {
            return;
        }
        CompoundTag root = persistent.m_128469_(SAVED_MENU_ROOT_TAG);
        for (int slot = 0; slot < CYBERWARE_SLOT_COUNT; slot++) {
            String slotKey = SLOT_PREFIX + slot;
            if (!root.m_128425_(slotKey, 10)) {
                continue;
            }
            ItemStack stack = ItemStack.m_41712_(root.m_128469_(slotKey));
            if (!stack.m_41619_()) {
                drops.add(stack);
                collectedPhysicalSlots.add(physicalSlotKey(slot));
                addCollectedProjectedItem(collectedProjectedItems, itemIdOrEmpty(stack));
            }
        }
    }

    /**
     * Makes three passes: known physical slots not yet collected, then unrecognised physical keys,
     * then projected items from the OS and the power-snapshot list. An item id already collected
     * anywhere is skipped in the projected pass, so the same implant is not dropped twice.
     */
    private static void collectCanonicalCyberwareDrops(
            CompoundTag persistent,
            List<ItemStack> drops,
            Set<String> collectedPhysicalSlots,
            Set<String> collectedProjectedItems
    ) {
        if (!persistent.m_128425_(KUBEJS_CYBERWARE_ROOT, 10)) {
            return;
        }
        CompoundTag cyberware = persistent.m_128469_(KUBEJS_CYBERWARE_ROOT);
        CompoundTag physical = getCompound(cyberware, KUBEJS_CYBERWARE_INSTALLED_PHYSICAL);
        for (int slot = 0; slot < CYBERWARE_SLOT_COUNT; slot++) {
            String slotKey = physicalSlotKey(slot);
            if (collectedPhysicalSlots.contains(slotKey)) {
                continue;
            }
            String itemId = readPhysicalSlotItem(physical, slot);
            // The suppressor slot drops its dose count (1–16); every other slot drops one item.
            int count = slot == SUPPRESSOR_SLOT_INDEX ? readCanonicalSuppressorDoses(cyberware) : 1;
            if (addDropFromItemId(drops, itemId, count)) {
                collectedPhysicalSlots.add(slotKey);
                addCollectedProjectedItem(collectedProjectedItems, itemId);
            }
        }

        // Keys that are neither "slot_<n>" nor a bare "<n>" for n in 0–19, for example "slot_25",
        // are still dropped with a count of 1.
        for (String key : physical.m_128431_()) {
            if (isKnownPhysicalSlotKey(key)) {
                continue;
            }
            String itemId = physical.m_128461_(key);
            if (addDropFromItemId(drops, itemId, 1)) {
                addCollectedProjectedItem(collectedProjectedItems, itemId);
            }
        }

        Set<String> projectedItems = new LinkedHashSet<>();
        addProjectedDropItem(projectedItems, CyberwareDataUtil.getInstalledOs(cyberware));
        projectedItems.addAll(CyberwareDataUtil.collectInstalledItemsForPowerSnapshot(cyberware));
        for (String itemId : projectedItems) {
            String normalized = normalizeDropItemId(itemId);
            if (normalized.isBlank() || collectedProjectedItems.contains(normalized)) {
                continue;
            }
            // Only this item id takes its count from the dose count; every other projected item
            // drops one.
            int count = "project_zaldevia:inmunosupresores".equals(normalized)
                ? readCanonicalSuppressorDoses(cyberware)
                : 1;
            if (addDropFromItemId(drops, normalized, count)) {
                collectedProjectedItems.add(normalized);
            }
        }
    }

    private static String physicalSlotKey(int slot) {
        return KUBEJS_CYBERWARE_PHYSICAL_SLOT_PREFIX + slot;
    }

    /**
     * Matches both the prefixed and the bare numeric form of each of the 20 slot numbers; null or
     * blank is never known.
     */
    private static boolean isKnownPhysicalSlotKey(String key) {
        if (key == null || key.isBlank()) {
            return false;
        }
        for (int slot = 0; slot < CYBERWARE_SLOT_COUNT; slot++) {
            if (key.equals(physicalSlotKey(slot)) || key.equals(String.valueOf(slot))) {
                return true;
            }
        }
        return false;
    }

    private static void addProjectedDropItem(Set<String> projectedItems, String itemId) {
        String normalized = normalizeDropItemId(itemId);
        if (!normalized.isBlank()) {
            projectedItems.add(normalized);
        }
    }

    private static void addCollectedProjectedItem(Set<String> collectedProjectedItems, String itemId) {
        String normalized = normalizeDropItemId(itemId);
        if (!normalized.isBlank()) {
            collectedProjectedItems.add(normalized);
        }
    }

    /**
     * Returns false for blank, unparsable or unregistered ids. Otherwise the count is clamped
     * between 1 and the value of item.m_41459_(); for example, a count of 0 becomes 1.
     */
    private static boolean addDropFromItemId(List<ItemStack> drops, String itemId, int count) {
        String normalized = normalizeDropItemId(itemId);
        if (normalized.isBlank()) {
            return false;
        }

        ResourceLocation id = ResourceLocation.m_135820_(normalized);
        if (id == null) {
            return false;
        }

        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == Items.f_41852_) {
            return false;
        }

        drops.add(new ItemStack(item, Math.max(1, Math.min(item.m_41459_(), count))));
        return true;
    }

    /**
     * A null compound or a missing key gives 1, and larger stored values are capped at 16.
     */
    private static int readCanonicalSuppressorDoses(CompoundTag cyberware) {
        if (cyberware == null) {
            return 1;
        }
        return Math.max(1, Math.min(SUPPRESSOR_MAX_STACK, cyberware.m_128451_(KUBEJS_CYBERWARE_SUPPRESSOR_DOSES)));
    }

    /**
     * Folds the "minecraft:air" id into "" so that callers' blank checks reject it.
     */
    private static String normalizeDropItemId(String itemId) {
        String normalized = CyberwareDataUtil.normalizeItemId(itemId);
        if (normalized.isBlank() || "minecraft:air".equals(normalized)) {
            return "";
        }
        return normalized;
    }

    private void debug(String phase, String message) {
    }

    /**
     * Returns the first occupied slot's registry id in the given order, or "" if all are empty.
     */
    private String firstNonEmpty(int... slotIndexes) {
        for (int index : slotIndexes) {
            String id = itemIdOrEmpty(this.cyberwareSlots.m_8020_(index));
            if (!id.isEmpty()) {
                return id;
            }
        }
        return "";
    }

    private int firstEmptySlot(int... slotIndexes) {
        for (int index : slotIndexes) {
            if (this.cyberwareSlots.m_8020_(index).m_41619_()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Skips empty strings so that absent implants leave no key at all.
     */
    private static void putIfPresent(CompoundTag components, String key, String id) {
        if (!id.isEmpty()) {
            components.m_128359_(key, id);
        }
    }

    private static void putActivationSlotIfManual(CompoundTag activationSlots, String itemId) {
        String activationSlot = resolveActivationSlotForInstalledId(itemId);
        if (!activationSlot.isEmpty()) {
            activationSlots.m_128359_(activationSlot, itemId);
        }
    }

    private static String resolveActivationSlotForInstalledId(String itemId) {
        return CyberwareDefinitions.getManualActivationSlot(itemId);
    }

    /**
     * Null and empty stacks give ""; otherwise the item's registry id as a "namespace:path"
     * string.
     */
    private static String itemIdOrEmpty(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "";
        }
        return String.valueOf(stack.m_41720_().m_204114_().m_205785_().m_135782_());
    }

    private static boolean shouldIncludeInstalledForPower(String installedId) {
        return CyberwareDefinitions.shouldTrackInstalledItemPower(installedId);
    }

    private static String resolvePowerIdForInstalledId(String installedId) {
        return CyberwareDefinitions.resolvePowerIdForInstalledItem(installedId);
    }

    /**
     * The FX fires when any configured trigger slot holds a different set of item ids than at
     * open; a null snapshot never triggers.
     */
    private static boolean shouldTriggerRipperdocPostFx(CyberwareSnapshot before, CyberwareSnapshot after) {
        if (before == null || after == null) {
            return false;
        }
        return !before.hasSameInstalledState(after, ZaldeviaServerConfig.getRipperdocSequenceTriggerSlots());
    }

    /**
     * Builds one entry per trigger slot, eleven in all. Each entry is the union of the body-slot
     * value, the activation-slot value (only where a name is given) and the physical slot values,
     * so a change in any of these counts as a change for that slot.
     */
    private static Map<ZaldeviaServerConfig.RipperdocTriggerSlot, Set<String>> readTriggerSlotItems(CompoundTag cyberwareTag) {
        Map<ZaldeviaServerConfig.RipperdocTriggerSlot, Set<String>> items = new EnumMap<>(ZaldeviaServerConfig.RipperdocTriggerSlot.class);
        CompoundTag physical = getCompound(cyberwareTag, KUBEJS_CYBERWARE_INSTALLED_PHYSICAL);
        putTriggerSlotItems(items, ZaldeviaServerConfig.RipperdocTriggerSlot.OS, cyberwareTag, physical, "os", "os", 0);
        putTriggerSlotItems(
            items,
            ZaldeviaServerConfig.RipperdocTriggerSlot.FRONTAL_CORTEX,
            cyberwareTag,
            physical,
            "frontal_cortex",
            "",
            FRONTAL_CORTEX_SLOT_INDICES[0],
            FRONTAL_CORTEX_SLOT_INDICES[1],
            FRONTAL_CORTEX_SLOT_INDICES[2]
        );
        putTriggerSlotItems(items, ZaldeviaServerConfig.RipperdocTriggerSlot.FACE, cyberwareTag, physical, "face", "face", 4);
        putTriggerSlotItems(items, ZaldeviaServerConfig.RipperdocTriggerSlot.ARMS, cyberwareTag, physical, "arms", "arms", 5);
        putTriggerSlotItems(
            items,
            ZaldeviaServerConfig.RipperdocTriggerSlot.HANDS,
            cyberwareTag,
            physical,
            "hands",
            "",
            HAND_SLOT_INDICES[0],
            HAND_SLOT_INDICES[1]
        );
        putTriggerSlotItems(
            items,
            ZaldeviaServerConfig.RipperdocTriggerSlot.SKELETON,
            cyberwareTag,
            physical,
            "skeleton",
            "",
            SKELETON_SLOT_INDICES[0],
            SKELETON_SLOT_INDICES[1]
        );
        putTriggerSlotItems(
            items,
            ZaldeviaServerConfig.RipperdocTriggerSlot.CIRCULATORY_SYSTEM,
            cyberwareTag,
            physical,
            "circulatory_system",
            "circulatory",
            CIRCULATORY_SLOT_INDICES[0],
            CIRCULATORY_SLOT_INDICES[1],
            CIRCULATORY_SLOT_INDICES[2]
        );
        putTriggerSlotItems(
            items,
            ZaldeviaServerConfig.RipperdocTriggerSlot.NERVOUS_SYSTEM,
            cyberwareTag,
            physical,
            "nervous_system",
            "",
            NERVOUS_SYSTEM_SLOT_INDICES[0],
            NERVOUS_SYSTEM_SLOT_INDICES[1]
        );
        putTriggerSlotItems(
            items,
            ZaldeviaServerConfig.RipperdocTriggerSlot.INTEGUMENTARY_SYSTEM,
            cyberwareTag,
            physical,
            "integumentary_system",
            "",
            INTEGUMENTARY_SLOT_INDICES[0],
            INTEGUMENTARY_SLOT_INDICES[1],
            INTEGUMENTARY_SLOT_INDICES[2]
        );
        putTriggerSlotItems(items, ZaldeviaServerConfig.RipperdocTriggerSlot.LEGS, cyberwareTag, physical, "legs", "", 18);
        putTriggerSlotItems(items, ZaldeviaServerConfig.RipperdocTriggerSlot.SUPPRESSORS, cyberwareTag, physical, "supresors", "extra", SUPPRESSOR_SLOT_INDEX);
        return items;
    }

    /**
     * The LinkedHashSet removes duplicates when the same id appears in several sources, so an OS
     * recorded in body slots, activation slots and slot_0 counts once.
     */
    private static void putTriggerSlotItems(
            Map<ZaldeviaServerConfig.RipperdocTriggerSlot, Set<String>> target,
            ZaldeviaServerConfig.RipperdocTriggerSlot triggerSlot,
            CompoundTag cyberwareTag,
            CompoundTag physical,
            String bodySlot,
            String activationSlot,
            int... physicalSlots
    ) {
        Set<String> values = new LinkedHashSet<>();
        addTriggerItem(values, CyberwareDataUtil.getInstalledItemByBodySlot(cyberwareTag, bodySlot));
        if (activationSlot != null && !activationSlot.isBlank()) {
            addTriggerItem(values, CyberwareDataUtil.getInstalledItemByActivationSlot(cyberwareTag, activationSlot));
        }
        for (int slot : physicalSlots) {
            addTriggerItem(values, readPhysicalSlotItem(physical, slot));
        }
        // Each stored set is an unmodifiable copy, and an empty one becomes the shared empty set.
        target.put(triggerSlot, values.isEmpty() ? Collections.emptySet() : Set.copyOf(values));
    }

    /**
     * Returns a new empty compound instead of null when the parent, key or nested compound is
     * missing, so callers can read it without null checks.
     */
    private static CompoundTag getCompound(CompoundTag parent, String key) {
        if (parent == null || key == null || key.isBlank() || !parent.m_128425_(key, 10)) {
            return new CompoundTag();
        }
        return parent.m_128469_(key);
    }

    /**
     * "slot_<n>" wins; the bare "<n>" key is read only when the prefixed value is blank.
     */
    private static String readPhysicalSlotItem(CompoundTag physical, int slot) {
        if (physical == null) {
            return "";
        }
        String prefixed = physical.m_128461_(KUBEJS_CYBERWARE_PHYSICAL_SLOT_PREFIX + slot);
        if (!prefixed.isBlank()) {
            return prefixed;
        }
        return physical.m_128461_(String.valueOf(slot));
    }

    /**
     * Blank and "minecraft:air" results are dropped so that empty slots do not count as installed.
     */
    private static void addTriggerItem(Set<String> values, String itemId) {
        String normalizedItem = CyberwareDataUtil.normalizeItemId(itemId);
        if (!normalizedItem.isBlank() && !"minecraft:air".equals(normalizedItem)) {
            values.add(normalizedItem);
        }
    }

    /**
     * Example: an OS costing 2 plus arms costing 3, with a stack in the suppressor slot, gives 5.
     * The result is never negative.
     */
    private int computeCurrentLoadCost() {
        int total = 0;
        for (int i = 0; i < CYBERWARE_SLOT_COUNT; i++) {
            // Suppressor doses do not count toward the load.
            if (i == SUPPRESSOR_SLOT_INDEX) {
                continue;
            }
            total += getLoadCost(this.cyberwareSlots.m_8020_(i));
        }
        return Math.max(0, total);
    }

    /**
     * Empty stacks cost 0; otherwise the cost comes from CyberwareDefinitions by registry id.
     */
    private int getLoadCost(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        String itemId = itemIdOrEmpty(stack);
        if (itemId.isEmpty()) {
            return 0;
        }
        return CyberwareDefinitions.getLoadCost(itemId);
    }

    /**
     * Compares registry ids across all other cyberware slots. The target slot is skipped, so
     * placing the same id into the slot that already holds it is not counted as a duplicate.
     */
    private boolean hasDuplicateCyberwareInOtherSlot(int targetSlotIndex, ItemStack incomingStack) {
        String incomingId = itemIdOrEmpty(incomingStack);
        if (incomingId.isEmpty()) {
            return false;
        }
        for (int slot = 0; slot < CYBERWARE_SLOT_COUNT; slot++) {
            if (slot == targetSlotIndex) {
                continue;
            }
            if (incomingId.equals(itemIdOrEmpty(this.cyberwareSlots.m_8020_(slot)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the suppressor slot too, so a menu holding only suppressors counts as having
     * something installed for the close guard.
     */
    private boolean hasAnyInstalledInMenuSlots() {
        for (int i = 0; i < CYBERWARE_SLOT_COUNT; i++) {
            if (!this.cyberwareSlots.m_8020_(i).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Produces text such as "0=project_zaldevia:x, 1=-, …", with "-" marking empty slots.
     */
    private String slotSnapshot() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < CYBERWARE_SLOT_COUNT; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(i).append("=");
            String id = itemIdOrEmpty(this.cyberwareSlots.m_8020_(i));
            builder.append(id.isEmpty() ? "-" : id);
        }
        return builder.toString();
    }

    // Internal helper type:
    // gathers current installed state and converts it into Zaldevia superpower ids.
    private static final class CyberwareSnapshot {
        /**
         * Only the OS and the filtered components feed toPowerIds; activationSlots is used for
         * describe, and triggerSlotItems for the FX comparison.
         */
        private final String installedOs;
        private final Map<String, String> activationSlots;
        private final Set<String> components;
        private final Map<ZaldeviaServerConfig.RipperdocTriggerSlot, Set<String>> triggerSlotItems;

        /**
         * Null arguments become empty values, and the trigger map is copied into unmodifiable
         * form.
         */
        private CyberwareSnapshot(String installedOs, Map<String, String> activationSlots, Set<String> components, Map<ZaldeviaServerConfig.RipperdocTriggerSlot, Set<String>> triggerSlotItems) {
            this.installedOs = installedOs == null ? "" : installedOs;
            this.activationSlots = activationSlots == null ? Map.of() : activationSlots;
            this.components = components == null ? Set.of() : components;
            this.triggerSlotItems = copyTriggerSlotItems(triggerSlotItems);
        }

        private static CyberwareSnapshot empty() {
            return new CyberwareSnapshot("", Map.of(), new HashSet<>(), Map.of());
        }

        /**
         * Components are the power-snapshot items that CyberwareDefinitions says to track;
         * untracked items do not reach toPowerIds at all.
         */
        private static CyberwareSnapshot fromTag(CompoundTag cyberwareTag) {
            if (cyberwareTag == null) {
                return empty();
            }
            String os = CyberwareDataUtil.getInstalledOs(cyberwareTag);
            Map<String, String> activationSlots = new HashMap<>();
            putSnapshotSlot(activationSlots, "os", CyberwareDataUtil.getInstalledItemByActivationSlot(cyberwareTag, "os"));
            putSnapshotSlot(activationSlots, "arms", CyberwareDataUtil.getInstalledItemByActivationSlot(cyberwareTag, "arms"));
            putSnapshotSlot(activationSlots, "face", CyberwareDataUtil.getInstalledItemByActivationSlot(cyberwareTag, "face"));
            putSnapshotSlot(activationSlots, "circulatory", CyberwareDataUtil.getInstalledItemByActivationSlot(cyberwareTag, "circulatory"));
            putSnapshotSlot(activationSlots, "extra", CyberwareDataUtil.getInstalledItemByActivationSlot(cyberwareTag, "extra"));
            Set<String> installed = new HashSet<>();
            for (String id : CyberwareDataUtil.collectInstalledItemsForPowerSnapshot(cyberwareTag)) {
                if (RipperdocMenu.shouldIncludeInstalledForPower(id)) {
                    installed.add(id);
                }
            }
            return new CyberwareSnapshot(os, activationSlots, installed, RipperdocMenu.readTriggerSlotItems(cyberwareTag));
        }

        /**
         * Keys are trimmed and lower-cased; an entry is stored only when both the key and the
         * normalized item are non-blank.
         */
        private static void putSnapshotSlot(Map<String, String> slots, String key, String itemId) {
            String normalizedKey = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
            String normalizedItem = CyberwareDataUtil.normalizeItemId(itemId);
            if (!normalizedKey.isBlank() && !normalizedItem.isBlank()) {
                slots.put(normalizedKey, normalizedItem);
            }
        }

        /**
         * Maps the OS and each component to its power id. BASE_CYBERWARE_POWER is added whenever
         * there is an OS or any non-blank component, even one with no power of its own; for
         * example, a single component with no power gives {BASE_CYBERWARE_POWER}.
         */
        private Set<String> toPowerIds() {
            Set<String> powers = new HashSet<>();
            boolean hasAnyInstalled = false;
            if (!this.installedOs.isBlank()) {
                String osPower = RipperdocMenu.resolvePowerIdForInstalledId(this.installedOs);
                if (!osPower.isBlank()) {
                    powers.add(osPower);
                }
                hasAnyInstalled = true;
            }
            for (String id : this.components) {
                if (id.isBlank()) {
                    continue;
                }
                String componentPower = RipperdocMenu.resolvePowerIdForInstalledId(id);
                if (!componentPower.isBlank()) {
                    powers.add(componentPower);
                }
                hasAnyInstalled = true;
            }
            if (hasAnyInstalled) {
                powers.add(BASE_CYBERWARE_POWER);
            }
            return powers;
        }

        /**
         * Everything is sorted before joining, so the same state always produces the same text.
         */
        private String describe() {
            List<String> powers = new ArrayList<>(toPowerIds());
            Collections.sort(powers);
            List<String> sortedComponents = new ArrayList<>(this.components);
            Collections.sort(sortedComponents);
            List<String> sortedActivationSlots = new ArrayList<>();
            for (Map.Entry<String, String> entry : this.activationSlots.entrySet()) {
                sortedActivationSlots.add(entry.getKey() + "=" + entry.getValue());
            }
            Collections.sort(sortedActivationSlots);
            return "os=" + (this.installedOs.isBlank() ? "-" : this.installedOs)
                + " components=" + sortedComponents
                + " activation=" + sortedActivationSlots
                + " powers=" + powers;
        }

        /**
         * A null config set falls back to the default trigger slots; the snapshots are equal only
         * if every selected slot has an equal id set on both sides.
         */
        private boolean hasSameInstalledState(
                CyberwareSnapshot other,
                Set<ZaldeviaServerConfig.RipperdocTriggerSlot> triggerSlots
        ) {
            if (other == null) {
                return false;
            }

            Set<ZaldeviaServerConfig.RipperdocTriggerSlot> selectedSlots = triggerSlots == null
                    ? ZaldeviaServerConfig.DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS
                    : triggerSlots;
            for (ZaldeviaServerConfig.RipperdocTriggerSlot slot : selectedSlots) {
                if (!triggerSlotValue(slot).equals(other.triggerSlotValue(slot))) {
                    return false;
                }
            }
            return true;
        }

        private String slotValue(String slot) {
            String key = slot == null ? "" : slot.trim().toLowerCase(Locale.ROOT);
            return this.activationSlots.getOrDefault(key, "");
        }

        /**
         * A slot missing from the map compares as an empty set, so an absent slot equals one that
         * was recorded empty.
         */
        private Set<String> triggerSlotValue(ZaldeviaServerConfig.RipperdocTriggerSlot slot) {
            if (slot == null) {
                return Collections.emptySet();
            }
            return this.triggerSlotItems.getOrDefault(slot, Collections.emptySet());
        }

        /**
         * Entries with a null key are dropped, and null or empty value sets become the empty set.
         */
        private static Map<ZaldeviaServerConfig.RipperdocTriggerSlot, Set<String>> copyTriggerSlotItems(
                Map<ZaldeviaServerConfig.RipperdocTriggerSlot, Set<String>> source
        ) {
            if (source == null || source.isEmpty()) {
                return Map.of();
            }

            Map<ZaldeviaServerConfig.RipperdocTriggerSlot, Set<String>> copy = new EnumMap<>(
                    ZaldeviaServerConfig.RipperdocTriggerSlot.class);
            for (Map.Entry<ZaldeviaServerConfig.RipperdocTriggerSlot, Set<String>> entry : source.entrySet()) {
                if (entry.getKey() == null) {
                    continue;
                }
                copy.put(entry.getKey(), entry.getValue() == null || entry.getValue().isEmpty()
                        ? Collections.emptySet()
                        : Set.copyOf(entry.getValue()));
            }
            return Map.copyOf(copy);
        }
    }

    /**
     * Each constant names the tag path checked by the slot it is attached to.
     */
    private enum SlotCategory {
        OS("os"),
        SUPRESORS("supresors"),
        FRONTAL_CORTEX("frontal_cortex"),
        ARMS("arms"),
        FACE("face"),
        HANDS("hands"),
        SKELETON("skeleton"),
        NERVOUS_SYSTEM("nervous_system"),
        CIRCULATORY_SYSTEM("circulatory_system"),
        INTEGUMENTARY_SYSTEM("integumentary_system"),
        LEGS("legs");

        private final String tagPath;
        /**
         * The item tag that isItemValidForCategory tests against.
         */
        private final TagKey<Item> tag;

        SlotCategory(String tagPath) {
            this.tagPath = tagPath;
            // Each category checks the item tag "project_zaldevia:cyberware/<path>". For
            // example, SKELETON checks "cyberware/skeleton".
            this.tag = TagKey.m_203882_(
                Registries.f_256913_,
                ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberware/" + tagPath)
            );
        }
    }

    /**
     * An inner class, so its acceptance check can read the menu's container, load cost and
     * capacity.
     */
    private final class CyberwareSlot extends Slot {
        private final SlotCategory category;

        private CyberwareSlot(Container container, int slot, int x, int y, SlotCategory category) {
            super(container, slot, x, y);
            this.category = category;
        }

        /**
         * The suppressor slot holds up to 16 items; every other cyberware slot holds one.
         */
        @Override
        public int m_6641_() {
            if (this.category == SlotCategory.SUPRESORS) {
                return SUPPRESSOR_MAX_STACK;
            }
            return 1;
        }

        /**
         * The checks run in order: category, duplicate, skeleton compatibility, then load cost.
         * Only the duplicate and skeleton rejections send a message. Suppressors skip the
         * load-cost check, and any other item with a cost of zero or less is refused, as is one
         * that would take the load past the max capacity.
         */
        @Override
        public boolean m_5857_(ItemStack stack) {
            if (stack.m_41619_()) {
                return false;
            }
            if (!isItemValidForCategory(stack)) {
                return false;
            }
            // m_150661_() is this slot's container index, which is excluded from the duplicate
            // search.
            if (RipperdocMenu.this.hasDuplicateCyberwareInOtherSlot(this.m_150661_(), stack)) {
                sendPlacementMessage("That implant is already installed.");
                return false;
            }
            String incompatibility = findSkeletonIncompatibilityMessage(this.m_150661_(), stack);
            if (!incompatibility.isEmpty()) {
                sendPlacementMessage(incompatibility);
                return false;
            }
            if (this.category == SlotCategory.SUPRESORS) {
                return true;
            }
            // A suppressor never reaches this point, so a zero cost rejects only other items.
            int incomingCost = RipperdocMenu.this.getLoadCost(stack);
            if (incomingCost <= 0) {
                return false;
            }
            // The implant in the target slot is left out, because placing replaces it.
            int loadAfterPlacement = RipperdocMenu.this.computeCurrentLoadCost()
                - RipperdocMenu.this.getLoadCost(this.m_7993_()) + incomingCost;
            // Example: with capacity 10 and current load 8, replacing a cost-3 implant with a
            // cost-4 one gives 8 − 3 + 4 = 9 ≤ 10, so it is accepted; at 12 it would be refused.
            return loadAfterPlacement <= RipperdocMenu.this.maxCapacity;
        }

        private boolean isItemValidForCategory(ItemStack stack) {
            if (this.category == SlotCategory.OS) {
                String itemId = String.valueOf(stack.m_41720_().m_204114_().m_205785_().m_135782_());
                // The OS slot also accepts any id starting with "project_zaldevia:sandevistan_",
                // even without the OS tag.
                if (itemId.startsWith("project_zaldevia:sandevistan_")) {
                    return true;
                }
            }
            return stack.m_204117_(this.category.tag);
        }

        /**
         * Applies only to skeleton slots. It checks the incoming id against the other skeleton
         * slot and returns the first hard-incompatibility message, or "" if there is none.
         */
        private String findSkeletonIncompatibilityMessage(int targetSlotIndex, ItemStack incomingStack) {
            if (this.category != SlotCategory.SKELETON || incomingStack == null || incomingStack.m_41619_()) {
                return "";
            }

            String incomingId = itemIdOrEmpty(incomingStack);
            for (int slot : SKELETON_SLOT_INDICES) {
                if (slot == targetSlotIndex) {
                    continue;
                }

                String installedId = itemIdOrEmpty(RipperdocMenu.this.cyberwareSlots.m_8020_(slot));
                if (SkeletonCyberwareRuntime.isHardIncompatible(incomingId, installedId)) {
                    return SkeletonCyberwareRuntime.getHardIncompatibilityMessage(incomingId, installedId);
                }
            }

            return "";
        }

        /**
         * Blank messages are dropped, and nothing is sent when f_46443_ is set; otherwise the text
         * goes to the owner through m_5661_ with true.
         */
        private void sendPlacementMessage(String message) {
            if (message == null || message.isBlank() || RipperdocMenu.this.owner.m_9236_().f_46443_) {
                return;
            }
            RipperdocMenu.this.owner.m_5661_(Component.m_237113_(message), true);
        }
    }
}
