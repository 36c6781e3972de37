/*
 * Records the vertices that renderers push through this buffer source so they can be replayed
 * later as an AfterImageRecordedPayload. Each instance picks one mode at construction. GPU mode
 * accumulates each RenderType into its own BufferBuilder and uploads it to a VertexBuffer, while
 * CPU mode copies every vertex attribute into growable arrays. Both modes feed every position into
 * shared bounds fields, which buildPayload uses to reject empty or implausible captures. Failures
 * set a sticky unsupported flag and hand out a consumer that drops input, and a GPU build failure
 * turns GPU mode off for all later instances through static state.
 */
package com.zaldevia.client.afterimage;

import com.zaldevia.client.ShaderCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.AABB;

/**
 * Captures entity draw calls into owned payload buffers.
 * <p>
 * When GPU replay is allowed (enabled in config, on the render thread, no shader
 * pack and no Iris), per-RenderType GPU buffers are built. Otherwise the vertices
 * are copied on the CPU.
 */
public final class RecordingMultiBufferSource implements MultiBufferSource {
    /**
     * Static so one GPU failure affects every later instance; only disableGpuReplayForSession sets
     * it, and nothing in this class clears it.
     */
    private static volatile boolean gpuReplayDisabledForSession;
    private static volatile String gpuReplayDisabledReason = "";
    /**
     * Text of the most recent shouldUseGpuReplay outcome, exposed only through
     * gpuReplayDecisionForDebug.
     */
    private static volatile String lastGpuReplayDecision = "not_checked";

    private final boolean gpuReplay;
    /**
     * Exactly one of these two maps is non-null, chosen by gpuReplay; LinkedHashMap keeps layers
     * in the order their RenderType was first requested, which is also the order they are built.
     */
    private final Map<RenderType, GpuRecordingLayerBuilder> gpuLayers;
    private final Map<RenderType, CpuRecordingLayerBuilder> cpuLayers;
    private boolean unsupported;
    private String unsupportedReason = "";
    /**
     * Bounds start inverted, with min at positive infinity and max at negative infinity, so the
     * first included vertex sets both ends.
     */
    private float minX = Float.POSITIVE_INFINITY;
    private float minY = Float.POSITIVE_INFINITY;
    private float minZ = Float.POSITIVE_INFINITY;
    private float maxX = Float.NEGATIVE_INFINITY;
    private float maxY = Float.NEGATIVE_INFINITY;
    private float maxZ = Float.NEGATIVE_INFINITY;

    public RecordingMultiBufferSource() {
        this(AfterImageConfig.get());
    }

    RecordingMultiBufferSource(AfterImageConfig config) {
        // The mode is fixed per instance, so a session-wide disable only affects sources created
        // afterwards.
        this.gpuReplay = shouldUseGpuReplay(config);
        this.gpuLayers = gpuReplay ? new LinkedHashMap<>() : null;
        this.cpuLayers = gpuReplay ? null : new LinkedHashMap<>();
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        // A null type cannot key the maps; the capture is marked unsupported, but the caller still
        // gets a consumer so its draw code runs without failing.
        if (type == null) {
            markUnsupported("null_render_type");
            return DiscardingVertexConsumer.INSTANCE;
        }

        try {
            if (gpuReplay) {
                // One builder per RenderType: repeated requests for the same type return the same
                // consumer and extend the same layer.
                return gpuLayers.computeIfAbsent(type, renderType -> new GpuRecordingLayerBuilder(this, renderType))
                        .consumer();
            }
            return cpuLayers.computeIfAbsent(type, renderType -> new CpuRecordingLayerBuilder(this, renderType))
                    .consumer();
        } catch (RuntimeException ex) {
            markUnsupported(ex.getClass().getSimpleName());
            return DiscardingVertexConsumer.INSTANCE;
        }
    }

    public boolean isUnsupported() {
        return unsupported;
    }

    public String unsupportedReason() {
        return unsupportedReason;
    }

