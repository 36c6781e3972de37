// Stand-in for the host's net.minecraft.client.renderer.culling.Frustum, not the real class.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    /**
     * Every box passes here, unlike the host's view test.
     */
    public boolean m_113029_(AABB box) { return true; }
}
