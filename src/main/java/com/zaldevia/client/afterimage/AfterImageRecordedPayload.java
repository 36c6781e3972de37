/*
 * Holds one recorded afterimage pose, either as GPU vertex buffers or as CPU vertex arrays, and
 * draws it again later with a color tint. The gpu and cpu factories each fill only one layer list.
 * replay therefore takes the GPU path when GPU layers exist, and otherwise one of two CPU paths
 * picked by the fastCpuReplay flag. The local bounds and a clamped total vertex count are fixed at
 * construction so callers can filter payloads before drawing. GPU layers own buffers that close
 * releases, while CPU layers only hold arrays.
 */
package com.zaldevia.client.afterimage;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public final class AfterImageRecordedPayload implements AutoCloseable {
    /**
     * Limits used by isSupportedLocalBounds: every bound field must lie within ±8, and each of the
     * three sizes must be at most 16.
     */
    private static final double MAX_LOCAL_COORDINATE = 8.0D;
    private static final double MAX_LOCAL_SIZE = 16.0D;

    private final List<GpuRecordedLayer> gpuLayers;
    private final List<CpuRecordedLayer> cpuLayers;
    private final AABB localBounds;
    private final int vertexCount;

    private AfterImageRecordedPayload(List<GpuRecordedLayer> gpuLayers, List<CpuRecordedLayer> cpuLayers, AABB localBounds) {
        this.gpuLayers = gpuLayers;
        this.cpuLayers = cpuLayers;
        this.localBounds = localBounds;
        // Computed once, from lists that the factories have already copied, so later changes to
        // the caller's lists cannot change this count.
        this.vertexCount = computeVertexCount(gpuLayers, cpuLayers);
    }

    /**
     * List.copyOf rejects null elements and detaches the payload from the caller's list; the CPU
     * list stays empty, so replay never falls back to CPU for this payload.
     */
    public static AfterImageRecordedPayload gpu(List<GpuRecordedLayer> layers, AABB localBounds) {
        return new AfterImageRecordedPayload(List.copyOf(layers), List.of(), localBounds);
    }

    public static AfterImageRecordedPayload cpu(List<CpuRecordedLayer> layers, AABB localBounds) {
        return new AfterImageRecordedPayload(List.of(), List.copyOf(layers), localBounds);
    }

    public boolean isEmpty() {
        return gpuLayers.isEmpty() && cpuLayers.isEmpty();
    }

    /**
     * True only for a gpu payload with at least one layer; a gpu payload built from an empty list
     * reports false and replays as empty.
     */
    public boolean isGpuBacked() {
        return !gpuLayers.isEmpty();
    }

    public AABB localBounds() {
        return localBounds;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public boolean hasSaneLocalBounds() {
        return isSupportedLocalBounds(localBounds);
    }

    /**
     * Rejects null, any NaN or infinite field, any size from m_82362_, m_82376_ or m_82385_ above
     * 16, and any field whose absolute value exceeds 8. For example, a box spanning -4 to 12 on
     * one axis is 16 wide and passes the size test, but it fails because 12 exceeds 8.
     */
    public static boolean isSupportedLocalBounds(AABB bounds) {
        if (bounds == null) {
            return false;
        }
        if (!isFinite(bounds.f_82288_)
                || !isFinite(bounds.f_82289_)
                || !isFinite(bounds.f_82290_)
                || !isFinite(bounds.f_82291_)
                || !isFinite(bounds.f_82292_)
                || !isFinite(bounds.f_82293_)) {
            return false;
        }
        return bounds.m_82362_() <= MAX_LOCAL_SIZE
                && bounds.m_82376_() <= MAX_LOCAL_SIZE
                && bounds.m_82385_() <= MAX_LOCAL_SIZE
                && Math.abs(bounds.f_82288_) <= MAX_LOCAL_COORDINATE
                && Math.abs(bounds.f_82289_) <= MAX_LOCAL_COORDINATE
                && Math.abs(bounds.f_82290_) <= MAX_LOCAL_COORDINATE
                && Math.abs(bounds.f_82291_) <= MAX_LOCAL_COORDINATE
                && Math.abs(bounds.f_82292_) <= MAX_LOCAL_COORDINATE
                && Math.abs(bounds.f_82293_) <= MAX_LOCAL_COORDINATE;
    }

    /**
     * Returns false when there is nothing to draw or the GPU replay fails. forceTranslucent is
     * used only by the non-fast CPU path, and fastCpuReplay is ignored for GPU payloads.
     */
    public boolean replay(PoseStack poseStack, MultiBufferSource bufferSource, float r, float g, float b, float a, boolean forceTranslucent, boolean fastCpuReplay) {
        if (!gpuLayers.isEmpty()) {
            return replayGpu(poseStack, r, g, b, a);
        }
        if (cpuLayers.isEmpty()) {
            return false;
        }
        if (fastCpuReplay) {
            replayFastCpu(poseStack, bufferSource, r, g, b, a);
        } else {
            replayCpu(poseStack, bufferSource, r, g, b, a, forceTranslucent);
        }
        return true;
    }

    private boolean replayGpu(PoseStack poseStack, float r, float g, float b, float a) {
        // Copies the current pose matrix once and hands that copy, with the current projection
        // matrix, to every layer.
        Matrix4f modelViewMatrix = new Matrix4f(poseStack.m_85850_().m_252922_());
        Matrix4f projectionMatrix = RenderSystem.getProjectionMatrix();
        // The tint travels through the shader color for the whole loop and is reset to white in
        // finally, so later rendering is not tinted even when a layer fails or throws.
        RenderSystem.setShaderColor(r, g, b, a);
        try {
            for (GpuRecordedLayer layer : gpuLayers) {
                // The first layer that cannot draw ends the loop and reports replay_failed to
                // RecordingMultiBufferSource.disableGpuReplayForSession; later layers are not
                // drawn.
                if (!layer.replayTo(modelViewMatrix, projectionMatrix)) {
                    RecordingMultiBufferSource.disableGpuReplayForSession("replay_failed");
                    return false;
                }
            }
            return true;
        } catch (RuntimeException exception) {
            // Any runtime exception is caught and reported the same way, with its simple class
            // name as the reason, and the method returns false instead of rethrowing.
            RecordingMultiBufferSource.disableGpuReplayForSession(exception.getClass().getSimpleName());
            return false;
        } finally {
            VertexBuffer.m_85931_();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    private void replayCpu(PoseStack poseStack, MultiBufferSource bufferSource, float r, float g, float b, float a, boolean forceTranslucent) {
        // The wrapper applies the tint, so the shader color is held at white and the tint is
        // applied only once.
        TintedMultiBufferSource tintedBufferSource = new TintedMultiBufferSource(bufferSource, r, g, b, a, forceTranslucent);
        PoseStack.Pose pose = poseStack.m_85850_();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        for (CpuRecordedLayer layer : cpuLayers) {
            // Each layer asks the wrapper for a consumer of its own recorded render type and
            // writes every attribute it recorded.
            layer.replayTo(pose, tintedBufferSource.m_6299_(layer.renderType));
        }
    }

    /**
     * Skips the tinted wrapper. Tint goes into vertex colors instead, so the shader color is reset
     * to white to avoid applying the tint twice. Untextured layers share a flat consumer that is
     * fetched lazily, and fetched again after any textured layer.
     */
    private void replayFastCpu(PoseStack poseStack, MultiBufferSource bufferSource, float r, float g, float b, float a) {
        PoseStack.Pose pose = poseStack.m_85850_();
        VertexConsumer flatConsumer = null;
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        for (CpuRecordedLayer layer : cpuLayers) {
            // Textured layers get the cached replay type for their texture and keep their recorded
            // colors, scaled by the tint.
            if (layer.texture.isPresent()) {
                VertexConsumer texturedConsumer = bufferSource.m_6299_(AfterImageRenderTypes.texturedCpuReplay(layer.texture.get()));
                layer.replayTexturedTo(pose, texturedConsumer, r, g, b, a);
                flatConsumer = null;
            } else {
                if (flatConsumer == null) {
                    flatConsumer = bufferSource.m_6299_(AfterImageRenderTypes.flatCpuReplay());
                }
                // Flat layers drop their recorded colors, uvs and lights, and every vertex
                // receives the same tint bytes.
                layer.replayFlatTo(pose, flatConsumer, colorByte(r), colorByte(g), colorByte(b), colorByte(a));
            }
        }
    }

    @Override
    public void close() {
        // Only GPU layers hold resources to release; CPU layers own plain arrays.
        for (GpuRecordedLayer layer : gpuLayers) {
            layer.close();
        }
    }

    /**
     * Rejects NaN and both infinities, so every later comparison on the bounds works on a real
     * number.
     */
    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Sums in a long and clamps to Integer.MAX_VALUE, so very large layer totals cannot wrap to a
     * negative count.
     */
    private static int computeVertexCount(List<GpuRecordedLayer> gpuLayers, List<CpuRecordedLayer> cpuLayers) {
        long total = 0L;
        for (GpuRecordedLayer layer : gpuLayers) {
            total += (long) layer.vertexCount();
        }
        for (CpuRecordedLayer layer : cpuLayers) {
            total += (long) layer.vertexCount();
        }
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    /**
     * Owns one VertexBuffer recorded for a single render type; the payload draws it on replay and
     * closes it on close.
     */
    public static final class GpuRecordedLayer implements AutoCloseable {
        private final RenderType renderType;
        private final VertexBuffer vertexBuffer;
        private final AABB localBounds;
        private final int vertexCount;

        public GpuRecordedLayer(RenderType renderType, VertexBuffer vertexBuffer, AABB localBounds, int vertexCount) {
            this.renderType = renderType;
            this.vertexBuffer = vertexBuffer;
            this.localBounds = localBounds;
            // Negative counts are stored as 0, so they cannot reduce the payload total.
            this.vertexCount = Math.max(0, vertexCount);
        }

        public AABB localBounds() {
            return localBounds;
        }

        public int vertexCount() {
            return vertexCount;
        }

        /**
         * Returns false without drawing when m_231230_ returns true for the buffer, or when no
         * shader is current after the render type's m_110185_ call. m_110188_ and the static
         * VertexBuffer.m_85931_ run in finally, after a draw, an early return or an exception
         * alike.
         */
        private boolean replayTo(Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
            if (vertexBuffer.m_231230_()) {
                return false;
            }
            renderType.m_110185_();
            try {
                ShaderInstance shader = RenderSystem.getShader();
                if (shader == null) {
                    return false;
                }
                vertexBuffer.m_85921_();
                // Calls m_85921_, then m_253207_ with both matrices and the shader that became
                // current after m_110185_.
                vertexBuffer.m_253207_(modelViewMatrix, projectionMatrix, shader);
                return true;
            } finally {
                VertexBuffer.m_85931_();
                renderType.m_110188_();
            }
        }

        @Override
        public void close() {
            if (vertexBuffer.m_231230_()) {
                return;
            }
            // Off the render thread, the close is queued with RenderSystem.recordRenderCall so
            // that it runs on the render thread; this method returns before the buffer is closed.
            if (RenderSystem.isOnRenderThread()) {
                vertexBuffer.close();
                return;
            }
            RenderSystem.recordRenderCall(vertexBuffer::close);
        }
    }

    /**
     * Plain vertex arrays from a recording: per vertex, three floats each in positions and
     * normals, two in uvs, and one int each in colors, overlays and lights. The arrays are stored
     * as passed, not copied.
     */
    public static final class CpuRecordedLayer {
        private final RenderType renderType;
        private final float[] positions;
        private final int[] colors;
        private final float[] uvs;
        private final int[] overlays;
        private final int[] lights;
        private final float[] normals;
        private final Optional<ResourceLocation> texture;
        private final int vertexCount;

        public CpuRecordedLayer(
                RenderType renderType,
                float[] positions,
                int[] colors,
                float[] uvs,
                int[] overlays,
                int[] lights,
                float[] normals) {
            this.renderType = renderType;
            this.positions = positions;
            this.colors = colors;
            this.uvs = uvs;
            this.overlays = overlays;
            this.lights = lights;
            this.normals = normals;
            // Looked up once from the render type; whether a texture is present decides which fast
            // CPU path draws this layer.
            this.texture = TintedMultiBufferSource.findTexture(renderType);
            // The length of the colors array sets the vertex count, and the other arrays are
            // indexed from it without length checks, so each must hold at least its per-vertex
            // share.
            this.vertexCount = colors.length;
        }

        public int vertexCount() {
            return vertexCount;
        }

        private void replayTo(PoseStack.Pose pose, VertexConsumer consumer) {
            Matrix4f matrix = pose.m_252922_();
            for (int i = 0; i < vertexCount; i++) {
                int posIndex = i * 3;
                int uvIndex = i * 2;
                int color = colors[i];

                float x = positions[posIndex];
                float y = positions[posIndex + 1];
                float z = positions[posIndex + 2];

                // Applies the pose matrix as an affine transform using JOML's column-first element
                // names, ignoring w; with only a translation of 2 in m30, a point at x = 1 lands
                // at tx = 3.
                float tx = matrix.m00() * x + matrix.m10() * y + matrix.m20() * z + matrix.m30();
                float ty = matrix.m01() * x + matrix.m11() * y + matrix.m21() * z + matrix.m31();
                float tz = matrix.m02() * x + matrix.m12() * y + matrix.m22() * z + matrix.m32();

                // Passes the transformed position, then four color bytes unpacked with the first
                // channel in the top byte (0x80FF4020 gives 128, 255, 64, 32), two uvs, overlay,
                // light, and the normal with the pose's m_252943_ matrix, then calls m_5752_.
                consumer.m_5483_(tx, ty, tz)
                        .m_6122_((color >> 24) & 0xFF, (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF)
                        .m_7421_(uvs[uvIndex], uvs[uvIndex + 1])
                        .m_86008_(overlays[i])
                        .m_85969_(lights[i])
                        .m_252939_(pose.m_252943_(), normals[posIndex], normals[posIndex + 1], normals[posIndex + 2])
                        .m_5752_();
            }
        }

        /**
         * Writes only the transformed position and the single color passed in for every vertex;
         * recorded colors, uvs, overlays, lights and normals are not written.
         */
        private void replayFlatTo(PoseStack.Pose pose, VertexConsumer consumer, int red, int green, int blue, int alpha) {
            Matrix4f matrix = pose.m_252922_();
            for (int i = 0; i < vertexCount; i++) {
                int posIndex = i * 3;
                float x = positions[posIndex];
                float y = positions[posIndex + 1];
                float z = positions[posIndex + 2];
                float tx = matrix.m00() * x + matrix.m10() * y + matrix.m20() * z + matrix.m30();
                float ty = matrix.m01() * x + matrix.m11() * y + matrix.m21() * z + matrix.m31();
                float tz = matrix.m02() * x + matrix.m12() * y + matrix.m22() * z + matrix.m32();
                consumer.m_5483_(tx, ty, tz)
                        .m_6122_(red, green, blue, alpha)
                        .m_5752_();
            }
        }

        /**
         * Writes position, the recorded color scaled channel by channel by the tint, uvs and
         * light; overlay and normal are not written.
         */
        private void replayTexturedTo(PoseStack.Pose pose, VertexConsumer consumer, float tintR, float tintG, float tintB, float tintA) {
            Matrix4f matrix = pose.m_252922_();
            for (int i = 0; i < vertexCount; i++) {
                int posIndex = i * 3;
                int uvIndex = i * 2;
                int color = colors[i];
                float x = positions[posIndex];
                float y = positions[posIndex + 1];
                float z = positions[posIndex + 2];
                float tx = matrix.m00() * x + matrix.m10() * y + matrix.m20() * z + matrix.m30();
                float ty = matrix.m01() * x + matrix.m11() * y + matrix.m21() * z + matrix.m31();
                float tz = matrix.m02() * x + matrix.m12() * y + matrix.m22() * z + matrix.m32();
                consumer.m_5483_(tx, ty, tz)
                        .m_6122_(
                                scaleColorByte((color >> 24) & 0xFF, tintR),
                                scaleColorByte((color >> 16) & 0xFF, tintG),
                                scaleColorByte((color >> 8) & 0xFF, tintB),
                                scaleColorByte(color & 0xFF, tintA))
                        .m_7421_(uvs[uvIndex], uvs[uvIndex + 1])
                        .m_85969_(lights[i])
                        .m_5752_();
            }
        }
    }

    // Extends RenderType only to reach its protected render state shards.
    private static final class AfterImageRenderTypes extends RenderType {
        /**
         * One textured replay type per texture, built on first use; computeIfAbsent on the
         * concurrent map keeps two threads from building separate types for the same texture.
         */
        private static final Map<ResourceLocation, RenderType> TEXTURED_CPU_REPLAY_TYPES = new ConcurrentHashMap<>();
        /**
         * Built once when the class loads and shared by all flat layers; its state has no texture
         * shard.
         */
        private static final RenderType FLAT_CPU_REPLAY = m_173215_(
                "project_zaldevia_afterimage_flat_cpu_replay",
                DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS,
                1536,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173104_)
                        .m_110685_(f_110139_)
                        .m_110687_(f_110114_)
                        .m_110661_(f_110110_)
                        .m_110691_(false));

        private AfterImageRenderTypes() {
            super("project_zaldevia_afterimage_flat_cpu_replay_dummy", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1536, false, true, () -> {
            }, () -> {
            });
        }

        private static RenderType flatCpuReplay() {
            return FLAT_CPU_REPLAY;
        }

        private static RenderType texturedCpuReplay(ResourceLocation texture) {
            return TEXTURED_CPU_REPLAY_TYPES.computeIfAbsent(texture, AfterImageRenderTypes::createTexturedCpuReplay);
        }

        private static RenderType createTexturedCpuReplay(ResourceLocation texture) {
            // Each texture gets its own RenderType instance, but all of them share one name
            // string; the texture shard and the extra m_110671_ shard set them apart from the flat
            // type.
            return m_173215_(
                    "project_zaldevia_afterimage_textured_cpu_replay",
                    DefaultVertexFormat.f_85820_,
                    VertexFormat.Mode.QUADS,
                    1536,
                    false,
                    true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173103_)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(f_110139_)
                            .m_110687_(f_110114_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110152_)
                            .m_110691_(false));
        }
    }

    /**
     * Turns a 0..1 channel into a byte by multiplying by 255, rounding, and passing the result to
     * Mth.m_14045_ with 0 and 255, so 0.5 gives round(127.5) = 128.
     */
    private static int colorByte(float value) {
        return Mth.m_14045_(Math.round(value * 255.0F), 0, 255);
    }

    /**
     * Scales an existing byte by a tint factor the same way; for example, 200 with 0.5 gives 100.
     */
    private static int scaleColorByte(int value, float factor) {
        return Mth.m_14045_(Math.round(value * factor), 0, 255);
    }
}
