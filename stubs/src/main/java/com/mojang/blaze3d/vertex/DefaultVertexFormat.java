// Stand-in for the host's com.mojang.blaze3d.vertex.DefaultVertexFormat, not the real class.
package com.mojang.blaze3d.vertex;

/**
 * Every format here is an empty VertexFormat without elements.
 */
public class DefaultVertexFormat {
    public static final VertexFormat f_85811_ = new VertexFormat(), f_85812_ = new VertexFormat(), f_85813_ = new VertexFormat(),
            f_85814_ = new VertexFormat(), f_85815_ = new VertexFormat(), f_85816_ = new VertexFormat(), f_85817_ = new VertexFormat(),
            f_85818_ = new VertexFormat(), f_85819_ = new VertexFormat(), f_85820_ = new VertexFormat(), f_166851_ = new VertexFormat();
    public static final VertexFormat POSITION_COLOR = f_85815_, POSITION_TEX = f_85817_, POSITION_TEX_COLOR = f_85819_;
}
