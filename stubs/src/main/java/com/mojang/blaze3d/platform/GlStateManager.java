// Stand-in for the host's com.mojang.blaze3d.platform.GlStateManager, not the real class.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /**
     * Always 0 here, while the real method asks OpenGL.
     */
    public static int _getTexLevelParameter(int target, int level, int parameter) { return 0; }
}
