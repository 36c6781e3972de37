/*
 * Builds a first-person arm rig from a bundled Bedrock geometry JSON, drives it with Bedrock
 * animation clips and renders it in place of the vanilla first-person arms. At class
 * initialization the geometry is parsed once and baked into three shared ModelPart trees: a
 * default and a slim rig that hold only the arm cubes, textured from the player skin, and a rig
 * that holds every other cube with the mod texture. Each frame, evaluatePose resets those trees,
 * samples the active clip onto them and captures the bind and animated bone matrices into a
 * PoseSnapshot. renderForArm then draws the trees in whatever state they were left, so it has to
 * follow evaluatePose and come before the next evaluation. The snapshot's matrices also feed
 * conversions that re-express the animated arm as a vanilla ModelPart pose or as a GeckoLib bone
 * pose for other renderers.
 */
package com.zaldevia.client.animation.bedrock;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.animation.bedrock.BedrockAnimation;
import com.zaldevia.animation.bedrock.BedrockAnimationManager;
import com.zaldevia.animation.bedrock.BedrockAnimationSampler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.threetag.palladium.entity.BodyPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Runtime renderer for the bundled first-person arms Bedrock geo and its
 * first-person animations.
 *
 * <p>The arm skin cubes are generated from the Bedrock geo data and rendered
 * with the player's current skin texture, using the vanilla arm and sleeve
 * texture offsets. All other geometry is rendered with the Zaldevia
 * first-person arm texture.</p>
 */
public final class FirstPersonTestGeoRig {

    /**
     * A clip with exactly this id counts as first-person even though its path lacks the "_fp"
     * markers that isFirstPersonClip checks for.
     */
    private static final ResourceLocation TEST_ANIM_ID =
            ResourceLocation.fromNamespaceAndPath("project_zaldevia",
                    "1st_and_3rd_arms_test/1rst-arms_test");
    /**
     * Texture bound for the extra (non-arm) geometry. The skin-arm cubes use the player's own
     * texture instead.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("project_zaldevia",
                    "textures/animations/1st_arms_base.png");
    /**
     * Absolute classpath path, read through Class.getResourceAsStream in loadRigs.
     */
    private static final String GEO_RESOURCE =
            "/assets/project_zaldevia/geo/1st_arms_base.geo.json";

    /**
     * Converts world ticks to animation seconds in computeTimeSeconds. For example, 30 elapsed
     * ticks give 1.5 seconds at speed 1.
     */
    private static final double TICKS_PER_SECOND = 20.0;
    /**
     * The skin rigs are always baked against a 64×64 texture, whatever size the geometry declares,
     * so the vanilla UV offsets below land on the player skin layout.
     */
    private static final int PLAYER_SKIN_TEXTURE_SIZE = 64;

    /**
     * Texture offsets of the base arm boxes in a 64×64 skin. Each skin-arm cube is emitted once
     * with these offsets and once with the sleeve offsets.
     */
    private static final int VANILLA_RIGHT_ARM_U = 40;
    private static final int VANILLA_RIGHT_ARM_V = 16;
    private static final int VANILLA_LEFT_ARM_U = 32;
    private static final int VANILLA_LEFT_ARM_V = 48;
    /**
     * Sleeve boxes reuse the arm cube's size but take these offsets and are inflated by
     * VANILLA_SLEEVE_INFLATE, so they sit just outside the base box.
     */
    private static final int VANILLA_RIGHT_SLEEVE_U = 40;
    private static final int VANILLA_RIGHT_SLEEVE_V = 32;
    private static final int VANILLA_LEFT_SLEEVE_U = 48;
    private static final int VANILLA_LEFT_SLEEVE_V = 48;
    /**
     * Added to the cube's own inflate, so a cube with inflate 0.5 gives a sleeve inflated by 0.75.
     */
    private static final float VANILLA_SLEEVE_INFLATE = 0.25f;

    /**
     * Offsets that move the geo's root parts from their Blockbench pivots
     * into the area of the vanilla first-person arm pivot (y=2), then lower
     * them and bring them forward into view.
     */
    private static final float VANILLA_FIRST_PERSON_ARM_PIVOT_Y = 2.0f;
    /**
     * Added in computeFirstPersonYOffset after the arms are shifted to the pivot, and given in
     * model pixels.
     */
    private static final float FIRST_PERSON_EXTRA_LOWER_Y = -13.0f;
    /**
     * Added to the Z of every root part on each application of the view offset, including when the
     * Y offset is zero.
     */
    private static final float FIRST_PERSON_EXTRA_FORWARD_Z = -5.0f;
    /**
     * These three offsets enter only the cyberware matrix chain in
     * palladiumCyberwareToVirtualArmMatrix: the first through palladiumCyberwareOutwardOffset, the
     * other two through the translate right after the inverted base matrix.
     */
    private static final float PALLADIUM_CYBERWARE_OUTWARD_OFFSET = 0.0f;
    private static final float PALLADIUM_CYBERWARE_RIGHT_OFFSET = 0.0f;
    private static final float PALLADIUM_CYBERWARE_FORWARD_OFFSET = 0.0f;

    /**
     * Scratch buffers shared by every applyTrack call. Each sample overwrites one of them and its
     * values are read straight afterwards, so nothing in them outlives one channel of one track.
     */
    private static final double[] OUT_POSITION = new double[3];
    private static final double[] OUT_ROTATION = new double[3];
    private static final double[] OUT_SCALE = new double[3];

    /**
     * Loaded once during class initialization. On any load failure the bundle holds empty rigs
     * with no bones, so hasRenderableTrack is false and the vanilla arms stay in use.
     */
    private static final RigBundle RIGS = loadRigs();

    private FirstPersonTestGeoRig() {}

    /**
     * True only when the player has an active clip that passes isFirstPersonClip, the animation
     * manager knows that clip, and it keyframes at least one bone of the baked geometry.
     */
    public static boolean shouldReplaceVanillaArms(AbstractClientPlayer player) {
        BedrockAnimation animation = activeFirstPersonAnimation(player).orElse(null);
        return animation != null && hasRenderableTrack(animation);
    }

    /**
     * True when the active first-person clip keyframes a bone that resolves to this arm. For the
     * right arm, a keyframed rig bone with no arm ancestor also counts.
     */
    public static boolean shouldForceArm(AbstractClientPlayer player,
                                         HumanoidArm arm) {
        BedrockAnimation animation = activeFirstPersonAnimation(player).orElse(null);
        return animation != null && hasArmTrack(animation, arm);
    }

    /**
     * Convenience overload that evaluates a fresh snapshot and then renders. When evaluatePose
     * returns null, the other overload returns at once, so nothing is drawn.
     */
    public static void renderForArm(AbstractClientPlayer player,
                                    HumanoidArm arm,
                                    PoseStack poseStack,
                                    MultiBufferSource buffer,
                                    int packedLight,
                                    int packedOverlay,
                                    float red,
                                    float green,
                                    float blue,
                                    float alpha,
                                    float partialTick) {
        // Evaluating here mutates the shared rigs, so rendering both arms through this overload
        // poses the rigs twice per frame. Callers holding a snapshot can use the other overload to
        // reuse one evaluation.
        PoseSnapshot snapshot = evaluatePose(player, partialTick);
        renderForArm(snapshot, arm, poseStack, buffer, packedLight, packedOverlay,
                red, green, blue, alpha, partialTick);
    }

