// Stand-in for the host's net.minecraft.world.scores.Score, not the real class.
package net.minecraft.world.scores;

import javax.annotation.Nullable;

public class Score {
    private final Scoreboard scoreboard;
    @Nullable private final Objective objective;
    private final String owner;
    private int count;

    public Score(Scoreboard scoreboard, @Nullable Objective objective, String owner) {
        this.scoreboard = scoreboard;
        this.objective = objective;
        this.owner = owner;
    }

    public int m_83400_() { return count; }
    public void m_83402_(int value) {
        int old = count;
        count = value;
        // The game's Score also notifies on the first set, even unchanged; this stub doesn't.
        if (old != value) scoreboard.m_5734_(this);
    }
    public void m_83393_(int amount) { m_83402_(count + amount); }
    @Nullable public Objective m_83404_() { return objective; }
    public String m_83405_() { return owner; }
    public Scoreboard m_83406_() { return scoreboard; }
}
