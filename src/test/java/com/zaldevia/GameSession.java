package com.zaldevia;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.standin.Launcher;

// What the test classes share: the game each test plays through the launcher, started before the test
// (or by the test itself) as a dedicated server with its player Dev or as a single-player client,
// stopped after it, and the lines the player types.
public abstract class GameSession {
    protected enum Side { SERVER, CLIENT }

    private final Side side;
    // Each start gets a new temporary game dir named by it; null when the class gives its @TempDir through gameDir().
    private final String tempDirPrefix;
    protected Launcher launcher;

    // A dedicated server in the game dir gameDir() gives.
    protected GameSession() {
        this(Side.SERVER, null);
    }

    // A dedicated server in a new temporary game dir for each start.
    protected GameSession(String tempDirPrefix) {
        this(Side.SERVER, tempDirPrefix);
    }

    // The given side in the game dir gameDir() gives.
    protected GameSession(Side side) {
        this(side, null);
    }

    protected GameSession(Side side, String tempDirPrefix) {
        this.side = side;
        this.tempDirPrefix = tempDirPrefix;
    }

    // The game dir of a start, where the config files go.
    protected Path gameDir() throws IOException {
        // A class built without a prefix must override gameDir(), or every start fails here.
        if (tempDirPrefix == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " names no temp dir prefix and gives no game dir");
        }
        // Each call creates a new directory, so a second start in the same test also gets a fresh
        // game dir.
        return Files.createTempDirectory(tempDirPrefix);
    }

    // False for the classes whose tests start the game themselves, some with options of their own.
    protected boolean startsBeforeEachTest() {
        return true;
    }

    // Starts the game in gameDir() with the extra options (as "--no-op").
    protected Launcher start(String... extra) {
        List<String> args = new ArrayList<>();
        if (side == Side.CLIENT) {
            args.add("--client");
        }
        args.add("--gamedir");
        try {
            args.add(gameDir().toString());
        } catch (IOException e) {
            // The IOException is rethrown unchecked so start() needs no throws clause.
            throw new UncheckedIOException(e);
        }
        args.addAll(List.of(extra));
        // The field keeps only the latest start, so stop() stops only that launcher.
        return launcher = Launcher.start(args.toArray(new String[0]));
    }

    @BeforeEach
    protected void startBeforeEachTest() {
        if (startsBeforeEachTest()) {
            start();
        }
    }

    @AfterEach
    protected void stop() {
        // Null when startsBeforeEachTest() is false and the test never called start().
        if (launcher != null) {
            launcher.stop();
        }
    }

    // The output of the lines, typed one after another; each must run without an exception.
    // (Classes that read failures or want one line's output as text keep a run(String) of their own.)
    protected List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(launcher.runLine(line));
            // The line is the assertion message, so a failure names the line that raised the
            // error.
            assertNull(launcher.lastError, line);
        }
        return out;
    }

    protected CompoundTag data() {
        return launcher.player().getPersistentData();
    }

    protected int score(String objective) {
        List<String> out = launcher.runLine("/scoreboard players get @s " + objective);
        // Reads the last output line from its fourth character; "=> 5" gives 5. Any other form of
        // that line fails the parse.
        return Integer.parseInt(out.get(out.size() - 1).substring(3));
    }

    // Moves the item, given to the player, from its inventory slot of the ripperdoc menu into its implant slot.
    protected void install(String item, int inventorySlot) {
        launcher.runLine("give project_zaldevia:" + item);
        launcher.runLine("/projectedgerunner ripperdoc");
        // The move counts only if the inventory slot reads empty afterwards.
        assertTrue(launcher.runLine("click " + inventorySlot + " 0 quick_move").get(0).contains("slot=empty"));
        launcher.runLine("close");
    }
}
