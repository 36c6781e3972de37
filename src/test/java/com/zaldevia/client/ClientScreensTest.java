/*
 * Opens the config screen built by the config screen factory and walks its tabs by button label.
 * The test checks that Back discards edits while Save writes every config file, including files
 * deleted just before saving, and that the next screen reads back what was saved. It also opens
 * the ripperdoc screen and compares the capacity text it draws with its menu's numbers. Output
 * comes back from run as one joined string, so checks match substrings of button rows and screen
 * text.
 */
package com.zaldevia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldevia.GameSession;
import com.zaldevia.content.ripperdoc.gui.RipperdocMenu;
import com.zaldevia.content.ripperdoc.gui.RipperdocScreen;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// C4 and C5: the config screen from the config screen factory, and the ripperdoc screen.
class ClientScreensTest extends GameSession {
    /**
     * The six files that a single Save must recreate after they are deleted.
     */
    private static final String[] CONFIG_FILES = {"cyberpunk-face-overlay.json", "cyberpunk-server.json", "cyberpunk-afterimage.json",
        "cyberpunk-optics-hud.json", "cyberpunk-hud-layout.json", "cyberpunk-cyberpsychosis-hud.json"};

    @TempDir
    static Path dir;

    ClientScreensTest() {
        super(Side.CLIENT);
    }

    @Override
    protected Path gameDir() {
        return dir;
    }

    private String run(String line) {
        return String.join("\n", super.run(line));
    }

    @Test
    void configScreenTabsResetBackAndSaveWritingEveryConfigFile() throws Exception {
        String out = run("configscreen");
        assertTrue(out.contains("[Face Overlay (inactive)] [Ripperdoc] [Afterimage] [Gameplay] [Optics HUD] [HUD Layout] [Cyberpsychosis HUD]"), out);
        // in a world the face grid is read-only: nothing to save or reset
        assertTrue(out.contains("[Overlay: ON (inactive)] [Save (inactive)] [Reset (inactive)] [Back]"), out);
        // Each button label switches tab, and the output shows the new tab's buttons.
        assertTrue(run("button Ripperdoc").contains("[Sequence: ON] [OS: ON]"));
        assertTrue(run("button Afterimage").contains("[Rendered: 28] [History: 200]"));
        assertTrue(run("button Gameplay").contains("[Natural regeneration with cyberware: OFF]"));
        assertTrue(run("button HUD Layout").contains("[HUD Layout (inactive)] [Cyberpsychosis HUD] [Save] [Reset] [Back]"));
        assertTrue(run("button Cyberpsychosis HUD").contains("[Header: ON] [Transition: ON] [Popups: ON] [Overlay: ON] [Debug: OFF]"));
        assertTrue(run("button Optics HUD").contains("[Mode: Toggle] [Starts enabled: ON] [Speed: Normal] [Frame: Close upward]"));
        // The Mode button flips Toggle to Hold, and Reset puts Toggle back without saving.
        assertTrue(run("button Mode: Toggle").contains("[Mode: Hold]"));
        assertTrue(run("button Reset").contains("[Mode: Toggle]"));
        // Hold is set again, so Back has an unsaved change to discard. The file afterwards still
        // has no HOLD in it.
        run("button Mode: Toggle");
        // Back leaves without saving
        assertTrue(run("button Back").contains("[client] no screen"));
        assertFalse(Files.readString(dir.resolve("config/cyberpunk-optics-hud.json")).contains("HOLD"));

        run("configscreen");
        run("button Optics HUD");
        run("button Mode: Toggle");
        run("button Cyberpsychosis HUD");
        run("button Popups: ON");
        run("button Ripperdoc");
        run("button Sequence: ON");
        // HUD layout: the combat bars sit at (36, 128) of the 640x360 screen's preview; right-click hides, drag moves them
        run("button HUD Layout");
        // Button 1 is the right mouse button. (40, 132) falls inside the bars drawn at (36, 128),
        // so the click is handled and hides them.
        assertTrue(run("mouse 40 132 1").contains("handled"));
        run("drag 40 132 80 160");
        // Deleting the files before Save makes each exists check below prove that Save wrote that
        // file.
        for (String f : CONFIG_FILES) Files.deleteIfExists(dir.resolve("config").resolve(f));
        assertTrue(run("button Save").contains("[client] no screen"));
        for (String f : CONFIG_FILES) assertTrue(Files.exists(dir.resolve("config").resolve(f)), f);
        assertTrue(Files.readString(dir.resolve("config/cyberpunk-optics-hud.json")).contains("\"activationMode\": \"HOLD\""));
        assertTrue(Files.readString(dir.resolve("config/cyberpunk-cyberpsychosis-hud.json")).contains("\"showPopups\": false"));
        // Turning Sequence off on the Ripperdoc tab is saved as ripperdoc_cinematic_enabled false
        // in the server config file.
        assertTrue(Files.readString(dir.resolve("config/cyberpunk-server.json")).contains("\"ripperdoc_cinematic_enabled\": false"));
        String layout = Files.readString(dir.resolve("config/cyberpunk-hud-layout.json"));
        // The hide and the drag are both saved: the element gets a gridX position and enabled
        // false.
        assertTrue(layout.contains("\"combat_status_stack\"") && layout.contains("\"gridX\"") && layout.contains("\"enabled\": false"), layout);
        // read back by the next screen
        run("configscreen");
        assertTrue(run("button Optics HUD").contains("[Mode: Hold]"));
    }

    @Test
    void ripperdocScreenOpensWithTheMenusCapacity() {
        // The capacity is set before the screen opens, so the menu and the drawn text both use 250
        // as the maximum.
        assertTrue(run("/projectedgerunner cyberware capacity set 250").contains("effective max 250"));
        run("give project_zaldevia:gorilla_arms");
        String out = run("/projectedgerunner ripperdoc");
        assertTrue(out.contains("[client] screen RipperdocScreen"), out);
        assertTrue(run("frame").contains("[client] screen text: 0/250 |"));
        run("click 47 0 quick_move");
        run("tick 1");
        RipperdocMenu menu = ((RipperdocScreen) Minecraft.m_91087_().f_91080_).m_6262_();
        assertEquals(250, menu.getMaxCapacity());
        // The drawn text is cut between "screen text: " and the next " |" and must equal the
        // menu's used/max count after the install.
        assertEquals(menu.getUsedCapacity() + "/250", run("frame").split("screen text: ")[1].split(" \\|")[0]);
        assertTrue(menu.getUsedCapacity() > 0);
        // closing the screen closes the server's menu too
        run("closescreen");
        assertTrue(run("menu").contains("menu InventoryMenu"));
    }
}
