/*
 * Drives the gorilla arms through a scripted game session: helpers install the arms, extend them
 * with the power key and spawn a zombie target, and each test then feeds commands, ticks and
 * client grab input before reading back the er_ga_* scoreboard values. All tests act on the
 * launcher's one player, so installArms has to run before extendArms, and extendArms before any
 * grab or melee step that needs the arms out. Expected numbers such as EXTEND_TICKS, FURY_PER_HIT
 * and SLAM_RECOVER_TICKS are read from GorillaArmsRuntime, so the tests follow its constants. The
 * last test calls shouldBlockContainerClick directly with inventory-menu slot numbers.
 */
package com.zaldevia.gorilla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.zaldevia.GameSession;
import com.zaldevia.network.CyberpunkNetwork;
import com.zaldevia.network.GorillaGrabInputPacket;
import it.unimi.dsi.fastutil.ints.IntSet;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.inventory.ClickType;
import net.minecraftforge.network.NetworkRegistry;

// S5 and S6: gorilla_reset, upgrades_reset, and the gorilla arms rules the runtime keeps in the er_ga_* scores.
class GorillaArmsTest extends GameSession {
    GorillaArmsTest() {
        super("zaldevia-gorilla");
    }

    private ServerPlayer player() {
        return launcher.player();
    }

    // Puts the gorilla arms into the ripperdoc's arms slot, which grants the power.
    private void installArms() {
        // The tick after the install is what lets the runtime see the arms and set er_ga_power to
        // 1; without it the assertion below would still read 0.
        install("gorilla_arms", 47);
        launcher.runLine("tick 1");
        assertEquals(1, score("er_ga_power"));
    }

    // The power's key ability writes the one-shot toggle request; EXTEND_TICKS later the arms are active.
    private void extendArms() {
        // powerkey only writes the request, so one tick is needed before the state reads
        // STATE_EXTENDING.
        launcher.runLine("powerkey project_zaldevia:gorilla_arms");
        launcher.runLine("tick 1");
        assertEquals(GorillaArmsRuntime.STATE_EXTENDING, score("er_ga_state"));
        launcher.runLine("tick " + GorillaArmsRuntime.EXTEND_TICKS);
        assertEquals(GorillaArmsRuntime.STATE_ACTIVE, score("er_ga_state"));
    }

    // A zombie two blocks in front of the player (yaw 0 looks along +z).
    private Monster zombieInFront(float health) {
        Monster zombie = (Monster) EntityType.f_20501_.m_20615_(player().m_284548_());
        zombie.m_6027_(0.5D, 64.0D, 2.5D);
        player().m_284548_().m_7967_(zombie);
        zombie.m_21153_(health);
        return zombie;
    }

    @Test
    void gorillaResetClearsTheArmsState() {
        // Each reset field is given a nonzero value so that each zero read afterwards proves the
        // reset touched it.
        for (String line : new String[] {"er_ga_state 2", "er_ga_fury 400", "er_ga_move 2", "er_ga_grab_cd 30", "er_ga_fin 1"}) {
            launcher.runLine("/scoreboard players set @s " + line);
        }
        assertEquals(List.of("[Dev] Gorilla Arms state reset", "=> 1"), launcher.runLine("/projectedgerunner gorilla_reset"));
        assertEquals(0, score("er_ga_state"));
        assertEquals(0, score("er_ga_fury"));
        assertEquals(0, score("er_ga_move"));
        assertEquals(0, score("er_ga_grab_cd"));
        // er_ga_fin keeps its value here; upgradesResetDropsTheGorillaUpgrades shows
        // upgrades_reset clearing it instead.
        assertEquals(1, score("er_ga_fin"));

        // With a player name the command reports on that target and still returns 1; an unknown
        // name returns 0 with an error line.
        assertEquals(List.of("[Dev] Reset the Gorilla Arms state of Dev", "=> 1"), launcher.runLine("/projectedgerunner gorilla_reset Dev"));
        assertEquals(List.of("[Dev] No player was found", "=> 0"), launcher.runLine("/projectedgerunner gorilla_reset Nobody"));
    }

