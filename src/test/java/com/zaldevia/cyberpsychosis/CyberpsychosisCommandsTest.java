/*
 * Runs the /projectedgerunner cyberpsychosis command tree as lines typed by the player Dev and
 * checks both the reply text and the values written to the player's data. Replies are joined into
 * one string whose last line is the command result, written "=> n", so tests check counts as well
 * as messages. Each test starts the game itself, one without operator rights, then advances time
 * with tick commands to observe symptom expiry, scheduled timers and phase changes. The shared
 * view is the status line from the bare command and from get: phase, pressure, degradation,
 * control state, cue, and the freeze and forcelock flags.
 */
package com.zaldevia.cyberpsychosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.zaldevia.GameSession;

// S9: every /projectedgerunner cyberpsychosis branch as the player types it.
class CyberpsychosisCommandsTest extends GameSession {
    /**
     * Kept with its trailing space so subcommands append directly; run(ROOT) alone still reaches
     * the status branch.
     */
    private static final String ROOT = "/projectedgerunner cyberpsychosis ";

    CyberpsychosisCommandsTest() {
        super("zaldevia-cp-cmd");
    }

    // Each test starts the game itself, some with options of their own.
    @Override
    protected boolean startsBeforeEachTest() {
        return false;
    }

    private String run(String line) {
        // Joins every reply line with newlines, so a contains or endsWith check can span both the
        // message and the final result line.
        return String.join("\n", launcher.runLine(line));
    }

    @Test
    void statusShowsPhasePressureAndFlags() throws Exception {
        start();
        String self = run("/projectedgerunner cyberpsychosis");
        // A fresh player starts at all zeros, with NORMAL control, no cue and both flags off.
        assertTrue(self.contains("Cyberpsychosis Dev -> phase=0 pressure=0 degradation=0 control=NORMAL cue=none freeze=OFF forcelock=OFF"), self);
        assertTrue(self.endsWith("=> 1"), self);
        // The bare command and get with no target must give exactly the same output.
        assertEquals(self, run(ROOT + "get"));
        assertTrue(run(ROOT + "get Dev").contains("Cyberpsychosis Dev -> phase=0"));

        String unknown = run(ROOT + "get Nobody");
        // An unknown name is rejected by the player argument, and the result is 0.
        assertTrue(unknown.contains("No player was found") && unknown.endsWith("=> 0"), unknown);
    }

    @Test
    void symptomAddGetExpireAndClear() throws Exception {
        start();
        String added = run(ROOT + "symptom add watcher_eyes 30s 3");
        // Duration 30s at intensity 3; with no name given, the target is the sender, Dev.
        assertTrue(added.contains("Added symptom watcher_eyes to Dev for 30s at intensity 3") && added.endsWith("=> 1"), added);
        run(ROOT + "symptom add popup forever 2 Dev");
        String listed = run(ROOT + "symptom get");
        // popup is listed before watcher_eyes although it was added second, and the result is the
        // number of active symptoms, 2.
        assertTrue(listed.contains("Manual symptoms Dev -> popup@2(forever), watcher_eyes@3(30s)") && listed.endsWith("=> 2"), listed);
        // The intensity lifts the render phase, and the watcher symptom opens its window.
        String snapshot = run(ROOT + "debug snapshot");
        // The earlier watcher_eyes at intensity 3 shows as the second render phase value, 0/3,
        // alongside watcher=ON.
        assertTrue(snapshot.contains("phase=0/3") && snapshot.contains("watcher=ON"), snapshot);

        // 600 ticks is 30 seconds, so watcher_eyes runs out while the forever popup stays.
        run("tick 600");
        // The trailing newline pins popup as the only entry on that line.
        assertTrue(run(ROOT + "symptom get Dev").contains("-> popup@2(forever)\n"));
        assertTrue(run(ROOT + "symptom clear popup").contains("Cleared symptom popup for Dev"));
        assertTrue(run(ROOT + "symptom get").contains("Manual symptoms Dev -> none"));
        // With no manual symptom left, the render phase falls back to 0/0.
        assertTrue(run(ROOT + "debug snapshot").contains("phase=0/0"));

        // Durations also accept ticks (t) and minutes (m).
        run(ROOT + "symptom add debuff 100t 1");
        run(ROOT + "symptom add motor_lock 2m 5");
        String cleared = run(ROOT + "symptom clear all Dev");
        // clear all reports how many symptoms it removed and returns that count, here 2.
        assertTrue(cleared.contains("Cleared manual symptoms for Dev -> 2") && cleared.endsWith("=> 2"), cleared);
        assertTrue(run(ROOT + "symptom get").contains("-> none"));
    }

