package com.zaldevia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.zaldevia.GameSession;
import com.zaldevia.client.afterimage.AfterImageManager;
import com.zaldevia.client.animation.CyberAnimationClientState;
import com.zaldevia.client.animation.bedrock.FirstPersonAnimationDebugState;
import com.zaldevia.client.cyberpsychosis.CyberpsychosisAudioClient;
import com.zaldevia.client.cyberpsychosis.CyberpsychosisClientState;
import com.zaldevia.client.effect.CyberwareStatusEffectClientState;
import com.zaldevia.client.effect.CyberwareStatusEffectRenderLayer;
import com.zaldevia.face.overlay.FaceOverlayClientCache;
import com.zaldevia.face.overlay.FaceOverlayClientConfig;
import com.zaldevia.face.overlay.FaceOverlayServerState;
import com.zaldevia.gorilla.GorillaArmsRuntime;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// C7, C8, C11, C12: each server-to-client message changes its client state, the HUD and world renders
// run each frame from that state, and the cyberpsychosis audio schedules its sounds from it.
class ClientSyncAndHudTest extends GameSession {
    @TempDir
    static Path dir;

    @BeforeAll
    static void serverConfig() throws Exception {
        // A server config with values off their defaults, read when the mod loads.
        Files.createDirectories(dir.resolve("config"));
        // The file has to be in place before the session starts. That is why it is written from a
        // static @BeforeAll into the static temp dir. The first test checks the cap of 12, and the
        // HUD line checks the overlay flag.
        Files.writeString(dir.resolve("config/cyberpunk-server.json"), "{\"afterimage_max_rendered_snapshots\": 12, \"temporal_debug_overlay_default\": true}");
    }

    ClientSyncAndHudTest() {
        super(Side.CLIENT);
    }

    @Override
    protected Path gameDir() {
        return dir;
    }

    private void installSandevistanAndWaitOutTheJoinLock() {
        // The final 100 ticks let the join lock run out before the caller acts on the installed
        // power.
        run("give project_zaldevia:sandevistan_apogee", "/projectedgerunner ripperdoc", "click 47", "click 0", "close", "tick 100");
    }