    @Test
    void upgradesResetDropsTheGorillaUpgrades() {
        installArms();
        launcher.runLine("/ability unlock @s project_zaldevia:gorilla_arms finisher");
        // A damage tier is stored in the persistent data so that the check further down can show
        // the reset removes this entry.
        player().getPersistentData().m_128405_("cyb_ga_dmg_tier", 2);
        // The unlocked finisher only reaches er_ga_fin after a tick.
        launcher.runLine("tick 1");
        assertEquals(1, score("er_ga_fin"));

        assertEquals(List.of("[Dev] Cyberware upgrades reset", "=> 1"), launcher.runLine("/projectedgerunner upgrades_reset"));
        // Again the score changes only after the runtime's next tick.
        launcher.runLine("tick 1");
        assertEquals(0, score("er_ga_fin"));
        assertFalse(player().getPersistentData().m_128441_("cyb_ga_dmg_tier"));
        assertEquals(List.of("[Dev] No player was found", "=> 0"), launcher.runLine("/projectedgerunner upgrades_reset Nobody"));
    }

    @Test
    void grabInputFromTheClientGrabsAndThrows() {
        installArms();
        launcher.runLine("/ability unlock @s project_zaldevia:gorilla_arms finisher");
        launcher.runLine("/ability unlock @s project_zaldevia:gorilla_arms fury");
        extendArms();
        // At 4 health the zombie is accepted as a grab target; armsRules shows the same grab
        // refused after the value is raised to 20.
        Monster zombie = zombieInFront(4.0F);

        // The state is asserted with no tick in between, so the grab takes effect during the send
        // itself.
        CyberpunkNetwork.sendGorillaGrabInput(true);
        assertEquals(GorillaArmsRuntime.STATE_GRABBING, score("er_ga_state"));
        // er_ga_grabbed holds the grabbed entity's id, and goes back to 0 on release.
        assertEquals(zombie.m_19879_(), score("er_ga_grabbed"));
        // Holding for five ticks does not end the grab by itself.
        launcher.runLine("tick 5");
        assertEquals(GorillaArmsRuntime.STATE_GRABBING, score("er_ga_state"));

        // Releasing throws: the state returns to active, the cooldown starts at
        // GRAB_COOLDOWN_TICKS and fury, which was 0, becomes FURY_PER_THROW.
        CyberpunkNetwork.sendGorillaGrabInput(false);
        assertEquals(GorillaArmsRuntime.STATE_ACTIVE, score("er_ga_state"));
        assertEquals(0, score("er_ga_grabbed"));
        assertEquals(GorillaArmsRuntime.GRAB_COOLDOWN_TICKS, score("er_ga_grab_cd"));
        assertEquals(GorillaArmsRuntime.FURY_PER_THROW, score("er_ga_fury"));
        assertTrue(zombie.m_21224_());
        // Shows the input went over the channel as a GorillaGrabInputPacket and was handled, not
        // only that the runtime reacted.
        assertTrue(NetworkRegistry.channels().values().iterator().next().sent().stream().anyMatch(s -> s.message() instanceof GorillaGrabInputPacket && s.handled()));
    }

