// Stand-in for the host's net.minecraftforge.fml.loading.FMLEnvironment, not the real class.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Fixed here; Forge sets it at launch.
     */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
