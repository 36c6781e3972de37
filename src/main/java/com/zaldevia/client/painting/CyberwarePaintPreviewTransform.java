/*
 * Holds the preview panel's layout constants and the math shared by drawing and mouse picking.
 * Both draw and hit-test poses are built in one order: panel origin, then pan, then model pose.
 * Because of that, a point projected with buildScreenMatrix lands where the renderer drew it. Zoom
 * limits come from an auto-fit scale, zooming keeps the focused point still, and the pan range
 * grows with scale. Picking works in screen pixels: projected triangles are tested with
 * barycentric weights, and UVs become clamped texel indices.
 */
package com.zaldevia.client.painting;

import com.zaldevia.paint.CyberwarePaintPreviewPart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Screen-space model preview layout and rotation helpers.
 * Model-space transforms are composed on a {@link PoseStack}, points are projected with the
 * resulting matrix, and drawing is scissored to the panel.
 */
public final class CyberwarePaintPreviewTransform {
	/**
	 * Offsets from the screen's leftPos and topPos; with leftPos 100 the panel's left edge is at
	 * screen x 190.
	 */
	public static final int PANEL_LEFT = 90;
	public static final int PANEL_TOP = 40;
	public static final int PANEL_WIDTH = 270;
	public static final int PANEL_HEIGHT = 172;

	public static final int UV_STRIP_HEIGHT = 0;
	public static final int MODEL_VIEWPORT_HEIGHT = PANEL_HEIGHT - UV_STRIP_HEIGHT;

	public static final float DEFAULT_MODEL_SCALE = 42.0F;
	public static final float MIN_MODEL_SCALE = 16.0F;
	public static final float MAX_MODEL_SCALE = 210.0F;
	/** Zoom-out floor vs auto-fit scale. */
	public static final float MIN_ZOOM_RATIO = 0.3809524F;
	public static final float MAX_ZOOM_RATIO = 5.0F;
	/** Fraction of the smaller panel side the model fills when auto-fitting. */
	private static final float AUTO_FIT_VIEWPORT_FILL = 0.72F;

	public static final float MODEL_SCALE = DEFAULT_MODEL_SCALE;
	public static final float MODEL_DEPTH = 118.0F;
	public static final float MAX_PAN_OFFSET = 104.0F;

	/**
	 * Panel centre, (135, 86) in panel coordinates; applyModelPose places the model centre here,
	 * shifted by any pan.
	 */
	public static final float MODEL_ANCHOR_X = PANEL_WIDTH * 0.5F;
	public static final float MODEL_ANCHOR_Y = PANEL_HEIGHT * 0.5F;

	/** One screen pixel hit slack on silhouette triangles. */
	public static final float PICK_SLACK_PX = 1.0F;

	/** Offset GeckoLib applies to object renders. */
	private static final Vector3f GECKO_OBJECT_OFFSET = new Vector3f(0.5F, 0.51F, 0.5F);

	private CyberwarePaintPreviewTransform() {
	}

	public static int panelScreenX(int leftPos) {
		return leftPos + PANEL_LEFT;
	}

	public static int panelScreenY(int topPos) {
		return topPos + PANEL_TOP;
	}

	public static boolean contains(double mouseX, double mouseY, int leftPos, int topPos) {
		return mouseX >= panelScreenX(leftPos)
				&& mouseX < panelScreenX(leftPos) + PANEL_WIDTH
				&& mouseY >= panelScreenY(topPos)
				&& mouseY < panelScreenY(topPos) + PANEL_HEIGHT;
	}

	/** Entire preview panel is model viewport (no separate UV strip in-screen). */
	public static boolean containsModelViewport(double mouseX, double mouseY, int leftPos, int topPos) {
		return mouseX >= panelScreenX(leftPos)
				&& mouseX < panelScreenX(leftPos) + PANEL_WIDTH
				&& mouseY >= panelScreenY(topPos)
				&& mouseY < panelScreenY(topPos) + PANEL_HEIGHT;
	}

	public static void applyPanelOrigin(PoseStack poseStack, int leftPos, int topPos) {
		poseStack.m_252880_(panelScreenX(leftPos), panelScreenY(topPos), 0.0F);
	}

	/**
	 * Full matrix (origin+pan+model pose) for hit-testing; must match draw pose assembly.
	 */
	public static Matrix4f buildScreenMatrix(int leftPos, int topPos, Quaternionf orientation, float modelScale,
			float panX, float panY, Vector3f modelCenter) {
		PoseStack poseStack = new PoseStack();
		applyPanelOrigin(poseStack, leftPos, topPos);
		applyScreenPan(poseStack, panX, panY);
		applyModelPose(poseStack, orientation, modelScale, modelCenter);
		// Part rotation offsets are not included; the returned matrix is a copy, independent of
		// the temporary stack.
		return new Matrix4f(poseStack.m_85850_().m_252922_());
	}

