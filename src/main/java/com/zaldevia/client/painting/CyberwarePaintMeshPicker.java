/*
 * Finds which texel of a cyberware paint asset lies under the mouse in the preview panel, either
 * for the model as shown or mirrored along X. The public pick methods all lead to one private
 * pick, which asks getProjectedContext for screen-space triangles. getProjectedContext in turn
 * asks getTriangles for model-space triangles, built by walking each preview part's GeckoLib
 * bones, cubes and quads. Both stages are cached in instance fields: model triangles per asset,
 * animation key and game tick, and projected triangles per view parameters, with separate slots
 * for the plain and mirrored views. Among triangles under the cursor, the winner is chosen by
 * depth, then screen area, then facing, then distance to its centre, and its interpolated UV
 * becomes pixel coordinates.
 */
package com.zaldevia.client.painting;

import com.zaldevia.paint.CyberwarePaintAsset;
import com.zaldevia.paint.CyberwarePaintPreviewPart;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtils;

public final class CyberwarePaintMeshPicker {
    /**
     * Tolerance on barycentric weights, so a cursor exactly on a shared edge or slightly outside
     * it still counts as inside.
     */
    private static final float EDGE_EPSILON = 1.0E-3f;
    /**
     * Minimum doubled screen area, in screen units, for a projected triangle to be kept; also the
     * margin within which two candidate areas count as equal.
     */
    private static final float SCREEN_AREA_EPSILON = 0.05f;
    /**
     * Margin within which two candidate depths count as equal; betterCandidate also uses it as the
     * margin for comparing normal Z values.
     */
    private static final float DEPTH_EPSILON = 1.0E-4f;
    /**
     * A view-space normal needs a Z above this to count as facing the camera, so edge-on faces
     * with Z near zero are dropped.
     */
    private static final float FRONT_FACE_EPSILON = 1.0E-4f;

    private CyberwarePaintAsset cachedAsset;
    private String cachedAnimationKey = "";
    /**
     * Long.MIN_VALUE marks "no tick yet"; currentGameTick returns the same value when there is no
     * game or level.
     */
    private long cachedGameTick = Long.MIN_VALUE;
    /**
     * Kept as one unchanging list instance between rebuilds, because ProjectedContext.matches
     * compares it by reference.
     */
    private List<CyberwarePaintPreviewTransform.Triangle> cachedTriangles = List.of();
    /**
     * Separate slots for plain and mirrored projections, so alternating between the two views does
     * not discard the other's cache.
     */
    private ProjectedContext projectedContext;
    private ProjectedContext mirroredProjectedContext;

    /**
     * Restores every cache field to its initial value, so the next pick rebuilds both model
     * triangles and projections.
     */
    public void invalidateCache() {
        this.cachedAsset = null;
        this.cachedAnimationKey = "";
        this.cachedGameTick = Long.MIN_VALUE;
        this.cachedTriangles = List.of();
        this.projectedContext = null;
        this.mirroredProjectedContext = null;
    }

    /**
     * Optional form of pickHit; the result is empty wherever the private pick returns null.
     */
    public Optional<CyberwarePaintHit> pick(
            CyberwarePaintPreviewAnimatable animatable,
            int leftPos,
            int topPos,
            Quaternionf orientation,
            float scale,
            float panX,
            float panY,
            double mouseX,
            double mouseY,
            int textureWidth,
            int textureHeight,
            boolean debug
    ) {
        return Optional.ofNullable(this.pickHit(animatable, leftPos, topPos, orientation, scale, panX, panY, mouseX, mouseY, textureWidth, textureHeight, debug));
    }

    /**
     * Picks on the model as displayed and returns null on any miss or skipped pick.
     */
    public CyberwarePaintHit pickHit(
            CyberwarePaintPreviewAnimatable animatable,
            int leftPos,
            int topPos,
            Quaternionf orientation,
            float scale,
            float panX,
            float panY,
            double mouseX,
            double mouseY,
            int textureWidth,
            int textureHeight,
            boolean debug
    ) {
        return this.pick(animatable, leftPos, topPos, orientation, scale, panX, panY, mouseX, mouseY, textureWidth, textureHeight, debug, false);
    }

