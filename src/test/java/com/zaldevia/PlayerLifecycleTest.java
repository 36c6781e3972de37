/*
 * Drives the lifecycle listeners and tick schedules through the launcher and checks their effects.
 * These include login locks and resyncs, death in keep and drop mode, dimension changes, kill
 * scoring, the blood pump key, the ripperdoc aftercare schedule and the event-driven runtimes.
 * Outgoing messages are checked by name through sent(), which empties the channel's record each
 * time, so each check sees only what was sent since the last call. The death mode is a static
 * shared across servers, which is why stop resets it.
 */
package com.zaldevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import com.zaldevia.cyberpsychosis.BloodPumpChargeRuntime;
import com.zaldevia.registry.CyberpunkEffects;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

// S15-S17: the player lifecycle listeners and the server tick schedules of ZaldeviaMod.
class PlayerLifecycleTest extends GameSession {
    PlayerLifecycleTest() {
        super("zaldevia-life");
    }

    /**
     * The reset runs before super.stop. Without it, a test that switches to drop mode would leave
     * later tests dying in that mode.
     */
    @AfterEach
    @Override
    protected void stop() {
        // The death mode is a static of ZaldeviaMod that outlives the server.
        ZaldeviaMod.cyberwareDropOnDeath = false;
        super.stop();
    }

    /**
     * Takes whichever channel the registry yields first, and every message check reads from it.
     */
    private static SimpleChannel channel() {
        return NetworkRegistry.channels().values().iterator().next();
    }

    // Names of the messages sent since the last call.
    private static List<String> sent() {
        // clearSent after reading means the next call returns only newer messages. Tests call
        // sent() on its own to discard what came before an action.
        List<String> names = channel().sent().stream().map(s -> s.message().getClass().getSimpleName()).toList();
        channel().clearSent();
        return names;
    }

    /**
     * Returns the game time, the clock the lock deadlines are stored in. For example, until is
     * now() plus 80.
     */
    private long now() {
        return launcher.server().m_129783_().m_46467_();
    }

    /**
     * True only when the saved arms slot names the gorilla arms.
     */
    private static boolean armsInstalled(CompoundTag data) {
        return data.m_128469_("cyberware").m_128469_("installed_body_slots").m_128461_("arms").equals("project_zaldevia:gorilla_arms");
    }

    @Test
    void loginLocksZeroesAndSyncsUntilTheLockExpires() {
        // Logging out zeroes er_sandy_active and removes the join lock key from the old player
        // object.
        launcher.runLine("/scoreboard players set @s er_sandy_active 1");
        ServerPlayer before = launcher.player();
        launcher.runLine("logout");
        ServerScoreboard board = launcher.server().m_129896_();
        assertEquals(0, board.m_83471_("Dev", board.m_83477_("er_sandy_active")).m_83400_());
        assertFalse(before.getPersistentData().m_128441_("cyberware_join_lock_until"));
        // Scores left set while offline are zeroed on the next login.
        board.m_83471_("Dev", board.m_83477_("er_sandy_active")).m_83402_(1);
        board.m_83471_("Dev", board.m_83477_("er_face_scan_mode")).m_83402_(2);
        launcher.runLine("tick 10");
        sent();

        launcher.runLine("login");
        assertEquals(0, score("er_sandy_active"));
        assertEquals(0, score("er_face_scan_mode"));
        // Both locks share one deadline, 80 ticks after login.
        long until = now() + 80;
        assertEquals(until, data().m_128454_("cyberware_join_lock_until"));
        assertEquals(until, data().m_128454_("cyberware_os_lock_until"));
        assertTrue(sent().containsAll(List.of("ServerConfigSyncPacket", "SandevistanDescriptorSyncPacket", "SuppressorHudSyncPacket")));
        assertTrue(ZaldeviaMod.isSandevistanJoinGuardActive(launcher.player()));
        // While the join guard is active, the sandevistan command is rejected as an argument
        // error.
        assertEquals("[Dev] Incorrect argument for command", launcher.runLine("/projectedgerunner sandevistan").get(0));

        // The icon resync two ticks after login, then the lock holds through its last tick.
        launcher.runLine("tick 2");
        assertTrue(sent().contains("SuppressorHudSyncPacket"));
        // Together with the 2 ticks before, game time now equals the deadline and the key is still
        // present. The next tick clears both locks and the guard and sends another resync.
        launcher.runLine("tick 78");
        assertTrue(data().m_128441_("cyberware_join_lock_until"));
        sent();
        launcher.runLine("tick 1");
        assertFalse(data().m_128441_("cyberware_join_lock_until"));
        assertFalse(data().m_128441_("cyberware_os_lock_until"));
        assertFalse(ZaldeviaMod.isSandevistanJoinGuardActive(launcher.player()));
        assertTrue(sent().contains("SuppressorHudSyncPacket"));
        assertFalse(launcher.runLine("/projectedgerunner sandevistan").contains("[Dev] Incorrect argument for command"));
    }

