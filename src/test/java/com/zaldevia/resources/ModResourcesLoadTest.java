/*
 * Runs against a game started through GameSession and checks three things: the load function's
 * scoreboard objectives exist, a Sandevistan clicked into the ripperdoc OS slot grants its
 * Palladium power, and a config file with a wrongly typed value still loads. Commands go in as
 * text through launcher.runLine, and their reply lines are matched. The config test replaces the
 * shared launcher with one started on its own game directory.
 */
package com.zaldevia.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.zaldevia.GameSession;
import com.zaldevia.config.ZaldeviaServerConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.standin.Launcher;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;

// The mod loads from src/main/resources, the load function creates the er_* objectives,
// and a Sandevistan put in the ripperdoc's OS slot gives its power.
class ModResourcesLoadTest extends GameSession {
    ModResourcesLoadTest() {
        super("zaldevia-load");
    }

    @Test
    void loadFunctionCreatesTheScoreObjectives() {
        assertNull(launcher.lastError);
        for (String name : new String[] {"er_sandy_charge", "er_ga_state", "er_sandy_active", "er_cw_cd_face"}) {
            // Each name goes to the server scoreboard's objective lookup and doubles as the
            // failure message, so a missing objective is named.
            assertNotNull(launcher.server().m_129896_().m_83477_(name), name);
        }
    }

    @Test
    void sandevistanInOsSlotGivesItsPower() {
        ResourceLocation id = new ResourceLocation("project_zaldevia", "sandevistan_apogee");
        assertTrue(BuiltInRegistries.f_257033_.m_7804_(id));
        ServerPlayer player = launcher.player();
        Power power = PowerManager.getInstance(player.m_9236_()).getPower(id);
        assertNotNull(power);
        // There is no holder before the install, so the holder found after closing the screen can
        // only come from the OS slot.
        assertNull(PowerManager.getPowerHandler(player).orElseThrow().getPowerHolder(power));

        launcher.runLine("give project_zaldevia:sandevistan_apogee");
        assertTrue(launcher.runLine("/projectedgerunner ripperdoc").contains("=> 1"));
        launcher.runLine("click 47");
        // The two clicks carry the given item into the OS slot; the reply to the second names the
        // Sandevistan that landed there.
        assertTrue(launcher.runLine("click 0").get(0).contains("slot=1 project_zaldevia:sandevistan_apogee"));
        launcher.runLine("close");

        assertNotNull(PowerManager.getPowerHandler(player).orElseThrow().getPowerHolder(power));
        // Palladium's own command sees the power too: it refuses to add it again and returns 0.
        assertEquals(java.util.List.of("[Dev] Dev already has superpower project_zaldevia:sandevistan_apogee", "=> 0"),
                launcher.runLine("/superpower add project_zaldevia:sandevistan_apogee Dev"));
    }

    @Test
    void aServerConfigWithAValueOfTheWrongTypeLoadsTheDefaultsAndIsKept() throws Exception {
        launcher.stop();
        Path dir = Files.createTempDirectory("zaldevia-load");
        String edited = "{\"temporal_bubble_radius\": 6.0, \"cyberpsychosis_duration_scale\": \"two\"}";
        Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("cyberpunk-server.json"), edited);
        launcher = Launcher.start("--gamedir", dir.toString());
        assertNull(launcher.lastError);
        // The radius must equal the default, not the file's well-typed 6.0 entry.
        assertEquals(ZaldeviaServerConfig.DEFAULT_TEMPORAL_BUBBLE_RADIUS, ZaldeviaServerConfig.getTemporalBubbleRadius());
        // The file must be left byte for byte as written, not replaced by defaults.
        assertEquals(edited, Files.readString(dir.resolve("config/cyberpunk-server.json")));
    }
}