    /**
     * Returns null when nothing usable was recorded: an earlier failure, no vertex at all, no
     * layer with vertices, or bounds the payload itself rejects. A non-null result is handed to
     * the caller.
     */
    public AfterImageRecordedPayload buildPayload() {
        if (unsupported) {
            return null;
        }
        // Fails when no position was recorded, or when any coordinate was NaN.
        if (!hasBounds()) {
            return null;
        }

        AfterImageRecordedPayload payload = gpuReplay ? buildGpuPayload() : buildCpuPayload();
        if (payload == null) {
            return null;
        }
        // The payload is closed before being dropped so its layers are released, and the reason is
        // recorded so isUnsupported and unsupportedReason report it.
        if (!payload.hasSaneLocalBounds()) {
            payload.close();
            markUnsupported("suspicious_bounds");
            return null;
        }
        return payload;
    }

    /**
     * Called for every vertex position from either mode, growing one box that spans all layers.
     * Example: vertices (0,1,2) then (-1,3,0) give min (-1,1,0) and max (0,3,2).
     */
    void includeVertex(float x, float y, float z) {
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        maxZ = Math.max(maxZ, z);
    }

    /**
     * Unsupported stays true once set; only the first non-blank reason is kept, so later failures
     * do not overwrite the original cause.
     */
    void markUnsupported(String reason) {
        this.unsupported = true;
        if (unsupportedReason.isBlank() && reason != null && !reason.isBlank()) {
            this.unsupportedReason = reason;
        }
    }

    /**
     * Checks run in a fixed order and the first failing one decides, so the debug string names the
     * earliest reason; the session disable wins even over a valid config. A null config, or a
     * gpuRecordedPayloadReplay that is null or false, both mean CPU mode.
     */
    static boolean shouldUseGpuReplay(AfterImageConfig config) {
        if (gpuReplayDisabledForSession) {
            lastGpuReplayDecision = "disabled:" + gpuReplayDisabledReason;
            return false;
        }
        if (config == null) {
            lastGpuReplayDecision = "no_config";
            return false;
        }
        if (!Boolean.TRUE.equals(config.gpuRecordedPayloadReplay)) {
            lastGpuReplayDecision = "config_disabled";
            return false;
        }
        if (!RenderSystem.isOnRenderThread()) {
            lastGpuReplayDecision = "not_render_thread";
            return false;
        }
        if (ShaderCompat.isShaderPackInUse()) {
            lastGpuReplayDecision = "shaderpack_native_guard";
            return false;
        }
        if (ShaderCompat.isIrisAvailable()) {
            lastGpuReplayDecision = "iris_pipeline_guard";
            return false;
        }
        lastGpuReplayDecision = "vanilla_gpu";
        return true;
    }

    /**
     * A null or blank reason is stored as "unknown" so the debug string always names something.
     */
    static void disableGpuReplayForSession(String reason) {
        gpuReplayDisabledForSession = true;
        gpuReplayDisabledReason = reason != null && !reason.isBlank() ? reason : "unknown";
        lastGpuReplayDecision = "disabled:" + gpuReplayDisabledReason;
    }

    static String gpuReplayDecisionForDebug() {
        return lastGpuReplayDecision;
    }

