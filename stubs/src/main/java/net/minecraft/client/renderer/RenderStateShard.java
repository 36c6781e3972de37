// Stand-in for the host's net.minecraft.client.renderer.RenderStateShard, not the real class.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.OptionalDouble;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderStateShard {
    protected final String f_110133_;
    private final Runnable setupState, clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) { this.f_110133_ = name; this.setupState = setupState; this.clearState = clearState; }

    public void m_110185_() { setupState.run(); }
    public void m_110188_() { clearState.run(); }
    @Override public String toString() { return f_110133_; }

    /**
     * Shards made here do nothing on setup or clear; the host's shards set and reset render state.
     */
    private static RenderStateShard shard(String name) { return new RenderStateShard(name, () -> { }, () -> { }) { }; }

    protected static final RenderStateShard f_173095_ = shard("rendertype_lines_shader"), f_173103_ = shard("position_color_tex_lightmap_shader"),
            f_173104_ = shard("position_color_shader"), f_110139_ = shard("translucent_transparency"), f_110110_ = shard("no_cull"),
            f_110111_ = shard("no_depth_test"), f_110114_ = shard("color_write"), f_110115_ = shard("color_depth_write"),
            f_110119_ = shard("view_offset_z_layering"), f_110152_ = shard("lightmap");

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) { super("texture", setupState, clearState); }
        protected Optional<ResourceLocation> m_142706_() { return Optional.empty(); }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur, mipmap;

        /**
         * This binds no texture on setup, unlike the host's texture shard.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) { super(() -> { }, () -> { }); this.texture = Optional.of(texture); this.blur = blur; this.mipmap = mipmap; }
        @Override protected Optional<ResourceLocation> m_142706_() { return texture; }
        @Override public String toString() { return "texture[" + texture + "(blur=" + blur + ", mipmap=" + mipmap + ")]"; }
    }

    public static class LineStateShard extends RenderStateShard {
        private final OptionalDouble width;
        public LineStateShard(OptionalDouble width) { super("line_width", () -> { }, () -> { }); this.width = width; }
        @Override public String toString() { return "line_width[" + (width.isPresent() ? width.getAsDouble() : "window_scale") + "]"; }
    }
}