    /**
     * Optional form of pickMirroredHit, for the model flipped along X about its centre.
     */
    public Optional<CyberwarePaintHit> pickMirrored(
            CyberwarePaintPreviewAnimatable animatable,
            int leftPos,
            int topPos,
            Quaternionf orientation,
            float scale,
            float panX,
            float panY,
            double mouseX,
            double mouseY,
            int textureWidth,
            int textureHeight,
            boolean debug
    ) {
        return Optional.ofNullable(this.pickMirroredHit(animatable, leftPos, topPos, orientation, scale, panX, panY, mouseX, mouseY, textureWidth, textureHeight, debug));
    }

    public CyberwarePaintHit pickMirroredHit(
            CyberwarePaintPreviewAnimatable animatable,
            int leftPos,
            int topPos,
            Quaternionf orientation,
            float scale,
            float panX,
            float panY,
            double mouseX,
            double mouseY,
            int textureWidth,
            int textureHeight,
            boolean debug
    ) {
        return this.pick(animatable, leftPos, topPos, orientation, scale, panX, panY, mouseX, mouseY, textureWidth, textureHeight, debug, true);
    }

    /**
     * Returns null when there is no asset, the texture size is not positive, the mouse is outside
     * the panel, no triangle survives projection, or no triangle contains the mouse. When debug is
     * set, each case reports why.
     */
    private CyberwarePaintHit pick(
            CyberwarePaintPreviewAnimatable animatable,
            int leftPos,
            int topPos,
            Quaternionf orientation,
            float scale,
            float panX,
            float panY,
            double mouseX,
            double mouseY,
            int textureWidth,
            int textureHeight,
            boolean debug,
            boolean mirrored
    ) {
        // A non-positive texture size would make the final texel conversion meaningless, so it is
        // rejected together with a missing asset.
        if (animatable == null || animatable.asset() == null || textureWidth <= 0 || textureHeight <= 0) {
            if (debug) {
                CyberwarePaintPickDebug.report("pick skipped: no asset/texture");
            }
            return null;
        }
        if (!CyberwarePaintPreviewTransform.containsModelViewport(mouseX, mouseY, leftPos, topPos)) {
            if (debug) {
                CyberwarePaintPickDebug.report("pick skipped: outside preview panel");
            }
            return null;
        }
        // Reuses the cached projection when the view parameters are unchanged and the model
        // triangles were not rebuilt this call.
        ProjectedContext context = this.getProjectedContext(animatable, leftPos, topPos, orientation, scale, panX, panY, mirrored);
        List<ProjectedTriangle> triangles = context.triangles();
        // Empty when every triangle was rejected for tiny area or facing away, as well as when the
        // asset has no geometry.
        if (triangles.isEmpty()) {
            if (debug) {
                CyberwarePaintPickDebug.report("pick failed: 0 mesh triangles");
            }
            return null;
        }
        PickCandidate closest = null;
        int inside = 0;
        for (ProjectedTriangle projected : triangles) {
            Vector3f s0 = projected.s0();
            Vector3f s1 = projected.s1();
            Vector3f s2 = projected.s2();
            // Shared denominator of the barycentric formulas; it equals the triangle's doubled
            // signed area, so near zero means a degenerate triangle, skipped to avoid dividing by
            // it.
            float denom = (s1.y() - s2.y()) * (s0.x() - s2.x()) + (s2.x() - s1.x()) * (s0.y() - s2.y());
            if (Math.abs(denom) < 1.0E-6f) {
                continue;
            }
            // Barycentric weights of the mouse position within the screen-space triangle
            float u = (float) ((((s1.y() - s2.y()) * (mouseX - s2.x())) + ((s2.x() - s1.x()) * (mouseY - s2.y()))) / denom);
            // Worked example: s0=(0,0), s1=(10,0), s2=(0,10) and mouse (2,3) give denom=100,
            // u=0.5, v=0.2, w=0.3, and 0.5*s0+0.2*s1+0.3*s2 is exactly (2,3). u weights s0, v
            // weights s1, w weights s2.
            float v = (float) ((((s2.y() - s0.y()) * (mouseX - s2.x())) + ((s0.x() - s2.x()) * (mouseY - s2.y()))) / denom);
            float w = 1.0f - u - v;
            // A negative weight beyond the tolerance means the mouse lies outside this triangle.
            if (u < -EDGE_EPSILON || v < -EDGE_EPSILON || w < -EDGE_EPSILON) {
                continue;
            }
            // Counts every triangle containing the cursor, for the debug reports only.
            ++inside;
            // Each weight is limited to the 0..1 range, so a point accepted just outside an edge
            // maps onto the triangle rather than beyond it.
            float clampedU = Mth.m_14036_(u, 0.0f, 1.0f);
            float clampedV = Mth.m_14036_(v, 0.0f, 1.0f);
            float clampedW = Mth.m_14036_(w, 0.0f, 1.0f);
            float sum = clampedU + clampedV + clampedW;
            // Rescales the three weights to sum to 1 again after bounding; the sum check avoids
            // dividing by a value near zero.
            if (sum > 1.0E-6f) {
                clampedU /= sum;
                clampedV /= sum;
                clampedW /= sum;
            }
            CyberwarePaintPreviewTransform.Triangle source = projected.triangle();
            // Depth, texture U and V are all interpolated with the same weights, so they describe
            // the same surface point.
            float depth = (s0.z() * clampedU) + (s1.z() * clampedV) + (s2.z() * clampedW);
            float texU = (source.u0() * clampedU) + (source.u1() * clampedV) + (source.u2() * clampedW);
            float texV = (source.v0uv() * clampedU) + (source.v1uv() * clampedV) + (source.v2uv() * clampedW);
            // The screen centroid serves only as the last tie-breaker in betterCandidate,
            // favouring the triangle whose centre is nearest the cursor.
            float centerX = (s0.x() + s1.x() + s2.x()) * (1.0f / 3.0f);
            float centerY = (s0.y() + s1.y() + s2.y()) * (1.0f / 3.0f);
            float centerDistSq = distSq((float) mouseX, (float) mouseY, centerX, centerY);
            // Folds each inside triangle into the running best, so the result does not depend on
            // list order except for exact ties.
            closest = betterCandidate(closest, source, depth, projected.area(), texU, texV, projected.normalZ(), centerDistSq);
        }
        // Reached when triangles exist but none contains the mouse; the debug line shows how many
        // were rejected at each stage.
        if (closest == null) {
            if (debug) {
                CyberwarePaintPickDebug.report(
                        "miss: tris=" + context.totalTriangles()
                                + " tested=" + context.tested()
                                + " inside=" + inside
                                + " backface=" + context.backface()
                                + " areaRejected=" + context.areaRejected()
                                + " originScreen=" + (int) context.originScreen().x() + "," + (int) context.originScreen().y()
                                + " mouse=" + (int) mouseX + "," + (int) mouseY
                );
            }
            return null;
        }
        // Converts the winning normalized UV into integer texel coordinates for the asset's
        // texture size.
        int pixelX = CyberwarePaintPreviewTransform.texelFromU(closest.u(), textureWidth);
        int pixelY = CyberwarePaintPreviewTransform.texelFromV(closest.v(), textureHeight);
        if (debug) {
            CyberwarePaintPickDebug.report(
                    "hit " + closest.triangle().textureKey()
                            + " px=" + pixelX + "," + pixelY
                            + " uv=" + closest.u() + "," + closest.v()
                            + " depth=" + closest.depth()
                            + " candidates=" + inside
                            + " area=" + closest.area()
                            + " normalZ=" + closest.normalZ()
                            + " mouseDistSq=" + closest.mouseDistSq()
            );
        }
        // The hit carries both the texel and the normalized UV, tagged with the texture key of the
        // part the triangle came from.
        return new CyberwarePaintHit(closest.triangle().textureKey(), pixelX, pixelY, closest.u(), closest.v());
    }

