/*
 * Exercises client setup, the client-side subcommands of /projectedgerunner and the mod's client
 * keys, typing each as the single-player player would. Commands that change a config are checked
 * both in chat and in the JSON file under the class's shared game directory. Other tests install
 * an implant through the ripperdoc screen and then press keys, scroll or tick to check the hotbar,
 * the view and the input buffers. Several state holders are static and live for the whole JVM, so
 * the tests share one directory and some assertions compare with a value read earlier rather than
 * with a fixed default.
 */
package com.zaldevia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldevia.GameSession;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// C1-C3: client setup, the client commands and the client keys, typed as a player in single-player.
class ClientSetupAndCommandsTest extends GameSession {
    private static final String ROOT = "/projectedgerunner ";

    // One game dir for the class: the mod loads once per JVM and keeps its config objects.
    @TempDir
    static Path dir;

    ClientSetupAndCommandsTest() {
        super(Side.CLIENT);
    }

    @Override
    protected Path gameDir() {
        return dir;
    }

    private String run(String line) {
        return String.join("\n", super.run(line));
    }

    /**
     * Gives the item, opens the ripperdoc, and shift-clicks slot 47 to install it. The screen is
     * then closed and one tick passes, so the install is in place before the caller goes on.
     */
    private void install(String item) {
        run("give project_zaldevia:" + item);
        run(ROOT + "ripperdoc");
        run("click 47 0 quick_move");
        run("closescreen");
        run("tick 1");
    }

    @Test
    void clientSetupRegistersRenderersLayersScreensKeysAndConfigScreen() {
        // "registered" prints what client setup registered, group by group, and each check matches
        // one group's listing.
        String out = run("registered");
        assertTrue(out.contains("block entity renderers: [project_zaldevia:ripperdoc, project_zaldevia:cyberware_painting_station]"), out);
        assertTrue(out.contains("player layers (default): [FaceOverlayRenderLayer, CyberpsychosisEyeRenderLayer, CyberpsychosisHeadGlitchRenderLayer,"
                + " GorillaArmsElectricSparksRenderLayer, CyberwareStatusEffectRenderLayer]"), out);
        assertTrue(out.contains("minecraft:zombie=[CyberwareStatusEffectRenderLayer]"), out);
        assertTrue(out.contains("key mappings: [key.project_zaldevia.face_zoom (C), key.project_zaldevia.optics_hud (H)]"), out);
        assertTrue(out.contains("reload listeners: [BedrockAnimationManager]"), out);
        assertTrue(out.contains("recipe book finders: [palladium:tailoring]"), out);
        assertTrue(out.contains("menu screens: [") && out.contains("project_zaldevia:ripperdoc") && out.contains("project_zaldevia:cyberware_painting_station"), out);
        assertTrue(out.contains("config screen: true"), out);
        assertTrue(run("configscreen").contains("screen FaceOverlayConfigScreen:"));
    }

    @Test
    void afterimageCyberaudioAndGuiProfilerCommandsPrintAndChangeTheirConfigs() throws Exception {
        // A set command writes its change to the JSON file right away.
        String out = run(ROOT + "afterimage set count 50");
        assertTrue(out.contains("[Zaldevia] Afterimage -> enabled=true, count=50,") && out.contains("=> 1"), out);
        assertTrue(Files.readString(dir.resolve("config/cyberpunk-afterimage.json")).contains("\"count\": 50"));
        assertTrue(run(ROOT + "afterimage disable").contains("Afterimage -> enabled=false, count=50"));
        // Reload reads the file back, and the disabled state and count of 50 survive the round
        // trip.
        assertTrue(run(ROOT + "afterimage reload").contains("enabled=false, count=50"));

        assertTrue(run(ROOT + "cyberaudio set volume 0.25").contains("Cyberaudio -> enabled=true, volume=0.250"));
        assertTrue(Files.readString(dir.resolve("config/cyberpunk-cyberpsychosis-audio.json")).contains("\"masterVolume\": 0.25"));

        // The profiler is started for one instrumented frame. Drawing one frame of the ripperdoc
        // screen uses it up, and the profiler turns itself off.
        assertTrue(run(ROOT + "guiProfiler start 1").contains("GUI profiler started for 1 instrumented frames."));
        assertTrue(run(ROOT + "guiProfiler").contains("GUI profiler -> enabled, remainingFrames=1/1"));
        // the ripperdoc screen is the instrumented one: one drawn frame ends the run
        run(ROOT + "ripperdoc");
        run("frame");
        assertTrue(run(ROOT + "guiProfiler status").contains("GUI profiler -> disabled"));
        run("closescreen");
        // Started with no frame count, it stays on until it is stopped by hand.
        run(ROOT + "guiProfiler start");
        assertTrue(run(ROOT + "guiProfiler stop").contains("GUI profiler stopped."));
        assertTrue(run(ROOT + "guiProfiler").contains("GUI profiler -> disabled"));
    }