    @Test
    void serverMessagesChangeTheirClientState() throws Exception {
        UUID me = launcher.player().m_20148_();
        // This equals the 12 written in serverConfig, so the synced server config reached the
        // client state and no default was used.
        assertEquals(12, ZaldeviaServerConfigClientState.getAfterimageMaxRenderedSnapshots());
        run("/projectedgerunner cyberpsychosis symptom add watcher_eyes 30s 3", "tick 2");
        assertTrue(CyberpsychosisClientState.isLocalWatcherEyesActive());
        // Adding a symptom also publishes the player's shared state, keyed by its own id.
        assertNotNull(CyberpsychosisClientState.getSharedState(me));
        run("/projectedgerunner cyberpsychosis symptom clear all", "tick 2");
        assertFalse(CyberpsychosisClientState.isLocalWatcherEyesActive());
        run("/projectedgerunner cyberpsychosis set pressure 120", "/projectedgerunner cyberpsychosis set phase 2", "tick 2");
        assertEquals(120, CyberpsychosisClientState.getLocalPressure());
        assertEquals(2, CyberpsychosisClientState.getLocalPhase());

        run("/projectedgerunner fpanimdebug set arms 1 2 3", "tick 1");
        // The command's three numbers go to x, y and z in order, so "1 2 3" puts 2 on y.
        FirstPersonAnimationDebugState.Offset arms = FirstPersonAnimationDebugState.get(FirstPersonAnimationDebugState.Target.byId("arms"));
        assertEquals(2.0, arms.y(), 1.0E-6);

        // Suppressor HUD: suppressors in the ripperdoc's suppressor slot.
        assertFalse(SuppressorHudClientState.hasInstalledSuppressor());
        run("give project_zaldevia:inmunosupresores 3", "/projectedgerunner ripperdoc", "click 47 0 quick_move", "close", "tick 1");
        assertTrue(SuppressorHudClientState.hasInstalledSuppressor());
        assertEquals(3, SuppressorHudClientState.remainingDoses());
        // Its dose count is drawn over the cyberware power's ability bar list.
        List<String> hud = run("frame");
        // "[client] hud text: " is 19 characters long. The rest is split on " | ", and one whole
        // segment must be exactly "3", so a 30 or 13 elsewhere does not pass.
        assertTrue(hud.get(0).startsWith("[client] hud text: ") && List.of(hud.get(0).substring(19).split(" \\| ")).contains("3"), hud.toString());
        // The server's default turns the temporal debug overlay on, though its sync comes after the client's login.
        assertTrue(hud.get(0).contains("Temporal worldSlow: 0.000"), hud.toString());

        // Animations: the arms pose session.
        run("/projectedgerunner arms offset left 0.5 0 0", "tick 1");
        // Only the left arm's X offset is set. The tolerance covers float rounding.
        assertEquals(0.5, CyberAnimationClientState.get(Minecraft.m_91087_().f_91074_).orElseThrow().adjustment().leftArm().offsetX(), 1.0E-9);

        // Status visuals: an electroshocked mob.
        run("/summon minecraft:zombie 0.5 64 4.5", "/effect give @e[type=zombie] project_zaldevia:electroshock 5", "tick 2");
        // The zombie is the only Monster summoned in this test, so the first match is it.
        Monster zombie = (Monster) launcher.player().m_284548_().standinEntities().stream().filter(e -> e instanceof Monster).findFirst().orElseThrow();
        assertTrue(CyberwareStatusEffectClientState.electroshockRemaining(zombie, 0.0F) > 0.0F);
        // The zombie's renderer runs its status layer in the frame: the sparks advance for its id.
        run("frame");
        Field sparkTicks = CyberwareStatusEffectRenderLayer.class.getDeclaredField("LAST_PALLADIUM_SPARK_TICK");
        sparkTicks.setAccessible(true);
        // The layer keeps its spark ticks in a private static map keyed by entity id. Finding the
        // zombie's id there shows the render ran for it.
        assertTrue(((java.util.Map<?, ?>) sparkTicks.get(null)).containsKey(zombie.m_19879_()));

        // Temporal views: the Sandevistan bubble, the local state and the nearby-player visuals.
        installSandevistanAndWaitOutTheJoinLock();
        // Installing the Sandevistan does not turn it on.
        assertFalse(ClientTemporalFieldView.getLocalState().sandeActive());
        // The power's key sends the toggle request from the client.
        run("powerkey project_zaldevia:sandevistan_apogee", "tick 5");
        assertTrue(ClientTemporalFieldView.getLocalState().sandeActive());
        assertTrue(ClientTemporalFieldView.hasBubbles());
        // The observed-player view covers the local player too, under its own id.
        assertTrue(ClientTemporalFieldView.getObservedPlayerState(me).sandeActive());
        // The 40 ticks give the off state time to sync back.
        run("/projectedgerunner sandevistan off", "tick 40");
        assertFalse(ClientTemporalFieldView.getLocalState().sandeActive());

        // Face overlay: saved on the client, uploaded, stored and broadcast back by the server.
        run("give project_zaldevia:the_oracle", "/projectedgerunner ripperdoc", "click 47 0 quick_move", "close");
        run("place project_zaldevia:cyberware_painting_station 2 64 2", "give project_zaldevia:the_oracle", "use 2 64 2",
                "click 28 0 quick_move", "frame");
        run("button Save Overlay", "tick 1");
        assertNotNull(FaceOverlayServerState.snapshot().get(me));
        // The server's echo replaces the local copy with its sanitized one.
        assertNotSame(FaceOverlayClientConfig.get(), FaceOverlayClientCache.getRenderableProfile(me));

        // Optics effects: the visor's target card asks for the effects of the mob in sight (only the card reads them).
        run("closescreen", "tick 10");
        Field target = OpticsTargetHudClient.class.getDeclaredField("syncedEffectsTargetId");
        target.setAccessible(true);
        // The private static field holds the id of the mob whose effects were last requested.
        // After 10 ticks it must be the zombie's.
        assertEquals(zombie.m_19879_(), target.getInt(null));
    }

