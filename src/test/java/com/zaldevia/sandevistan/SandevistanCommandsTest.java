/*
 * Drives /projectedgerunner sandevistan and its debug subcommands as text lines. It reads the
 * outcome from the er_sandy_charge, er_sandy_active and er_sandy_exhaust objectives, the player's
 * health and the first line of debug inspect. Each test starts its own game, installs the zetatech
 * Sandevistan through install() when needed and advances time with "tick n". The expected charge,
 * exhaust and health numbers hold only for that exact order of steps.
 */
package com.zaldevia.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaldevia.GameSession;
import com.zaldevia.network.CyberpunkNetwork;

// S2 /projectedgerunner sandevistan [toggle|off], S3 its debug branch, S24 the toggle request packet.
class SandevistanCommandsTest extends GameSession {
    /**
     * JUnit gives each test a new empty directory, which gameDir() hands to GameSession, so
     * nothing one test writes reaches the next.
     */
    @TempDir
    Path gameDir;

    @Override
    protected Path gameDir() {
        return gameDir;
    }

    // Each test starts the game itself, some with options of their own.
    @Override
    protected boolean startsBeforeEachTest() {
        return false;
    }

    private List<String> run(String line) {
        return launcher.runLine(line);
    }

    // Puts the zetatech Sandevistan (activation 25%, 6 s, recharge over 45 s) in the ripperdoc OS slot.
    private void install() {
        run("give project_zaldevia:sandevistan_zetatech");
        run("/projectedgerunner ripperdoc");
        run("click 47");
        run("click 0");
        run("close");
    }

    private String inspect() {
        return run("/projectedgerunner sandevistan debug inspect").get(0);
    }

    @Test
    void toggleCreatesTheBubbleDrainsChargeAndOffStartsExhaust() {
        start();
        install();
        // 250 ticks at 12 per tick give 3000, enough for the 2500 activation cost.
        run("tick 250");
        assertEquals(3000, score("er_sandy_charge")); // 12 per tick
        assertTrue(run("/projectedgerunner sandevistan toggle").contains("=> 1"));
        assertEquals(1, score("er_sandy_active"));
        assertEquals(500, score("er_sandy_charge")); // 3000 minus the 2500 activation cost
        // The world is slowed by 0.3, while the effective values stay unslowed because the
        // bubble's owner is exempt.
        assertTrue(inspect().contains("worldSlow=0.300 effectiveSlow=0.000 worldScale=0.700 effectiveScale=1.000 bubbles=1"), inspect());
        run("tick 2");
        // 500 less two ticks of 63 leaves 374.
        assertEquals(374, score("er_sandy_charge")); // 63 per tick: 7500 over 120 ticks
        // The power's Sandevistan ability is enabled by er_sandy_active >= 1.
        assertTrue(SandevistanPalladiumBridge.isAbilityEnabled(launcher.player(), "project_zaldevia:sandevistan_zetatech", "Sandevistan"));
        assertTrue(run("/projectedgerunner sandevistan off").contains("=> 1"));
        assertEquals(0, score("er_sandy_active"));
        assertEquals(20, score("er_sandy_exhaust"));
        assertTrue(inspect().endsWith("bubbles=0"), inspect());
        run("tick 5");
        // Exhaust counts down by one per tick: 20 less 5 is 15.
        assertEquals(15, score("er_sandy_exhaust"));
        assertFalse(SandevistanPalladiumBridge.isAbilityEnabled(launcher.player(), "project_zaldevia:sandevistan_zetatech", "Sandevistan"));
    }

