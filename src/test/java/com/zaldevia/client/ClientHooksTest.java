/*
 * Checks the static query methods that client mixins call: input locks, local time scale, sound
 * pitch and volume scaling, the optics FOV floor and forced entity outlines. Each test changes
 * game state by typing commands, keys and scroll steps through run, ticks so the change reaches
 * the client, then asks TemporalClientHooks, CyberpsychosisClientState, SandevistanAudioClient,
 * CyberpsychosisHearingAudioClient or FaceCyberwareClient directly. Each query is made both before
 * and after the change, so a test sees the value move and not just its end state. The game
 * directory is a temp dir shared by the whole class.
 */
package com.zaldevia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldevia.GameSession;
import com.zaldevia.client.cyberpsychosis.CyberpsychosisClientState;
import com.zaldevia.client.cyberpsychosis.CyberpsychosisHearingAudioClient;
import com.zaldevia.client.sandevistanfx.SandevistanAudioClient;
import com.zaldevia.sandevistan.TemporalClientHooks;
import java.nio.file.Path;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// M2: the hooks the client mixins call (input locks, FOV clamp, outlines, sound engine pitch) answer
// from the client state that the player's commands, keys and implants set.
class ClientHooksTest extends GameSession {
    @TempDir
    static Path dir;

    ClientHooksTest() {
        super(Side.CLIENT);
    }

    @Override
    protected Path gameDir() {
        return dir;
    }

    /**
     * A stub sound in the project_zaldevia namespace that overrides only the location (m_7904_)
     * and the source (m_8070_). Those two are the inputs the tests vary.
     */
    private static SoundInstance sound(String id, SoundSource source) {
        return new SoundInstance() {
            public ResourceLocation m_7904_() { return new ResourceLocation("project_zaldevia", id); }
            public SoundSource m_8070_() { return source; }
        };
    }

    @Test
    void inputLocksFollowTheSyncedCyberpsychosisAndTemporalState() {
        assertFalse(CyberpsychosisClientState.isManualControlLocked());
        // The lock is forced on the server side, and one tick lets the synced flag reach the
        // client before it is read.
        run("/projectedgerunner cyberpsychosis debug forcelock on", "tick 1");
        assertTrue(CyberpsychosisClientState.isManualControlLocked());
        run("/projectedgerunner cyberpsychosis debug forcelock off", "tick 1");
        assertFalse(CyberpsychosisClientState.isManualControlLocked());

        // A full-stop bubble freezes the local player: attack, use and turning are refused.
        assertFalse(TemporalClientHooks.hasFrozenLocalPlayer());
        assertEquals(1.0, TemporalClientHooks.getLocalEffectiveSpeedScale(), 1.0E-9);
        // Creating the debug bubble with 1.0 gives the full stop described above. Three ticks let
        // the client see it.
        run("tick 100", "/projectedgerunner sandevistan debug create 1.0", "tick 3");
        assertTrue(TemporalClientHooks.hasFrozenLocalPlayer());
        // Inside the bubble the local effective speed scale drops from 1.0 to 0.0.
        assertEquals(0.0, TemporalClientHooks.getLocalEffectiveSpeedScale(), 1.0E-9);
        run("/projectedgerunner sandevistan debug clear", "tick 3");
        assertFalse(TemporalClientHooks.hasFrozenLocalPlayer());
    }

