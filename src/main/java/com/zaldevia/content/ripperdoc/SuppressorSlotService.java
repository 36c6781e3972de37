/*
 * Tracks one consumable suppressor kept in slot 19 of the ripperdoc GUI data in the player's
 * persistent NBT, and mirrors it into the cyberware tag as slot-map entries plus a dose count.
 * consumeOne reads both copies, takes the larger count, removes one dose, writes both copies back
 * and starts a cooldown held in the "er_cw_cd_extra" scoreboard objective. tickCooldowns counts
 * that score down by one per call and copies it into a Palladium ability so its cooldown can be
 * shown. syncHudState sends the item and dose count, built by createHudPacket, to the player. All
 * state lives in player data and the scoreboard; the class has no fields besides constants.
 */
package com.zaldevia.content.ripperdoc;

import com.zaldevia.cyberware.CyberwareStore;
import com.zaldevia.network.CyberpunkNetwork;
import com.zaldevia.network.SuppressorHudSyncPacket;
import com.zaldevia.util.CyberwareDataUtil;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class SuppressorSlotService {
    private static final String ROOT_TAG = "CyberpunkRipperdocGui";
    private static final String SLOT_PREFIX = "Slot";
    private static final String KUBEJS_INSTALLED_PHYSICAL_KEY = "installed_physical";
    private static final String KUBEJS_INSTALLED_BODY_SLOTS_KEY = "installed_body_slots";
    private static final String KUBEJS_INSTALLED_ACTIVATION_SLOTS_KEY = "installed_activation_slots";
    private static final String KUBEJS_SLOT19_KEY = "slot_19";
    private static final String KUBEJS_SUPPRESSOR_DOSES_KEY = "suppressor_doses";
    private static final String EXTRA_POINTER_ABILITY_ID = "cyberware_extra";
    /**
     * Persistent-data key holding the last cooldown value pushed to the ability, so unchanged
     * values can be skipped.
     */
    private static final String LAST_SYNCED_EXTRA_COOLDOWN_KEY = "cyberware_extra_cd_java_synced";
    /**
     * Forty ticks, which is two seconds at the standard twenty ticks per second.
     */
    private static final int INJECT_COOLDOWN_TICKS = 40;
    private static final ResourceLocation CYBERWARE_POINTER_POWER_ID =
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberware");
    /**
     * An item counts as a suppressor only if it carries this tag; both the saved stack and any
     * stack rebuilt from an id are checked against it.
     */
    private static final TagKey<Item> SUPPRESSOR_TAG = TagKey.m_203882_(
            Registries.f_256913_,
            ResourceLocation.fromNamespaceAndPath("project_zaldevia", "cyberware/supresors")
    );

    private SuppressorSlotService() {
    }

    /**
     * Upper bound for stack size and dose count; every clamp in this class uses it.
     */
    public static int maxStack() {
        return 16;
    }

    public static int cooldownTicks() {
        return INJECT_COOLDOWN_TICKS;
    }

    /**
     * Returns the doses left after using one, or -1 when nothing was used: null player, active
     * cooldown, or no suppressor. Example: saved stack of 3 and mirrored doses of 2 give
     * currentCount 3; the stack is rewritten with count 2, the mirror gets 2, the cooldown becomes
     * 40, and 2 is returned.
     */
    public static int consumeOne(ServerPlayer player) {
        if (player == null) {
            return -1;
        }

        // While cooling down, nothing is consumed, but the ability is re-synced in case it no
        // longer matches the score.
        int existingCooldown = getScore(player, "er_cw_cd_extra");
        if (existingCooldown > 0) {
            syncExtraPointerCooldown(player, existingCooldown);
            return -1;
        }

        CompoundTag persistent = player.getPersistentData();
        // A missing root gives a fresh tag, which only becomes part of the player data once it is
        // put back below.
        CompoundTag root = persistent.m_128425_(ROOT_TAG, 10) ? persistent.m_128469_(ROOT_TAG) : new CompoundTag();

        String slotKey = SLOT_PREFIX + "19";
        ItemStack stack = root.m_128425_(slotKey, 10)
                ? ItemStack.m_41712_(root.m_128469_(slotKey))
                : ItemStack.f_41583_;

        String itemId = "";
        // The saved stack is used only if it is non-empty and tagged; otherwise the id falls back
        // to the mirrored state.
        boolean hasSavedStack = !stack.m_41619_() && stack.m_204117_(SUPPRESSOR_TAG);
        int savedCount = 0;
        if (hasSavedStack) {
            itemId = String.valueOf(stack.m_41720_().m_204114_().m_205785_().m_135782_());
            savedCount = Math.max(0, stack.m_41613_());
        }

        SuppressorState canonicalState = readCanonicalState(persistent);
        if (itemId.isBlank()) {
            itemId = canonicalState.itemId();
        }

        // Taking the larger of the two counts means a copy that lags behind cannot lower the dose
        // count.
        int currentCount = Math.max(savedCount, canonicalState.remainingDoses());
        // With nothing to use, both the slot and the mirrors are cleared so the two copies agree
        // on empty, and the HUD is refreshed.
        if (itemId.isBlank() || currentCount <= 0) {
            root.m_128473_(slotKey);
            persistent.m_128365_(ROOT_TAG, root);
            syncSuppressorState(persistent, "", 0);
            syncHudState(player);
            return -1;
        }

        int remaining = Math.max(0, currentCount - 1);
        if (remaining > 0) {
            // Copying the saved stack keeps its NBT. Rebuilding from the id can yield an empty
            // stack when the id is unknown or untagged, in which case the slot is removed.
            ItemStack updatedStack = hasSavedStack ? stack.m_41777_() : createSuppressorStack(itemId, remaining);
            if (!updatedStack.m_41619_()) {
                // Clamped to 1..16, so a remaining count of 20 is stored as 16.
                updatedStack.m_41764_(Math.max(1, Math.min(maxStack(), remaining)));
                root.m_128365_(slotKey, updatedStack.m_41739_(new CompoundTag()));
            } else {
                root.m_128473_(slotKey);
            }
        } else {
            // On the last dose the slot is removed, and syncSuppressorState, given 0, clears the
            // mirrors as well.
            root.m_128473_(slotKey);
        }

        persistent.m_128365_(ROOT_TAG, root);
        syncSuppressorState(persistent, itemId, remaining);
        // The score is set first because tickCooldown counts down from the scoreboard, not from
        // the ability.
        setScore(player, "er_cw_cd_extra", INJECT_COOLDOWN_TICKS);
        syncExtraPointerCooldown(player, INJECT_COOLDOWN_TICKS);
        syncHudState(player);
        return remaining;
    }

    /**
     * Decrements every online player's cooldown once per call, so a 40-tick cooldown expires after
     * 40 calls.
     */
    public static void tickCooldowns(MinecraftServer server) {
        if (server == null) {
            return;
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            tickCooldown(player);
        }
    }

    private static void tickCooldown(ServerPlayer player) {
        // Skips players whose level reports being client side; all scoreboard and ability writes
        // are server-only.
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }

        int cooldown = getScore(player, "er_cw_cd_extra");
        // At zero the ability is still synced with 0 so a leftover cooldown on it is cleared; the
        // sync returns early when it already matches.
        if (cooldown <= 0) {
            syncExtraPointerCooldown(player, 0);
            return;
        }

        int nextCooldown = Math.max(0, cooldown - 1);
        setScore(player, "er_cw_cd_extra", nextCooldown);
        syncExtraPointerCooldown(player, nextCooldown);
    }

    public static void syncHudState(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }

        CyberpunkNetwork.sendSuppressorHudState(player, createHudPacket(player));
    }

    /**
     * Prefers a tagged saved stack, reporting the larger of its count and the mirrored doses as
     * consumeOne does; otherwise reports the mirrored state. A null player gets an empty packet.
     */
    public static SuppressorHudSyncPacket createHudPacket(ServerPlayer player) {
        if (player == null) {
            return new SuppressorHudSyncPacket("", 0, maxStack());
        }

        CompoundTag persistent = player.getPersistentData();
        CompoundTag root = persistent.m_128425_(ROOT_TAG, 10) ? persistent.m_128469_(ROOT_TAG) : new CompoundTag();
        String slotKey = SLOT_PREFIX + "19";

        SuppressorState canonicalState = readCanonicalState(persistent);
        if (root.m_128425_(slotKey, 10)) {
            ItemStack stack = ItemStack.m_41712_(root.m_128469_(slotKey));
            if (!stack.m_41619_() && stack.m_204117_(SUPPRESSOR_TAG)) {
                String itemId = String.valueOf(stack.m_41720_().m_204114_().m_205785_().m_135782_());
                int remainingDoses = Math.max(Math.max(0, stack.m_41613_()), canonicalState.remainingDoses());
                return new SuppressorHudSyncPacket(itemId, remainingDoses, maxStack());
            }
        }

        return new SuppressorHudSyncPacket(canonicalState.itemId(), canonicalState.remainingDoses(), maxStack());
    }

    // Mirrors the suppressor into the physical, body and activation slot maps of the cyberware tag.
    private static void syncSuppressorState(CompoundTag persistent, String itemId, int remainingDoses) {
        CompoundTag cyberware = CyberwareStore.getOrCreateCyberwareTag(persistent);
        // An entry counts as present only with a non-blank id and at least one dose; otherwise
        // every mirror entry below is removed.
        boolean present = remainingDoses > 0 && !itemId.isBlank();

        CompoundTag installedPhysical = cyberware.m_128425_(KUBEJS_INSTALLED_PHYSICAL_KEY, 10)
                ? cyberware.m_128469_(KUBEJS_INSTALLED_PHYSICAL_KEY)
                : new CompoundTag();
        if (present && !itemId.isBlank()) {
            installedPhysical.m_128359_(KUBEJS_SLOT19_KEY, itemId);
        } else {
            installedPhysical.m_128473_(KUBEJS_SLOT19_KEY);
        }
        // Sub-maps left empty are removed from the cyberware tag instead of being kept as empty
        // compounds.
        if (installedPhysical.m_128431_().isEmpty()) {
            cyberware.m_128473_(KUBEJS_INSTALLED_PHYSICAL_KEY);
        } else {
            cyberware.m_128365_(KUBEJS_INSTALLED_PHYSICAL_KEY, installedPhysical);
        }

        CompoundTag bodySlots = cyberware.m_128425_(KUBEJS_INSTALLED_BODY_SLOTS_KEY, 10)
                ? cyberware.m_128469_(KUBEJS_INSTALLED_BODY_SLOTS_KEY)
                : new CompoundTag();
        if (present && !itemId.isBlank()) {
            bodySlots.m_128359_("supresors", itemId);
        } else {
            bodySlots.m_128473_("supresors");
        }
        if (bodySlots.m_128431_().isEmpty()) {
            cyberware.m_128473_(KUBEJS_INSTALLED_BODY_SLOTS_KEY);
        } else {
            cyberware.m_128365_(KUBEJS_INSTALLED_BODY_SLOTS_KEY, bodySlots);
        }

        CompoundTag activationSlots = cyberware.m_128425_(KUBEJS_INSTALLED_ACTIVATION_SLOTS_KEY, 10)
                ? cyberware.m_128469_(KUBEJS_INSTALLED_ACTIVATION_SLOTS_KEY)
                : new CompoundTag();
        if (present && !itemId.isBlank()) {
            activationSlots.m_128359_("extra", itemId);
        } else {
            activationSlots.m_128473_("extra");
        }
        if (activationSlots.m_128431_().isEmpty()) {
            cyberware.m_128473_(KUBEJS_INSTALLED_ACTIVATION_SLOTS_KEY);
        } else {
            cyberware.m_128365_(KUBEJS_INSTALLED_ACTIVATION_SLOTS_KEY, activationSlots);
        }

        if (present) {
            // Stored doses are clamped to 1..16 while present.
            cyberware.m_128405_(KUBEJS_SUPPRESSOR_DOSES_KEY, Math.max(1, Math.min(maxStack(), remainingDoses)));
        } else {
            cyberware.m_128473_(KUBEJS_SUPPRESSOR_DOSES_KEY);
        }

        // Writes the edited cyberware tag back so the changes reach the player data.
        CyberwareStore.putCyberwareTag(persistent, cyberware);
    }

    /**
     * Returns the empty stack when the id does not parse, no item is registered under it, or the
     * item lacks the suppressor tag; the count is clamped to 1..16.
     */
    private static ItemStack createSuppressorStack(String itemId, int count) {
        ResourceLocation id = ResourceLocation.m_135820_(CyberwareDataUtil.normalizeItemId(itemId));
        if (id == null) {
            return ItemStack.f_41583_;
        }

        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = new ItemStack(item, Math.max(1, Math.min(maxStack(), count)));
        if (!stack.m_204117_(SUPPRESSOR_TAG)) {
            return ItemStack.f_41583_;
        }
        return stack;
    }

    /**
     * Returns 0 when the scoreboard or objective is missing or the player has no score in it, so a
     * missing objective reads as no cooldown.
     */
    private static int getScore(ServerPlayer player, String objectiveName) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) {
            return 0;
        }

        Objective objective = ((Scoreboard) scoreboard).m_83477_(objectiveName);
        if (objective == null || !((Scoreboard) scoreboard).m_83461_(player.m_6302_(), objective)) {
            return 0;
        }

        return ((Scoreboard) scoreboard).m_83471_(player.m_6302_(), objective).m_83400_();
    }

    /**
     * Does nothing without the objective, so in that case the cooldown never starts. The score is
     * only written when the value changes.
     */
    private static void setScore(ServerPlayer player, String objectiveName, int value) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) {
            return;
        }

        Objective objective = ((Scoreboard) scoreboard).m_83477_(objectiveName);
        if (objective == null) {
            return;
        }

        Score score = ((Scoreboard) scoreboard).m_83471_(player.m_6302_(), objective);
        if (score.m_83400_() != value) {
            score.m_83402_(value);
        }
    }

    // Pushes the scoreboard cooldown into the Palladium ability so the client shows it.
    private static void syncExtraPointerCooldown(ServerPlayer player, int cooldownTicks) {
        if (player == null || player.m_9236_().f_46443_) {
            return;
        }

        int normalizedCooldown = Math.max(0, cooldownTicks);
        AbilityInstance ability = getExtraPointerAbility(player);

        // The maximum is the full 40 ticks while cooling and 0 when idle, so the ability sees the
        // whole span only while a cooldown runs.
        int normalizedMax = normalizedCooldown > 0 ? INJECT_COOLDOWN_TICKS : 0;
        CompoundTag persistent = player.getPersistentData();
        int lastSynced = persistent.m_128451_(LAST_SYNCED_EXTRA_COOLDOWN_KEY);
        // Returns early when the last pushed value and the ability's current cooldown and maximum
        // all already match.
        if (ability != null
                && lastSynced == normalizedCooldown
                && ability.cooldown == normalizedCooldown
                && ability.maxCooldown == normalizedMax) {
            return;
        }

        // Without the ability the value is still recorded, so later calls compare against it.
        if (ability == null) {
            persistent.m_128405_(LAST_SYNCED_EXTRA_COOLDOWN_KEY, normalizedCooldown);
            return;
        }

        // syncState is called only when a field actually changed.
        if (ability.cooldown != normalizedCooldown || ability.maxCooldown != normalizedMax) {
            ability.cooldown = normalizedCooldown;
            ability.maxCooldown = normalizedMax;
            ability.syncState(player);
        }
        persistent.m_128405_(LAST_SYNCED_EXTRA_COOLDOWN_KEY, normalizedCooldown);
    }

    /**
     * Walks power, handler, holder and the holder's ability map, returning null as soon as any
     * step is missing.
     */
    private static AbilityInstance getExtraPointerAbility(ServerPlayer player) {
        if (player == null || player.m_9236_() == null) {
            return null;
        }

        Power power = PowerManager.getInstance(player.m_9236_()).getPower(CYBERWARE_POINTER_POWER_ID);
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

        return holder.getAbilities().get(EXTRA_POINTER_ABILITY_ID);
    }

    /**
     * Reads the id from the "extra" activation slot first, then from the "supresors" body slot; if
     * both are blank it returns the empty state.
     */
    private static SuppressorState readCanonicalState(CompoundTag persistent) {
        CompoundTag cyberware = CyberwareStore.getCyberwareTag(persistent);
        if (cyberware == null) {
            return SuppressorState.empty();
        }

        String itemId = CyberwareDataUtil.getInstalledItemByActivationSlot(cyberware, "extra");
        if (itemId.isBlank()) {
            itemId = CyberwareDataUtil.getInstalledItemByBodySlot(cyberware, "supresors");
        }
        if (itemId.isBlank()) {
            return SuppressorState.empty();
        }

        // 99 matches any numeric tag type
        int doses = cyberware.m_128425_(KUBEJS_SUPPRESSOR_DOSES_KEY, 99)
                ? cyberware.m_128451_(KUBEJS_SUPPRESSOR_DOSES_KEY)
                : 1;
        // An installed item always counts as at least one dose: a missing dose key defaults to 1,
        // and the value is clamped to 1..16.
        return new SuppressorState(itemId, Math.max(1, Math.min(maxStack(), doses)));
    }

    /**
     * Item id plus dose count. The empty state uses a blank id and zero doses, which callers treat
     * as no suppressor.
     */
    private record SuppressorState(String itemId, int remainingDoses) {
        private static SuppressorState empty() {
            return new SuppressorState("", 0);
        }
    }
}
