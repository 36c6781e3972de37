// Stand-in for the host's net.minecraft.client.model.geom.builders.CubeListBuilder, not the real class.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;

    public static CubeListBuilder m_171558_() { return new CubeListBuilder(); }

    public CubeListBuilder m_171514_(int u, int v) { this.u = u; this.v = v; return this; }
    public CubeListBuilder m_171488_(float x, float y, float z, float w, float h, float d, CubeDeformation deformation) {
        // Keeps only the deformation's x growth, while the real builder keeps all three axes.
        cubes.add(new ModelPart.Cube(u, v, x, y, z, w, h, d, deformation.growX, mirror));
        return this;
    }
}