    @Test
    void opticsTargetCardShowsTheMobInViewAndItsKeyHidesIt() {
        run("give project_zaldevia:basic_kiroshi_optics", "/projectedgerunner ripperdoc", "click 47 0 quick_move", "closescreen",
                "/summon minecraft:zombie 0.5 64 3.5", "look 0.5 65.5 3.5", "tick 40");
        // The card names the relation twice and gives the distance to one decimal.
        assertTrue(String.join("\n", run("frame")).contains("HOSTILE | HOSTILE | 3.0m"));
        // H toggles the card: the first press hides it and the second brings it back. The 20 ticks
        // let each press take effect.
        assertFalse(String.join("\n", run("key H", "tick 20", "frame")).contains("HOSTILE"));
        assertTrue(String.join("\n", run("key H", "tick 20", "frame")).contains("HOSTILE"));
        // A neutral mob, neither passive nor an enemy.
        run("/summon minecraft:wolf 0.5 64 -3.5", "look 0.5 64.5 -3.5", "tick 20");
        assertTrue(String.join("\n", run("frame")).contains("NEUTRAL | NEUTRAL | 4.0m"));
    }

    @Test
    void rendersRunEachFrameFromTheirState() {
        List<Boolean> overlaysCancelled = new ArrayList<>();
        // LOWEST priority, with cancelled events still received, makes this listener run last, so
        // it records each overlay's final cancel state.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiOverlayEvent.Pre.class,
                event -> overlaysCancelled.add(event.isCanceled()));
        // The ripperdoc post-FX: installing through the ripperdoc fades the HUD out, then back in.
        installSandevistanAndWaitOutTheJoinLock();
        run("frame");
        // Right after the install the overlays are cancelled while the HUD is faded out.
        assertTrue(overlaysCancelled.get(overlaysCancelled.size() - 1));
        run("tick 340", "frame");
        assertFalse(overlaysCancelled.get(overlaysCancelled.size() - 1));

