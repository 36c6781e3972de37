// Stand-in for the host's net.minecraft.world.scores.criteria.ObjectiveCriteria, not the real class.
package net.minecraft.world.scores.criteria;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ObjectiveCriteria {
    private static final Map<String, ObjectiveCriteria> CRITERIA = new HashMap<>();
    public static final ObjectiveCriteria f_83588_ = new ObjectiveCriteria("dummy", false);
    public static final ObjectiveCriteria f_83589_ = new ObjectiveCriteria("trigger", false);
    public static final ObjectiveCriteria f_83590_ = new ObjectiveCriteria("deathCount", false);
    public static final ObjectiveCriteria f_83591_ = new ObjectiveCriteria("playerKillCount", false);
    public static final ObjectiveCriteria f_83592_ = new ObjectiveCriteria("totalKillCount", false);
    public static final ObjectiveCriteria f_83593_ = new ObjectiveCriteria("health", true);

    public enum RenderType { INTEGER, HEARTS }

    private final String name;
    private final boolean readOnly;

    public ObjectiveCriteria(String name, boolean readOnly) {
        this.name = name;
        this.readOnly = readOnly;
        CRITERIA.put(name, this);
    }

    /**
     * Only names registered through the constructor are found; the game's lookup also parses stat
     * criteria written with a colon, which give empty here.
     */
    public static Optional<ObjectiveCriteria> m_83614_(String name) { return Optional.ofNullable(CRITERIA.get(name)); }
    public String m_83620_() { return name; }
    public boolean m_83621_() { return readOnly; }
    public RenderType m_83622_() { return this == f_83593_ ? RenderType.HEARTS : RenderType.INTEGER; }
}
