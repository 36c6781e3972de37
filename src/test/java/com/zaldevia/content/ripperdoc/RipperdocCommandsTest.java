/*
 * Drives a game session through text command lines to test the ripperdoc menu end to end. Each
 * test runs lines through the launcher (give, a command, click on a menu slot, close, tick) and
 * then inspects the player's open menu, inventory, tags and persistent data. A move takes two
 * click lines: the first picks a stack up onto the cursor and the second places it. Install state
 * is checked in three places: the menu's saved slots under its root tag, the cyberware compound,
 * and the power lookup on the bridge.
 */
package com.zaldevia.content.ripperdoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaldevia.GameSession;
import com.zaldevia.content.ripperdoc.gui.RipperdocMenu;
import com.zaldevia.sandevistan.SandevistanPalladiumBridge;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

// S4: /projectedgerunner ripperdoc [target] opens RipperdocMenu; an implant put in its slot grants its
// power on close, and taking it out removes the power again.
class RipperdocCommandsTest extends GameSession {
    /**
     * Used both as the item id to give and place, and as the power id checked on the bridge, since
     * an installed implant grants a power under its own id.
     */
    private static final String ZETATECH = "project_zaldevia:sandevistan_zetatech";
    // Menu slots 20..46 are the main inventory, so the first free main slot (inventory 9) is menu slot 20
    // and the hotbar (inventory 0..8) is menu slots 47..55.
    private static final int HOTBAR_0 = 47;

    /**
     * JUnit creates this directory and the overridden gameDir hands it to GameSession, so the
     * session's saved data stays inside the test's folder.
     */
    @TempDir
    Path gameDir;

    @Override
    protected Path gameDir() {
        return gameDir;
    }

    @Test
    void implantInstalledGrantsItsPowerAndRemovedTakesItAway() {
        ServerPlayer player = launcher.player();
        launcher.runLine("give " + ZETATECH);
        // A result line containing "=> 1" is taken as the command succeeding in opening the menu.
        assertTrue(launcher.runLine("/projectedgerunner ripperdoc").contains("=> 1"));
        assertInstanceOf(RipperdocMenu.class, player.f_36096_);
        // The implant went to hotbar slot 0 on give, so this picks it up and the next click places
        // it in menu slot 0.
        launcher.runLine("click " + HOTBAR_0);
        launcher.runLine("click 0");
        launcher.runLine("close");

        assertTrue(SandevistanPalladiumBridge.hasPower(player, ZETATECH));
        CompoundTag data = player.getPersistentData();
        // The menu keeps its own saved copy, by registry id under Slot0, apart from the cyberware
        // compound checked below.
        assertEquals(ZETATECH, data.m_128469_(RipperdocMenu.SAVED_MENU_ROOT_TAG).m_128469_("Slot0").m_128461_("id"));
        CompoundTag cyberware = data.m_128469_("cyberware");
        assertEquals(ZETATECH, cyberware.m_128461_("installed_os"));
        assertEquals(ZETATECH, cyberware.m_128469_("installed_body_slots").m_128461_("os"));
        // The test does not pin the base, only bounds it to 160..320, but max_capacity must equal
        // it exactly.
        int base = data.m_128451_("cyberware_capacity_profile_base");
        assertTrue(base >= 160 && base <= 320, "base " + base);
        assertEquals(base, cyberware.m_128451_("max_capacity"));
        // Hotbar slot 0 is empty, so the implant was moved into the menu rather than copied.
        assertTrue(player.m_150109_().m_8020_(0).m_41619_());
        // The OS slot is a trigger slot, so closing started the post-FX lock (434 ticks).
        assertTrue(player.m_19880_().contains("zaldevia_ripperdoc_lock"));
        assertEquals(434L, data.m_128454_("ripperdoc_postfx_lock_until"));

        // Reopened, the slot shows the implant and the menu's capacity follows a change on the next tick.
        launcher.runLine("/projectedgerunner ripperdoc");
        assertEquals(ZETATECH, id(player.f_36096_.m_38853_(0).m_7993_()));
        // Kept as a reference so the same open menu is read after the capacity commands, without
        // reopening it.
        RipperdocMenu menu = (RipperdocMenu) player.f_36096_;
        launcher.runLine("/projectedgerunner cyberware capacity set 160");
        launcher.runLine("tick 1");
        // Set without a tick in between: the menu still reports 160, so it picks up capacity on a
        // tick and not when the command runs.
        launcher.runLine("/projectedgerunner cyberware capacity set 320");
        assertEquals(160, menu.getMaxCapacity());
        launcher.runLine("tick 1");
        assertEquals(320, menu.getMaxCapacity());
        // Taken back to the hotbar and closed, the power goes.
        launcher.runLine("click 0");
        launcher.runLine("click " + HOTBAR_0);
        launcher.runLine("close");
        assertFalse(SandevistanPalladiumBridge.hasPower(player, ZETATECH));
        // Removal clears both saved copies, not just the power.
        assertFalse(data.m_128469_(RipperdocMenu.SAVED_MENU_ROOT_TAG).m_128441_("Slot0"));
        assertFalse(data.m_128469_("cyberware").m_128441_("installed_os"));
        // The implant ends up back in the hotbar slot it was taken from.
        assertEquals(ZETATECH, id(player.m_150109_().m_8020_(0)));
    }