    @Test
    void symptomErrorsChangeNothing() throws Exception {
        start();
        String unknown = run(ROOT + "symptom add bogus 30s 3");
        // The refusal lists every valid id, and its result is 0.
        assertTrue(unknown.contains("Unknown symptom id: bogus. Valid ids: popup, misfire, debuff, motor_lock, watcher_eyes, shared_eyes,"
                + " hallucination, iff_broken, control_lock, episode") && unknown.endsWith("=> 0"), unknown);
        assertTrue(run(ROOT + "symptom add popup 3x 3").contains("Invalid duration suffix. Use t, s, m or forever."));
        // Zero durations are refused, and intensity is capped at 5 by the integer argument's own
        // bound.
        assertTrue(run(ROOT + "symptom add popup 0s 3").contains("Duration must be greater than zero."));
        assertTrue(run(ROOT + "symptom add popup 30s 6").contains("Integer must not be more than 5, found 6"));
        assertTrue(run(ROOT + "symptom add popup 30s 1 Nobody").contains("No player was found"));
        String notActive = run(ROOT + "symptom clear popup");
        // Clearing a known symptom that is not active is a separate error from an unknown id, also
        // with result 0.
        assertTrue(notActive.contains("Symptom not active for Dev: popup") && notActive.endsWith("=> 0"), notActive);
        assertTrue(run(ROOT + "symptom clear nope").contains("Unknown symptom id: nope"));
        // After all these refusals the player still has no manual symptom.
        assertTrue(run(ROOT + "symptom get").contains("Manual symptoms Dev -> none"));
    }

    @Test
    void setCommandsWriteTheSavedState() throws Exception {
        start();
        String phase = run(ROOT + "set phase 3");
        assertTrue(phase.contains("Set cyberpsychosis phase for Dev -> 3"), phase);
        // Setting phase 3 echoes the new status: control becomes PARANOIA, and the cue records an
        // upward shift at HIGH.
        assertTrue(phase.contains("phase=3 pressure=0 degradation=0 control=PARANOIA cue=PHASE_SHIFT_UP/NONE/HIGH"), phase);
        assertTrue(run(ROOT + "set pressure 500").contains("phase=3 pressure=500 degradation=0"));
        assertTrue(run(ROOT + "set degradation 100 Dev").contains("Set cyberpsychosis degradation for Dev -> 100"));
        // The set commands store their values under the cyberpsychosis_phase, _pressure and
        // _degradation keys.
        assertEquals(3, data().m_128451_("cyberpsychosis_phase"));
        assertEquals(500, data().m_128451_("cyberpsychosis_pressure"));
        assertEquals(100, data().m_128451_("cyberpsychosis_degradation"));

        // Phase 5 opens the terminal window; values out of range are refused by the parser.
        run(ROOT + "set phase 5");
        // The terminal deadline is stored as an absolute time, 2400 ticks (two minutes) ahead of
        // the level clock read right after the command.
        assertEquals(2400L, data().m_128454_("cyberpsychosis_terminal_until") - launcher.server().m_129783_().m_46467_());
        // The parser bounds are phase at most 5, pressure at most 1000 and degradation at least 0;
        // the refusals leave phase at 5.
        assertTrue(run(ROOT + "set phase 6").contains("Integer must not be more than 5, found 6"));
        assertTrue(run(ROOT + "set pressure 1001").contains("Integer must not be more than 1000, found 1001"));
        assertTrue(run(ROOT + "set degradation -1").contains("Integer must not be less than 0, found -1"));
        assertEquals(5, data().m_128451_("cyberpsychosis_phase"));
    }