    /**
     * Rebuilds the model-space triangle list when the asset (by equals), the pick animation key or
     * the current game tick differs from the cached values; otherwise returns the cached list. A
     * rebuild clears both projection caches, so nothing projected from older triangles survives.
     */
    private List<CyberwarePaintPreviewTransform.Triangle> getTriangles(CyberwarePaintPreviewAnimatable animatable) {
        CyberwarePaintAsset asset = animatable.asset();
        String animationKey = animatable.pickAnimationKey();
        long gameTick = currentGameTick();
        // Because the tick is part of the key, geometry is rebuilt at most once per game tick for
        // a given asset and key, following the animated pose.
        if (asset == null || !asset.equals(this.cachedAsset) || !animationKey.equals(this.cachedAnimationKey) || gameTick != this.cachedGameTick) {
            CyberwarePaintPreviewModel model = CyberwarePaintPreviewModels.shared();
            List<CyberwarePaintPreviewTransform.Triangle> triangles = new ArrayList<>();
            // The animatable's preview model is changed for each part, so the current override is
            // saved here and restored in the finally block even if collection throws.
            ResourceLocation previousModel = animatable.previewModelOverride();
            try {
                for (CyberwarePaintPreviewPart part : asset.previewParts()) {
                    // Set before fetching the baked model, preparing animation and measuring the
                    // part centre, which all receive this part's model or the animatable.
                    animatable.setPreviewModel(part.model());
                    BakedGeoModel baked = model.getBakedModel(part.model());
                    CyberwarePaintPreviewModels.prepareAnimation(animatable);
                    Vector3f partCenter = CyberwarePaintModelCenter.getPartCenter(animatable, part.model());
                    // Inverse texture size used to scale pixel-unit UVs; the max with 1 keeps a
                    // zero or missing size from dividing by zero.
                    float inverseWidth = 1.0f / Math.max(1.0f, (float) baked.properties().textureWidth());
                    float inverseHeight = 1.0f / Math.max(1.0f, (float) baked.properties().textureHeight());
                    // A fresh stack per part, so one part's pose never carries into the next.
                    PoseStack triangleStack = new PoseStack();
                    // Part pose first, then the GeckoLib pre-render offset, then bone transforms,
                    // matching the order in which the vertices are transformed.
                    CyberwarePaintPreviewTransform.applyPartPose(triangleStack, part, partCenter);
                    CyberwarePaintPreviewTransform.applyGeckoObjectPreRenderOffset(triangleStack);
                    for (GeoBone bone : baked.topLevelBones()) {
                        collectBoneTriangles(bone, triangleStack, triangles, part.textureKey(), inverseWidth, inverseHeight);
                    }
                }
            } finally {
                animatable.setPreviewModel(previousModel);
            }
            this.cachedAsset = asset;
            this.cachedAnimationKey = animationKey;
            this.cachedGameTick = gameTick;
            // Stored as an unchangeable copy; the same instance is returned until the next
            // rebuild.
            this.cachedTriangles = List.copyOf(triangles);
            this.projectedContext = null;
            this.mirroredProjectedContext = null;
        }
        return this.cachedTriangles;
    }