        run("/projectedgerunner cyberpsychosis set phase 3", "/projectedgerunner anim play 1rst-arms_test true",
                "/projectedgerunner sandevistan toggle", "tick 5");
        // The Sandevistan tint fades in by 0.08 a frame to 0.28.
        for (int i = 0; i < 4; i++) {
            // After three frames the alpha is 0.08 × 3 = 0.24, short of 0.28, so only the fourth
            // frame reaches it. Checked before each frame, the flag stays false until after that
            // fourth frame.
            assertFalse(SandevistanScreenTintEvents.isSustainedAlphaReadyForRadialHandoff());
            List<String> out = run("frame");
            // Phase 3 shows as "CYBERPSYCHOSIS III" on every frame of the fade.
            assertTrue(out.get(0).startsWith("[client] hud text: ") && out.get(0).contains("CYBERPSYCHOSIS III"), out.toString());
        }
        assertTrue(SandevistanScreenTintEvents.isSustainedAlphaReadyForRadialHandoff());
        // The afterimage pass before entities sampled the local player.
        assertFalse(AfterImageManager.INSTANCE.get(launcher.player().m_20148_()).isEmpty());
    }

    @Test
    void thePickTargetsTheBlockInViewForThePlacementPreview() {
        run("place minecraft:stone 0 62 2", "give project_zaldevia:ripperdoc", "look 0.5 62.5 2.5");
        List<String> out = run("frame");
        // The frame's last line ends with the pick result: the stone block, hit on its UP face.
        assertTrue(out.get(out.size() - 1).endsWith(", target block 0 62 2 UP"));
        // Looking at the sky there is nothing to place against.
        run("look 0.5 100 0.5");
        out = run("frame");
        // With no block picked, the line ends at the FOV modifier and has no target part.
        assertTrue(out.get(out.size() - 1).endsWith(", fov modifier 1.0"));
    }

    @Test
    void profilesSyncedOnLoginSurviveTheClientsLogin() {
        // Another player's face overlay, stored on the server, is sent to Dev's client as it logs in.
        ServerPlayer alex = new ServerPlayer(launcher.server(), launcher.player().m_284548_(), new GameProfile(UUID.randomUUID(), "Alex"));
        // Alex is built directly and never logs in, so only the server's stored profile can reach
        // Dev's client.
        FaceOverlayServerState.acceptUpload(alex, FaceOverlayClientConfig.get());
        run("logout", "login", "tick 1");
        // The profile sent by the login sync must still be present after the client has finished
        // handling its own login.
        assertNotNull(FaceOverlayClientCache.getRenderableProfile(alex.m_20148_()));
    }

    @Test
    void gorillaFinisherPromptShowsForAWeakMobOrACreeperInView() {
        for (String item : new String[] {"basic_kiroshi_optics", "gorilla_arms"}) {
            run("give project_zaldevia:" + item, "/projectedgerunner ripperdoc", "click 47 0 quick_move", "closescreen");
        }
        run("tick 1", "/ability unlock @s project_zaldevia:gorilla_arms finisher", "powerkey project_zaldevia:gorilla_arms", "tick 20",
                "/summon minecraft:zombie 0.5 64 2.5", "look 0.5 65 2.5");
        // At 25% health or below the mob in view can be finished.
        for (int i = 0; i < 14; i++) run("attack zombie", "tick 10");
        // Fourteen hits leave the zombie above 25% health. The fifteenth brings it to 25% or
        // below.
        assertFalse(String.join("\n", run("frame")).contains("Finisher ready"));
        run("attack zombie", "tick 10");
        assertTrue(String.join("\n", run("frame")).contains("Finisher ready"));
        // Looking at the sky there is nothing to finish.
        assertFalse(String.join("\n", run("look 0.5 100 0.5", "frame")).contains("Finisher ready"));
        // A creeper can be finished at full health: the use key grabs it, releasing it throws it.
        run("/summon minecraft:creeper 0.5 64 -2.5", "look 0.5 65 -2.5", "tick 20");
        assertTrue(String.join("\n", run("frame")).contains("Finisher ready"));
        run("key key.use down", "tick 1");
        // The grab state and its cooldown are read back from scoreboard objectives.
        assertEquals(GorillaArmsRuntime.STATE_GRABBING, score("er_ga_state"));
        run("key key.use up", "tick 1");
        assertEquals(GorillaArmsRuntime.GRAB_COOLDOWN_TICKS, score("er_ga_grab_cd"));
    }

    @Test
    @SuppressWarnings("rawtypes")
    void aHallucinationHidesThePassiveMobItStandsFor() {
        List<Integer> hidden = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderLivingEvent.Pre.class,
                event -> { if (event.isCanceled()) hidden.add(event.getEntity().m_19879_()); });
        run("/summon minecraft:pig 0.5 64 3.5", "/projectedgerunner cyberpsychosis set phase 5",
                "/projectedgerunner cyberpsychosis symptom add hallucination 60s 5");
        int pig = launcher.player().m_284548_().standinEntities().stream().filter(e -> e instanceof Mob).findFirst().orElseThrow().m_19879_();
        // Each 25-tick window rolls anew whether the mob is replaced.
        for (int i = 0; i < 20 && !CyberpsychosisClientState.shouldHideBaseEntity(pig); i++) run("tick 25");
        run("frame");
        assertTrue(hidden.contains(pig));
    }

    @Test
    void cyberpsychosisAudioSchedulesFromTheSyncedState() {
        // The list is held live, so comparing its size before and after shows newly played sounds.
        List<String> sounds = Minecraft.m_91087_().f_91073_.standinSounds;
        run("tick 40");
        // With no phase or pressure set, 40 ticks leave the director dormant and play no
        // cyberpsychosis sound.
        assertEquals(CyberpsychosisAudioClient.DirectorState.DORMANT, CyberpsychosisAudioClient.getDirectorState());
        assertFalse(sounds.stream().anyMatch(s -> s.contains("cyberpsychosis")));

        String out = String.join("\n", run("/projectedgerunner cyberpsychosis set phase 4", "/projectedgerunner cyberpsychosis set pressure 800", "tick 200"));
        assertNotEquals(CyberpsychosisAudioClient.DirectorState.DORMANT, CyberpsychosisAudioClient.getDirectorState());
        assertTrue(out.contains("[client] sound project_zaldevia:cyberpsychosis_heartbeat player volume "), out);
        // A sound event the client does not know is not played.
        assertTrue(run("/playsound project_zaldevia:nope master Dev").get(0).equals("[client] unable to play unknown sound event: project_zaldevia:nope"));

        // Muted from its client command, nothing more is scheduled.
        run("/projectedgerunner cyberaudio disable", "tick 1");
        int before = sounds.size();
        run("tick 200");
        assertEquals(before, sounds.size());
        // Re-enabled so the mute does not stay on for later tests in the session.
        run("/projectedgerunner cyberaudio enable");
    }
}
