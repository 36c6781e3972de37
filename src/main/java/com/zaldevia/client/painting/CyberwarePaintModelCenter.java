/*
 * Computes and caches the center and the largest axis extent of the axis-aligned box around a
 * preview animatable's posed geometry. getCenter and getMaxExtent key their results by the asset's
 * preview part list plus the pick animation key. On a miss, collectAssetBounds walks each part: it
 * temporarily switches the animatable's preview model, prepares its animation, and pushes every
 * visible cube vertex through the part pose and bone matrices into one shared Bounds. Each part's
 * own center comes from getPartCenter, which is cached per model id and feeds that part's pose.
 * The caches are emptied only by invalidateAll.
 */
package com.zaldevia.client.painting;

import com.zaldevia.paint.CyberwarePaintAsset;
import com.zaldevia.paint.CyberwarePaintPreviewPart;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtils;

public final class CyberwarePaintModelCenter {
    /**
     * Shared origin vector; getCenter returns this same instance, while the other paths hand out
     * copies.
     */
    private static final Vector3f ZERO = new Vector3f(0.0F, 0.0F, 0.0F);
    /**
     * Whole-asset centers keyed by "previewParts|pickAnimationKey", so the key depends on the part
     * list's string form.
     */
    private static final Map<String, Vector3f> CACHE = new HashMap<>();
    /**
     * Largest box side per asset, under the same key scheme as CACHE.
     */
    private static final Map<String, Float> EXTENT_CACHE = new HashMap<>();
    /**
     * Single-model centers keyed by "modelId|pickAnimationKey"; values are copied before they
     * leave the class.
     */
    private static final Map<String, Vector3f> PART_CENTER_CACHE = new HashMap<>();

    private CyberwarePaintModelCenter() {
    }

    public static Vector3f getCenter(CyberwarePaintPreviewAnimatable animatable) {
        if (animatable == null || animatable.asset() == null) {
            return ZERO;
        }

        CyberwarePaintAsset asset = animatable.asset();
        String cacheKey = asset.previewParts() + "|" + animatable.pickAnimationKey();
        // computeCenter reaches getPartCenter, which calls computeIfAbsent on PART_CENTER_CACHE, a
        // separate map, so CACHE is not modified while its own mapping function runs.
        return CACHE.computeIfAbsent(cacheKey, ignored -> computeCenter(animatable));
    }

    public static Vector3f getPartCenter(
            CyberwarePaintPreviewAnimatable animatable,
            ResourceLocation modelId
    ) {
        if (animatable == null || modelId == null) {
            // Returns a fresh copy rather than ZERO so the caller can mutate the result freely.
            return new Vector3f(ZERO);
        }

        String cacheKey = modelId + "|" + animatable.pickAnimationKey();
        // The cached vector is copied so that callers who adjust the part center cannot corrupt
        // later lookups.
        return new Vector3f(PART_CENTER_CACHE.computeIfAbsent(
                cacheKey,
                ignored -> computeModelCenter(animatable, modelId)
        ));
    }

    public static void invalidateAll() {
        CACHE.clear();
        EXTENT_CACHE.clear();
        PART_CENTER_CACHE.clear();
    }

    public static float getMaxExtent(CyberwarePaintPreviewAnimatable animatable) {
        if (animatable == null || animatable.asset() == null) {
            return 0.0F;
        }

        CyberwarePaintAsset asset = animatable.asset();
        String cacheKey = asset.previewParts() + "|" + animatable.pickAnimationKey();
        return EXTENT_CACHE.computeIfAbsent(cacheKey, ignored -> computeMaxExtent(animatable));
    }

    private static float computeMaxExtent(CyberwarePaintPreviewAnimatable animatable) {
        Bounds bounds = collectAssetBounds(animatable);
        // A part list with no vertices leaves the bounds inverted, so the result becomes 0 instead
        // of a huge negative span.
        return bounds.isValid() ? bounds.maxExtent() : 0.0F;
    }

    private static Vector3f computeCenter(CyberwarePaintPreviewAnimatable animatable) {
        Bounds bounds = collectAssetBounds(animatable);
        if (!bounds.isValid()) {
            return new Vector3f(ZERO);
        }

        // Midpoint on each axis, for example minX -2 and maxX 6 give an x of 2.
        return new Vector3f(
                (bounds.minX + bounds.maxX) * 0.5F,
                (bounds.minY + bounds.maxY) * 0.5F,
                (bounds.minZ + bounds.maxZ) * 0.5F
        );
    }