    /**
     * Draws the snapshot's rig parts directly, not its stored matrices, so the parts must still
     * carry the pose evaluatePose left on them. Rendering a snapshot after another evaluation
     * draws the newer pose.
     */
    public static void renderForArm(PoseSnapshot snapshot,
                                    HumanoidArm arm,
                                    PoseStack poseStack,
                                    MultiBufferSource buffer,
                                    int packedLight,
                                    int packedOverlay,
                                    float red,
                                    float green,
                                    float blue,
                                    float alpha,
                                    float partialTick) {
        // A null snapshot is how evaluatePose signals that the vanilla arms should be kept, so
        // this return is the normal path for most players.
        if (snapshot == null || snapshot.player() == null || buffer == null) {
            return;
        }
        AbstractClientPlayer player = snapshot.player();
        LoadedRig skinRig = snapshot.skinRig;
        LoadedRig extraRig = snapshot.extraRig;

        // The extra geometry is drawn on the right-arm call, and on the left-arm call only when
        // the right arm is not forced. When both arms are rendered for a clip with a right-arm
        // track, it is emitted once.
        if (shouldRenderSharedRoots(player, arm)) {
            poseStack.m_85836_();
            try {
                // The debug offset is applied inside the pushed pose, so it affects only this
                // geometry pass and is discarded by the pop in finally.
                FirstPersonAnimationDebugState.applyPoseStackOffset(
                        FirstPersonAnimationDebugState.Target.GEO,
                        poseStack);
                VertexConsumer extraConsumer = buffer.m_6299_(
                        RenderType.m_110458_(TEXTURE));
                // Each root part draws its whole subtree. Arm bones exist in this rig as parts
                // without cubes, but the non-arm children under them still carry their cubes.
                for (ModelPart part : extraRig.rootParts()) {
                    part.m_104306_(poseStack, extraConsumer, packedLight, packedOverlay,
                            red, green, blue, alpha);
                }
            } finally {
                poseStack.m_85849_();
            }
        }

        // An empty rig, or geometry with no bone that normalizes to rightArm or leftArm, skips the
        // skin pass entirely while attachments are still rendered below.
        if (skinRig.hasAnyArm()) {
            ModelPart rightArm = skinRig.rightArm();
            ModelPart leftArm = skinRig.leftArm();
            // The flag values are saved so finally can restore them. The rig parts are shared by
            // every call, so a changed flag would otherwise carry into the next arm's render.
            boolean prevRightVisible = rightArm != null && rightArm.f_104207_;
            boolean prevLeftVisible = leftArm != null && leftArm.f_104207_;
            // Only the arm matching this call is switched on, and only when the body-part state
            // does not hide it. A LEFT call therefore turns the right arm off even if it was on
            // before.
            if (rightArm != null) {
                rightArm.f_104207_ = arm == HumanoidArm.RIGHT && !isArmSkinHidden(player, HumanoidArm.RIGHT);
            }
            if (leftArm != null) {
                leftArm.f_104207_ = arm == HumanoidArm.LEFT && !isArmSkinHidden(player, HumanoidArm.LEFT);
            }
            try {
                poseStack.m_85836_();
                FirstPersonAnimationDebugState.applyPoseStackOffset(
                        FirstPersonAnimationDebugState.Target.ARMS,
                        poseStack);
                VertexConsumer skinConsumer = buffer.m_6299_(
                        RenderType.m_110458_(player.m_108560_()));
                // The skin rig also holds every non-arm bone, but the SKIN_ARMS bake gave those
                // bones no cubes, so only arm and sleeve boxes produce vertices with the player's
                // texture.
                for (ModelPart part : skinRig.rootParts()) {
                    part.m_104306_(poseStack, skinConsumer, packedLight, packedOverlay,
                            red, green, blue, alpha);
                }
            } finally {
                poseStack.m_85849_();
                // Restoring in finally keeps the shared parts consistent even when drawing throws
                // part-way through.
                if (rightArm != null) {
                    rightArm.f_104207_ = prevRightVisible;
                }
                if (leftArm != null) {
                    leftArm.f_104207_ = prevLeftVisible;
                }
            }
        }
        // Runs on every call that passes the guard, whether or not the skin pass drew anything.
        // The attachment renderers get the snapshot for their own matrix lookups.
        FirstPersonArmAttachmentRenderers.renderAll(new FirstPersonArmAttachmentRenderContext(
                player,
                arm,
                poseStack,
                buffer,
                packedLight,
                packedOverlay,
                partialTick,
                snapshot));
    }

    /**
     * Returns null unless the vanilla arms are to be replaced. Otherwise it poses the shared rigs
     * in place and returns their bone matrices both without animation (bind) and with it, both
     * computed with the view offset applied.
     */
    public static PoseSnapshot evaluatePose(AbstractClientPlayer player, float partialTick) {
        if (player == null || !shouldReplaceVanillaArms(player)) {
            return null;
        }
        // A second lookup is needed because shouldReplaceVanillaArms keeps only a boolean. It
        // repeats the same state and manager queries.
        BedrockAnimation animation = activeFirstPersonAnimation(player).orElse(null);
        if (animation == null) {
            return null;
        }

        // Picks the slim or default skin rig from the player's model. Only that rig is animated
        // below, while resetPose and the view offset touch all three.
        LoadedRig skinRig = RIGS.skinRig(player);
        // A reset followed by the view offset gives the bind pose: the rest pose plus the
        // first-person shift, with no keyframes applied.
        RIGS.resetPose();
        RIGS.applyFirstPersonViewOffsetToRootParts();
        // The bind matrices are captured before the second reset, so localAnimationDeltaForBone
        // later isolates the animation alone; the view offset cancels because both poses include
        // it.
        Map<String, Matrix4f> bindSkinMatrices = skinRig.computeBoneMatrices();
        Map<String, Matrix4f> bindExtraMatrices = RIGS.extraRig().computeBoneMatrices();

        // This reset removes the bind-pass view offset. Without it the offset would be added
        // twice, because applyFirstPersonViewOffsetToRootParts adds to the part positions rather
        // than setting them.
        RIGS.resetPose();
        // Both rigs are sampled at the same time, so the extra geometry and the skin arms stay in
        // step. Bones missing from a rig are skipped by applyAnimation.
        double timeSeconds = computeTimeSeconds(player, animation, partialTick);
        applyAnimation(animation, timeSeconds, skinRig);
        applyAnimation(animation, timeSeconds, RIGS.extraRig());
        // Position keyframes and the offset both add to the part positions, so the animated pose
        // gets the same shift as the bind pose.
        RIGS.applyFirstPersonViewOffsetToRootParts();
        // The matrix maps are deep-copied by the constructor, but the rig references stay live and
        // are posed again by the next evaluatePose.
        return new PoseSnapshot(player, skinRig, RIGS.extraRig(),
                skinRig.computeBoneMatrices(),
                RIGS.extraRig().computeBoneMatrices(),
                bindSkinMatrices,
                bindExtraMatrices);
    }

    /**
     * When carrierPoseFor returns null (null snapshot or arm, or no matrix for that arm),
     * applyCarrierPoseToPart returns early and the target keeps its current pose.
     */
    public static void copyRenderedArmPoseTo(PoseSnapshot snapshot,
                                             HumanoidArm arm,
                                             ModelPart target,
                                             float equippedProgress,
                                             float swingProgress) {
        FirstPersonArmCarrierPose carrier = carrierPoseFor(snapshot, arm, equippedProgress, swingProgress);
        applyCarrierPoseToPart(carrier, target);
    }

    /**
     * Adds the arm's animation-only motion (bind inverse times animated) on top of whatever pose
     * the target already has, rather than replacing it as applyCarrierPoseToPart does.
     */
    public static void applyLocalAnimationDeltaToPart(PoseSnapshot snapshot,
                                                      HumanoidArm arm,
                                                      ModelPart target) {
        if (snapshot == null || arm == null || target == null) {
            return;
        }
        Matrix4f deltaMatrix = snapshot.localAnimationDeltaForArm(arm);
        if (deltaMatrix == null) {
            return;
        }
        // The matrix translation is in blocks and ModelPart positions are in pixels, so it is
        // scaled by 16. A delta of 0.125 blocks moves the part by 2 pixels.
        Vector3f translation = deltaMatrix.getTranslation(new Vector3f());
        Vector3f scale = deltaMatrix.getScale(new Vector3f());
        Quaternionf rotation = deltaMatrix.getNormalizedRotation(new Quaternionf());
        Vector3f eulerZyx = rotation.getEulerAnglesZYX(new Vector3f());

        // Position and Euler rotation are added while scale is multiplied, matching how applyTrack
        // layers keyframes onto a reset pose.
        target.f_104200_ += translation.x() * 16.0f;
        target.f_104201_ += translation.y() * 16.0f;
        target.f_104202_ += translation.z() * 16.0f;
        target.f_104203_ += eulerZyx.x();
        target.f_104204_ += eulerZyx.y();
        target.f_104205_ += eulerZyx.z();
        // saneScale turns a zero, tiny or non-finite extracted scale into 1, so a degenerate delta
        // leaves the target's scale unchanged instead of collapsing it.
        target.f_233553_ *= saneScale(scale.x());
        target.f_233554_ *= saneScale(scale.y());
        target.f_233555_ *= saneScale(scale.z());
        // Forces the target visible even if it was hidden before, because the pose has just been
        // written into it.
        target.f_104207_ = true;
    }

    /**
     * Re-expresses the animated custom arm in the frame of the vanilla first-person arm for the
     * given equip and swing progress. It returns null when the snapshot has no matrix for that
     * arm.
     */
    public static FirstPersonArmCarrierPose carrierPoseFor(PoseSnapshot snapshot,
                                                           HumanoidArm arm,
                                                           float equippedProgress,
                                                           float swingProgress) {
        if (snapshot == null || arm == null) {
            return null;
        }
        Matrix4f customArmMatrix = snapshot.matrixForArm(arm);
        if (customArmMatrix == null) {
            return null;
        }

        // The vanilla hand transform depends on equippedProgress and swingProgress, so the same
        // snapshot yields different carrier poses at different points of a swing.
        Matrix4f carrierMatrix = palladiumArmCarrierMatrix(customArmMatrix, equippedProgress, swingProgress, arm);
        return carrierPoseFromMatrix(carrierMatrix, arm);
    }

    /**
     * Unlike carrierPoseFor, this ignores the vanilla hand transform and removes only the GeckoLib
     * arm base, giving the arm pose local to that base.
     */
    public static FirstPersonArmCarrierPose palladiumLocalCarrierPoseFor(PoseSnapshot snapshot, HumanoidArm arm) {
        if (snapshot == null || arm == null) {
            return null;
        }
        // Always looks the bone up by its normalized name, the same key matrixForArm uses, so a
        // geometry whose arm bone is named right_arm still matches through normalizeBone.
        Matrix4f customArmMatrix = snapshot.matrixForBone(arm == HumanoidArm.RIGHT ? "rightArm" : "leftArm");
        if (customArmMatrix == null) {
            return null;
        }
        // geckoFirstPersonArmBaseMatrix builds a new matrix on each call, so inverting it in place
        // does not affect any other user of the base.
        Matrix4f geckoLocalArmMatrix = geckoFirstPersonArmBaseMatrix().invert().mul(customArmMatrix);
        return carrierPoseFromMatrix(geckoLocalArmMatrix, arm);
    }