    @Test
    void targetMustBeAPlayerAndAnImplantOnlyFitsItsSlot() {
        ServerPlayer player = launcher.player();
        // An unknown name gives the command's error text and opens no ripperdoc menu.
        assertTrue(launcher.runLine("/projectedgerunner ripperdoc Nobody").contains("[Dev] No player was found"));
        assertFalse(player.f_36096_ instanceof RipperdocMenu);
        // Dev is the session player's own name, as the message prefix shows, so this opens the
        // menu on that player.
        assertTrue(launcher.runLine("/projectedgerunner ripperdoc Dev").contains("=> 1"));
        assertInstanceOf(RipperdocMenu.class, player.f_36096_);

        // An OS implant is refused by the arms slot (5) and stays on the cursor; hollow bones are refused
        // next to titanium bones with a message.
        launcher.runLine("give " + ZETATECH);
        launcher.runLine("give project_zaldevia:titanium_bones");
        launcher.runLine("give project_zaldevia:hollow_bones");
        launcher.runLine("click " + HOTBAR_0);
        launcher.runLine("click 5");
        assertTrue(player.f_36096_.m_38853_(5).m_7993_().m_41619_());
        assertEquals(ZETATECH, id(player.f_36096_.m_142621_()));
        // Puts the OS implant back in hotbar 0, then moves titanium bones from hotbar 1 into slot
        // 7.
        launcher.runLine("click " + HOTBAR_0);
        launcher.runLine("click " + (HOTBAR_0 + 1));
        launcher.runLine("click 7");
        launcher.runLine("click " + (HOTBAR_0 + 2));
        assertTrue(launcher.runLine("click 8").contains("[Dev] Hollow Bones cannot be installed with Titanium Bones, Dense Marrow, or Rara Avis."));
        assertTrue(player.f_36096_.m_38853_(8).m_7993_().m_41619_());
        // Puts the refused hollow bones back in hotbar 2.
        launcher.runLine("click " + (HOTBAR_0 + 2));

        // At a max capacity of 160, titanium bones (6), Apogee (90) and Axolotl (62) leave no room for
        // gorilla arms (35); a swap counts the load without the implant it replaces.
        launcher.runLine("/projectedgerunner cyberware capacity set 160");
        // The tick lets the already open menu pick up the new capacity.
        launcher.runLine("tick 1");
        launcher.runLine("give project_zaldevia:sandevistan_apogee");
        launcher.runLine("give project_zaldevia:axolotl");
        launcher.runLine("give project_zaldevia:gorilla_arms");
        // Gives fill the freed and next free hotbar slots, so Apogee is in hotbar 1 and goes to
        // slot 0, and Axolotl from hotbar 3 goes to slot 1.
        launcher.runLine("click " + (HOTBAR_0 + 1));
        launcher.runLine("click 0");
        launcher.runLine("click " + (HOTBAR_0 + 3));
        launcher.runLine("click 1");
        // 6 + 90 + 62 = 158 of 160 leaves 2, below the 35 gorilla arms need, so slot 5 stays
        // empty.
        launcher.runLine("click " + (HOTBAR_0 + 4));
        launcher.runLine("click 5");
        assertTrue(player.f_36096_.m_38853_(5).m_7993_().m_41619_());
        launcher.runLine("click " + (HOTBAR_0 + 4));
        // Placing the Zetatech on slot 0 swaps it with Apogee; this is allowed because the load is
        // counted without Apogee (158 - 90 + Zetatech).
        launcher.runLine("click " + HOTBAR_0);
        launcher.runLine("click 0");
        assertEquals(ZETATECH, id(player.f_36096_.m_38853_(0).m_7993_()));
        // Swaps back, leaving Apogee in slot 0 and the Zetatech returned to hotbar 0.
        launcher.runLine("click 0");
        launcher.runLine("click " + HOTBAR_0);
        assertEquals("project_zaldevia:sandevistan_apogee", id(player.f_36096_.m_38853_(0).m_7993_()));
        // On close only what sits in the slots grants powers: the Zetatech was swapped out and the
        // hollow bones were never placed.
        launcher.runLine("close");
        assertFalse(SandevistanPalladiumBridge.hasPower(player, ZETATECH));
        assertTrue(SandevistanPalladiumBridge.hasPower(player, "project_zaldevia:titanium_bones"));
        assertFalse(SandevistanPalladiumBridge.hasPower(player, "project_zaldevia:hollow_bones"));
    }

