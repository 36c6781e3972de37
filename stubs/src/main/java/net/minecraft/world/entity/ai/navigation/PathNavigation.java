// Stand-in for the host's net.minecraft.world.entity.ai.navigation.PathNavigation, not the real class.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
    /**
     * Does nothing here; the real method ends the current path.
     */
    public void m_26573_() { }
}