    /**
     * Overwrites all nine pose fields and sets the part visible. Combined with
     * carrierPoseFromMatrix, a right arm at gecko (4, 8) px ends up at x -1 and y -6.
     */
    public static void applyCarrierPoseToPart(FirstPersonArmCarrierPose pose, ModelPart target) {
        if (pose == null || target == null) {
            return;
        }
        target.f_104200_ = pose.x();
        target.f_104201_ = pose.y();
        target.f_104202_ = pose.z();
        target.f_104203_ = pose.xRot();
        target.f_104204_ = pose.yRot();
        target.f_104205_ = pose.zRot();
        target.f_233553_ = pose.xScale();
        target.f_233554_ = pose.yScale();
        target.f_233555_ = pose.zScale();
        target.f_104207_ = true;
    }

    /**
     * Applies a carrier pose to a GeckoLib bone. Rotation and scale are written directly, and the
     * position is converted back from the vanilla convention.
     */
    public static void applyCarrierPoseToPalladiumGeoBone(FirstPersonArmCarrierPose pose,
                                                          GeoBone armBone) {
        if (pose == null || armBone == null) {
            return;
        }
        // Negate X/Y rotation and undo the side offset and Y flip applied in
        // carrierPoseFromMatrix.
        armBone.updateRotation(-pose.xRot(), -pose.yRot(), pose.zRot());
        armBone.setScaleX(pose.xScale());
        armBone.setScaleY(pose.yScale());
        armBone.setScaleZ(pose.zScale());
        armBone.setHidden(false);
        if (pose.arm() == HumanoidArm.RIGHT) {
            // Worked trace: a right-arm pose with x -1 and y -6 (built from gecko x 4, y 8) yields
            // bone position x -1 + 5 = 4 and y 2 - (-6) = 8, the original gecko values.
            armBone.updatePosition(pose.x() + 5.0f, 2.0f - pose.y(), pose.z());
        } else {
            armBone.updatePosition(pose.x() - 5.0f, 2.0f - pose.y(), pose.z());
        }
    }

    /**
     * Poses a GeckoLib bone from the arm matrix local to the GeckoLib base. Unlike
     * carrierPoseFromMatrix, it applies no side offset, Y flip or rotation negation, only the
     * blocks-to-pixels scaling.
     */
    public static void applyVirtualArmPoseToPalladiumGeoBone(PoseSnapshot snapshot,
                                                             HumanoidArm arm,
                                                             GeoBone armBone) {
        if (snapshot == null || arm == null || armBone == null) {
            return;
        }
        Matrix4f customArmMatrix = snapshot.matrixForArm(arm);
        if (customArmMatrix == null) {
            return;
        }

        // Same base-relative matrix as palladiumLocalCarrierPoseFor, except that the arm matrix
        // here comes from matrixForArm.
        Matrix4f geckoLocalArmMatrix =
                geckoFirstPersonArmBaseMatrix().invert().mul(customArmMatrix);
        Vector3f translation = geckoLocalArmMatrix.getTranslation(new Vector3f());
        Vector3f scale = geckoLocalArmMatrix.getScale(new Vector3f());
        Quaternionf rotation = geckoLocalArmMatrix.getNormalizedRotation(new Quaternionf());
        Vector3f eulerZyx = rotation.getEulerAnglesZYX(new Vector3f());

        // Translation is scaled from blocks to pixels, so 0.25 blocks becomes 4 pixels on the
        // bone.
        armBone.updatePosition(
                translation.x() * 16.0f,
                translation.y() * 16.0f,
                translation.z() * 16.0f);
        armBone.updateRotation(eulerZyx.x(), eulerZyx.y(), eulerZyx.z());
        armBone.setScaleX(saneScale(scale.x()));
        armBone.setScaleY(saneScale(scale.y()));
        armBone.setScaleZ(saneScale(scale.z()));
        armBone.setHidden(false);
    }

    /**
     * Builds a matrix that maps the GeckoLib arm bone's model space into the virtual arm's space.
     * It returns null when the snapshot, arm or bone is missing, or when the snapshot has no
     * matrix for that arm.
     */
    public static Matrix4f palladiumCyberwareToVirtualArmMatrix(PoseSnapshot snapshot,
                                                                HumanoidArm arm,
                                                                GeoBone armBone) {
        if (snapshot == null || arm == null || armBone == null) {
            return null;
        }
        Matrix4f customArmMatrix = snapshot.matrixForArm(arm);
        if (customArmMatrix == null) {
            return null;
        }

        // Only null when armBone is null, which the guard above has already ruled out.
        Matrix4f geckoArmPrep = palladiumBonePrepMatrix(armBone);
        if (geckoArmPrep == null) {
            return null;
        }

        // JOML mul right-multiplies, so a point passes through the chain from the end back to the
        // start: the bone prep is undone, the outward shift is applied, model space is converted
        // to arm-local space, the animated arm matrix is applied, the right/forward shift is
        // added, and finally the GeckoLib base is removed.
        return geckoFirstPersonArmBaseMatrix().invert()
                .translate(PALLADIUM_CYBERWARE_RIGHT_OFFSET,
                        0.0f,
                        PALLADIUM_CYBERWARE_FORWARD_OFFSET)
                .mul(customArmMatrix)
                .mul(palladiumModelSpaceToCustomArmLocalMatrix(armBone))
                .translate(palladiumCyberwareOutwardOffset(arm), 0.0f, 0.0f)
                .mul(geckoArmPrep.invert());
    }

    /**
     * Empty when there is no player or no active clip, when the clip id fails isFirstPersonClip,
     * or when the animation manager does not have that id.
     */
    private static Optional<BedrockAnimation> activeFirstPersonAnimation(AbstractClientPlayer player) {
        if (player == null) {
            return Optional.empty();
        }
        Optional<BedrockAnimClientState.ActiveClip> clipOpt = BedrockAnimClientState.get(player);
        if (clipOpt.isEmpty()) {
            return Optional.empty();
        }
        ResourceLocation id = clipOpt.get().animationId();
        // Third-person and other clips are filtered out here, so the first-person rig never plays
        // them even when they keyframe the same bone names.
        if (!isFirstPersonClip(id)) {
            return Optional.empty();
        }
        return BedrockAnimationManager.INSTANCE.get(id);
    }

    /**
     * Matches the test clip id exactly, or any path ending in "_fp" such as "arms/swing_fp", or
     * containing an "_fp/" directory such as "pack_fp/swing". Only the path is checked, not the
     * namespace.
     */
    private static boolean isFirstPersonClip(ResourceLocation id) {
        if (id == null) {
            return false;
        }
        String path = id.m_135815_();
        return TEST_ANIM_ID.equals(id)
                || path.endsWith("_fp")
                || path.contains("_fp/");
    }

