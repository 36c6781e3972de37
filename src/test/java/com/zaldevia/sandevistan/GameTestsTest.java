package com.zaldevia.sandevistan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraftforge.standin.Launcher;

// S26: the game tests of TemporalFieldGameTests are found through its @GameTestHolder and pass.
class GameTestsTest {
    private Launcher launcher;

    @BeforeEach
    void start() throws Exception {
        launcher = Launcher.start("--gamedir", Files.createTempDirectory("zaldevia-gametest").toString());
    }

    @AfterEach
    void stop() {
        launcher.stop();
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