    @Test
    void clientCommandErrorsAreReportedAndServerCommandsStillRun() throws Exception {
        // The count is set to 60 first, so the file can be shown to keep 60 after the refused
        // value of 999.
        run(ROOT + "afterimage set count 60");
        String out = run(ROOT + "afterimage set count 999");
        // 400 is the highest count accepted.
        assertTrue(out.contains("[Dev] Integer must not be more than 400, found 999") && out.contains("=> 0"), out);
        assertTrue(run(ROOT + "afterimage set baseAlpha 1.5").contains("Double must not be more than 1.0, found 1.5"));
        assertTrue(run(ROOT + "cyberaudio set volume -1").contains("Double must not be less than 0.0, found -1.0"));
        assertTrue(run(ROOT + "guiProfiler start 0").contains("Integer must not be less than 1, found 0"));
        // After all four refusals, the afterimage file still holds the count of 60.
        assertTrue(Files.readString(dir.resolve("config/cyberpunk-afterimage.json")).contains("\"count\": 60"));
        // a subcommand only the server knows goes on to the server
        assertTrue(run(ROOT + "cyberware deathmode").contains("Cyberware death mode:"));
    }

    @Test
    void faceZoomKeyScrollsTheVisorLevelsAndNarrowsTheView() {
        install("basic_kiroshi_optics");
        run("key key.project_zaldevia.face_zoom down");
        // While the zoom key is held, each scroll step moves the visor up a level and prints it on
        // the action bar.
        assertTrue(run("scroll 1").contains("[action bar] VISOR 4x"));
        assertTrue(run("scroll 1").contains("[action bar] VISOR 6x"));
        // At the top level a further scroll shows no visor text. The wheel is still taken, and the
        // hotbar stays on slot 0.
        String top = run("scroll 1");
        assertFalse(top.contains("VISOR"), top);
        assertTrue(top.contains("(taken), hotbar slot 0"), top);
        // At 6x the fov modifier is 1/6 (about 0.1667) in float.
        assertTrue(run("frame").contains("fov modifier " + (1.0F / 6)));
        run("scroll -1");
        run("scroll -1");
        // Three steps down end at VISOR OFF, and the fov modifier is back to 1.0.
        assertTrue(run("scroll -1").contains("[action bar] VISOR OFF"));
        assertTrue(run("frame").contains("fov modifier 1.0"));
        run("key key.project_zaldevia.face_zoom up");
        // released, the wheel moves the hotbar again
        assertTrue(run("scroll 1").contains("scroll 1, hotbar slot 8"));
    }

    @Test
    void opticsHudKeyTogglesOnlyWithoutAScreen() throws Exception {
        // toggleEnabled is a private static field, read by reflection. The first press's result
        // becomes the baseline, the second press must flip it, and a press with the config screen
        // open must leave it as it was.
        Field toggle = OpticsTargetHudClient.class.getDeclaredField("toggleEnabled");
        toggle.setAccessible(true);
        run("key key.project_zaldevia.optics_hud");
        boolean after = toggle.getBoolean(null);
        run("key key.project_zaldevia.optics_hud");
        assertEquals(!after, toggle.getBoolean(null));
        run("configscreen");
        run("key key.project_zaldevia.optics_hud");
        assertEquals(!after, toggle.getBoolean(null));
    }

    @Test
    void gorillaArmsLockPinsTheHotbarSlot() {
        install("gorilla_arms");
        // key.hotbar.3 selects index 2, since hotbar slots count from 0.
        run("key key.hotbar.3");
        run("tick 1");
        assertEquals(2, launcher.player().m_150109_().f_35977_);
        // er_ga_state 2 pins the slot: the wheel is taken, and a hotbar key press leaves both
        // client and server on slot 2.
        run("/scoreboard players set @s er_ga_state 2");
        run("tick 1");
        assertTrue(run("scroll 1").contains("scroll 1 (taken), hotbar slot 2"));
        run("key key.hotbar.7");
        run("tick 1");
        assertEquals(2, Minecraft.m_91087_().f_91074_.m_150109_().f_35977_);
        assertEquals(2, launcher.player().m_150109_().f_35977_);
        // With the state back at 0 the pin is gone, and scroll -1 moves from slot 2 to 3.
        run("/scoreboard players set @s er_ga_state 0");
        run("tick 1");
        assertTrue(run("scroll -1").contains("scroll -1, hotbar slot 3"));
    }

    @Test
    void guideOpensItsBookOnTheClientSideOfTheUse() {
        run("give project_zaldevia:guide");
        String out = run("useitem");
        // Using the guide opens its book on the client, and the use returns CONSUME.
        assertTrue(out.contains("[client] open book project_zaldevia:guide") && out.contains("useitem 1 project_zaldevia:guide: CONSUME"), out);
    }

    @Test
    void jumpPressIsBufferedOnceAndNotFromAScreen() {
        run("key key.jump");
        // what the KeyboardInput mixin asks on the next input tick
        assertTrue(ClientInputTracker.consumeJumpBuffer());
        // The buffered press is used once, so a second ask finds nothing.
        assertFalse(ClientInputTracker.consumeJumpBuffer());
        run("configscreen");
        run("key key.jump");
        // With a screen open, a jump press does not go into the buffer.
        assertFalse(ClientInputTracker.consumeJumpBuffer());
    }
}
