package com.zaldevia.cyberpsychosis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldevia.GameSession;
import com.zaldevia.registry.CyberpunkEffects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;

// The progression rules of CyberpsychosisRuntime, as the server ticks run them.
// Pressure and degradation are evaluated when the game time is a multiple of 20, so "tick 20"
// always holds exactly one evaluation.
class CyberpsychosisProgressionTest extends GameSession {
    private static final String ROOT = "/projectedgerunner cyberpsychosis ";

    CyberpsychosisProgressionTest() {
        super("zaldevia-cp-rules");
    }

    private String run(String line) {
        return String.join("\n", launcher.runLine(line));
    }

    private int nbt(String key) {
        return data().m_128451_("cyberpsychosis_" + key);
    }

    private String control() {
        Matcher m = Pattern.compile("control=(\\w+)").matcher(run(ROOT));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void pressureStepsFourPerEvaluationTowardTheLoadTarget() {
        // No cyberware: the target is 0 and the pressure falls 4 per evaluation.
        run(ROOT + "set pressure 1000");
        run("tick 100");
        // 100 ticks are 5 evaluations of 4 each: 1000 - 20 = 980.
        assertEquals(980, nbt("pressure"));

        // Cyberware over a quarter of the capacity gives a target from load over capacity.
        run(ROOT + "set pressure 0");
        run("give project_zaldevia:sandevistan_zetatech");
        run("give project_zaldevia:gorilla_arms");
        run("/projectedgerunner ripperdoc");
        // The OS implant goes from hotbar 0 into slot 0, the gorilla arms from hotbar 1 into arms
        // slot 5.
        for (String click : new String[] {"click 47", "click 0", "click 48", "click 5", "close"}) {
            run(click);
        }
        run("/projectedgerunner cyberware capacity set 160");
        CompoundTag cyberware = data().m_128469_("cyberware");
        double ratio = cyberware.m_128451_("current_load") / (double) cyberware.m_128451_("max_capacity");
        // The target is (ratio - 0.25) / 0.75 scaled to 0..1000. For example, a ratio of 0.55
        // gives 0.30 / 0.75 * 1000 = 400.
        int target = (int) Math.round((ratio - 0.25D) / 0.75D * 1000.0D);
        assertTrue(target > 40 && target < 1000, "target " + target);
        run("tick 200");
        // 200 ticks are 10 evaluations: 10 * 4 = 40, still short of a target above 40.
        assertEquals(40, nbt("pressure"));
        // It stops at the target, from above as from below.
        run(ROOT + "set pressure " + (target + 2));
        run("tick 20");
        // Starting 2 above the target, one step of 4 lands exactly on it and does not overshoot.
        assertEquals(target, nbt("pressure"));
        run("tick 100");
        assertEquals(target, nbt("pressure"));
    }

    @Test
    void degradationGrowsAboveFiveHundredAndHealsBelowTwoFifty() {
        run(ROOT + "set pressure 900");
        run("tick 20");
        // 896 after the step: 1 + (896 - 500) / 125 = 4.
        assertEquals(896, nbt("pressure"));
        assertEquals(4, nbt("degradation"));

        run(ROOT + "set pressure 508");
        run(ROOT + "set degradation 100");
        run("tick 20");
        // 508 steps to 504, so growth is 1 + 4 / 125 = 1.
        assertEquals(101, nbt("degradation"));
        run(ROOT + "set pressure 503");
        run("tick 20");
        // 503 steps to 499, which is not above 500, so nothing grows.
        assertEquals(101, nbt("degradation"));
        run(ROOT + "set pressure 300");
        run("tick 100");
        // Between 250 and 500 the degradation holds.
        assertEquals(101, nbt("degradation"));
        run(ROOT + "set pressure 100");
        run("tick 100");
        // Below 250 it heals 1 per evaluation: 5 evaluations take 101 to 96.
        assertEquals(96, nbt("degradation"));

        // The immunosuppressant halves the growth and heals three more: 4 / 2 - 3 = -1.
        run("give project_zaldevia:inmunosupresores");
        run("useitem");
        run(ROOT + "set pressure 900");
        run(ROOT + "set degradation 100");
        run("tick 20");
        assertEquals(99, nbt("degradation"));
    }

    @Test
    void phaseThresholdsHoldAtTheirValueAndDropBelowIt() {
        int[] thresholds = {200, 400, 600, 750, 900};
        for (int phase = 1; phase <= 5; phase++) {
            int threshold = thresholds[phase - 1];
            run(ROOT + "set phase " + phase);
            run(ROOT + "set degradation 0");
            // Threshold + 4 steps to exactly the threshold, which still holds the phase. Threshold
            // + 3 steps to one below it and starts a falling transition, while the phase waits.
            run(ROOT + "set pressure " + (threshold + 4));
            run("tick 20");
            assertEquals(threshold, nbt("pressure"));
            assertEquals(0, nbt("transition_direction"), "at " + threshold);
            run(ROOT + "set pressure " + (threshold + 3));
            run("tick 20");
            assertEquals(-1, nbt("transition_direction"), "below " + threshold);
            assertEquals(phase, nbt("phase"));
        }
    }

    @Test
    void transitionsTakeTheirTimeAndCancelWhenTheStrainReturns() {
        // Degradation 440 asks for phase 2; each step up is a 200-tick worsening transition,
        // started at the evaluation on tick 20.
        run(ROOT + "set degradation 440");
        run("tick 20");
        assertEquals(1, nbt("transition_direction"));
        // The evaluation on tick 20 sets an ETA of 199, so phase 1 comes 200 ticks after it.
        assertEquals(199, nbt("transition_eta"));
        run("tick 198");
        assertEquals(0, nbt("phase"));
        run("tick 1");
        assertEquals(1, nbt("phase"));
        assertTrue(run(ROOT).contains("cue=PHASE_SHIFT_UP"));
        run("tick 200");
        assertEquals(2, nbt("phase"));

        // Back to no strain at tick 419: the evaluation on tick 420 starts a 400-tick
        // stabilizing transition, one phase per step.
        run(ROOT + "set degradation 0");
        // One tick brings the game time to 420, an evaluation, which starts the stabilizing
        // transition. 398 + 1 further ticks drop one phase.
        run("tick 1");
        assertEquals(-1, nbt("transition_direction"));
        run("tick 398");
        assertEquals(2, nbt("phase"));
        run("tick 1");
        assertEquals(1, nbt("phase"));
        assertTrue(run(ROOT).contains("cue=PHASE_SHIFT_DOWN"));

        // A running transition is dropped when the strain matches the phase again.
        run("tick 40");
        assertEquals(-1, nbt("transition_direction"));
        // Degradation 300 belongs to phase 1, so the running transition is cancelled and its key
        // removed.
        run(ROOT + "set degradation 300");
        run("tick 20");
        assertFalse(data().m_128441_("cyberpsychosis_transition_direction"));
        assertTrue(run(ROOT + "debug trace").contains("transition cancelled"));
        assertEquals(1, nbt("phase"));
    }

    @Test
    void schedulesStartByPhaseAndEpisodesTakeControl() {
        // Timers shown by the snapshot: popup / misfire / debuff / motor lock / episode.
        String[] expected = {"\\d+/INF/INF/INF/INF", "\\d+/\\d+/\\d+/INF/INF", "\\d+/\\d+/\\d+/\\d+/INF", "\\d+/\\d+/\\d+/\\d+/\\d+"};
        for (int phase = 1; phase <= 4; phase++) {
            run(ROOT + "set phase " + phase);
            run("tick 1");
            String snapshot = run(ROOT + "debug snapshot");
            assertTrue(Pattern.compile("timers=" + expected[phase - 1] + " ").matcher(snapshot).find(), snapshot);
        }
        // Phase 4 holds at degradation 800; the episode fires when its timer runs out.
        run(ROOT + "set degradation 800");
        Matcher m = Pattern.compile("timers=\\d+/\\d+/\\d+/\\d+/(\\d+) ").matcher(run(ROOT + "debug snapshot"));
        assertTrue(m.find());
        int episodeIn = Integer.parseInt(m.group(1));
        // Episode timers are drawn from 280..400, less the one tick already run.
        assertTrue(episodeIn >= 279 && episodeIn <= 400, "episode in " + episodeIn);
        run("tick " + episodeIn);
        assertEquals("EPISODE_LEAD_IN", control());
        assertTrue(CyberpsychosisRuntime.isManualControlLocked(launcher.player()));
        // The lead-in lasts 20 ticks before BERSERK, and the episode ends within 100 more.
        run("tick 20");
        assertEquals("BERSERK", control());
        run("tick 100");
        String after = control();
        assertTrue(!after.equals("EPISODE_LEAD_IN") && !after.equals("BERSERK"), after);
        // The next episode waits out the 500-tick cooldown.
        assertTrue(data().m_128454_("cyberpsychosis_episode_cooldown_until") - launcher.server().m_129783_().m_46467_() >= 499);
        // From render phase 3 the player carries the cyberpsychosis effect, amplifier phase - 3.
        MobEffectInstance effect = launcher.player().m_21124_(CyberpunkEffects.CYBERPSYCHOSIS.get());
        assertNotNull(effect);
        // Phase 4 gives amplifier 4 - 3 = 1.
        assertEquals(1, effect.m_19564_());
    }

    @Test
    void terminalWindowEndsInRampageAndBreakdown() {
        run(ROOT + "set pressure 1000");
        run(ROOT + "set degradation 1000");
        run(ROOT + "set phase 5");
        run("tick 2399");
        assertTrue(!"FINAL_RAMPAGE".equals(control()));
        run("tick 1");
        // The terminal window set at phase 5 reaches its end on tick 2400.
        assertEquals("FINAL_RAMPAGE", control());
        assertTrue(CyberpsychosisRuntime.isManualControlLocked(launcher.player()));

        // The rampage swings at the nearest living thing within 4 blocks.
        ServerPlayer player = launcher.player();
        // The zombie is 2 blocks east, inside the 4-block reach.
        Monster zombie = EntityType.f_20501_.m_20615_(player.m_9236_());
        zombie.m_6027_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(zombie);
        float health = zombie.m_21223_();
        run("tick 20");
        assertTrue(zombie.m_21223_() < health);

        run("tick 239");
        assertFalse(player.m_21224_());
        run("tick 1");
        // The rampage lasts 260 ticks in all (20 + 239 + 1) and ends in breakdown: the player
        // dies, the phase falls to 4 and degradation to 750.
        assertTrue(player.m_21224_());
        assertEquals(4, nbt("phase"));
        assertEquals(750, nbt("degradation"));
        assertTrue(run(ROOT + "debug trace").contains("breakdown"));
    }

    @Test
    void manualSymptomsRepeatTheirCuesAndLockControl() {
        // Intensity 5 repeats every 100 - 15 * 5 = 25 ticks, starting at once.
        run(ROOT + "symptom add popup forever 5");
        run("tick 100");
        String trace = run(ROOT + "debug trace");
        // Cues at ticks 0, 25, 50 and 75 make 4 within 100 ticks. The split keeps trailing
        // empties, so the count stays exact.
        assertEquals(4, trace.split("cue WARNING/SYSTEM/CRITICAL", -1).length - 1, trace);

        run(ROOT + "symptom clear all");
        run(ROOT + "symptom add control_lock 10s 1");
        assertEquals("CONTROL_LOCK", control());
        assertTrue(CyberpsychosisRuntime.isManualControlLocked(launcher.player()));
        run(ROOT + "symptom add episode 10s 4");
        // An episode symptom takes control over control_lock. After 200 ticks, the 10 seconds of
        // both have run out and control returns to NORMAL.
        assertEquals("BERSERK", control());
        run("tick 200");
        assertEquals("NORMAL", control());
        assertFalse(CyberpsychosisRuntime.isManualControlLocked(launcher.player()));
    }
}