    @Test
    void armsRules() {
        // Before installArms the player lacks the power, so the launcher itself refuses the key.
        assertEquals(List.of("[launcher] Dev does not hold the power project_zaldevia:gorilla_arms"), launcher.runLine("powerkey project_zaldevia:gorilla_arms"));
        installArms();
        // Without the finisher upgrade, a cooldown, or a finisher target, the grab input does nothing.
        extendArms();
        Monster zombie = zombieInFront(4.0F);
        // First refusal: the finisher upgrade is not unlocked yet.
        CyberpunkNetwork.sendGorillaGrabInput(true);
        assertEquals(GorillaArmsRuntime.STATE_ACTIVE, score("er_ga_state"));
        launcher.runLine("/ability unlock @s project_zaldevia:gorilla_arms finisher");
        launcher.runLine("tick 1");
        // The finisher is unlocked now, so the second refusal below comes from the target, which
        // here gets 20 where zombieInFront was given 4.
        zombie.m_21153_(20.0F);
        CyberpunkNetwork.sendGorillaGrabInput(true);
        assertEquals(GorillaArmsRuntime.STATE_ACTIVE, score("er_ga_state"));

        // Melee hits with the arms out build fury only with the fury upgrade; it decays after a pause.
        launcher.runLine("attack zombie");
        // The hit lands with the arms out, but without the fury upgrade fury stays at 0.
        assertEquals(0, score("er_ga_fury"));
        launcher.runLine("/ability unlock @s project_zaldevia:gorilla_arms fury");
        // The ten ticks let the fury unlock register before the next hit.
        launcher.runLine("tick 10");
        launcher.runLine("attack zombie");
        assertEquals(GorillaArmsRuntime.FURY_PER_HIT, score("er_ga_fury"));
        // For FURY_DECAY_DELAY_TICKS after a hit fury holds still; decay starts only after that
        // delay.
        launcher.runLine("tick " + GorillaArmsRuntime.FURY_DECAY_DELAY_TICKS);
        assertEquals(GorillaArmsRuntime.FURY_PER_HIT, score("er_ga_fury"));
        launcher.runLine("tick 5");
        // Each of the five further ticks removes FURY_DECAY_PER_TICK; for example, with 100 per
        // hit and 10 a tick, 100 - 5 * 10 = 50 would remain.
        assertEquals(GorillaArmsRuntime.FURY_PER_HIT - 5 * GorillaArmsRuntime.FURY_DECAY_PER_TICK, score("er_ga_fury"));

        // Falling with the slam upgrade and enough fury slams on landing, which costs fury and
        // strikes what stands within the radius; the recover move then holds for a moment.
        launcher.runLine("/ability unlock @s project_zaldevia:gorilla_arms slam");
        // 600 fury is set directly so the slam has enough fury whatever the earlier hits left.
        launcher.runLine("/scoreboard players set @s er_ga_fury 600");
        player().m_6853_(false);
        player().m_20334_(0.0D, -1.0D, 0.0D);
        launcher.runLine("tick 1");
        assertEquals(GorillaArmsRuntime.MOVE_SLAM, score("er_ga_move"));
        // With 600 fury the slam radius score reads 400.
        assertEquals(400, score("er_ga_slam_r"));
        player().m_6853_(true);
        zombie.f_19802_ = 0;
        // The health before landing is kept so the slam's damage shows as a drop.
        float health = zombie.m_21223_();
        launcher.runLine("tick 1");
        assertEquals(GorillaArmsRuntime.MOVE_SLAM_RECOVER, score("er_ga_move"));
        // Landing spends fury: from 600 it ends below 100.
        assertTrue(score("er_ga_fury") < 100);
        assertTrue(zombie.m_21223_() < health);
        // The recover move lasts SLAM_RECOVER_TICKS, after which the move returns to MOVE_NONE.
        launcher.runLine("tick " + GorillaArmsRuntime.SLAM_RECOVER_TICKS);
        assertEquals(GorillaArmsRuntime.MOVE_NONE, score("er_ga_move"));

        // A second toggle request retracts; losing the power while out retracts too.
        launcher.runLine("powerkey project_zaldevia:gorilla_arms");
        launcher.runLine("tick 1");
        assertEquals(GorillaArmsRuntime.STATE_OFF, score("er_ga_state"));
        extendArms();
        // Removing the power while the arms are active retracts them and clears er_ga_power within
        // one tick.
        launcher.runLine("/superpower remove project_zaldevia:gorilla_arms Dev");
        launcher.runLine("tick 1");
        assertEquals(GorillaArmsRuntime.STATE_OFF, score("er_ga_state"));
        assertEquals(0, score("er_ga_power"));
    }

    @Test
    void lockedHandsRefuseClicksOnTheHeldStacks() {
        ServerPlayer p = player();
        IntSet none = IntSet.of();
        // With the arms off, as in a fresh session, no click is blocked.
        assertFalse(GorillaArmsRuntime.shouldBlockContainerClick(p, 36, 0, ClickType.PICKUP, none));
        // er_ga_state is set to 2 directly, and select 2 makes hotbar index 2, menu slot 38, the
        // held stack.
        launcher.runLine("/scoreboard players set @s er_ga_state 2");
        launcher.runLine("select 2");
        // Inventory menu: 36-44 hotbar, 45 offhand.
        assertTrue(GorillaArmsRuntime.shouldBlockContainerClick(p, 38, 0, ClickType.PICKUP, none));
        assertTrue(GorillaArmsRuntime.shouldBlockContainerClick(p, 45, 0, ClickType.QUICK_MOVE, none));
        assertFalse(GorillaArmsRuntime.shouldBlockContainerClick(p, 36, 0, ClickType.PICKUP, none));
        // For SWAP the button is a hotbar index, with 40 meaning the offhand: 2 and 40 touch held
        // stacks and are blocked, 3 is not.
        assertTrue(GorillaArmsRuntime.shouldBlockContainerClick(p, 10, 2, ClickType.SWAP, none));
        assertTrue(GorillaArmsRuntime.shouldBlockContainerClick(p, 10, 40, ClickType.SWAP, none));
        assertFalse(GorillaArmsRuntime.shouldBlockContainerClick(p, 10, 3, ClickType.SWAP, none));
        // PICKUP_ALL is refused when the set of affected slots passed in contains a held slot,
        // here 38.
        assertTrue(GorillaArmsRuntime.shouldBlockContainerClick(p, 10, 0, ClickType.PICKUP_ALL, IntSet.of(12, 38)));
    }
}