    @Test
    void deathInKeepModeCarriesCyberwareOverAndProtectsTheRespawn() {
        // The arms come from inventory slot 47. Running 100 ticks takes the test past the 80-tick
        // lock seen after login.
        install("gorilla_arms", 47);
        launcher.runLine("tick 100");
        launcher.runLine("/scoreboard players set @s er_ga_state 2");
        assertEquals(List.of("[launcher] Dev died"), launcher.runLine("die"));
        // er_ga_state is reset to 0 by the death.
        assertEquals(0, score("er_ga_state"));
        launcher.runLine("respawn");
        ServerPlayer player = launcher.player();
        assertTrue(armsInstalled(data()));
        // In keep mode, the saved menu slot and the capacity profile carry over to the respawned
        // player.
        assertTrue(data().m_128469_("CyberpunkRipperdocGui").m_128441_("Slot5"));
        assertTrue(data().m_128441_("cyberware_capacity_profile_base"));

        // Protected for 160 ticks: the ripperdoc does not save what is taken out meanwhile.
        assertTrue(ZaldeviaMod.isDeathRespawnProtected(player.m_20148_()));
        launcher.runLine("/projectedgerunner ripperdoc");
        launcher.runLine("click 5 0 quick_move");
        launcher.runLine("close");
        assertTrue(armsInstalled(data()));
        launcher.runLine("tick 159");
        assertTrue(ZaldeviaMod.isDeathRespawnProtected(player.m_20148_()));
        launcher.runLine("tick 1");
        assertFalse(ZaldeviaMod.isDeathRespawnProtected(player.m_20148_()));
        // er_ga_power reads 1 once the protection window has ended.
        assertEquals(1, score("er_ga_power"));
    }

    @Test
    void deathInDropModeThrowsTheInstalledCyberware() {
        install("gorilla_arms", 47);
        // Drop mode stays set in the ZaldeviaMod static until stop resets it.
        launcher.runLine("/projectedgerunner cyberware deathmode drop");
        ServerPlayer dead = launcher.player();
        launcher.runLine("die");
        // The search uses the dead player's object, because the item drops land where it died.
        List<ItemEntity> drops = dead.m_284548_().m_6443_(ItemEntity.class, dead.m_20191_().m_82400_(3.0D), e -> true);
        assertEquals(List.of("gorilla_arms"), drops.stream().map(e -> e.m_32055_().m_41720_().toString()).toList());
        launcher.runLine("respawn");
        assertFalse(armsInstalled(data()));
        // Even in drop mode the capacity profile is kept. Only the installation and the protection
        // go.
        assertTrue(data().m_128441_("cyberware_capacity_profile_base"));
        assertFalse(ZaldeviaMod.isDeathRespawnProtected(launcher.player().m_20148_()));
    }

