// Stand-in for the host's com.mojang.blaze3d.platform.Lighting, not the real class.
package com.mojang.blaze3d.platform;

public class Lighting {
    /**
     * Both do nothing here, while the real calls set the shader light directions.
     */
    public static void m_84931_() { }
    public static void m_166384_() { }
}