	public static void applyScreenPan(PoseStack poseStack, float panX, float panY) {
		poseStack.m_252880_(panX, panY, 0.0F);
	}

	/** Applies the GeckoLib object render offset. */
	static void applyGeckoObjectPreRenderOffset(PoseStack poseStack) {
		poseStack.m_252880_(GECKO_OBJECT_OFFSET.x(), GECKO_OBJECT_OFFSET.y(), GECKO_OBJECT_OFFSET.z());
	}

	/**
	 * Model space is Y-up while screen space is Y-down, hence the negative Y scale.
	 */
	public static void applyModelPose(PoseStack poseStack, Quaternionf orientation, float modelScale, Vector3f modelCenter) {
		// Order matters: move to the anchor, rotate, scale, then shift by the negated centre. This
		// puts the model centre at the anchor, and rotation and scale both pivot about it.
		poseStack.m_252880_(MODEL_ANCHOR_X, MODEL_ANCHOR_Y, MODEL_DEPTH);
		if (orientation != null) {
			poseStack.m_252781_(new Quaternionf(orientation));
		}
		poseStack.m_85841_(modelScale, -modelScale, modelScale);
		if (modelCenter != null) {
			poseStack.m_252880_(-modelCenter.x(), -modelCenter.y(), -modelCenter.z());
		}
	}

	public static void applyDragRotation(Quaternionf orientation, double deltaX, double deltaY, boolean rollMode) {
		if (orientation == null) {
			return;
		}
		// The orientation is changed in place. Normal mode turns 2° per pixel: a 10 px horizontal
		// drag yaws 20°, and a 10 px vertical drag pitches -20°. In roll mode, deltaX 10 with
		// deltaY 5 rolls 20 + 3 = 23°.
		if (rollMode) {
			orientation.rotateLocalZ((float) Math.toRadians(deltaX * 2.0D + deltaY * 0.6D));
			return;
		}
		orientation.rotateLocalY((float) Math.toRadians(deltaX * 2.0D));
		orientation.rotateLocalX((float) Math.toRadians(-deltaY * 2.0D));
	}