    /**
     * Builds every layer. Any exception closes the layers already built, marks this capture
     * unsupported and disables GPU mode for the rest of the session, so later sources fall back to
     * CPU copying.
     */
    private AfterImageRecordedPayload buildGpuPayload() {
        List<AfterImageRecordedPayload.GpuRecordedLayer> builtLayers = new ArrayList<>(gpuLayers.size());
        try {
            for (GpuRecordingLayerBuilder builder : gpuLayers.values()) {
                AfterImageRecordedPayload.GpuRecordedLayer layer = builder.build();
                if (layer != null) {
                    builtLayers.add(layer);
                }
            }
        } catch (RuntimeException ex) {
            closeGpuLayers(builtLayers);
            markUnsupported(ex.getClass().getSimpleName());
            disableGpuReplayForSession(ex.getClass().getSimpleName());
            return null;
        }

        // Null means no layer had vertices to upload.
        if (builtLayers.isEmpty()) {
            closeGpuLayers(builtLayers);
            return null;
        }
        // The overall box comes from the source-level bounds, which cover every layer, while each
        // layer also carries its own box.
        return AfterImageRecordedPayload.gpu(builtLayers, new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /**
     * CPU layers hold only heap arrays, so unlike the GPU path there is nothing to close when no
     * layer is produced.
     */
    private AfterImageRecordedPayload buildCpuPayload() {
        List<AfterImageRecordedPayload.CpuRecordedLayer> builtLayers = new ArrayList<>(cpuLayers.size());
        for (CpuRecordingLayerBuilder builder : cpuLayers.values()) {
            AfterImageRecordedPayload.CpuRecordedLayer layer = builder.build();
            if (layer != null) {
                builtLayers.add(layer);
            }
        }
        if (builtLayers.isEmpty()) {
            return null;
        }
        return AfterImageRecordedPayload.cpu(builtLayers, new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    private boolean hasBounds() {
        // Stays false until a vertex is included, because the inverted starting values fail every
        // comparison; Math.min and Math.max propagate NaN, so a single NaN coordinate makes it
        // false for good.
        return minX <= maxX && minY <= maxY && minZ <= maxZ;
    }

    private static void closeGpuLayers(List<AfterImageRecordedPayload.GpuRecordedLayer> builtLayers) {
        for (AfterImageRecordedPayload.GpuRecordedLayer layer : builtLayers) {
            layer.close();
        }
    }

    /**
     * Accumulates one RenderType into a BufferBuilder started at construction; build finishes that
     * builder once and uploads the result.
     */
    private static final class GpuRecordingLayerBuilder {
        private final RecordingMultiBufferSource owner;
        private final RenderType renderType;
        private final BufferBuilder bufferBuilder;
        private final TrackingVertexConsumer consumer;
        private int vertexCount;
        /**
         * Per-layer bounds, tracked alongside the source-wide ones so each built layer gets its
         * own box.
         */
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;

        private GpuRecordingLayerBuilder(RecordingMultiBufferSource owner, RenderType renderType) {
            this.owner = owner;
            this.renderType = renderType;
            // Initial capacity is at least 131072, raised to renderType.m_110507_() when that is
            // larger.
            this.bufferBuilder = new BufferBuilder(Math.max(131072, renderType.m_110507_()));
            // The builder is started with the render type's mode and format right away, so the
            // consumer can accept vertices as soon as it is handed out.
            this.bufferBuilder.m_166779_(renderType.m_173186_(), renderType.m_110508_());
            this.consumer = new TrackingVertexConsumer(this, bufferBuilder);
        }

        private VertexConsumer consumer() {
            return consumer;
        }

        /**
         * Fed only by the position call of TrackingVertexConsumer, so vertexCount counts positions
         * written, whether or not a vertex was later finished.
         */
        private void includeVertex(float x, float y, float z) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            owner.includeVertex(x, y, z);
            vertexCount++;
        }

        private boolean hasBounds() {
            return minX <= maxX && minY <= maxY && minZ <= maxZ;
        }

        private AfterImageRecordedPayload.GpuRecordedLayer build() {
            if (bufferBuilder.m_231164_() || !hasBounds()) {
                // Nothing to upload; still finish the batch so the builder is not left mid-build.
                bufferBuilder.m_231168_();
                return null;
            }

            // Only QUADS mode layers get VertexSorting.f_276450_ applied before finishing; other
            // modes finish without it.
            if (renderType.m_173186_() == VertexFormat.Mode.QUADS) {
                bufferBuilder.m_277127_(VertexSorting.f_276450_);
            }
            BufferBuilder.RenderedBuffer renderedBuffer = bufferBuilder.m_231168_();
            if (renderedBuffer == null) {
                return null;
            }

            // The vertex buffer stays owned here until it is wrapped in the returned layer; if the
            // upload throws, it is closed and the exception is rethrown so buildGpuPayload can
            // clean up the other layers.
            VertexBuffer vertexBuffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            try {
                vertexBuffer.m_85921_();
                vertexBuffer.m_231221_(renderedBuffer);
                return new AfterImageRecordedPayload.GpuRecordedLayer(
                        renderType,
                        vertexBuffer,
                        new AABB(minX, minY, minZ, maxX, maxY, maxZ),
                        vertexCount);
            } catch (RuntimeException ex) {
                vertexBuffer.close();
                throw ex;
            } finally {
                // The static m_85931_ call runs on every exit from the upload, on success and on
                // failure.
                VertexBuffer.m_85931_();
            }
        }
    }

    /**
     * Forwards every call to the BufferBuilder unchanged and only observes positions for bounds.
     * It returns itself instead of the delegate's result so chained calls keep passing through the
     * tracker.
     */
    private static final class TrackingVertexConsumer implements VertexConsumer {
        private final GpuRecordingLayerBuilder owner;
        private final VertexConsumer delegate;

        private TrackingVertexConsumer(GpuRecordingLayerBuilder owner, VertexConsumer delegate) {
            this.owner = owner;
            this.delegate = delegate;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // Bounds are tracked in float, the same precision the CPU path stores.
            owner.includeVertex((float) x, (float) y, (float) z);
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            delegate.m_6122_(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            delegate.m_7404_(red, green, blue, alpha);
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }

    /**
     * Stores vertex attributes in parallel arrays indexed by vertex: positions and normals use
     * three floats per vertex, uvs two, and colors, overlays and lights one int each. All arrays
     * share one capacity, read from the length of colors.
     */
    private static final class CpuRecordingLayerBuilder {
        private static final int POSITION_STRIDE = 3;
        private static final int UV_STRIDE = 2;

        private final RecordingMultiBufferSource owner;
        private final RenderType renderType;
        private final CpuRecordingVertexConsumer consumer;
        private int vertexCount;
        /**
         * Initial capacity is 64 vertices.
         */
        private float[] positions = new float[64 * POSITION_STRIDE];
        private int[] colors = new int[64];
        private float[] uvs = new float[64 * UV_STRIDE];
        private int[] overlays = new int[64];
        private int[] lights = new int[64];
        private float[] normals = new float[64 * POSITION_STRIDE];

        private CpuRecordingLayerBuilder(RecordingMultiBufferSource owner, RenderType renderType) {
            this.owner = owner;
            this.renderType = renderType;
            this.consumer = new CpuRecordingVertexConsumer(this);
        }

        private VertexConsumer consumer() {
            return consumer;
        }

        /**
         * Called once per finished vertex; vertexCount is advanced last so the indices computed
         * below point at the new slot.
         */
        private void append(
            float x,
            float y,
            float z,
            int packedColor,
            float u,
            float v,
            int overlay,
            int light,
            float normalX,
            float normalY,
            float normalZ) {
            // Example: with 64 vertices stored, appending the 65th asks for 65, and the arrays
            // grow to max(65, 128) = 128 vertices.
            ensureCapacity(vertexCount + 1);
            // For example vertex 5 writes positions[15..17], normals[15..17] and uvs[10..11].
            int posIndex = vertexCount * POSITION_STRIDE;
            int uvIndex = vertexCount * UV_STRIDE;
            positions[posIndex] = x;
            positions[posIndex + 1] = y;
            positions[posIndex + 2] = z;
            colors[vertexCount] = packedColor;
            uvs[uvIndex] = u;
            uvs[uvIndex + 1] = v;
            overlays[vertexCount] = overlay;
            lights[vertexCount] = light;
            normals[posIndex] = normalX;
            normals[posIndex + 1] = normalY;
            normals[posIndex + 2] = normalZ;
            owner.includeVertex(x, y, z);
            vertexCount++;
        }

        private void ensureCapacity(int targetSize) {
            if (targetSize <= colors.length) {
                return;
            }
            // Doubling keeps the number of regrowths logarithmic in the vertex count; only the
            // first vertexCount entries are copied, since the rest are unused.
            int newSize = Math.max(targetSize, colors.length * 2);
            float[] newPositions = new float[newSize * POSITION_STRIDE];
            int[] newColors = new int[newSize];
            float[] newUvs = new float[newSize * UV_STRIDE];
            int[] newOverlays = new int[newSize];
            int[] newLights = new int[newSize];
            float[] newNormals = new float[newSize * POSITION_STRIDE];

            System.arraycopy(positions, 0, newPositions, 0, vertexCount * POSITION_STRIDE);
            System.arraycopy(colors, 0, newColors, 0, vertexCount);
            System.arraycopy(uvs, 0, newUvs, 0, vertexCount * UV_STRIDE);
            System.arraycopy(overlays, 0, newOverlays, 0, vertexCount);
            System.arraycopy(lights, 0, newLights, 0, vertexCount);
            System.arraycopy(normals, 0, newNormals, 0, vertexCount * POSITION_STRIDE);

            positions = newPositions;
            colors = newColors;
            uvs = newUvs;
            overlays = newOverlays;
            lights = newLights;
            normals = newNormals;
        }

        /**
         * Returns null for an empty layer; otherwise it copies exactly vertexCount entries into
         * new arrays, so the layer does not share the oversized working arrays that this builder
         * keeps writing to.
         */
        private AfterImageRecordedPayload.CpuRecordedLayer build() {
            if (vertexCount <= 0) {
                return null;
            }

            int posLength = vertexCount * POSITION_STRIDE;
            int uvLength = vertexCount * UV_STRIDE;
            float[] builtPositions = new float[posLength];
            int[] builtColors = new int[vertexCount];
            float[] builtUvs = new float[uvLength];
            int[] builtOverlays = new int[vertexCount];
            int[] builtLights = new int[vertexCount];
            float[] builtNormals = new float[posLength];

            System.arraycopy(positions, 0, builtPositions, 0, posLength);
            System.arraycopy(colors, 0, builtColors, 0, vertexCount);
            System.arraycopy(uvs, 0, builtUvs, 0, uvLength);
            System.arraycopy(overlays, 0, builtOverlays, 0, vertexCount);
            System.arraycopy(lights, 0, builtLights, 0, vertexCount);
            System.arraycopy(normals, 0, builtNormals, 0, posLength);
            return new AfterImageRecordedPayload.CpuRecordedLayer(
                renderType,
                builtPositions,
                builtColors,
                builtUvs,
                builtOverlays,
                builtLights,
                builtNormals);
        }
    }

    /**
     * Collects attribute calls into fields and appends a vertex only when m_5752_ runs. Fields
     * keep their values between vertices, so any attribute not set for a vertex repeats the
     * previous vertex's value, or the starting values: white, normal (0,0,1), and zero uv, overlay
     * and light.
     */
    private static final class CpuRecordingVertexConsumer implements VertexConsumer {
        private final CpuRecordingLayerBuilder builder;
        private float x;
        private float y;
        private float z;
        private int red = 255;
        private int green = 255;
        private int blue = 255;
        private int alpha = 255;
        private float u;
        private float v;
        private int overlay;
        private int light;
        private float normalX;
        private float normalY;
        private float normalZ = 1.0F;
        /**
         * Set by an explicit color call and cleared after each appended vertex, so the default
         * color from m_7404_ applies only to vertices that did not set their own.
         */
        private boolean explicitColor;
        private boolean defaultColorSet;
        private int defaultRed = 255;
        private int defaultGreen = 255;
        private int defaultBlue = 255;
        private int defaultAlpha = 255;

        private CpuRecordingVertexConsumer(CpuRecordingLayerBuilder builder) {
            this.builder = builder;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.explicitColor = true;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            this.overlay = packUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            this.light = packUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            this.normalX = x;
            this.normalY = y;
            this.normalZ = z;
            return this;
        }

        @Override
        public void m_5752_() {
            // Without an explicit color and without a default, the last color used stays in
            // effect.
            if (!explicitColor && defaultColorSet) {
                red = defaultRed;
                green = defaultGreen;
                blue = defaultBlue;
                alpha = defaultAlpha;
            }
            // Color is packed with red in the top byte down to alpha in the lowest, each masked to
            // 8 bits: red 255, green 128, blue 0, alpha 64 give 0xFF800040.
            builder.append(
                x,
                y,
                z,
                ((red & 255) << 24) | ((green & 255) << 16) | ((blue & 255) << 8) | (alpha & 255),
                u,
                v,
                overlay,
                light,
                normalX,
                normalY,
                normalZ);
            // Reset so the next vertex falls back to the default color unless it sets one.
            explicitColor = false;
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            // Kept apart from red..alpha so it is only copied in at m_5752_, and stays in effect
            // until m_141991_ clears the flag.
            defaultRed = red;
            defaultGreen = green;
            defaultBlue = blue;
            defaultAlpha = alpha;
            defaultColorSet = true;
        }

        @Override
        public void m_141991_() {
            defaultColorSet = false;
        }

        /**
         * The low 16 bits hold u and the high 16 bits hold v; for example u 240 and v 15 give 240
         * | (15 << 16) = 983280.
         */
        private static int packUv(int u, int v) {
            return (u & 65535) | ((v & 65535) << 16);
        }
    }

    /**
     * A shared stateless sink that ignores every call, handed out when a layer cannot be recorded
     * so callers can keep drawing.
     */
    private static final class DiscardingVertexConsumer implements VertexConsumer {
        private static final DiscardingVertexConsumer INSTANCE = new DiscardingVertexConsumer();

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
        }

        @Override
        public void m_141991_() {
        }
    }
}