    @Test
    void refusedUnderTheJoinLockOrWithoutOneAndPaidInHealthOrEndedWhenChargeRunsOut() {
        start();
        // The 80-tick join lock hides the branch.
        assertTrue(run("/projectedgerunner sandevistan toggle").contains("[Dev] Incorrect argument for command"));
        // 81 ticks pass the 80-tick join lock.
        run("tick 81");
        // Without an installed Sandevistan the toggle does nothing.
        assertTrue(run("/projectedgerunner sandevistan").contains("=> 1"));
        assertEquals(0, score("er_sandy_active"));
        assertTrue(inspect().endsWith("bubbles=0"));

        // Charge below the activation cost: overdrive, paid with 2 health, charge held at 0.
        install();
        run("tick 1");
        run("/projectedgerunner sandevistan toggle");
        assertEquals(1, score("er_sandy_active"));
        // Health falls from 20 to 18: the 2 health paid for overdrive.
        assertEquals(18.0F, launcher.player().m_21223_());
        run("tick 20");
        assertEquals(0, score("er_sandy_charge"));
        assertEquals(17.0F, launcher.player().m_21223_()); // one tick damage step after 20 ticks
        run("/projectedgerunner sandevistan off");

        // A normal activation that drains to 0 ends by itself and starts the exhaust countdown.
        run("/scoreboard players set Dev er_sandy_charge 2600");
        run("tick 1");
        run("/projectedgerunner sandevistan toggle");
        assertEquals(1, score("er_sandy_active"));
        run("tick 2");
        assertEquals(0, score("er_sandy_active"));
        // Exhaust is already one below the 20 that an explicit off sets.
        assertEquals(19, score("er_sandy_exhaust"));
    }

    @Test
    void withoutOpOnlyTheInternalTagOpensTheBranchButNotDebug() {
        start("--no-op");
        // This is past the join lock, so the refusal below comes from the missing op level and not
        // from the lock.
        run("tick 81");
        assertTrue(run("/projectedgerunner sandevistan").contains("[Dev] Incorrect argument for command"));
        launcher.player().m_20049_("zaldevia_sandy_internal");
        assertTrue(run("/projectedgerunner sandevistan").contains("=> 1"));
        assertTrue(run("/projectedgerunner sandevistan debug inspect").contains("[Dev] Incorrect argument for command"));
    }

    @Test
    void debugBubblesAreCreatedInspectedClearedAndStatsReset() {
        start();
        run("tick 81"); // past the join lock, which hides the whole sandevistan branch
        List<String> created = run("/projectedgerunner sandevistan debug create 0.5");
        // The reply names a 36-character UUID for the bubble and echoes the slow it was given.
        assertTrue(created.get(0).matches("\\[Dev] \\[Zaldevia] debug bubble [0-9a-f-]{36} slow=0\\.5"), created.get(0));
        // The slow argument is bounded at 1.0, and the command parser rejects 1.5 with this
        // message.
        assertTrue(run("/projectedgerunner sandevistan debug create 1.5").contains("[Dev] Double must not be more than 1.0, found 1.5"));
        // Unlike the toggled bubble, a debug bubble slows the player as well: the effective values
        // equal the world values.
        assertTrue(inspect().contains("worldSlow=0.500 effectiveSlow=0.500 worldScale=0.500 effectiveScale=0.500 bubbles=1"), inspect());
        assertEquals(List.of("[Dev] [Zaldevia] cleared debug bubbles: 1", "=> 1"), run("/projectedgerunner sandevistan debug clear"));
        // A second clear finds nothing and returns 0, the count of bubbles it removed.
        assertEquals(List.of("[Dev] [Zaldevia] cleared debug bubbles: 0", "=> 0"), run("/projectedgerunner sandevistan debug clear"));
        assertTrue(inspect().endsWith("bubbles=0"));

        assertTrue(run("/projectedgerunner sandevistan debug stats").get(0).contains("Temporal stats Dev -> deny=0.0% invResync=0/0 sync(local/bubble/nearby)="));
        assertTrue(run("/projectedgerunner sandevistan debug stats Nobody").contains("[Dev] No player was found"));
        assertTrue(run("/projectedgerunner sandevistan debug stats_reset Dev").contains("[Dev] [Zaldevia] Temporal stats reset for Dev"));
        // After the reset, all three sync counters read 0.
        assertTrue(run("/projectedgerunner sandevistan debug stats Dev").get(0).endsWith("sync(local/bubble/nearby)=0/0/0 nearbyPlayersSent=0"));
    }

    @Test
    void toggleRequestPacketFromTheClientReachesTheController() {
        start();
        install();
        run("tick 250");
        CyberpunkNetwork.sendSandevistanToggleRequest();
        // The scores change with no tick in between, so the packet is handled before the send call
        // returns.
        assertEquals(1, score("er_sandy_active"));
        assertEquals(500, score("er_sandy_charge"));
        run("tick 1");
        CyberpunkNetwork.sendSandevistanToggleRequest();
        assertEquals(0, score("er_sandy_active"));
        // A second request ends the bubble and sets exhaust to 20, like the off command.
        assertEquals(20, score("er_sandy_exhaust"));
    }
}