	public static void applyPartPose(PoseStack poseStack, CyberwarePaintPreviewPart part, Vector3f partCenter) {
		if (part == null || !part.hasRotationOffset()) {
			return;
		}
		// Pivot is the part centre plus the GeckoLib offset; a null centre pivots about the offset
		// alone. Yaw, pitch and roll are applied in that order between two opposite translations,
		// so the part turns in place.
		Vector3f center = partCenter == null ? new Vector3f() : new Vector3f(partCenter);
		center.add(GECKO_OBJECT_OFFSET);
		poseStack.m_252880_(center.x(), center.y(), center.z());
		poseStack.m_252781_(Axis.f_252436_.m_252977_(part.yawOffset()));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(part.pitchOffset()));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(part.rollOffset()));
		poseStack.m_252880_(-center.x(), -center.y(), -center.z());
	}

	/**
	 * Keep the model point under the panel focus stationary while zooming.
	 */
	public static float[] adjustPanForZoom(float focusPanelX, float focusPanelY, float oldScale, float newScale,
			float panX, float panY) {
		// A near-zero old scale would divide by zero, so the pan is returned unchanged.
		if (Math.abs(oldScale) < 0.0001F) {
			return new float[] {panX, panY};
		}
		// t is how far the focus offset must shift. Example: pan 0, focus x 200, scale 42 to 84. t
		// = -1 and the offset is 65, so the new pan is -65. The point that was 65 px from the
		// anchor is now 130 px out, and it lands back at 200.
		float t = 1.0F - (newScale / oldScale);
		float offsetX = focusPanelX - MODEL_ANCHOR_X - panX;
		float offsetY = focusPanelY - MODEL_ANCHOR_Y - panY;
		return new float[] {panX + t * offsetX, panY + t * offsetY};
	}

	public static float maxPanOffset(float modelScale) {
		// Grows by 1.5 per unit of scale above the default: scale 42 gives 104, and scale 100
		// gives 104 + 58 × 1.5 = 191.
		return MAX_PAN_OFFSET + Math.max(0.0F, modelScale - DEFAULT_MODEL_SCALE) * 1.5F;
	}

	public static float minZoomScale(float fitScale) {
		// Never below MIN_MODEL_SCALE: a fit of 20 gives about 7.6, which is raised to 16.
		return Math.max(MIN_MODEL_SCALE, fitScale * MIN_ZOOM_RATIO);
	}

	public static float maxZoomScale(float fitScale) {
		// Not capped by MAX_MODEL_SCALE; a fit of 50 gives 250.
		return fitScale * MAX_ZOOM_RATIO;
	}

	/** Scale that fits the model's largest extent into the panel. */
	public static float fitScaleFor(CyberwarePaintPreviewAnimatable animatable) {
		float maxExtent = CyberwarePaintModelCenter.getMaxExtent(animatable);
		if (maxExtent < 0.0001F) {
			return DEFAULT_MODEL_SCALE;
		}
		// Target is 172 × 0.72 = 123.84 px; an extent of 2 gives 61.92. A near-zero extent returns
		// the default scale instead.
		float targetPixels = Math.min(PANEL_WIDTH, PANEL_HEIGHT) * AUTO_FIT_VIEWPORT_FILL;
		return Math.max(MIN_MODEL_SCALE, targetPixels / maxExtent);
	}

	/**
	 * Transforms a model-space point by the screen matrix; z keeps the depth.
	 */
	public static Vector3f projectModelPoint(Matrix4f screenMatrix, Vector3f modelPoint) {
		Vector4f transformed = screenMatrix.transform(new Vector4f(modelPoint.x(), modelPoint.y(), modelPoint.z(), 1.0F));
		// W is dropped without division; the poses built here only translate, rotate and scale,
		// which keep it at 1.
		return new Vector3f(transformed.x(), transformed.y(), transformed.z());
	}

	/** Barycentric triangle coordinates for a screen point, or null when degenerate. */
	public static float[] barycentricScreen(double mouseX, double mouseY, float v0x, float v0y, float v1x, float v1y,
			float v2x, float v2y) {
		// Twice the signed area; near zero means the three screen points are collinear or
		// coincide.
		float denom = (v1y - v2y) * (v0x - v2x) + (v2x - v1x) * (v0y - v2y);
		if (Math.abs(denom) < 1.0e-6F) {
			return null;
		}
		float u = (float) (((v1y - v2y) * (mouseX - v2x) + (v2x - v1x) * (mouseY - v2y)) / denom);
		float v = (float) (((v2y - v0y) * (mouseX - v2x) + (v0x - v2x) * (mouseY - v2y)) / denom);
		float w = 1.0F - u - v;
		return new float[] {u, v, w};
	}

	/** Screen-space distance (px²) from the point to the triangle, 0 if inside. */
	public static float distanceSqToScreenTriangle(double mouseX, double mouseY, float v0x, float v0y, float v1x, float v1y,
			float v2x, float v2y) {
		float[] barycentric = barycentricScreen(mouseX, mouseY, v0x, v0y, v1x, v1y, v2x, v2y);
		if (barycentric == null) {
			// Degenerate triangles report the largest float, so they compare as farthest.
			return Float.MAX_VALUE;
		}
		float u = barycentric[0];
		float v = barycentric[1];
		float w = barycentric[2];

		if (u >= 0.0F && v >= 0.0F && w >= 0.0F) {
			return 0.0F;
		}

		// Outside, the weights are clamped to [0,1] and rescaled to sum to 1, giving the point on
		// the triangle that is measured. For u 1.2, v -0.1, w -0.1 this is vertex v0.
		float clampedU = Mth.m_14036_(u, 0.0F, 1.0F);
		float clampedV = Mth.m_14036_(v, 0.0F, 1.0F);
		float clampedW = Mth.m_14036_(w, 0.0F, 1.0F);
		float sum = clampedU + clampedV + clampedW;
		if (sum > 1.0e-6F) {
			clampedU /= sum;
			clampedV /= sum;
			clampedW /= sum;
		}

		float closestX = v0x * clampedU + v1x * clampedV + v2x * clampedW;
		float closestY = v0y * clampedU + v1y * clampedV + v2y * clampedW;
		float dx = (float) mouseX - closestX;
		float dy = (float) mouseY - closestY;
		return dx * dx + dy * dy;
	}

	/** A textured triangle with its normal and per-vertex UVs. */
	public record Triangle(String textureKey, Vector3f v0, Vector3f v1, Vector3f v2, Vector3f normal,
			float u0, float v0uv, float u1, float v1uv, float u2, float v2uv) {
	}

	public static int texelFromU(float u, int textureWidth) {
		// Floors, then clamps into the texture: u 1.0 on width 16 gives 16, clamped to 15; u -0.1
		// gives -2, clamped to 0.
		return Mth.m_14045_((int) Math.floor(u * textureWidth), 0, textureWidth - 1);
	}

	public static int texelFromV(float v, int textureHeight) {
		return Mth.m_14045_((int) Math.floor(v * textureHeight), 0, textureHeight - 1);
	}

}
