/*
 * Tests the wipe and repair commands by playing them on a dedicated server and reading the
 * player's powers, persistent data, scores and dropped items. installThroughRipperdoc gives each
 * test a real installation, which the tests then damage or clear before calling the command. The
 * command output is matched as one joined string, including failure lines for unknown players.
 */
package com.zaldevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldevia.registry.CyberpunkEffects;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;

// S7 /projectedgerunner wipe [target] and S8 /projectedgerunner repair [target].
class PlayerDataCommandsTest extends GameSession {
    /**
     * The prefix gives each start a new temporary game dir, so no data carries over between tests.
     */
    PlayerDataCommandsTest() {
        super("zaldevia-playerdata");
    }

    /**
     * Joining the lines lets a regex match the whole output. Unlike the inherited run, this one
     * does not assert that no error occurred, so error replies such as "No player was found" can
     * be read.
     */
    private String run(String line) {
        return String.join("\n", launcher.runLine(line));
    }

    /**
     * orElseThrow fails the test outright if the player has no power handler.
     */
    private PowerHandler powers() {
        return PowerManager.getPowerHandler(launcher.player()).orElseThrow();
    }

    // Puts a Sandevistan in the OS slot and gorilla arms in the arms slot of the ripperdoc.
    private void installThroughRipperdoc() {
        run("give project_zaldevia:sandevistan_zetatech");
        run("give project_zaldevia:gorilla_arms");
        run("/projectedgerunner ripperdoc");
        // Each pair of clicks picks up a stack from an inventory slot of the menu and drops it
        // into an implant slot. Closing the menu comes last.
        for (String click : new String[] {"click 47", "click 0", "click 48", "click 5", "close"}) {
            run(click);
        }
        // The powers and data are read only after five ticks have run past the close.
        run("tick 5");
    }

    @Test
    void wipeDropsTheCyberwareAndClearsEveryModState() {
        installThroughRipperdoc();
        assertFalse(powers().getPowerHolders().isEmpty());
        // These steps set up state that the wipe must clear: phase 3, a popup symptom with no end,
        // and a Sandevistan charge. One tick lets the effect appear before it is checked.
        run("/projectedgerunner cyberpsychosis set phase 3");
        run("/projectedgerunner cyberpsychosis symptom add popup forever 2");
        run("/scoreboard players set Dev er_sandy_charge 5000");
        run("tick 1");
        assertTrue(launcher.player().m_21023_(CyberpunkEffects.CYBERPSYCHOSIS.get()));

        String wiped = run("/projectedgerunner wipe");
        // (?s) lets the pattern span the result line "=> 1". Score and key counts may vary, but
        // the two installed items must drop and three powers must go.
        assertTrue(wiped.matches("(?s)\\[Dev] Cyberware data wiped: 2 items dropped, \\d+ scores cleared, \\d+ data keys removed, 3 powers removed\n=> 1"), wiped);
        assertTrue(powers().getPowerHolders().isEmpty());
        assertFalse(launcher.player().m_21023_(CyberpunkEffects.CYBERPSYCHOSIS.get()));
        ServerPlayer player = launcher.player();
        // This finds item entities within 4 blocks of the player and maps them to registry names.
        // Sorting makes the comparison independent of spawn order.
        List<String> dropped = player.m_9236_().m_45976_(ItemEntity.class, player.m_20191_().m_82400_(4.0D)).stream()
                .map(e -> String.valueOf(ForgeRegistries.ITEMS.getKey(e.m_32055_().m_41720_()))).sorted().collect(Collectors.toList());
        assertEquals(List.of("project_zaldevia:gorilla_arms", "project_zaldevia:sandevistan_zetatech"), dropped);
        // No key with a prefix the wipe owns may remain.
        for (String key : data().m_128431_()) {
            assertFalse(key.startsWith("cyberware") || key.startsWith("cyberpsychosis_") || key.equals("CyberpunkRipperdocGui"), key);
        }
        // Scores, the cyberpsychosis state and the symptom list all read back at their defaults.
        assertTrue(run("/scoreboard players get Dev er_sandy_charge").contains("=> 0"));
        assertTrue(run("/projectedgerunner cyberpsychosis").contains("phase=0 pressure=0 degradation=0 control=NORMAL"));
        assertTrue(run("/projectedgerunner cyberpsychosis symptom get").contains("-> none"));

        // Nothing is left to drop or remove; the target form on oneself reads the same.
        assertTrue(run("/projectedgerunner wipe Dev").contains("Cyberware data wiped: 0 items dropped,"));
        assertTrue(run("/projectedgerunner wipe Nobody").contains("No player was found"));
    }

    @Test
    void repairRebuildsTheInstallationFromTheSavedMenu() {
        installThroughRipperdoc();
        ResourceLocation sandevistan = new ResourceLocation("project_zaldevia", "sandevistan_zetatech");
        // The canonical state and a power are lost; the saved ripperdoc menu is still there.
        data().m_128473_("cyberware");
        run("/superpower remove project_zaldevia:sandevistan_zetatech Dev");
        assertNull(powers().getPowerHolder(PowerManager.getInstance(launcher.player().m_9236_()).getPower(sandevistan)));

        String repaired = run("/projectedgerunner repair");
        // With one of the three powers already gone, repair strips the 2 that remain and restores
        // both menu slots.
        assertTrue(repaired.matches("(?s)\\[Dev] Cyberware data repaired: 2 powers stripped, 2 ripperdoc slots restored\n=> 1"), repaired);
        CompoundTag cyberware = data().m_128469_("cyberware");
        assertEquals("project_zaldevia:sandevistan_zetatech", cyberware.m_128461_("installed_os"));
        assertEquals("project_zaldevia:gorilla_arms", cyberware.m_128469_("installed_body_slots").m_128461_("arms"));
        // A rebuilt installation has a positive load.
        assertTrue(cyberware.m_128451_("current_load") > 0);
        assertNotNull(powers().getPowerHolder(PowerManager.getInstance(launcher.player().m_9236_()).getPower(sandevistan)));
        // After the first repair, all three powers are back. A second repair therefore strips 3,
        // with the same 2 slots restored.
        assertTrue(run("/projectedgerunner repair Dev").contains("Cyberware data repaired: 3 powers stripped, 2 ripperdoc slots restored"));
    }

    @Test
    void repairWithoutUsableSavedSlots() {
        // A fresh player has no saved menu, so repair reports zero powers and zero slots.
        String empty = run("/projectedgerunner repair");
        assertTrue(empty.contains("No saved ripperdoc slots to repair from: 0 powers stripped, 0 slots"), empty);

        // A saved slot whose item no longer exists is found but rebuilds nothing.
        CompoundTag slot = new CompoundTag();
        // The saved menu is built by hand with Slot5 holding one item whose id is unknown.
        slot.m_128359_("id", "project_zaldevia:retired_implant");
        slot.m_128344_("Count", (byte) 1);
        CompoundTag menu = new CompoundTag();
        menu.m_128365_("Slot5", slot);
        data().m_128365_("CyberpunkRipperdocGui", menu);
        String partial = run("/projectedgerunner repair");
        // The slot is counted as found, but since its item cannot be resolved, nothing is
        // installed.
        assertTrue(partial.contains("Cyberware data partly repaired: 0 powers stripped, 1 ripperdoc slots found, no installation rebuilt"), partial);
        assertTrue(run("/projectedgerunner repair Nobody").contains("No player was found"));
    }
}
