// Stand-in for the host's com.mojang.blaze3d.vertex.VertexSorting, not the real class.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    /**
     * Both constants here are empty and alike in effect; the real ones order vertices differently.
     */
    VertexSorting f_276450_ = new VertexSorting() { }, f_276633_ = new VertexSorting() { };
}
