/*
 * Checks the cyberware death-mode and capacity commands. Each test starts the game in its own
 * temporary directory, with or without operator rights, and reads both the replies and the
 * player's saved data. Death mode is the static ZaldeviaMod.cyberwareDropOnDeath, which outlives a
 * session, so stop puts it back to false after each test. Capacity is a rolled base from 160 to
 * 320, raised by unlocked upgrade tiers and by the immunosuppressant effect, and reported as base,
 * effective max and upgrade tier.
 */
package com.zaldevia.cyberware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaldevia.GameSession;
import com.zaldevia.ZaldeviaMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.standin.Launcher;

// S10 /projectedgerunner cyberware deathmode [keep|drop], S11 cyberware capacity get|roll|set <160..320> [target].
class CyberwareCommandsTest extends GameSession {
    /**
     * A new directory for each test method, so player data saved by one test is not seen by the
     * next.
     */
    @TempDir
    Path gameDir;

    private List<String> run(String line) {
        // Returns the reply lines unjoined, so a test can match one line or the whole list,
        // including the trailing result line.
        return launcher.runLine(line);
    }

    // Each test starts the game itself, with options of its own.
    @Override
    protected boolean startsBeforeEachTest() {
        return false;
    }

    @AfterEach
    @Override
    protected void stop() {
        super.stop();
        // Reset after the session ends, because a test that switched to DROP would otherwise leave
        // the static flag on for later tests in the same JVM.
        ZaldeviaMod.cyberwareDropOnDeath = false;
    }

    @Test
    void deathModeIsShownAndSwitched() {
        launcher = Launcher.start("--gamedir", gameDir.toString());
        // KEEP is the starting mode, and the plain query succeeds with result 1.
        assertEquals(List.of("[Dev] [Zaldevia] Cyberware death mode: KEEP", "=> 1"), run("/projectedgerunner cyberware deathmode"));
        assertEquals(List.of("[Dev] [Zaldevia] Cyberware death mode: DROP - cyberware drops as items on death.", "=> 1"),
                run("/projectedgerunner cyberware deathmode drop"));
        assertTrue(ZaldeviaMod.cyberwareDropOnDeath);
        assertEquals("[Dev] [Zaldevia] Cyberware death mode: DROP", run("/projectedgerunner cyberware deathmode").get(0));
        assertTrue(run("/projectedgerunner cyberware deathmode bogus").contains("[Dev] Incorrect argument for command"));
        // The unknown mode is refused by the argument parser, and DROP stays set.
        assertTrue(ZaldeviaMod.cyberwareDropOnDeath);
        assertEquals("[Dev] [Zaldevia] Cyberware death mode: KEEP - cyberware survives death.", run("/projectedgerunner cyberware deathmode keep").get(0));
        assertFalse(ZaldeviaMod.cyberwareDropOnDeath);
    }

    @Test
    void capacityIsRolledSetAndShown() {
        launcher = Launcher.start("--gamedir", gameDir.toString());
        CompoundTag data = launcher.player().getPersistentData();
        // Group 1 is the base and group 2 the effective max; with no upgrades and no effect the
        // two must match.
        Matcher get = Pattern.compile("\\[Dev] Cyberware capacity: base (\\d+), effective max (\\d+), upgrade tier 0")
                .matcher(run("/projectedgerunner cyberware capacity get").get(0));
        assertTrue(get.matches());
        int base = Integer.parseInt(get.group(1));
        assertTrue(base >= 160 && base <= 320);
        assertEquals(base, Integer.parseInt(get.group(2)));
        // The rolled base is saved in the persistent data under cyberware_capacity_profile_base.
        assertEquals(base, data.m_128451_("cyberware_capacity_profile_base"));

        assertEquals(List.of("[Dev] Cyberware capacity base set to 200 (effective max 200)", "=> 1"), run("/projectedgerunner cyberware capacity set 200"));
        assertEquals(200, data.m_128451_("cyberware_capacity_profile_base"));
        // set writes both the profile base and max_capacity inside the cyberware tag.
        assertEquals(200, data.m_128469_("cyberware").m_128451_("max_capacity"));
        assertEquals("[Dev] Cyberware capacity: base 200, effective max 200, upgrade tier 0", run("/projectedgerunner cyberware capacity get Dev").get(0));

        // The backreference requires the effective max in the reply to equal the newly rolled
        // base.
        Matcher roll = Pattern.compile("\\[Dev] Rolled a cyberware capacity base of (\\d+) \\(effective max \\1\\)")
                .matcher(run("/projectedgerunner cyberware capacity roll").get(0));
        assertTrue(roll.matches());
        assertEquals(Integer.parseInt(roll.group(1)), data.m_128451_("cyberware_capacity_profile_base"));
    }

    @Test
    void outOfRangeUnknownPlayerAndNoOpAreRefused() {
        launcher = Launcher.start("--gamedir", gameDir.toString());
        run("/projectedgerunner cyberware capacity set 300");
        assertTrue(run("/projectedgerunner cyberware capacity set 321").contains("[Dev] Integer must not be more than 320, found 321"));
        assertTrue(run("/projectedgerunner cyberware capacity set 159").contains("[Dev] Integer must not be less than 160, found 159"));
        assertTrue(run("/projectedgerunner cyberware capacity roll Nobody").contains("[Dev] No player was found"));
        // Out-of-range values and an unknown player are all refused, so the base of 300 set just
        // before survives.
        assertEquals(300, launcher.player().getPersistentData().m_128451_("cyberware_capacity_profile_base"));

        // A second launch in the same directory without operator rights; each branch then gives
        // the generic incorrect-argument reply.
        launcher = Launcher.start("--gamedir", gameDir.toString(), "--no-op");
        assertTrue(run("/projectedgerunner cyberware capacity get").contains("[Dev] Incorrect argument for command"));
        assertTrue(run("/projectedgerunner cyberware deathmode drop").contains("[Dev] Incorrect argument for command"));
        // The refused drop leaves the flag false.
        assertFalse(ZaldeviaMod.cyberwareDropOnDeath);
    }

    @Test
    void upgradeTiersAndImmunosuppressantsRaiseTheEffectiveMax() {
        launcher = Launcher.start("--gamedir", gameDir.toString());
        run("/projectedgerunner cyberware capacity set 250");
        run("/superpower add project_zaldevia:cyberware Dev");
        run("/ability unlock Dev project_zaldevia:cyberware cyberware_capacity_1");
        run("/ability unlock Dev project_zaldevia:cyberware cyberware_capacity_2");
        run("/ability unlock Dev project_zaldevia:cyberware cyberware_capacity_4"); // a gap: tier stays 2
        // Tiers 1 and 2 count but tier 4 does not without tier 3; 290 is floor(250 * 1.16), the
        // raise from two tiers.
        assertEquals("[Dev] Cyberware capacity: base 250, effective max 290, upgrade tier 2", run("/projectedgerunner cyberware capacity get").get(0));

        // Eaten immunosuppressants add 30%: floor(250 * 1.16 * 1.30) = 377.
        run("give project_zaldevia:inmunosupresores");
        run("select 0");
        run("useitem");
        assertEquals("[Dev] Cyberware capacity: base 250, effective max 377, upgrade tier 2", run("/projectedgerunner cyberware capacity get").get(0));
    }
}