    @Test
    void closingWithoutAChangeStartsNoPostFx() {
        ServerPlayer player = launcher.player();
        launcher.runLine("give " + ZETATECH);
        launcher.runLine("/projectedgerunner ripperdoc");
        launcher.runLine("click " + HOTBAR_0);
        launcher.runLine("click 0");
        launcher.runLine("close");
        // 435 ticks is one past the 434-tick lock, so the first lock has ended before the
        // unchanged reopen.
        launcher.runLine("tick 435");
        assertFalse(player.m_19880_().contains("zaldevia_ripperdoc_lock"));
        // Reopened and closed with the same implant: no new post-FX lock, the power stays.
        launcher.runLine("/projectedgerunner ripperdoc");
        launcher.runLine("close");
        assertFalse(player.m_19880_().contains("zaldevia_ripperdoc_lock"));
        assertTrue(SandevistanPalladiumBridge.hasPower(player, ZETATECH));
    }

    /**
     * Seeds persistent data by hand with a suppressor and 5 doses in the cyberware compound only,
     * with no saved menu copy, then checks the menu builds the stack from those doses and close
     * writes the same count back.
     */
    @Test
    void suppressorsStoredOnlyInTheCyberwareTagKeepTheirDoses() {
        ServerPlayer player = launcher.player();
        CompoundTag cyberware = new CompoundTag();
        CompoundTag physical = new CompoundTag();
        // The key is slot_ followed by the suppressor slot index, inside installed_physical.
        physical.m_128359_("slot_" + RipperdocMenu.SUPPRESSOR_SLOT_INDEX, "project_zaldevia:inmunosupresores");
        cyberware.m_128365_("installed_physical", physical);
        cyberware.m_128405_("suppressor_doses", 5);
        player.getPersistentData().m_128365_("cyberware", cyberware);
        launcher.runLine("/projectedgerunner ripperdoc");
        assertEquals(5, player.f_36096_.m_38853_(RipperdocMenu.SUPPRESSOR_SLOT_INDEX).m_7993_().m_41613_());
        launcher.runLine("close");
        assertEquals(5, player.getPersistentData().m_128469_("cyberware").m_128451_("suppressor_doses"));
    }

    /**
     * Registry id of a stack's item as a string, so slot and cursor contents can be compared with
     * ids such as ZETATECH.
     */
    private static String id(ItemStack stack) {
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
    }
}