    /**
     * Projects every model triangle to screen space with the current view, dropping ones with tiny
     * screen area or facing away. The result is cached per mirrored flag and reused while
     * ProjectedContext.matches holds.
     */
    private ProjectedContext getProjectedContext(
            CyberwarePaintPreviewAnimatable animatable,
            int leftPos,
            int topPos,
            Quaternionf orientation,
            float scale,
            float panX,
            float panY,
            boolean mirrored
    ) {
        // Called first, because a rebuild here clears the cached contexts and returns a new list,
        // so the reference check below fails either way.
        List<CyberwarePaintPreviewTransform.Triangle> source = this.getTriangles(animatable);
        ProjectedContext cached = mirrored ? this.mirroredProjectedContext : this.projectedContext;
        if (cached != null && cached.matches(source, leftPos, topPos, orientation, scale, panX, panY, mirrored)) {
            return cached;
        }
        Vector3f modelCenter = CyberwarePaintModelCenter.getCenter(animatable);
        Matrix4f screenMatrix = CyberwarePaintPreviewTransform.buildScreenMatrix(
                leftPos,
                topPos,
                orientation,
                scale,
                panX,
                panY,
                modelCenter
        );
        // Multiplied on the right, so the flip acts on model points before the screen transform;
        // translating to the centre, scaling X by -1 and translating back keeps the model in
        // place.
        if (mirrored) {
            // Flip the model along X around its center
            screenMatrix.mul(
                    new Matrix4f()
                            .translate(modelCenter.x(), modelCenter.y(), modelCenter.z())
                            .scale(-1.0f, 1.0f, 1.0f)
                            .translate(-modelCenter.x(), -modelCenter.y(), -modelCenter.z())
            );
        }
        // Screen position of the model origin, kept only for the miss debug report.
        Vector3f originScreen = CyberwarePaintPreviewTransform.projectModelPoint(screenMatrix, new Vector3f(0.0f, 0.0f, 0.0f));
        List<ProjectedTriangle> projected = new ArrayList<>(source.size());
        int tested = 0;
        int areaRejected = 0;
        int backface = 0;
        for (CyberwarePaintPreviewTransform.Triangle triangle : source) {
            ++tested;
            Vector3f s0 = CyberwarePaintPreviewTransform.projectModelPoint(screenMatrix, triangle.v0());
            Vector3f s1 = CyberwarePaintPreviewTransform.projectModelPoint(screenMatrix, triangle.v1());
            Vector3f s2 = CyberwarePaintPreviewTransform.projectModelPoint(screenMatrix, triangle.v2());
            // Doubled screen area, with the sign dropped so that winding does not matter; facing
            // is tested separately by the normal.
            float area = Math.abs(screenArea2(s0, s1, s2));
            if (area < SCREEN_AREA_EPSILON) {
                ++areaRejected;
                continue;
            }
            // The normal is copied before transforming so the cached model triangle keeps its
            // original normal.
            Vector3f viewNormal = new Vector3f(triangle.normal());
            screenMatrix.transformDirection(viewNormal);
            // With the mirror flip applied to the matrix, the normal's X is flipped too, so facing
            // is decided in the view actually shown.
            if (!isFacingCamera(viewNormal)) {
                ++backface;
                continue;
            }
            // The view-space normal Z is kept as a tie-breaker: a higher value means the face
            // points more directly at the camera.
            projected.add(new ProjectedTriangle(triangle, s0, s1, s2, area, viewNormal.z()));
        }
        // A null orientation is stored as the identity quaternion (0,0,0,1), the same values
        // matches uses, so null and identity share one cache entry.
        ProjectedContext next = new ProjectedContext(
                source,
                projected,
                leftPos,
                topPos,
                orientation == null ? 0.0f : orientation.x(),
                orientation == null ? 0.0f : orientation.y(),
                orientation == null ? 0.0f : orientation.z(),
                orientation == null ? 1.0f : orientation.w(),
                scale,
                panX,
                panY,
                mirrored,
                originScreen,
                source.size(),
                tested,
                areaRejected,
                backface
        );
        // Only the slot for this view is replaced; the other view's projection stays valid.
        if (mirrored) {
            this.mirroredProjectedContext = next;
        } else {
            this.projectedContext = next;
        }
        return next;
    }

