/*
 * Draws three colored axis arrows at an arm's pivot for players whose synced pose adjustment
 * differs from default tuning. The begin methods store a player, an arm part or model, and a
 * buffer in static slots. afterPartTranslateAndRotate then draws with the pose stack it receives,
 * so a begin call must come before that part's transform. A first-person capture is used once and
 * cleared on draw or by cancelFirstPersonArmGizmo. A third-person capture stays armed across both
 * matching parts until the post-render event for the same player clears it.
 */
package com.zaldevia.client.animation;

import com.zaldevia.animation.AnimationPoseAdjustment;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws XYZ axis lines at the arm pivot while a non-default pose adjustment is active.
 */
@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmAxisGizmoClient {
    /**
     * Lengths are in the pose stack's local units: each axis is 6 long, the arrow head starts 2
     * back from the tip and each wing reaches 1.2 out to the side.
     */
    private static final float AXIS_LENGTH = 6.0F;
    private static final float ARROW_WING = 1.2F;
    private static final float ARROW_BACK = 2.0F;

    /**
     * First-person capture slots, set together by beginFirstPersonArmGizmo and reset together
     * after one draw or a cancel.
     */
    private static boolean firstPersonActive;
    private static AbstractClientPlayer firstPersonPlayer;
    private static ModelPart firstPersonArmPart;
    private static MultiBufferSource firstPersonBuffer;

    /**
     * Third-person capture slots; unlike first person they survive a draw and are reset only when
     * rendering of the captured player ends.
     */
    private static boolean thirdPersonActive;
    private static AbstractClientPlayer thirdPersonPlayer;
    private static PlayerModel<?> thirdPersonModel;
    private static MultiBufferSource thirdPersonBuffer;

    private ArmAxisGizmoClient() {
    }

    /**
     * False when the player has no synced animation state, so an empty Optional never shows the
     * gizmo.
     */
    public static boolean shouldShowArmAxisGizmo(AbstractClientPlayer player) {
        return CyberAnimationClientState.get(player)
                .map(state -> !state.adjustment().isDefaultTuning())
                .orElse(false);
    }

    public static void beginFirstPersonArmGizmo(AbstractClientPlayer player, ModelPart armPart, MultiBufferSource buffer) {
        if (!shouldShowArmAxisGizmo(player) || armPart == null || buffer == null) {
            return;
        }
        // The state is read again to get the pose scope; a capture happens only when that scope
        // covers first person, otherwise the slots keep whatever they held before.
        AnimationPoseAdjustment adj = CyberAnimationClientState.get(player)
                .map(CyberAnimationClientState.ClientAnimationState::adjustment)
                .orElse(null);
        if (adj == null || !adj.poseScope().affectsFirstPerson()) {
            return;
        }
        firstPersonActive = true;
        firstPersonPlayer = player;
        firstPersonArmPart = armPart;
        firstPersonBuffer = buffer;
    }

    /**
     * Without this, a capture whose part was never reached would stay armed for later calls.
     */
    public static void cancelFirstPersonArmGizmo() {
        firstPersonActive = false;
        firstPersonPlayer = null;
        firstPersonArmPart = null;
        firstPersonBuffer = null;
    }

    public static void beginThirdPersonArmGizmo(AbstractClientPlayer player, PlayerModel<?> model, MultiBufferSource buffer) {
        if (!shouldShowArmAxisGizmo(player) || model == null || buffer == null) {
            return;
        }
        AnimationPoseAdjustment adj = CyberAnimationClientState.get(player)
                .map(CyberAnimationClientState.ClientAnimationState::adjustment)
                .orElse(null);
        // Only scopes that cover third person capture; the null checks on model and buffer run
        // first, so a null argument returns before any lookup.
        if (adj == null || !adj.poseScope().affectsThirdPerson()) {
            return;
        }
        thirdPersonActive = true;
        thirdPersonPlayer = player;
        thirdPersonModel = model;
        thirdPersonBuffer = buffer;
    }

    @SubscribeEvent
    public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
        onLivingEntityRenderEnd(event.getEntity());
    }

    /**
     * Releases the third-person capture only for the entity that was captured; rendering of other
     * entities leaves it armed.
     */
    public static void onLivingEntityRenderEnd(LivingEntity entity) {
        if (thirdPersonActive && entity == thirdPersonPlayer) {
            thirdPersonActive = false;
            thirdPersonPlayer = null;
            thirdPersonModel = null;
            thirdPersonBuffer = null;
        }
    }

    /**
     * The first-person branch wins and returns, so one call never draws twice, and clearing its
     * slots right after drawing makes that capture single use. The third-person branch matches
     * either of the two compared model parts and does not clear, so both can draw during one
     * render of the player.
     */
    public static void afterPartTranslateAndRotate(ModelPart part, PoseStack poseStack) {
        if (firstPersonActive && part == firstPersonArmPart && firstPersonPlayer != null && firstPersonBuffer != null) {
            drawGizmo(poseStack, firstPersonBuffer);
            firstPersonActive = false;
            firstPersonPlayer = null;
            firstPersonArmPart = null;
            firstPersonBuffer = null;
            return;
        }
        if (thirdPersonActive && thirdPersonPlayer != null && thirdPersonModel != null && thirdPersonBuffer != null) {
            if (part == thirdPersonModel.f_102812_ || part == thirdPersonModel.f_102811_) {
                drawGizmo(poseStack, thirdPersonBuffer);
            }
        }
    }

    private static void drawGizmo(PoseStack poseStack, MultiBufferSource bufferSource) {
        // All three axes share one vertex consumer and the current pose's position and normal
        // matrices, so they appear in the arm's local space after its translation and rotation.
        VertexConsumer lines = bufferSource.m_6299_(RenderType.m_110504_());
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f mat = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        // X is mostly red, Y mostly green, Z blue with some green, all at alpha 0.95.
        axisWithArrow(lines, mat, normal, new Vector3f(0, 0, 0), new Vector3f(AXIS_LENGTH, 0, 0), 1.0F, 0.15F, 0.15F, 0.95F);
        axisWithArrow(lines, mat, normal, new Vector3f(0, 0, 0), new Vector3f(0, AXIS_LENGTH, 0), 0.15F, 1.0F, 0.15F, 0.95F);
        axisWithArrow(lines, mat, normal, new Vector3f(0, 0, 0), new Vector3f(0, 0, AXIS_LENGTH), 0.2F, 0.45F, 1.0F, 0.95F);
    }

    private static void axisWithArrow(
            VertexConsumer lines,
            Matrix4f mat,
            Matrix3f normal,
            Vector3f from,
            Vector3f to,
            float r,
            float g,
            float b,
            float a
    ) {
        segment(lines, mat, normal, from.x, from.y, from.z, to.x, to.y, to.z, r, g, b, a);

        Vector3f dir = new Vector3f(to).sub(from);
        float len = dir.length();
        // The shaft is already drawn; below this length there is no usable direction, so the arrow
        // head is skipped.
        if (len < 1.0e-4F) {
            return;
        }
        dir.mul(1.0F / len);

        Vector3f tip = new Vector3f(to);
        // For the X axis: dir is (1,0,0), tip is (6,0,0), and back is tip minus 2 times dir, which
        // is (4,0,0).
        Vector3f back = new Vector3f(dir).mul(-ARROW_BACK).add(tip);

        // The helper vector must not be parallel to dir or the cross product would be zero: for
        // the Y axis |dir.y| is 1, so (1,0,0) is used instead of (0,1,0).
        Vector3f aux = Math.abs(dir.y) < 0.9F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        Vector3f p1 = new Vector3f();
        dir.cross(aux, p1);
        if (p1.lengthSquared() < 1.0e-6F) {
            return;
        }
        p1.normalize().mul(ARROW_WING);
        Vector3f p2 = new Vector3f();
        // p2 is perpendicular to both dir and p1, so the two wings lie in different planes.
        // Tracing the X axis: p1 is (1,0,0)x(0,1,0) scaled to (0,0,1.2), p2 is (1,0,0)x(0,0,1.2) =
        // (0,-1.2,0), giving wings at (4,0,1.2) and (4,-1.2,0).
        dir.cross(p1, p2);
        p2.normalize().mul(ARROW_WING);

        Vector3f wingA = new Vector3f(back).add(p1);
        Vector3f wingB = new Vector3f(back).add(p2);

        // Each wing is a separate segment from the tip to a wing point, so the head is two open
        // lines rather than a closed triangle.
        segment(lines, mat, normal, tip.x, tip.y, tip.z, wingA.x, wingA.y, wingA.z, r, g, b, a);
        segment(lines, mat, normal, tip.x, tip.y, tip.z, wingB.x, wingB.y, wingB.z, r, g, b, a);
    }

    private static void segment(
            VertexConsumer lines,
            Matrix4f mat,
            Matrix3f normalMat,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float r,
            float g,
            float b,
            float a
    ) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        float lenSq = dx * dx + dy * dy + dz * dz;
        // Segments whose squared length is at or below 1.0e-6 emit no vertices at all.
        if (lenSq <= 1.0e-6F) {
            return;
        }
        // The difference vector is scaled by a factor computed from its squared length, and that
        // one vector is passed with the normal matrix for both endpoints, so a segment's two
        // vertices share color and normal.
        float inv = Mth.m_264536_(lenSq);
        dx *= inv;
        dy *= inv;
        dz *= inv;
        lines.m_252986_(mat, x1, y1, z1).m_85950_(r, g, b, a).m_252939_(normalMat, dx, dy, dz).m_5752_();
        lines.m_252986_(mat, x2, y2, z2).m_85950_(r, g, b, a).m_252939_(normalMat, dx, dy, dz).m_5752_();
    }
}