    @Test
    void dimensionChangesKeepTheCyberwareAndResync() {
        install("gorilla_arms", 47);
        launcher.runLine("tick 100");
        sent();
        // A dimension change sends one resync at once and a second one exactly 20 ticks later,
        // none on tick 19.
        launcher.runLine("dim minecraft:the_nether");
        assertTrue(sent().contains("SuppressorHudSyncPacket"));
        launcher.runLine("tick 19");
        assertFalse(sent().contains("SuppressorHudSyncPacket"));
        launcher.runLine("tick 1");
        assertTrue(sent().contains("SuppressorHudSyncPacket"));

        // Leaving the End clones the player without a death: the cyberware is copied and a resync follows.
        launcher.runLine("dim minecraft:the_end");
        ServerPlayer old = launcher.player();
        launcher.runLine("tick 100");
        launcher.runLine("dim minecraft:overworld");
        // Leaving the End yields a new player object, yet the arms are still installed.
        assertTrue(launcher.player() != old);
        assertTrue(armsInstalled(data()));
        sent();
        launcher.runLine("tick 20");
        assertTrue(sent().contains("SuppressorHudSyncPacket"));
    }

    @Test
    void killsSetTheAxolotlScoresAndRunTheKillProc() {
        install("axolotl", 47);
        ServerPlayer player = launcher.player();
        launcher.runLine("/scoreboard players set @s er_cw_cd_arms 200");
        // An unknown entity id is returned as command output rather than as an error, so the
        // inherited run passes.
        assertTrue(run("/summon minecraft:zomby").contains("[Dev] Can't find element 'minecraft:zomby' of type 'minecraft:entity_type'"));
        run("/summon minecraft:zombie 0.5 64 2.5");
        // A bare hand does 1 damage a hit; the zombie's 20 health takes 20 hits, each after the hurt time.
        for (int i = 0; i < 19; i++) run("tick 10", "attack zombie");
        assertEquals(0, score("er_axo_kills_hostile"));
        // The second output line belongs to the attack, and it reports the killing blow.
        assertTrue(run("tick 10", "attack zombie").get(1).endsWith("health 1.0 -> 0.0, dead"));
        assertEquals(1, score("er_axo_last_type"));
        assertEquals(1, score("er_axo_kills_hostile"));
        // The Axolotl proc took the trigger and cut the running cooldown by 5%.
        assertEquals(0, score("er_axo_kill_trigger"));
        assertEquals(1, score("er_axo_proc_applied"));
        // A 5% cut takes 200 down to 190.
        assertEquals(190, score("er_cw_cd_arms"));

        // Dying by one's own hand counts no kill.
        player.m_6469_(player.m_269291_().m_269075_(player), 100.0F);
        assertTrue(player.m_21224_());
        assertEquals(1, score("er_axo_kills_hostile"));
        assertEquals(1, score("er_axo_proc_applied"));
    }

    @Test
    void bloodPumpKeyHealsAndSpendsItsCharge() {
        install("blood_pump", 47);
        // Starting from 5 health, one charge heals to 14, a gain of 9.
        launcher.player().m_21153_(5.0F);
        assertEquals(List.of("[launcher] powerkey project_zaldevia:blood_pump: used a charge, health 14.0"), run("powerkey project_zaldevia:blood_pump"));
        // With the single charge spent, the next press reports that no charge is ready.
        assertEquals(0, BloodPumpChargeRuntime.getCurrentCharges(launcher.player(), BloodPumpChargeRuntime.POWER_ID));
        assertEquals(List.of("[launcher] powerkey project_zaldevia:blood_pump: no charge ready"), run("powerkey project_zaldevia:blood_pump"));
    }

