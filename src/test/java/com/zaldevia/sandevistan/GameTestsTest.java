/*
 * Runs the launcher's gametest command and expects both TemporalFieldGameTests cases to pass,
 * followed by a 2/2 summary.
 */
package com.zaldevia.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zaldevia.GameSession;

// S26: the game tests of TemporalFieldGameTests are found through its @GameTestHolder and pass.
class GameTestsTest extends GameSession {
    GameTestsTest() {
        super("zaldevia-gametest");
    }

    @Test
    void temporalFieldGameTestsRunAndPass() {
        List<String> out = launcher.runLine("gametest");
        assertEquals(List.of(
                "[gametest] com.zaldevia.sandevistan.TemporalFieldGameTests.temporalAccumulatorReleasesAfterEnoughProgress: PASS",
                "[gametest] com.zaldevia.sandevistan.TemporalFieldGameTests.temporalOwnerExemptionMath: PASS"),
                out.subList(0, out.size() - 1).stream().sorted().toList());
        assertEquals("[gametest] 2/2 passed", out.get(out.size() - 1));
    }
}