    /**
     * True if the animation keyframes any bone that lives under the requested
     * arm. Tracks on rig bones without an arm owner count for the right arm.
     */
    private static boolean hasArmTrack(BedrockAnimation animation, HumanoidArm arm) {
        if (animation == null) {
            return false;
        }
        // Bone names are resolved through the default skin rig, whose bone set matches the slim
        // rig because both come from the same geometry.
        for (var entry : animation.bones().entrySet()) {
            HumanoidArm owner = RIGS.defaultSkinRig().armForBone(entry.getKey());
            if (owner == arm) return true;
            // A keyframed bone that exists in the rig but has no arm ancestor counts toward the
            // right arm only. A name absent from the rig counts toward neither arm.
            if (owner == null && arm == HumanoidArm.RIGHT
                    && RIGS.defaultSkinRig().findBone(entry.getKey()) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every geometry bone becomes a part in each baked rig, even when its cubes are left out, so
     * any keyframed bone of the geometry makes this true.
     */
    private static boolean hasRenderableTrack(BedrockAnimation animation) {
        for (String boneName : animation.bones().keySet()) {
            if (RIGS.defaultSkinRig().findBone(boneName) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keyframes for bones the rig does not contain are skipped silently. Lookups accept both the
     * raw and the normalized bone name through findBone.
     */
    private static void applyAnimation(BedrockAnimation animation, double timeSeconds, LoadedRig rig) {
        for (var entry : animation.bones().entrySet()) {
            ModelPart part = rig.findBone(entry.getKey());
            if (part == null) {
                continue;
            }
            applyTrack(entry.getValue(), part, timeSeconds);
        }
    }

    /**
     * Adds sampled position and rotation and multiplies sampled scale onto the part's current
     * pose, so the caller must reset the rig first or the values pile up across frames.
     */
    private static void applyTrack(BedrockAnimation.BoneTrack track,
                                   ModelPart part,
                                   double timeSeconds) {
        if (track == null || part == null) {
            return;
        }

        // Position keyframes are in pixels, the same unit as ModelPart positions, so they are
        // added without scaling.
        BedrockAnimationSampler.sample(track.position(), timeSeconds, OUT_POSITION);
        // Bedrock X position and X/Y rotation are mirrored relative to
        // ModelPart space.
        part.f_104200_ += (float) -OUT_POSITION[0];
        part.f_104201_ += (float) OUT_POSITION[1];
        part.f_104202_ += (float) OUT_POSITION[2];

        BedrockAnimationSampler.sample(track.rotation(), timeSeconds, OUT_ROTATION);
        // Keyframes are in degrees. 0.017453292 is π/180, so a 30° X keyframe becomes about
        // -0.5236 rad after the mirroring sign flip.
        part.f_104203_ += (float) -OUT_ROTATION[0] * 0.017453292f;
        part.f_104204_ += (float) -OUT_ROTATION[1] * 0.017453292f;
        part.f_104205_ += (float) OUT_ROTATION[2] * 0.017453292f;

        BedrockAnimationSampler.sample(track.scale(), timeSeconds, OUT_SCALE);
        // Multiplicative: a sampled scale of 1.2 on a reset part with scale 1 leaves it at 1.2.
        part.f_233553_ *= (float) OUT_SCALE[0];
        part.f_233554_ *= (float) OUT_SCALE[1];
        part.f_233555_ *= (float) OUT_SCALE[2];
    }

    /**
     * True for the right arm, and for the left arm only when the right arm is not forced.
     */
    private static boolean shouldRenderSharedRoots(AbstractClientPlayer player, HumanoidArm arm) {
        return arm == HumanoidArm.RIGHT || !shouldForceArm(player, HumanoidArm.RIGHT);
    }

    /**
     * Case-insensitive mapping of the common arm spellings onto rightArm and leftArm. For example,
     * "Right_Arm" and "RIGHTARM" both become "rightArm". Any other name is returned with its case
     * unchanged, and null becomes an empty string.
     */
    private static String normalizeBone(String raw) {
        if (raw == null) {
            return "";
        }
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "right_arm", "rightarm" -> "rightArm";
            case "left_arm", "leftarm" -> "leftArm";
            default -> raw;
        };
    }

    /**
     * Derives the clip time from world ticks since the clip started plus the partial tick, scaled
     * by clip speed and then wrapped or clamped to the clip length.
     */
    private static double computeTimeSeconds(AbstractClientPlayer player,
                                             BedrockAnimation animation,
                                             float partialTick) {
        Optional<BedrockAnimClientState.ActiveClip> clipOpt = BedrockAnimClientState.get(player);
        if (clipOpt.isEmpty()) {
            return 0.0;
        }
        BedrockAnimClientState.ActiveClip clip = clipOpt.get();
        Minecraft mc = Minecraft.m_91087_();
        long worldTick = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        // Example: world tick 120, start tick 100 and partial tick 0.5 give 20.5 ticks, or 1.025 s
        // at speed 1. A negative partial tick counts as zero.
        double elapsedTicks = (worldTick - clip.startTick()) + Math.max(0.0f, partialTick);
        // A start tick ahead of the world clock, or a missing world (which reads as tick 0), would
        // give a negative time, so playback holds at the first frame.
        if (elapsedTicks < 0.0) {
            elapsedTicks = 0.0;
        }
        // The speed is floored at 0.01, so a zero or negative speed still advances slowly. At
        // speed 2 the example above becomes 2.05 s.
        double timeSeconds = (elapsedTicks / TICKS_PER_SECOND) * Math.max(0.01, clip.speed());
        // The floor keeps the modulo and the clamp below away from a zero or negative length.
        double length = Math.max(0.001, animation.lengthSeconds());
        // Looping wraps: 2.05 s in a 1.5 s clip plays at 0.55 s. A non-looping clip clamps instead
        // and holds at 1.5 s.
        if (clip.loop() || animation.loopExplicit()) {
            return timeSeconds % length;
        }
        return Math.min(timeSeconds, length);
    }

    /**
     * Builds the carrier matrix as (vanilla hand matrix times GeckoLib base) inverted, multiplied
     * by the custom arm pushed 0.42 blocks toward -Z, which maps the visible arm into the vanilla
     * hand's local frame.
     */
    private static Matrix4f palladiumArmCarrierMatrix(Matrix4f customArmMatrix,
                                                      float equippedProgress,
                                                      float swingProgress,
                                                      HumanoidArm arm) {
        // Express the visible custom arm pose relative to the vanilla
        // first-person arm frame combined with the GeckoLib arm base.
        Matrix4f visibleCustomWorld = new Matrix4f()
                .translation(0.0f, 0.0f, -0.42f)
                .mul(new Matrix4f(customArmMatrix));

        // The vanilla hand transform is evaluated with the same equip, swing and arm inputs the
        // vanilla first-person render would use.
        Matrix4f firstPersonHandMatrix = FirstPersonArmVanillaTransforms.vanillaRenderPlayerArmMatrix(
                equippedProgress,
                swingProgress,
                arm);

        // Same transform as geckoFirstPersonArmBaseMatrix: 1.5 blocks up, with the X and Y axes
        // flipped.
        Matrix4f geckoFirstPersonArmBase = new Matrix4f()
                .translation(0.0f, 1.5f, 0.0f)
                .scale(-1.0f, -1.0f, 1.0f);

        // mul modifies firstPersonHandMatrix in place before invert. The inputs are composed in
        // the order hand then base, so the inverse removes the base first and then the hand.
        return firstPersonHandMatrix.mul(geckoFirstPersonArmBase).invert().mul(visibleCustomWorld);
    }

    /**
     * Builds a new base transform on each call: 1.5 blocks up with X and Y negated. Callers invert
     * the result in place, so it must not be cached and shared.
     */
    private static Matrix4f geckoFirstPersonArmBaseMatrix() {
        return new Matrix4f()
                .translation(0.0f, 1.5f, 0.0f)
                .scale(-1.0f, -1.0f, 1.0f);
    }

    /**
     * Rebuilds the GeckoLib bone's local transform in blocks: its position offset (X negated),
     * then rotation Z, Y, X and scale about its pivot, with pixel values divided by 16.
     */
    private static Matrix4f palladiumBonePrepMatrix(GeoBone bone) {
        if (bone == null) {
            return null;
        }
        // The translate to the pivot, the rotation and scale, and the translate back together
        // rotate and scale around the pivot. A pivot of (8, 16, 0) px enters as (0.5, 1, 0)
        // blocks.
        return new Matrix4f()
                .translate(-bone.getPosX() / 16.0f,
                        bone.getPosY() / 16.0f,
                        bone.getPosZ() / 16.0f)
                .translate(bone.getPivotX() / 16.0f,
                        bone.getPivotY() / 16.0f,
                        bone.getPivotZ() / 16.0f)
                .rotateZ(bone.getRotZ())
                .rotateY(bone.getRotY())
                .rotateX(bone.getRotX())
                .scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ())
                .translate(-bone.getPivotX() / 16.0f,
                        -bone.getPivotY() / 16.0f,
                        -bone.getPivotZ() / 16.0f);
    }

    /**
     * Pivot values are in pixels and are divided by 16 to match the block units of the arm
     * matrices.
     */
    private static Matrix4f palladiumModelSpaceToCustomArmLocalMatrix(GeoBone armBone) {
        // Flip Y/Z, then move to the arm bone's pivot.
        return new Matrix4f()
                .scale(1.0f, -1.0f, -1.0f)
                .translate(-armBone.getPivotX() / 16.0f,
                        -armBone.getPivotY() / 16.0f,
                        -armBone.getPivotZ() / 16.0f);
    }

    private static float palladiumCyberwareOutwardOffset(HumanoidArm arm) {
        // Right outward is -X, left outward is +X.
        return arm == HumanoidArm.RIGHT
                ? -PALLADIUM_CYBERWARE_OUTWARD_OFFSET
                : PALLADIUM_CYBERWARE_OUTWARD_OFFSET;
    }

    /**
     * Converts a carrier matrix to a pose in the vanilla ModelPart convention. Translation is
     * scaled to pixels, the right arm is shifted by -5 and the left by +5, Y is mirrored about 2,
     * and X and Y rotations are negated.
     */
    private static FirstPersonArmCarrierPose carrierPoseFromMatrix(Matrix4f carrierMatrix, HumanoidArm arm) {
        Vector3f translation = carrierMatrix.getTranslation(new Vector3f());
        Vector3f scale = carrierMatrix.getScale(new Vector3f());
        Quaternionf rotation = carrierMatrix.getNormalizedRotation(new Quaternionf());
        Vector3f eulerZyx = rotation.getEulerAnglesZYX(new Vector3f());

        // Example: a right-arm translation of (0.25, 0.5, -0.1) blocks gives (4, 8, -1.6) pixels
        // and then the pose (-1, -6, -1.6).
        float geckoX = translation.x() * 16.0f;
        float geckoY = translation.y() * 16.0f;
        float geckoZ = translation.z() * 16.0f;

        // Pixel units with a per-side X offset, flipped Y position and
        // negated X/Y rotation.
        return new FirstPersonArmCarrierPose(
                arm,
                arm == HumanoidArm.RIGHT ? geckoX - 5.0f : geckoX + 5.0f,
                2.0f - geckoY,
                geckoZ,
                -eulerZyx.x(),
                -eulerZyx.y(),
                eulerZyx.z(),
                saneScale(scale.x()),
                saneScale(scale.y()),
                saneScale(scale.z()));
    }

    /**
     * Returns 1 for NaN, an infinite value, or any magnitude at or below 1e-5, and keeps
     * everything else including negative scales. So 0.0 and 1e-6 become 1, while -0.5 stays -0.5.
     */
    private static float saneScale(float value) {
        return Float.isFinite(value) && Math.abs(value) > 1.0e-5f ? value : 1.0f;
    }

    /**
     * An immutable record of one evaluation. It holds deep copies of the animated and bind bone
     * matrices for both rigs, plus live references to the rigs that renderForArm draws.
     */
    public static final class PoseSnapshot {
        private final AbstractClientPlayer player;
        private final LoadedRig skinRig;
        private final LoadedRig extraRig;
        private final Map<String, Matrix4f> skinBoneMatrices;
        private final Map<String, Matrix4f> extraBoneMatrices;
        private final Map<String, Matrix4f> bindSkinBoneMatrices;
        private final Map<String, Matrix4f> bindExtraBoneMatrices;

        private PoseSnapshot(AbstractClientPlayer player,
                             LoadedRig skinRig,
                             LoadedRig extraRig,
                             Map<String, Matrix4f> skinBoneMatrices,
                             Map<String, Matrix4f> extraBoneMatrices,
                             Map<String, Matrix4f> bindSkinBoneMatrices,
                             Map<String, Matrix4f> bindExtraBoneMatrices) {
            this.player = player;
            this.skinRig = skinRig;
            this.extraRig = extraRig;
            // Copying here keeps the stored matrices fixed even though the rigs they came from are
            // posed again on the next evaluation.
            this.skinBoneMatrices = copyMatrixMap(skinBoneMatrices);
            this.extraBoneMatrices = copyMatrixMap(extraBoneMatrices);
            this.bindSkinBoneMatrices = copyMatrixMap(bindSkinBoneMatrices);
            this.bindExtraBoneMatrices = copyMatrixMap(bindExtraBoneMatrices);
        }

        public AbstractClientPlayer player() {
            return player;
        }

        /**
         * Maps RIGHT to the "rightArm" key and LEFT to "leftArm". These are the normalized names
         * that computeBoneMatrices adds as aliases.
         */
        public Matrix4f matrixForArm(HumanoidArm arm) {
            if (arm == null) {
                return null;
            }
            return matrixForBone(arm == HumanoidArm.RIGHT ? "rightArm" : "leftArm");
        }

        public Matrix4f localAnimationDeltaForArm(HumanoidArm arm) {
            if (arm == null) {
                return null;
            }
            return localAnimationDeltaForBone(arm == HumanoidArm.RIGHT ? "rightArm" : "leftArm");
        }

        /**
         * Returns the bone's animation-only transform, the inverse bind matrix times the animated
         * matrix. It is null when either lookup fails, and the identity for a bone that no
         * keyframe moves.
         */
        public Matrix4f localAnimationDeltaForBone(String boneName) {
            Matrix4f bindMatrix = bindMatrixForBone(boneName);
            Matrix4f animatedMatrix = matrixForBone(boneName);
            if (bindMatrix == null || animatedMatrix == null) {
                return null;
            }
            // bindMatrixForBone returns a copy, so inverting it in place leaves the stored bind
            // matrix untouched.
            return bindMatrix.invert().mul(animatedMatrix);
        }

        /**
         * Looks up the skin rig's normalized name, then its raw name, then the extra rig's
         * normalized and raw names. A bone present in both rigs therefore resolves to the skin
         * rig's matrix.
         */
        public Matrix4f matrixForBone(String boneName) {
            if (boneName == null) {
                return null;
            }
            String normalized = normalizeBone(boneName);
            Matrix4f matrix = skinBoneMatrices.get(normalized);
            if (matrix == null) {
                matrix = skinBoneMatrices.get(boneName);
            }
            if (matrix == null) {
                matrix = extraBoneMatrices.get(normalized);
            }
            if (matrix == null) {
                matrix = extraBoneMatrices.get(boneName);
            }
            // Returns a copy so callers can mutate the result, as the carrier and delta code does,
            // without changing the snapshot.
            return matrix == null ? null : new Matrix4f(matrix);
        }

        /**
         * Uses the same four-step lookup order as matrixForBone, but over the bind-pose maps.
         */
        public Matrix4f bindMatrixForBone(String boneName) {
            if (boneName == null) {
                return null;
            }
            String normalized = normalizeBone(boneName);
            Matrix4f matrix = bindSkinBoneMatrices.get(normalized);
            if (matrix == null) {
                matrix = bindSkinBoneMatrices.get(boneName);
            }
            if (matrix == null) {
                matrix = bindExtraBoneMatrices.get(normalized);
            }
            if (matrix == null) {
                matrix = bindExtraBoneMatrices.get(boneName);
            }
            return matrix == null ? null : new Matrix4f(matrix);
        }

        /**
         * Merges both rigs into one immutable map of copies. The skin entries are copied second,
         * so they replace extra-rig entries that share a name.
         */
        public Map<String, Matrix4f> allBoneMatrices() {
            Map<String, Matrix4f> matrices = new HashMap<>();
            copyInto(matrices, extraBoneMatrices);
            copyInto(matrices, skinBoneMatrices);
            return Map.copyOf(matrices);
        }

        /**
         * Deep copy followed by Map.copyOf. The result is unmodifiable and later changes to the
         * source maps or their matrices do not reach it.
         */
        private static Map<String, Matrix4f> copyMatrixMap(Map<String, Matrix4f> source) {
            Map<String, Matrix4f> copy = new HashMap<>();
            copyInto(copy, source);
            return Map.copyOf(copy);
        }

        private static void copyInto(Map<String, Matrix4f> target, Map<String, Matrix4f> source) {
            for (var entry : source.entrySet()) {
                target.put(entry.getKey(), new Matrix4f(entry.getValue()));
            }
        }
    }

    /**
     * Pose in the vanilla ModelPart convention: position in pixels, rotation in radians, and scale
     * factors that saneScale has already checked.
     */
    public record FirstPersonArmCarrierPose(HumanoidArm arm,
                                            float x,
                                            float y,
                                            float z,
                                            float xRot,
                                            float yRot,
                                            float zRot,
                                            float xScale,
                                            float yScale,
                                            float zScale) {
    }

    /**
     * Applies the part's own transform to a new pose stack and copies the resulting matrix, giving
     * the part's local transform relative to its parent part.
     */
    private static Matrix4f modelPartLocalMatrix(ModelPart part) {
        PoseStack poseStack = new PoseStack();
        part.m_104299_(poseStack);
        return new Matrix4f(poseStack.m_85850_().m_252922_());
    }

    /**
     * Returns true when the body-part state reports this arm as hidden or removed. Any runtime or
     * linkage failure from that query is treated as not hidden, so the skin arm still renders.
     */
    private static boolean isArmSkinHidden(AbstractClientPlayer player, HumanoidArm arm) {
        if (player == null) {
            return false;
        }
        BodyPart bodyPart = arm == HumanoidArm.RIGHT ? BodyPart.RIGHT_ARM : BodyPart.LEFT_ARM;
        try {
            return BodyPart.getModifiedBodyParts(player, true).isHiddenOrRemoved(bodyPart);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Reads and bakes the bundled geometry. A missing resource or any exception while parsing or
     * baking is logged and gives an empty bundle, never a thrown error during class
     * initialization.
     */
    private static RigBundle loadRigs() {
        // The path begins with '/', so it resolves from the classpath root rather than relative to
        // this class's package.
        try (InputStream input = FirstPersonTestGeoRig.class.getResourceAsStream(GEO_RESOURCE)) {
            if (input == null) {
                ZaldeviaMod.LOGGER.warn("[Zaldevia] Missing first-person geo resource {}", GEO_RESOURCE);
                return RigBundle.empty();
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                GeometryData geometry = parseGeometry(root);
                // The same parsed geometry is baked three times. The two skin passes differ only
                // in arm width and in the left-arm X shift made by skinArmBox.
                LoadedRig defaultSkinRig = bakeRig(geometry, CubePass.SKIN_ARMS, SkinModel.DEFAULT);
                LoadedRig slimSkinRig = bakeRig(geometry, CubePass.SKIN_ARMS, SkinModel.SLIM);
                LoadedRig extraRig = bakeRig(geometry, CubePass.EXTRA_GEO);
                return new RigBundle(defaultSkinRig, slimSkinRig, extraRig);
            }
        } catch (Exception exception) {
            ZaldeviaMod.LOGGER.warn("[Zaldevia] Failed to load first-person geo {}", GEO_RESOURCE, exception);
            return RigBundle.empty();
        }
    }

    /**
     * Only the first entry of "minecraft:geometry" is read. A missing, empty or non-object list
     * yields no bones with a 64×64 texture, and missing texture sizes also default to 64.
     */
    private static GeometryData parseGeometry(JsonObject root) {
        JsonArray geometries = root.getAsJsonArray("minecraft:geometry");
        if (geometries == null || geometries.isEmpty() || !geometries.get(0).isJsonObject()) {
            return new GeometryData(PLAYER_SKIN_TEXTURE_SIZE, PLAYER_SKIN_TEXTURE_SIZE, List.of());
        }
        JsonObject geometry = geometries.get(0).getAsJsonObject();
        JsonObject description = objectOrNull(geometry.get("description"));
        int textureWidth = intOrDefault(description, "texture_width", PLAYER_SKIN_TEXTURE_SIZE);
        int textureHeight = intOrDefault(description, "texture_height", PLAYER_SKIN_TEXTURE_SIZE);
        // A geometry without a "bones" array keeps its declared texture size but bakes to rigs
        // with no parts.
        JsonArray bonesJson = geometry.getAsJsonArray("bones");
        if (bonesJson == null) {
            return new GeometryData(textureWidth, textureHeight, List.of());
        }

        List<BoneData> bones = new ArrayList<>();
        for (JsonElement element : bonesJson) {
            JsonObject bone = objectOrNull(element);
            // Bones without a name, and non-object entries, are dropped. Their children then point
            // to a parent name that no longer exists and are never baked.
            if (bone == null || !bone.has("name")) {
                continue;
            }
            String name = bone.get("name").getAsString();
            String parent = bone.has("parent") ? bone.get("parent").getAsString() : null;
            float[] pivot = vec3(bone.get("pivot"), 0.0f);
            float[] rotation = vec3(bone.get("rotation"), 0.0f);
            List<CubeData> cubes = parseCubes(bone.getAsJsonArray("cubes"));
            bones.add(new BoneData(name, parent, pivot, rotation, cubes));
        }
        return new GeometryData(textureWidth, textureHeight, bones);
    }

    /**
     * Non-object cube entries are skipped. Missing origin, size and rotation default to zeros, and
     * a missing inflate defaults to 0.
     */
    private static List<CubeData> parseCubes(JsonArray cubesJson) {
        if (cubesJson == null) {
            return List.of();
        }
        List<CubeData> cubes = new ArrayList<>();
        for (JsonElement element : cubesJson) {
            JsonObject cube = objectOrNull(element);
            if (cube == null) {
                continue;
            }
            float[] origin = vec3(cube.get("origin"), 0.0f);
            float[] size = vec3(cube.get("size"), 0.0f);
            float inflate = floatOrDefault(cube, "inflate", 0.0f);
            // NaN marks a missing pivot, so hasPivot can tell an absent pivot from an explicit [0,
            // 0, 0].
            float[] pivot = vec3(cube.get("pivot"), Float.NaN);
            float[] rotation = vec3(cube.get("rotation"), 0.0f);
            // Yields exactly two values, [u, v], whichever of the supported UV forms the cube
            // uses.
            int[] uv = uv(cube.get("uv"));
            cubes.add(new CubeData(origin, size, inflate, pivot, rotation, uv[0], uv[1]));
        }
        return cubes;
    }

    /**
     * The extra-geometry pass uses the default skin model, which leaves arm widths alone. Arm
     * cubes are excluded from this pass anyway.
     */
    private static LoadedRig bakeRig(GeometryData geometry, CubePass cubePass) {
        return bakeRig(geometry, cubePass, SkinModel.DEFAULT);
    }

    /**
     * Turns the parsed bones into a baked ModelPart tree for one cube pass. It then indexes parts
     * by name and alias, maps each bone to its parent and owning arm, and records the root parts
     * and the first-person Y offset.
     */
    private static LoadedRig bakeRig(GeometryData geometry, CubePass cubePass, SkinModel skinModel) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Root bones are grouped under the null key, which HashMap allows. Bones whose parent name
        // matches no bone are never reached from the roots and so are not baked.
        Map<String, List<BoneData>> childrenByParent = new HashMap<>();
        for (BoneData bone : geometry.bones()) {
            childrenByParent.computeIfAbsent(bone.parent(), ignored -> new ArrayList<>()).add(bone);
        }
        // Recursion starts at the roots, so the baked tree follows the Bedrock parent links.
        for (BoneData bone : childrenByParent.getOrDefault(null, List.of())) {
            addBone(root, bone, null, childrenByParent, cubePass, skinModel);
        }

        // The skin pass always uses a 64×64 texture so the vanilla arm and sleeve UV offsets line
        // up with the player skin. The extra pass uses the size the geometry declares.
        int textureWidth = cubePass == CubePass.SKIN_ARMS ? PLAYER_SKIN_TEXTURE_SIZE : geometry.textureWidth();
        int textureHeight = cubePass == CubePass.SKIN_ARMS ? PLAYER_SKIN_TEXTURE_SIZE : geometry.textureHeight();
        ModelPart bakedRoot = LayerDefinition.m_171565_(mesh, textureWidth, textureHeight).m_171564_();
        Map<String, ModelPart> partsByName = new HashMap<>();
        // Walks the same hierarchy over the baked parts so each bone name maps to its baked
        // ModelPart. The generated "$cube" child parts get no entry.
        collectParts(bakedRoot, childrenByParent.getOrDefault(null, List.of()), childrenByParent, partsByName);
        ModelPart rightArm = findPart(partsByName, "rightArm");
        ModelPart leftArm = findPart(partsByName, "leftArm");
        // This has to happen before computeFirstPersonYOffset and before any resetPose, because
        // the flip is stored as the initial pose that later resets restore.
        applyFirstPersonArmBaseOrientation(rightArm, leftArm);

        List<ModelPart> rootParts = new ArrayList<>();
        for (BoneData rootBone : childrenByParent.getOrDefault(null, List.of())) {
            ModelPart part = partsByName.get(rootBone.name());
            if (part != null) {
                rootParts.add(part);
            }
        }

        // Holds every parsed bone, including unbaked orphans, and root bones map to null.
        // computeBoneMatrices iterates over these keys.
        Map<String, String> parentByName = new HashMap<>();
        for (BoneData bone : geometry.bones()) {
            parentByName.put(bone.name(), bone.parent());
        }
        Map<String, HumanoidArm> armByBone = new HashMap<>();
        for (BoneData bone : geometry.bones()) {
            // Each bone is assigned to the first arm found on its chain of ancestors, itself
            // included, so a hand or finger bone under leftArm maps to LEFT.
            HumanoidArm owner = resolveArmOwner(bone.name(), parentByName);
            if (owner != null) {
                armByBone.put(bone.name(), owner);
            }
        }
        // Adds normalized aliases such as "rightArm" for a bone named "right_arm". putIfAbsent
        // keeps a real bone that already has the normalized name, and iterating a copy of the keys
        // avoids modifying the map during iteration.
        for (String name : new ArrayList<>(partsByName.keySet())) {
            String normalized = normalizeBone(name);
            if (!normalized.equals(name)) {
                partsByName.putIfAbsent(normalized, partsByName.get(name));
                HumanoidArm owner = armByBone.get(name);
                if (owner != null) {
                    armByBone.putIfAbsent(normalized, owner);
                }
            }
        }

        // Measured after the base flip, so it uses the arm positions that the rest pose actually
        // has.
        float firstPersonYOffset = computeFirstPersonYOffset(rightArm, leftArm);
        return new LoadedRig(bakedRoot, rightArm, leftArm,
                Map.copyOf(partsByName), copyMapAllowingNullValues(parentByName), Map.copyOf(armByBone), List.copyOf(rootParts),
                firstPersonYOffset);
    }

    /**
     * Map.copyOf rejects null values, and root bones have a null parent, so a HashMap wrapped as
     * unmodifiable is used instead.
     */
    private static <K, V> Map<K, V> copyMapAllowingNullValues(Map<K, V> source) {
        return Collections.unmodifiableMap(new HashMap<>(source));
    }

    /**
     * Rotates the arm parts by 180° around X and stores the result as their
     * initial pose, so later pose resets keep the flip.
     */
    private static void applyFirstPersonArmBaseOrientation(ModelPart rightArm, ModelPart leftArm) {
        Vector3f flip = new Vector3f((float) Math.PI, 0.0f, 0.0f);
        if (rightArm != null) {
            rightArm.m_252899_(flip);
            rightArm.m_233560_(rightArm.m_171308_());
        }
        if (leftArm != null) {
            leftArm.m_252899_(flip);
            leftArm.m_233560_(leftArm.m_171308_());
        }
    }

    /**
     * Averages the Y of the arms present and moves that average to the vanilla pivot, then lowers
     * it further. For example, arms at y -22 give 2 - (-22) - 13 = 11, and a rig with no arms
     * gives 0.
     */
    private static float computeFirstPersonYOffset(ModelPart rightArm, ModelPart leftArm) {
        float armY = 0.0f;
        int armCount = 0;
        if (rightArm != null) {
            armY += rightArm.f_104201_;
            armCount++;
        }
        if (leftArm != null) {
            armY += leftArm.f_104201_;
            armCount++;
        }
        if (armCount == 0) {
            return 0.0f;
        }
        // Shift arms to the vanilla first-person pivot, then lower them a bit.
        return VANILLA_FIRST_PERSON_ARM_PIVOT_Y - (armY / armCount) + FIRST_PERSON_EXTRA_LOWER_Y;
    }

    /**
     * Walks from the bone up through its parents until a name normalizes to an arm. For example, a
     * "claw" under "hand" under "Left_Arm" resolves to LEFT, and a bone with no arm ancestor
     * resolves to null.
     */
    private static HumanoidArm resolveArmOwner(String boneName, Map<String, String> parentByName) {
        String current = boneName;
        while (current != null) {
            String normalized = normalizeBone(current);
            if ("rightArm".equals(normalized)) {
                return HumanoidArm.RIGHT;
            }
            if ("leftArm".equals(normalized)) {
                return HumanoidArm.LEFT;
            }
            current = parentByName.get(current);
        }
        return null;
    }

    /**
     * Adds one bone with its directly attached cubes, then a child part for each cube that has its
     * own pivot or rotation, then recurses into the child bones so the tree mirrors the geometry.
     */
    private static void addBone(PartDefinition parentDefinition,
                                BoneData bone,
                                BoneData parentBone,
                                Map<String, List<BoneData>> childrenByParent,
                                CubePass cubePass,
                                SkinModel skinModel) {
        CubeListBuilder cubes = CubeListBuilder.m_171558_();
        List<CubeData> transformedCubes = new ArrayList<>();
        // The pass filter decides whether this bone's cubes are emitted at all. The bone itself is
        // always added, so the hierarchy and names stay the same in every rig.
        if (shouldIncludeBoneCubes(bone.name(), cubePass)) {
            for (CubeData cube : bone.cubes()) {
                // Cubes with their own pivot or rotation cannot share the bone's transform. They
                // are deferred and become separate child parts once this bone's definition exists.
                if (cube.hasOwnTransform()) {
                    transformedCubes.add(cube);
                } else if (cubePass == CubePass.SKIN_ARMS) {
                    addSkinArmCubes(cubes, cube, bone.name(), bone.pivot(), skinModel);
                } else {
                    addCube(cubes, cube, bone.pivot(), cube.u(), cube.v());
                }
            }
        }
        // Root bones are positioned relative to the origin, and child bones relative to their
        // parent's pivot.
        float parentPivotX = parentBone == null ? 0.0f : parentBone.pivot()[0];
        float parentPivotY = parentBone == null ? 0.0f : parentBone.pivot()[1];
        float parentPivotZ = parentBone == null ? 0.0f : parentBone.pivot()[2];
        // Blockbench is Y-up; Minecraft model space is Y-down. Convert pivots and
        // Blockbench rotations into ModelPart's convention.
        PartPose pose = PartPose.m_171423_(
                parentPivotX - bone.pivot()[0],
                parentPivotY - bone.pivot()[1],
                bone.pivot()[2] - parentPivotZ,
                bone.rotation()[0] * 0.017453292f,
                -bone.rotation()[1] * 0.017453292f,
                -bone.rotation()[2] * 0.017453292f);
        // The child cube parts and child bones below are attached to this definition, so it has to
        // be created before either is added.
        PartDefinition definition = parentDefinition.m_171599_(bone.name(), cubes, pose);

        // Repeats the filter so the deferred cubes follow the same pass rule as the direct ones.
        // The list is empty whenever the first check failed.
        if (shouldIncludeBoneCubes(bone.name(), cubePass)) {
            for (int i = 0; i < transformedCubes.size(); i++) {
                addTransformedCube(definition, bone, transformedCubes.get(i), i, cubePass, skinModel);
            }
        }

        // Recurses depth-first. Children appear in the order they were listed in the geometry.
        for (BoneData child : childrenByParent.getOrDefault(bone.name(), List.of())) {
            addBone(definition, child, bone, childrenByParent, cubePass, skinModel);
        }
    }

    /**
     * Splits cubes by owner: the skin pass keeps only cubes of bones that normalize to rightArm or
     * leftArm, and the extra pass keeps all others. Together the two passes cover every cube
     * exactly once.
     */
    private static boolean shouldIncludeBoneCubes(String boneName, CubePass cubePass) {
        boolean skinArmBone = isSkinArmBone(boneName);
        return switch (cubePass) {
            case SKIN_ARMS -> skinArmBone;
            case EXTRA_GEO -> !skinArmBone;
        };
    }

    private static boolean isSkinArmBone(String boneName) {
        String normalized = normalizeBone(boneName);
        return "rightArm".equals(normalized) || "leftArm".equals(normalized);
    }

    /**
     * Each arm cube becomes two boxes: the base arm and a sleeve slightly inflated around it,
     * using the left or right vanilla skin offsets. A bone with any other name adds nothing.
     */
    private static void addSkinArmCubes(CubeListBuilder builder,
                                        CubeData cube,
                                        String boneName,
                                        float[] pivot,
                                        SkinModel skinModel) {
        String normalizedBoneName = normalizeBone(boneName);
        if ("rightArm".equals(normalizedBoneName)) {
            addSkinArmCube(builder, cube, pivot, skinModel, normalizedBoneName,
                    VANILLA_RIGHT_ARM_U, VANILLA_RIGHT_ARM_V, 0.0f);
            addSkinArmCube(builder, cube, pivot, skinModel, normalizedBoneName,
                    VANILLA_RIGHT_SLEEVE_U, VANILLA_RIGHT_SLEEVE_V, VANILLA_SLEEVE_INFLATE);
        } else if ("leftArm".equals(normalizedBoneName)) {
            addSkinArmCube(builder, cube, pivot, skinModel, normalizedBoneName,
                    VANILLA_LEFT_ARM_U, VANILLA_LEFT_ARM_V, 0.0f);
            addSkinArmCube(builder, cube, pivot, skinModel, normalizedBoneName,
                    VANILLA_LEFT_SLEEVE_U, VANILLA_LEFT_SLEEVE_V, VANILLA_SLEEVE_INFLATE);
        }
    }

    /**
     * The vanilla UV offset is set before the box is added, so the box reads the matching region
     * of the 64×64 player skin.
     */
    private static void addSkinArmCube(CubeListBuilder builder,
                                       CubeData cube,
                                       float[] pivot,
                                       SkinModel skinModel,
                                       String normalizedBoneName,
                                       int u,
                                       int v,
                                       float extraInflate) {
        SkinArmBox box = skinArmBox(cube, pivot, skinModel, normalizedBoneName, extraInflate);
        builder.m_171514_(u, v)
                .m_171488_(box.x(), box.y(), box.z(), box.width(), box.height(), box.depth(),
                        new CubeDeformation(box.inflate()));
    }

    /**
     * Converts a Bedrock cube to a box relative to the pivot using the same axis flips as addCube.
     * For slim skins it narrows the width by one pixel and shifts left-arm boxes by +1 in X.
     */
    private static SkinArmBox skinArmBox(CubeData cube,
                                         float[] pivot,
                                         SkinModel skinModel,
                                         String normalizedBoneName,
                                         float extraInflate) {
        float width = cube.size()[0];
        // Example: pivot X 5, origin X 4 and size 4 give x = 5 - 4 - 4 = -3. On a slim left arm
        // that becomes width 3 at x -2.
        float x = pivot[0] - cube.origin()[0] - cube.size()[0];
        // The width never goes below zero, so a cube that is one pixel wide or less collapses to
        // zero width on slim skins instead of turning negative.
        if (skinModel == SkinModel.SLIM) {
            width = Math.max(0.0f, width - 1.0f);
            if ("leftArm".equals(normalizedBoneName)) {
                x += 1.0f;
            }
        }
        return new SkinArmBox(
                x,
                pivot[1] - cube.origin()[1] - cube.size()[1],
                cube.origin()[2] - pivot[2],
                width,
                cube.size()[1],
                cube.size()[2],
                cube.inflate() + extraInflate);
    }

    /**
     * Mirrors X and Y about the pivot, so the box's far corner becomes its start. For example,
     * pivot Y 22, origin Y 12 and size 12 give y = -2. Z is only offset from the pivot.
     */
    private static void addCube(CubeListBuilder builder, CubeData cube, float[] pivot, int u, int v) {
        builder.m_171514_(u, v)
                .m_171488_(
                        pivot[0] - cube.origin()[0] - cube.size()[0],
                        pivot[1] - cube.origin()[1] - cube.size()[1],
                        cube.origin()[2] - pivot[2],
                        cube.size()[0], cube.size()[1], cube.size()[2],
                        new CubeDeformation(cube.inflate()));
    }

    /**
     * Wraps one cube in its own child part so the cube's rotation happens about its own pivot. Box
     * coordinates are computed relative to the cube pivot, and the part's pose moves that pivot
     * back to its place inside the bone.
     */
    private static void addTransformedCube(PartDefinition boneDefinition,
                                           BoneData bone,
                                           CubeData cube,
                                           int index,
                                           CubePass cubePass,
                                           SkinModel skinModel) {
        // A cube that has only a rotation, without a pivot, rotates about its bone's pivot and
        // gets a zero offset.
        float[] cubePivot = cube.hasPivot() ? cube.pivot() : bone.pivot();
        CubeListBuilder builder = CubeListBuilder.m_171558_();
        if (cubePass == CubePass.SKIN_ARMS) {
            addSkinArmCubes(builder, cube, bone.name(), cubePivot, skinModel);
        } else {
            addCube(builder, cube, cubePivot, cube.u(), cube.v());
        }
        // Fold cube pivot offset and its rotation around that pivot into a single
        // ModelPart transform to keep all geometry in the same model-local space.
        PartPose pose = PartPose.m_171423_(
                bone.pivot()[0] - cubePivot[0],
                bone.pivot()[1] - cubePivot[1],
                cubePivot[2] - bone.pivot()[2],
                cube.rotation()[0] * 0.017453292f,
                -cube.rotation()[1] * 0.017453292f,
                -cube.rotation()[2] * 0.017453292f);
        // Named "<bone>$cube<index>", where the index is the cube's position among this bone's
        // deferred cubes, so sibling names stay unique within a bone.
        boneDefinition.m_171599_(bone.name() + "$cube" + index, builder, pose);
    }

    /**
     * Walks the baked tree in the same order as the parsed hierarchy, fetching each child part by
     * its bone name. A bone reached twice keeps the last part fetched.
     */
    private static void collectParts(ModelPart parent,
                                     List<BoneData> children,
                                     Map<String, List<BoneData>> childrenByParent,
                                     Map<String, ModelPart> partsByName) {
        for (BoneData child : children) {
            ModelPart childPart = parent.m_171324_(child.name());
            partsByName.put(child.name(), childPart);
            collectParts(childPart, childrenByParent.getOrDefault(child.name(), List.of()),
                    childrenByParent, partsByName);
        }
    }

    /**
     * An exact name wins. Otherwise the first entry whose key normalizes to the requested name is
     * used, in the map's iteration order.
     */
    private static ModelPart findPart(Map<String, ModelPart> partsByName, String name) {
        ModelPart direct = partsByName.get(name);
        if (direct != null) {
            return direct;
        }
        for (var entry : partsByName.entrySet()) {
            if (name.equals(normalizeBone(entry.getKey()))) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns null for a missing element or a non-object element, so callers can test for one null
     * instead of doing type checks.
     */
    private static JsonObject objectOrNull(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static int intOrDefault(JsonObject object, String key, int fallback) {
        return object != null && object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static float floatOrDefault(JsonObject object, String key, float fallback) {
        return object != null && object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    /**
     * Fills up to three values from a JSON array, leaving unread slots at the fallback. For
     * example, [1, 2] with fallback NaN gives [1, 2, NaN], and hasPivot then reports no pivot.
     */
    private static float[] vec3(JsonElement element, float fallback) {
        float[] out = new float[]{fallback, fallback, fallback};
        if (element == null || !element.isJsonArray()) {
            return out;
        }
        JsonArray array = element.getAsJsonArray();
        // Extra array entries beyond the third are ignored.
        for (int i = 0; i < Math.min(3, array.size()); i++) {
            out[i] = array.get(i).getAsFloat();
        }
        return out;
    }

    /**
     * Accepts box UV as an [u, v] array, or per-face UV where only the north face's uv is read.
     * Anything else, including a missing value, yields [0, 0].
     */
    private static int[] uv(JsonElement element) {
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            int u = array.size() > 0 ? array.get(0).getAsInt() : 0;
            int v = array.size() > 1 ? array.get(1).getAsInt() : 0;
            return new int[]{u, v};
        }
        // In the per-face form only the north face supplies the offset. Other faces are not read.
        if (element != null && element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            JsonObject north = objectOrNull(object.get("north"));
            JsonArray northUv = north == null ? null : north.getAsJsonArray("uv");
            if (northUv != null) {
                int u = northUv.size() > 0 ? northUv.get(0).getAsInt() : 0;
                int v = northUv.size() > 1 ? northUv.get(1).getAsInt() : 0;
                return new int[]{u, v};
            }
        }
        return new int[]{0, 0};
    }

    /**
     * Selects which cubes a bake keeps: arm cubes for the skin rigs, everything else for the extra
     * rig.
     */
    private enum CubePass {
        SKIN_ARMS,
        EXTRA_GEO
    }

    /**
     * Picks between the full-width and the slim arm boxes in skinArmBox. Only the SKIN_ARMS pass
     * looks at it.
     */
    private enum SkinModel {
        DEFAULT,
        SLIM
    }

    /**
     * Parsed geometry: texture size plus bones in file order. The parent links are resolved later
     * in bakeRig.
     */
    private record GeometryData(int textureWidth, int textureHeight, List<BoneData> bones) {
    }

    /**
     * A parsed bone in pixel units with rotation in degrees. The parent is null for root bones.
     */
    private record BoneData(String name,
                            String parent,
                            float[] pivot,
                            float[] rotation,
                            List<CubeData> cubes) {
    }

    /**
     * A parsed cube in pixel units. The pivot holds NaN components when the JSON gave none.
     */
    private record CubeData(float[] origin,
                            float[] size,
                            float inflate,
                            float[] pivot,
                            float[] rotation,
                            int u,
                            int v) {
        /**
         * True only when all three pivot components were read from the JSON.
         */
        private boolean hasPivot() {
            return !Float.isNaN(pivot[0]) && !Float.isNaN(pivot[1]) && !Float.isNaN(pivot[2]);
        }

        /**
         * Any explicit pivot, even one equal to the bone's pivot, or any non-zero rotation puts
         * the cube into its own child part.
         */
        private boolean hasOwnTransform() {
            return hasPivot() || rotation[0] != 0.0f || rotation[1] != 0.0f || rotation[2] != 0.0f;
        }
    }

    /**
     * Box ready for the cube builder: a start corner relative to the pivot, a size, and a total
     * inflate.
     */
    private record SkinArmBox(float x,
                              float y,
                              float z,
                              float width,
                              float height,
                              float depth,
                              float inflate) {
    }

    /**
     * The three baked rigs shared by every player and every frame.
     */
    private record RigBundle(LoadedRig defaultSkinRig, LoadedRig slimSkinRig, LoadedRig extraRig) {
        /**
         * All three slots hold the same empty rig, which has no parts, so resets and offsets on it
         * do nothing.
         */
        private static RigBundle empty() {
            LoadedRig empty = LoadedRig.empty();
            return new RigBundle(empty, empty, empty);
        }

        /**
         * The slim rig is chosen only when the player's m_108564_() value equals "slim". Anything
         * else, or a null player, uses the default rig.
         */
        private LoadedRig skinRig(AbstractClientPlayer player) {
            return player != null && "slim".equals(player.m_108564_())
                    ? slimSkinRig
                    : defaultSkinRig;
        }

        /**
         * Resets every rig, not only the one being animated, so a rig chosen for an earlier player
         * never keeps a stale pose.
         */
        private void resetPose() {
            defaultSkinRig.resetPose();
            slimSkinRig.resetPose();
            extraRig.resetPose();
        }

        /**
         * Adds the offset to all three rigs, so a rig evaluated again without a reset in between
         * would gain it twice.
         */
        private void applyFirstPersonViewOffsetToRootParts() {
            defaultSkinRig.applyFirstPersonViewOffsetToRootParts();
            slimSkinRig.applyFirstPersonViewOffsetToRootParts();
            extraRig.applyFirstPersonViewOffsetToRootParts();
        }
    }

    /**
     * One baked rig: its root, both arm parts (null when absent), name and alias lookups, parent
     * links, arm ownership, root parts and the first-person Y offset.
     */
    private record LoadedRig(ModelPart root,
                             ModelPart rightArm,
                             ModelPart leftArm,
                             Map<String, ModelPart> partsByName,
                             Map<String, String> parentByName,
                             Map<String, HumanoidArm> armByBone,
                             List<ModelPart> rootParts,
                             float firstPersonYOffset) {

        /**
         * A bare 64×64 root with no children and null arms, so hasAnyArm is false and every lookup
         * misses.
         */
        private static LoadedRig empty() {
            ModelPart root = LayerDefinition.m_171565_(new MeshDefinition(), 64, 64).m_171564_();
            return new LoadedRig(root, null, null, Map.of(), Map.of(), Map.of(), List.of(), 0.0f);
        }

        /**
         * Tries the raw name and then its normalized alias, so "Right_Arm" finds the part
         * registered as "rightArm".
         */
        private ModelPart findBone(String name) {
            ModelPart direct = partsByName.get(name);
            if (direct != null) {
                return direct;
            }
            return partsByName.get(normalizeBone(name));
        }

        /**
         * Like findBone, but over arm ownership. It returns null for a bone with no arm ancestor.
         */
        private HumanoidArm armForBone(String name) {
            HumanoidArm direct = armByBone.get(name);
            if (direct != null) {
                return direct;
            }
            return armByBone.get(normalizeBone(name));
        }

        private boolean hasAnyArm() {
            return rightArm != null || leftArm != null;
        }

        /**
         * Applies the reset call to every part under root, discarding animation and offsets added
         * since the last reset, and restores the stored base pose that includes the arm flip.
         */
        private void resetPose() {
            root.m_171331_().forEach(ModelPart::m_233569_);
        }

        /**
         * Adds the Y shift and the forward Z nudge to the root parts only. Children inherit the
         * shift through the hierarchy.
         */
        private void applyFirstPersonViewOffsetToRootParts() {
            if (firstPersonYOffset == 0.0f) {
                // Even with no Y offset we still need to nudge forward.
            }
            for (ModelPart part : rootParts) {
                part.f_104201_ += firstPersonYOffset;
                part.f_104202_ += FIRST_PERSON_EXTRA_FORWARD_Z;
            }
        }

        /**
         * Computes the full matrix, from root to bone, for every parsed bone name, then adds
         * copies under normalized aliases. putIfAbsent keeps a real bone that already has the
         * normalized name.
         */
        private Map<String, Matrix4f> computeBoneMatrices() {
            Map<String, Matrix4f> matrices = new HashMap<>();
            for (String boneName : parentByName.keySet()) {
                computeBoneMatrix(boneName, matrices);
            }
            // Iterates a snapshot of the keys because aliases are added to the same map inside the
            // loop.
            for (String name : new ArrayList<>(matrices.keySet())) {
                String normalized = normalizeBone(name);
                if (!normalized.equals(name)) {
                    matrices.putIfAbsent(normalized, new Matrix4f(matrices.get(name)));
                }
            }
            return Map.copyOf(matrices);
        }

        /**
         * Memoized recursion: a bone's matrix is its parent's full matrix times its own local
         * matrix, and each result is cached so shared ancestors are computed once.
         */
        private Matrix4f computeBoneMatrix(String boneName, Map<String, Matrix4f> matrices) {
            Matrix4f cached = matrices.get(boneName);
            if (cached != null) {
                return cached;
            }
            ModelPart part = partsByName.get(boneName);
            if (part == null) {
                String normalized = normalizeBone(boneName);
                part = partsByName.get(normalized);
                if (part == null) {
                    // A parsed bone with no baked part, such as an orphan, maps to the identity
                    // instead of being left out.
                    Matrix4f identity = new Matrix4f();
                    matrices.put(boneName, identity);
                    return identity;
                }
            }

            // Reads the part's current fields, so the result reflects whatever pose the rig holds
            // at call time.
            Matrix4f local = modelPartLocalMatrix(part);
            String parent = parentByName.get(boneName);
            // A parent without a baked part is treated as the root. The parent matrix is copied
            // before mul so the cached parent entry is not modified.
            Matrix4f matrix = parent != null && partsByName.containsKey(parent)
                    ? new Matrix4f(computeBoneMatrix(parent, matrices)).mul(local)
                    : local;
            matrices.put(boneName, matrix);
            return matrix;
        }
    }
}