    private static Bounds collectAssetBounds(CyberwarePaintPreviewAnimatable animatable) {
        Bounds bounds = new Bounds();
        // Keeps the raw override, which may be null to mean the asset's own model, so the finally
        // block can restore it.
        ResourceLocation previousModel = animatable.previewModelOverride();
        try {
            for (CyberwarePaintPreviewPart part : animatable.asset().previewParts()) {
                // The model has to be switched before the baked model and the animation are set
                // up, so both resolve against this part.
                animatable.setPreviewModel(part.model());
                BakedGeoModel baked = CyberwarePaintPreviewModels.shared().getBakedModel(part.model());
                CyberwarePaintPreviewModels.prepareAnimation(animatable);
                // The nested computeModelCenter saves the override it finds, part.model(), and
                // restores it, so this loop still sees the current part afterwards.
                Vector3f partCenter = getPartCenter(animatable, part.model());

                PoseStack poseStack = new PoseStack();
                // The part pose uses the part's own center, and the object offset is applied after
                // it, so vertices land where the part is placed within the whole asset.
                CyberwarePaintPreviewTransform.applyPartPose(poseStack, part, partCenter);
                CyberwarePaintPreviewTransform.applyGeckoObjectPreRenderOffset(poseStack);

                for (GeoBone bone : baked.topLevelBones()) {
                    collectBoneBounds(bone, poseStack, bounds);
                }
            }
        } finally {
            // Runs even if baking or posing throws, so the animatable is never left pointing at
            // the last part.
            animatable.setPreviewModel(previousModel);
        }
        return bounds;
    }

    private static Vector3f computeModelCenter(
            CyberwarePaintPreviewAnimatable animatable,
            ResourceLocation modelId
    ) {
        Bounds bounds = new Bounds();
        ResourceLocation previousModel = animatable.previewModelOverride();
        try {
            animatable.setPreviewModel(modelId);
            BakedGeoModel baked = CyberwarePaintPreviewModels.shared().getBakedModel(modelId);
            CyberwarePaintPreviewModels.prepareAnimation(animatable);

            // An identity pose with no part pose keeps this center in the model's own space.
            PoseStack poseStack = new PoseStack();
            for (GeoBone bone : baked.topLevelBones()) {
                collectBoneBounds(bone, poseStack, bounds);
            }
        } finally {
            animatable.setPreviewModel(previousModel);
        }

        if (!bounds.isValid()) {
            return new Vector3f(ZERO);
        }

        return new Vector3f(
                (bounds.minX + bounds.maxX) * 0.5F,
                (bounds.minY + bounds.maxY) * 0.5F,
                (bounds.minZ + bounds.maxZ) * 0.5F
        );
    }

    /**
     * A bone that hides its children skips its whole subtree, including its own cubes; a merely
     * hidden bone skips only its cubes and still recurses.
     */
    private static void collectBoneBounds(GeoBone bone, PoseStack poseStack, Bounds bounds) {
        if (bone.isHidingChildren()) {
            return;
        }

        // Paired with the call at the end, so this bone's transform reaches only its cubes and
        // children and never its siblings.
        poseStack.m_85836_();
        RenderUtils.prepMatrixForBone(poseStack, bone);

        if (!bone.isHidden()) {
            for (GeoCube cube : bone.getCubes()) {
                collectCubeBounds(cube, poseStack, bounds);
            }
        }

        for (GeoBone child : bone.getChildBones()) {
            collectBoneBounds(child, poseStack, bounds);
        }

        poseStack.m_85849_();
    }

    private static void collectCubeBounds(GeoCube cube, PoseStack poseStack, Bounds bounds) {
        poseStack.m_85836_();
        // Rotating about the cube's pivot requires moving to the pivot, rotating, and then moving
        // back.
        RenderUtils.translateToPivotPoint(poseStack, cube);
        RenderUtils.rotateMatrixAroundCube(poseStack, cube);
        RenderUtils.translateAwayFromPivotPoint(poseStack, cube);

        for (GeoQuad quad : cube.quads()) {
            // Null quads or vertex arrays are skipped so partial geometry still contributes the
            // vertices it has.
            if (quad == null || quad.vertices() == null) {
                continue;
            }

            for (GeoVertex vertex : quad.vertices()) {
                if (vertex != null) {
                    bounds.include(transformVertex(poseStack, vertex));
                }
            }
        }

        poseStack.m_85849_();
    }

    private static Vector3f transformVertex(PoseStack poseStack, GeoVertex vertex) {
        // Setting w to 1 makes the translation part of the matrix apply to the position.
        Vector4f transformed = new Vector4f(
                vertex.position().x,
                vertex.position().y,
                vertex.position().z,
                1.0F
        );
        // Transforms in place with the current pose matrix; the cube's push has not been popped
        // yet.
        poseStack.m_85850_().m_252922_().transform(transformed);
        return new Vector3f(transformed.x, transformed.y, transformed.z);
    }

    /**
     * Starts inverted, with min at +MAX and max at -MAX, so the first included point sets every
     * axis.
     */
    private static final class Bounds {
        private float minX = Float.MAX_VALUE;
        private float minY = Float.MAX_VALUE;
        private float minZ = Float.MAX_VALUE;
        private float maxX = -Float.MAX_VALUE;
        private float maxY = -Float.MAX_VALUE;
        private float maxZ = -Float.MAX_VALUE;

        private void include(Vector3f point) {
            minX = Math.min(minX, point.x());
            minY = Math.min(minY, point.y());
            minZ = Math.min(minZ, point.z());
            maxX = Math.max(maxX, point.x());
            maxY = Math.max(maxY, point.y());
            maxZ = Math.max(maxZ, point.z());
        }

        private boolean isValid() {
            // Checking X alone is enough, because include always updates all six fields together.
            return minX <= maxX;
        }

        private float maxExtent() {
            // Largest side of the box, for example a span of 4×10×2 gives 10.
            return Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
        }
    }
}