    @Test
    void debugSnapshotAndTrace() throws Exception {
        start();
        String empty = run(ROOT + "debug trace");
        // A fresh trace is empty yet still succeeds with result 1.
        assertTrue(empty.contains("FSM trace Dev -> empty") && empty.endsWith("=> 1"), empty);
        run(ROOT + "set phase 2");
        String before = run(ROOT + "debug snapshot Dev");
        // Right after set phase 2 every timer still reads INF, because the schedules are only
        // armed on the next tick.
        assertTrue(before.contains("FSM Dev -> phase=2/2 ctl=") && before.contains("timers=INF/INF/INF/INF/INF"), before);
        run("tick 1");
        // Phase 2 schedules popups (200..300), misfires (800..1200) and debuffs (360..600).
        String after = run(ROOT + "debug snapshot");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("timers=(\\d+)/(\\d+)/(\\d+)/INF/INF").matcher(after);
        assertTrue(m.find(), after);
        // Each lower bound is one below its range because one tick has passed since scheduling: a
        // popup drawn at 200 shows 199.
        assertTrue(inRange(m.group(1), 199, 300) && inRange(m.group(2), 799, 1200) && inRange(m.group(3), 359, 600), after);

        String trace = run(ROOT + "debug trace");
        // set phase writes three entries at trace time 0: the phase change, its MEDIUM cue and a
        // debug entry.
        assertTrue(trace.contains(" - t=0 phase 0->2\n") && trace.contains(" - t=0 cue PHASE_SHIFT_UP/NONE/MEDIUM\n")
                && trace.contains(" - t=0 debug phase 0->2\n"), trace);
        // The result equals the number of entries, counted by splitting on the per-entry prefix.
        assertTrue(trace.endsWith("=> " + (trace.split("\\[Dev]  - t=").length - 1)), trace);
    }

    private static boolean inRange(String value, int min, int max) {
        int v = Integer.parseInt(value);
        // Inclusive at both ends.
        return v >= min && v <= max;
    }

    @Test
    void phaseMovesOverTicksUnlessFrozen() throws Exception {
        start();
        run(ROOT + "set pressure 1000");
        assertTrue(run(ROOT + "debug freeze on").contains("Set cyberpsychosis freeze for Dev -> ON"));
        run("tick 400");
        // While frozen, 400 ticks at full pressure change nothing, and phase stays 0.
        assertTrue(run(ROOT).contains("phase=0 pressure=1000 degradation=0 control=NORMAL cue=none freeze=ON"));

        assertTrue(run(ROOT + "debug freeze off Dev").contains("freeze=OFF"));
        run("tick 240");
        String status = run(ROOT);
        // With no cyberware the target is 0, so 240 ticks give 12 evaluations of minus 4: 1000 -
        // 48 = 952. Phase has meanwhile risen to 1.
        assertTrue(status.contains("phase=1 pressure=952 degradation=") && status.contains("cue=PHASE_SHIFT_UP"), status);
        assertTrue(run(ROOT + "debug trace").contains("worsening from phase 0"));
    }

    @Test
    void forcelockLocksControlAndRefusesSandevistan() throws Exception {
        start();
        // A Sandevistan is installed through the ripperdoc menu so that the sandevistan command
        // has something to activate.
        run("give project_zaldevia:sandevistan_zetatech");
        run("/projectedgerunner ripperdoc");
        run("click 47");
        run("click 0");
        run("close");
        run("tick 200");

        String on = run(ROOT + "debug forcelock on");
        assertTrue(on.contains("Set cyberpsychosis forcelock for Dev -> ON") && on.contains("control=CONTROL_LOCK") && on.contains("forcelock=ON"), on);
        // The forcelock flag is what the runtime's manual control-lock check reports.
        assertTrue(CyberpsychosisRuntime.isManualControlLocked(launcher.player()));
        run("/projectedgerunner sandevistan");
        run("tick 2");
        // While locked, activation is refused, and the er_sandy_active score is still 0 two ticks
        // later.
        assertTrue(run("/scoreboard players get Dev er_sandy_active").contains("Dev has 0"));

        assertTrue(run(ROOT + "debug forcelock off Dev").contains("control=NORMAL"));
        assertFalse(CyberpsychosisRuntime.isManualControlLocked(launcher.player()));
        run("/projectedgerunner sandevistan");
        run("tick 2");
        // With forcelock off, control is NORMAL again and the same command now sets the score to
        // 1.
        assertTrue(run("/scoreboard players get Dev er_sandy_active").contains("Dev has 1"));
    }

    @Test
    void withoutOpTheBranchIsRefused() throws Exception {
        start("--no-op");
        String refused = run(ROOT + "set phase 3");
        assertTrue(refused.endsWith("=> 0"), refused);
        // Without operator rights the branch returns 0, and the saved phase stays 0.
        assertEquals(0, data().m_128451_("cyberpsychosis_phase"));
    }
}
