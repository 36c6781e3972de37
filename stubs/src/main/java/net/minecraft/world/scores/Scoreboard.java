// Stand-in for the host's net.minecraft.world.scores.Scoreboard, not the real class.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    private final Map<String, Objective> objectivesByName = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> playerScores = new LinkedHashMap<>();

    public boolean m_83459_(String name) { return objectivesByName.containsKey(name); }
    @Nullable public Objective m_83477_(@Nullable String name) { return name == null ? null : objectivesByName.get(name); }
    public Collection<Objective> m_83466_() { return objectivesByName.values(); }
    public Collection<String> m_83474_() { return objectivesByName.keySet(); }

    public Objective m_83436_(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType) {
        if (objectivesByName.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(this, name, criteria, displayName, renderType);
        objectivesByName.put(name, objective);
        m_7092_(objective);
        return objective;
    }

    /**
     * The game's scoreboard also clears display slots showing this objective and its by-criteria
     * index; neither exists here.
     */
    public void m_83502_(Objective objective) {
        objectivesByName.remove(objective.m_83320_());
        for (Map<Objective, Score> scores : playerScores.values()) scores.remove(objective);
        m_7644_(objective);
    }

    public boolean m_83461_(String owner, Objective objective) {
        Map<Objective, Score> scores = playerScores.get(owner);
        return scores != null && scores.containsKey(objective);
    }

    public Score m_83471_(String owner, Objective objective) {
        return playerScores.computeIfAbsent(owner, k -> new HashMap<>()).computeIfAbsent(objective, o -> new Score(this, o, owner));
    }

    public Map<Objective, Score> m_83483_(String owner) {
        Map<Objective, Score> scores = playerScores.get(owner);
        return scores == null ? new HashMap<>() : scores;
    }

    public Collection<String> m_83488_() { return new ArrayList<>(playerScores.keySet()); }

    public void m_83479_(String owner, @Nullable Objective objective) {
        if (objective == null) {
            if (playerScores.remove(owner) != null) m_7182_(owner);
            return;
        }
        Map<Objective, Score> scores = playerScores.get(owner);
        if (scores != null && scores.remove(objective) != null) {
            if (scores.isEmpty()) playerScores.remove(owner);
            // When the owner's last score goes, the game reports the owner as removed instead;
            // this stub always reports the single score.
            m_5973_(owner, objective);
        }
    }

    public void m_7092_(Objective objective) { }
    public void m_7644_(Objective objective) { }
    public void m_5734_(Score score) { }
    public void m_7182_(String owner) { }
    public void m_5973_(String owner, Objective objective) { }
}