    @Test
    void serverTickSchedulesRunTheRipperdocPostFxAndTheSuppressorCooldown() {
        // The cooldown falls by one per tick: 30 minus 10 ticks is 20.
        launcher.runLine("/scoreboard players set @s er_cw_cd_extra 30");
        launcher.runLine("tick 10");
        assertEquals(20, score("er_cw_cd_extra"));

        install("sandevistan_apogee", 47);
        ServerPlayer player = launcher.player();
        // Installing adds the ripperdoc lock tag and stores the post-fx deadline in until.
        assertTrue(player.m_19880_().contains("zaldevia_ripperdoc_lock"));
        long until = data().m_128454_("ripperdoc_postfx_lock_until");
        // The sound after a second, to the players within 6 blocks.
        launcher.runLine("tick 19");
        assertFalse(player.m_9236_().standinSounds.stream().anyMatch(s -> s.startsWith("project_zaldevia:postripperdoc player")));
        launcher.runLine("tick 1");
        assertTrue(player.m_9236_().standinSounds.stream().anyMatch(s -> s.startsWith("project_zaldevia:postripperdoc player")));
        // This stops 21 ticks before the deadline. One more tick, 20 before the deadline, applies
        // both effects, and 20 ticks after that the tag and the deadline key are removed.
        launcher.runLine("tick " + (until - now() - 21));
        assertFalse(player.m_21023_(MobEffects.f_216964_));
        launcher.runLine("tick 1");
        assertTrue(player.m_21023_(MobEffects.f_216964_));
        assertTrue(player.m_21023_(MobEffects.f_19604_));
        assertTrue(player.m_19880_().contains("zaldevia_ripperdoc_lock"));
        launcher.runLine("tick 20");
        assertFalse(player.m_19880_().contains("zaldevia_ripperdoc_lock"));
        assertFalse(data().m_128441_("ripperdoc_postfx_lock_until"));
    }

    @Test
    void runtimesRegisteredByTheScanAreReachedByTheirEvents() {
        ServerPlayer player = launcher.player();
        // The attribute is 0 before titanium bones are installed.
        assertEquals(0.0D, player.m_21133_(Attributes.f_22278_));
        install("titanium_bones", 47);
        install("basic_kiroshi_optics", 47);
        install("blood_pump", 47);
        // The face score and the max-seen key are cleared so the next tick has to set them again.
        launcher.runLine("/scoreboard players set @s er_face_implant 0");
        data().m_128469_("cyberware").m_128473_("cyberware_bp_charges_max_seen");
        sent();
        launcher.runLine("tick 1");
        // Player ticks: SkeletonCyberwareRuntime, BloodPumpChargeRuntime, CyberpsychosisRuntime; server tick: FaceCyberwareRuntime.
        assertEquals(0.15D, player.m_21133_(Attributes.f_22278_), 1.0E-9D);
        assertEquals(1, data().m_128469_("cyberware").m_128451_("cyberware_bp_charges_max_seen"));
        assertEquals(1, score("er_face_implant"));
        assertTrue(sent().contains("CyberpsychosisSyncPacket"));

        // MobEffectEvent.Added: CyberwareControlEffectRuntime takes the speed of a mob under cryolock.
        Monster zombie = (Monster) EntityType.f_20501_.m_20615_(player.m_284548_());
        player.m_284548_().m_7967_(zombie);
        assertTrue(zombie.m_21133_(Attributes.f_22279_) > 0.0D);
        zombie.m_7292_(new MobEffectInstance(CyberpunkEffects.CRYOLOCK.get(), 40, 0));
        // Cryolock brings the zombie's speed attribute down to exactly 0.
        assertEquals(0.0D, zombie.m_21133_(Attributes.f_22279_));

        // MobEffectEvent.Added with a Warp Dancer running: SandevistanRuntime shortens poison.
        install("sandevistan_warp_dancer", 47);
        launcher.runLine("tick 100");
        // The toggle answers "=> 1" only once the 100 ticks have passed since install.
        assertTrue(launcher.runLine("/projectedgerunner sandevistan toggle").contains("=> 1"));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 0));
        // With the Warp Dancer active, a 200-tick poison is cut short as it is added.
        assertTrue(player.m_21124_(MobEffects.f_19614_).m_19557_() < 200);

        // LivingDeathEvent: CyberAnimationSystem and BedrockAnimRuntime; OnDatapackSyncEvent on login: SandevistanDescriptors.
        launcher.runLine("die");
        // The death sends both animation syncs.
        assertTrue(sent().containsAll(List.of("CyberAnimationSyncPacket", "BedrockAnimSyncPacket")));
        launcher.runLine("respawn");
        launcher.runLine("logout");
        sent();
        launcher.runLine("login");
        // A login sends the descriptor sync twice, once from the login handler and once from the
        // datapack sync.
        assertEquals(2, sent().stream().filter("SandevistanDescriptorSyncPacket"::equals).count());
    }
}