    /**
     * Returns Long.MIN_VALUE when either the game instance or its level is null, so picking still
     * works with geometry cached under that sentinel.
     */
    private static long currentGameTick() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft != null && minecraft.f_91073_ != null ? minecraft.f_91073_.m_46467_() : Long.MIN_VALUE;
    }

    /**
     * Changes the key that getTriangles checks, so a new animation name forces a geometry rebuild
     * on the next pick; null is stored as an empty string so the equals check there never sees
     * null.
     */
    public void setAnimationKey(CyberwarePaintPreviewAnimatable animatable, String animationName) {
        if (animatable != null) {
            animatable.setPickAnimationKey(animationName == null ? "" : animationName);
        }
    }

    /**
     * Twice the signed area of the triangle in the XY plane. Example: (0,0), (10,0), (0,10) gives
     * 10*10 - 0*0 = 100, double the true area of 50.
     */
    private static float screenArea2(Vector3f a, Vector3f b, Vector3f c) {
        return ((b.x() - a.x()) * (c.y() - a.y())) - ((b.y() - a.y()) * (c.x() - a.x()));
    }

    /**
     * Positive Z here is taken as pointing toward the viewer; the small margin rejects faces seen
     * edge-on.
     */
    private static boolean isFacingCamera(Vector3f viewNormal) {
        return viewNormal.z() > FRONT_FACE_EPSILON;
    }

    /**
     * Squared distance avoids a square root; it is only compared, never shown as a length.
     */
    private static float distSq(float ax, float ay, float bx, float by) {
        float dx = ax - bx;
        float dy = ay - by;
        return (dx * dx) + (dy * dy);
    }

    /**
     * Decides between the running best and a new inside triangle, in strict priority. A larger
     * depth wins outright; within DEPTH_EPSILON the smaller screen area wins; within the area
     * margin the larger normal Z wins; last, a centre more than 0.25 squared units closer to the
     * mouse wins. Otherwise the current best is kept, so the earlier triangle wins exact ties.
     */
    private static PickCandidate betterCandidate(PickCandidate current,
                                                 CyberwarePaintPreviewTransform.Triangle triangle,
                                                 float depth,
                                                 float area,
                                                 float u,
                                                 float v,
                                                 float normalZ,
                                                 float mouseDistSq) {
        if (current == null) {
            return new PickCandidate(triangle, depth, area, u, v, normalZ, mouseDistSq);
        }
        // Example: current depth 0.5 and new depth 0.50005 differ by less than 1e-4, so neither
        // branch fires and the comparison falls through to area.
        if (depth > current.depth() + DEPTH_EPSILON) {
            return new PickCandidate(triangle, depth, area, u, v, normalZ, mouseDistSq);
        }
        if (depth < current.depth() - DEPTH_EPSILON) {
            return current;
        }
        // The smaller triangle wins, so a small detail face lying on a larger face at equal depth
        // gets the pick.
        if (area + SCREEN_AREA_EPSILON < current.area()) {
            return new PickCandidate(triangle, depth, area, u, v, normalZ, mouseDistSq);
        }
        if (area > current.area() + SCREEN_AREA_EPSILON) {
            return current;
        }
        if (normalZ > current.normalZ() + DEPTH_EPSILON) {
            return new PickCandidate(triangle, depth, area, u, v, normalZ, mouseDistSq);
        }
        if (normalZ < current.normalZ() - DEPTH_EPSILON) {
            return current;
        }
        // Requires a margin of 0.25 squared screen units, so tiny float differences in centre
        // distance do not flip the choice.
        if (mouseDistSq + 0.25f < current.mouseDistSq()) {
            return new PickCandidate(triangle, depth, area, u, v, normalZ, mouseDistSq);
        }
        return current;
    }

    /**
     * Walks a bone tree depth-first and appends the triangles of every visible cube. A bone hiding
     * its children contributes nothing, not even its own cubes, and stops the descent. A hidden
     * bone skips only its own cubes while its children are still visited.
     */
    private static void collectBoneTriangles(
            GeoBone bone,
            PoseStack poseStack,
            List<CyberwarePaintPreviewTransform.Triangle> output,
            String textureKey,
            float inverseTextureWidth,
            float inverseTextureHeight
    ) {
        if (bone.isHidingChildren()) {
            return;
        }
        poseStack.m_85836_();
        // Applies this bone's transform to the stack; children are visited afterwards, so their
        // vertices include it.
        RenderUtils.prepMatrixForBone(poseStack, bone);
        if (!bone.isHidden()) {
            for (GeoCube cube : bone.getCubes()) {
                collectCubeTriangles(cube, poseStack, output, textureKey, inverseTextureWidth, inverseTextureHeight);
            }
        }
        for (GeoBone childBone : bone.getChildBones()) {
            collectBoneTriangles(childBone, poseStack, output, textureKey, inverseTextureWidth, inverseTextureHeight);
        }
        poseStack.m_85849_();
    }

    /**
     * Appends two triangles per valid quad of the cube, with positions transformed by the current
     * stack and UVs normalized to the 0..1 range.
     */
    private static void collectCubeTriangles(
            GeoCube cube,
            PoseStack poseStack,
            List<CyberwarePaintPreviewTransform.Triangle> output,
            String textureKey,
            float inverseTextureWidth,
            float inverseTextureHeight
    ) {
        poseStack.m_85836_();
        // Translating to the pivot, rotating, then translating back rotates the cube about its
        // pivot point rather than about the origin.
        RenderUtils.translateToPivotPoint(poseStack, cube);
        RenderUtils.rotateMatrixAroundCube(poseStack, cube);
        RenderUtils.translateAwayFromPivotPoint(poseStack, cube);
        for (GeoQuad quad : cube.quads()) {
            // Quads that are null, or have a null or short vertex array, are skipped, since four
            // corners are read below.
            if (quad == null || quad.vertices() == null || quad.vertices().length < 4) {
                continue;
            }
            Vector3f v0 = transformVertex(poseStack, quad.vertices()[0]);
            Vector3f v1 = transformVertex(poseStack, quad.vertices()[1]);
            Vector3f v2 = transformVertex(poseStack, quad.vertices()[2]);
            Vector3f v3 = transformVertex(poseStack, quad.vertices()[3]);
            // Each corner's UV is normalized separately, so a quad mixing normalized and pixel
            // values is still handled per value.
            float u0 = normalizeU(quad.vertices()[0].texU(), inverseTextureWidth);
            float vv0 = normalizeV(quad.vertices()[0].texV(), inverseTextureHeight);
            float u1 = normalizeU(quad.vertices()[1].texU(), inverseTextureWidth);
            float vv1 = normalizeV(quad.vertices()[1].texV(), inverseTextureHeight);
            float u2 = normalizeU(quad.vertices()[2].texU(), inverseTextureWidth);
            float vv2 = normalizeV(quad.vertices()[2].texV(), inverseTextureHeight);
            float u3 = normalizeU(quad.vertices()[3].texU(), inverseTextureWidth);
            float vv3 = normalizeV(quad.vertices()[3].texV(), inverseTextureHeight);
            // Both triangles of the quad share this one normal, transformed once.
            Vector3f normal = transformNormal(poseStack, quad);
            // Split the quad into two triangles sharing the 0-2 diagonal
            output.add(new CyberwarePaintPreviewTransform.Triangle(textureKey, v0, v1, v2, normal, u0, vv0, u1, vv1, u2, vv2));
            // The second triangle reuses corners 0 and 2, so the pair covers the quad without
            // overlap.
            output.add(new CyberwarePaintPreviewTransform.Triangle(textureKey, v0, v2, v3, normal, u0, vv0, u2, vv2, u3, vv3));
        }
        poseStack.m_85849_();
    }

    // Values above 1.5 are treated as pixel coordinates and scaled to the 0..1 range
    private static float normalizeU(float u, float inverseTextureWidth) {
        // Example: u=32 with a 64-wide texture gives 32*(1/64)=0.5, while u=1.0 is left as is.
        return u > 1.5f ? u * inverseTextureWidth : u;
    }

    /**
     * Same rule as normalizeU, using the inverse texture height.
     */
    private static float normalizeV(float v, float inverseTextureHeight) {
        return v > 1.5f ? v * inverseTextureHeight : v;
    }

    private static Vector3f transformVertex(PoseStack poseStack, GeoVertex vertex) {
        // W is 1 so the matrix's translation applies to the point.
        Vector4f transformed = new Vector4f(vertex.position().x, vertex.position().y, vertex.position().z, 1.0f);
        poseStack.m_85850_().m_252922_().transform(transformed);
        return new Vector3f(transformed.x, transformed.y, transformed.z);
    }

    /**
     * Returns the quad normal transformed by the stack's current pose and normalized to unit
     * length.
     */
    private static Vector3f transformNormal(PoseStack poseStack, GeoQuad quad) {
        Vector3f transformed = new Vector3f(quad.normal());
        poseStack.m_85850_().m_252943_().transform(transformed);
        // A near-zero result is left unnormalized to avoid dividing by zero; its Z stays near
        // zero, so isFacingCamera rejects it.
        if (transformed.lengthSquared() > 1.0E-8f) {
            transformed.normalize();
        }
        return transformed;
    }

    /**
     * Best triangle found so far with the values betterCandidate compares, plus the interpolated
     * UV returned on a hit.
     */
    private record PickCandidate(CyberwarePaintPreviewTransform.Triangle triangle,
                                 float depth,
                                 float area,
                                 float u,
                                 float v,
                                 float normalZ,
                                 float mouseDistSq) {
    }

    /**
     * A model triangle with its three screen-space corners (X, Y and depth Z), its doubled screen
     * area and view-space normal Z, all computed once per projection.
     */
    private record ProjectedTriangle(CyberwarePaintPreviewTransform.Triangle triangle,
                                     Vector3f s0,
                                     Vector3f s1,
                                     Vector3f s2,
                                     float area,
                                     float normalZ) {
    }

    /**
     * Projected triangles, the inputs that produced them, and rejection counters used by the miss
     * debug report.
     */
    private record ProjectedContext(List<CyberwarePaintPreviewTransform.Triangle> source,
                                    List<ProjectedTriangle> triangles,
                                    int leftPos,
                                    int topPos,
                                    float orientationX,
                                    float orientationY,
                                    float orientationZ,
                                    float orientationW,
                                    float scale,
                                    float panX,
                                    float panY,
                                    boolean mirrored,
                                    Vector3f originScreen,
                                    int totalTriangles,
                                    int tested,
                                    int areaRejected,
                                    int backface) {
        /**
         * True only when the triangle list is the same instance and every view input is bitwise
         * equal, so any change in pan, scale or orientation forces a new projection.
         */
        boolean matches(List<CyberwarePaintPreviewTransform.Triangle> triangles,
                        int leftPos,
                        int topPos,
                        Quaternionf orientation,
                        float scale,
                        float panX,
                        float panY,
                        boolean mirrored) {
            // Null orientation maps to the identity quaternion, the same mapping
            // getProjectedContext uses when storing.
            float ox = orientation == null ? 0.0f : orientation.x();
            float oy = orientation == null ? 0.0f : orientation.y();
            float oz = orientation == null ? 0.0f : orientation.z();
            float ow = orientation == null ? 1.0f : orientation.w();
            // Bitwise float comparison treats NaN as equal to itself but 0.0 and -0.0 as
            // different, unlike ==.
            return this.source == triangles
                    && this.leftPos == leftPos
                    && this.topPos == topPos
                    && Float.floatToIntBits(this.orientationX) == Float.floatToIntBits(ox)
                    && Float.floatToIntBits(this.orientationY) == Float.floatToIntBits(oy)
                    && Float.floatToIntBits(this.orientationZ) == Float.floatToIntBits(oz)
                    && Float.floatToIntBits(this.orientationW) == Float.floatToIntBits(ow)
                    && Float.floatToIntBits(this.scale) == Float.floatToIntBits(scale)
                    && Float.floatToIntBits(this.panX) == Float.floatToIntBits(panX)
                    && Float.floatToIntBits(this.panY) == Float.floatToIntBits(panY)
                    && this.mirrored == mirrored;
        }
    }
}