    @Test
    void soundEnginePitchFollowsTheSlowAndTheHearingLoss() {
        SoundInstance hostile = sound("some_mob", SoundSource.HOSTILE);
        SoundInstance activation = sound("sandevistan_activation", SoundSource.PLAYERS);
        assertEquals(1.0F, SandevistanAudioClient.applyPitchScale(hostile, 1.0F));

        // Installs the apogee through the ripperdoc screen by clicking slot 47 and then slot 0,
        // closes the screen, and runs 100 ticks before the toggle.
        run("give project_zaldevia:sandevistan_apogee", "/projectedgerunner ripperdoc", "click 47", "click 0", "close", "tick 100");
        run("/projectedgerunner sandevistan toggle", "tick 5");
        double world = TemporalClientHooks.getLocalWorldSpeedScale();
        assertTrue(world < 1.0, "world speed " + world);
        // The expected pitch is max(0.35, world^0.65). A world scale of 0.2 gives about 0.351,
        // while 0.1 gives about 0.224, which the 0.35 floor raises.
        float expected = Math.max(0.35F, (float) Math.pow(world, 0.65F));
        assertEquals(expected, SandevistanAudioClient.applyPitchScale(hostile, 1.0F), 1.0E-5F);
        // The activation cue and a MASTER-source sound keep their pitch at 1.0 while the world is
        // slowed.
        assertEquals(1.0F, SandevistanAudioClient.applyPitchScale(activation, 1.0F));
        assertEquals(1.0F, SandevistanAudioClient.applyPitchScale(sound("ui", SoundSource.MASTER), 1.0F));

        // Forty ticks after the slow is switched off, hostile sounds are back to full pitch.
        run("/projectedgerunner sandevistan off", "tick 40");
        assertEquals(1.0F, SandevistanAudioClient.applyPitchScale(hostile, 1.0F));

        // Hearing loss from a cyberpsychosis phase muffles world sounds, not its own cues.
        assertEquals(1.0F, CyberpsychosisHearingAudioClient.applyVolumeScale(hostile, 1.0F));
        // At phase 4, world sounds get both lower volume and lower pitch. The heartbeat cue
        // checked below keeps its pitch.
        run("/projectedgerunner cyberpsychosis set phase 4", "tick 2");
        assertTrue(CyberpsychosisHearingAudioClient.applyVolumeScale(hostile, 1.0F) < 1.0F);
        assertTrue(CyberpsychosisHearingAudioClient.applyPitchScale(hostile, 1.0F) < 1.0F);
        assertEquals(1.0F, CyberpsychosisHearingAudioClient.applyPitchScale(sound("cyberpsychosis_heartbeat", SoundSource.PLAYERS), 1.0F));
    }

    @Test
    void opticsZoomLowersTheFovFloorAndScanOutlinesEnemies() {
        // Shift-clicking slot 47 installs the optics without a second click.
        run("give project_zaldevia:the_oracle", "/projectedgerunner ripperdoc", "click 47 0 quick_move", "close", "tick 100");
        assertFalse(FaceCyberwareClient.shouldLowerFovFloorForOpticsZoom());
        // Key code 67 is C, the face_zoom key's binding. It is held down while the wheel steps the
        // zoom.
        run("key 67 down");
        for (int i = 0; i < 4; i++) run("scroll 1");
        // 10x keeps the standard floor; 12x asks for the lower one, while the key is held.
        assertFalse(FaceCyberwareClient.shouldLowerFovFloorForOpticsZoom());
        run("scroll 1");
        assertTrue(FaceCyberwareClient.shouldLowerFovFloorForOpticsZoom());
        run("key 67 up");
        assertFalse(FaceCyberwareClient.shouldLowerFovFloorForOpticsZoom());

        // No summon command here: the mob is added to the level as a spawn would.
        ServerLevel level = launcher.player().m_284548_();
        // A zombie is created in the player's level, placed at (4.5, 64, 0.5), and added directly.
        Monster zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(4.5, 64.0, 0.5);
        level.m_7967_(zombie);
        run("tick 5");
        // Before the scan runs, a hostile in view is not outlined.
        assertFalse(FaceCyberwareClient.shouldForceEntityOutline(zombie));
        // The oracle's scan ability, as its Palladium key starts it.
        ResourceLocation oracle = new ResourceLocation("project_zaldevia", "the_oracle");
        Power power = PowerManager.getInstance(level).getPower(oracle);
        // The activation timer is written straight onto the oracle_scan ability of the player's
        // holder for the the_oracle power. Five ticks later the zombie is outlined.
        PowerManager.getPowerHandler(launcher.player()).orElseThrow().getPowerHolder(power).getAbilities().get("oracle_scan").activationTimer = 200;
        run("tick 5");
        assertTrue(FaceCyberwareClient.shouldForceEntityOutline(zombie));
        // A forced colour other than -1 is returned for the scanned zombie, while the player is
        // left without an outline.
        assertTrue(FaceCyberwareClient.getForcedEntityOutlineColor(zombie) != -1);
        assertFalse(FaceCyberwareClient.shouldForceEntityOutline(launcher.player()));
    }
}
