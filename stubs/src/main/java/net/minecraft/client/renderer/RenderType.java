// Stand-in for the host's net.minecraft.client.renderer.RenderType, not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling, sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize; this.affectsCrumbling = affectsCrumbling; this.sortOnUpload = sortOnUpload;
    }

    public int m_110507_() { return bufferSize; }
    public VertexFormat m_110508_() { return format; }
    public VertexFormat.Mode m_173186_() { return mode; }

    protected static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * Every textured type here has only a texture and an outline flag of true, even the no-outline
     * kind. The host's types also set shader, transparency, lightmap and overlay, and they take
     * the caller's outline choice.
     */
    private static RenderType textured(String name, ResourceLocation texture) {
        return CACHE.computeIfAbsent(name + ":" + texture, k -> m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
                CompositeState.m_110628_().m_173290_(new TextureStateShard(texture, false, false)).m_110691_(true)));
    }

    public static RenderType m_110452_(ResourceLocation texture) { return textured("entity_cutout", texture); }
    public static RenderType m_110458_(ResourceLocation texture) { return textured("entity_cutout_no_cull", texture); }
    public static RenderType m_110470_(ResourceLocation texture) { return textured("entity_translucent_cull", texture); }
    public static RenderType m_110473_(ResourceLocation texture) { return textured("entity_translucent", texture); }
    public static RenderType m_234335_(ResourceLocation texture, boolean outline) { return textured("entity_translucent" + (outline ? "" : "_no_outline"), texture); }
    public static RenderType m_110504_() {
        // The lines type has no shards here, whereas the host's adds shader, line width, layering,
        // transparency, write mask and cull.
        return CACHE.computeIfAbsent("lines", k -> m_173215_("lines", DefaultVertexFormat.f_166851_, VertexFormat.Mode.LINES, 256, false, false, CompositeState.m_110628_().m_110691_(false)));
    }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;
        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }
        public CompositeState state() { return state; }
        @Override public String toString() { return "RenderType[" + f_110133_ + ":" + state + "]"; }
    }

    public static final class CompositeState {
        final EmptyTextureStateShard f_110576_;
        private final List<RenderStateShard> states;
        private final boolean outline;

        private CompositeState(EmptyTextureStateShard texture, List<RenderStateShard> states, boolean outline) { this.f_110576_ = texture; this.states = states; this.outline = outline; }

        public static CompositeStateBuilder m_110628_() { return new CompositeStateBuilder(); }

        @Override public String toString() { return "CompositeState[" + f_110576_ + ", " + states + ", outlineProperty=" + outline + "]"; }

        public static final class CompositeStateBuilder {
            private EmptyTextureStateShard texture = new EmptyTextureStateShard(() -> { }, () -> { });
            private final List<RenderStateShard> states = new ArrayList<>();

            public CompositeStateBuilder m_173290_(EmptyTextureStateShard texture) { this.texture = texture; return this; }
            /**
             * Each setter appends, so setting one kind twice keeps both shards. The host's builder
             * has one slot per kind, and a later call replaces the earlier one.
             */
            public CompositeStateBuilder m_173292_(RenderStateShard shader) { states.add(shader); return this; }
            public CompositeStateBuilder m_110685_(RenderStateShard transparency) { states.add(transparency); return this; }
            public CompositeStateBuilder m_110687_(RenderStateShard writeMask) { states.add(writeMask); return this; }
            public CompositeStateBuilder m_110661_(RenderStateShard cull) { states.add(cull); return this; }
            public CompositeStateBuilder m_110671_(RenderStateShard lightmap) { states.add(lightmap); return this; }
            public CompositeStateBuilder m_110673_(RenderStateShard line) { states.add(line); return this; }
            public CompositeStateBuilder m_110669_(RenderStateShard layering) { states.add(layering); return this; }
            public CompositeStateBuilder m_110663_(RenderStateShard depthTest) { states.add(depthTest); return this; }
            public CompositeState m_110691_(boolean outline) { return new CompositeState(texture, List.copyOf(states), outline); }
        }
    }
}
