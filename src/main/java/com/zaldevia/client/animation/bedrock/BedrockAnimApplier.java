/*
 * Turns the active clip stored in BedrockAnimClientState for a player into additive pose changes
 * on PlayerModel parts. Each entry point looks up the clip's BedrockAnimation in
 * BedrockAnimationManager. It then converts the ticks since the clip started into clip-local
 * seconds, samples each bone track with BedrockAnimationSampler and adds the result to the
 * matching ModelPart. Bone names are folded into a small set of canonical names before lookup.
 * Because the sampled values are added to whatever the part already holds, applying the same frame
 * twice to one pose doubles the offset.
 */
package com.zaldevia.client.animation.bedrock;

import com.zaldevia.animation.bedrock.BedrockAnimation;
import com.zaldevia.animation.bedrock.BedrockAnimationManager;
import com.zaldevia.animation.bedrock.BedrockAnimationSampler;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;

/**
 * 在渲染 layer 中调用：根据客户端是否播放动画，对 {@link PlayerModel} 的可见骨骼应用时间轴变换。
 */
public final class BedrockAnimApplier {

    private static final double TICKS_PER_SECOND = 20.0;
    /**
     * Scratch buffers that BedrockAnimationSampler.sample writes into. They are static, so calls
     * to applyTrackToPart must not run on two threads at once or they overwrite each other's
     * samples.
     */
    private static final double[] OUT_POSITION = new double[3];
    private static final double[] OUT_ROTATION = new double[3];

    private BedrockAnimApplier() {
    }

    /**
     * True whenever a clip entry exists, even if its animation id is not loaded;
     * hasResolvedBedrockAnimation also requires the animation to be found.
     */
    public static boolean isPlaying(AbstractClientPlayer player) {
        return BedrockAnimClientState.get(player).isPresent();
    }

    public static boolean hasResolvedBedrockAnimation(AbstractClientPlayer player) {
        return resolveActiveAnimation(player) != null;
    }

    /**
     * Clip time is the ticks since startTick plus the partial tick, divided by 20 and scaled by
     * speed, with speed floored at 0.01. Example: start 100, world 130, partial 0.5 and speed 2
     * give 30.5 / 20 * 2 = 3.05 s. With a 2 s clip that wraps to 1.05 when looping, or clamps to
     * 2.0 otherwise.
     */
    private static double computeTimeSeconds(AbstractClientPlayer player, float partialTick) {
        Optional<BedrockAnimClientState.ActiveClip> active = BedrockAnimClientState.get(player);
        if (active.isEmpty()) {
            return 0.0;
        }
        BedrockAnimClientState.ActiveClip clip = active.get();
        long worldTime = currentWorldTick();
        double tickInClip = worldTime - clip.startTick() + Math.max(0.0F, partialTick);
        // A start tick later than the current tick would give a negative time, so it is clamped to
        // the clip's first frame.
        if (tickInClip < 0.0) {
            tickInClip = 0.0;
        }
        double seconds = (tickInClip / TICKS_PER_SECOND) * Math.max(0.01, clip.speed());
        BedrockAnimation anim = BedrockAnimationManager.INSTANCE.get(clip.animationId()).orElse(null);
        // When the animation is unknown, the raw seconds are returned without wrapping or
        // clamping.
        if (anim == null) {
            return seconds;
        }
        // The floor on the length keeps the modulo away from a zero divisor, so a zero-length clip
        // loops over 0.001 s.
        double len = Math.max(0.001, anim.lengthSeconds());
        // Either the synced loop flag or the animation's own explicit loop setting makes the time
        // wrap.
        if (clip.loop() || anim.loopExplicit()) {
            return seconds % len;
        }
        return Math.min(seconds, len);
    }

    private static long currentWorldTick() {
        Minecraft mc = Minecraft.m_91087_();
        // Yields 0 while f_91073_ is null, so any clip with a positive startTick is then held at
        // time 0 by the clamp above.
        return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
    }

    private static BedrockAnimation resolveActiveAnimation(AbstractClientPlayer player) {
        return BedrockAnimClientState.get(player)
            .flatMap(c -> BedrockAnimationManager.INSTANCE.get(c.animationId()))
            .orElse(null);
    }

    /**
     * Position samples are added unchanged, and rotation samples are multiplied by π/180 (degrees
     * to radians). For example, a sampled rotation of 90 adds about 1.571.
     */
    private static void applyTrackToPart(ModelPart part, BedrockAnimation.BoneTrack track, double t) {
        BedrockAnimationSampler.sample(track.position(), t, OUT_POSITION);
        part.f_104200_ += (float) OUT_POSITION[0];
        part.f_104201_ += (float) OUT_POSITION[1];
        part.f_104202_ += (float) OUT_POSITION[2];

        BedrockAnimationSampler.sample(track.rotation(), t, OUT_ROTATION);
        part.f_104203_ += (float) OUT_ROTATION[0] * ((float) Math.PI / 180F);
        part.f_104204_ += (float) OUT_ROTATION[1] * ((float) Math.PI / 180F);
        part.f_104205_ += (float) OUT_ROTATION[2] * ((float) Math.PI / 180F);
    }

    /**
     * Maps a bone name to one of seven PlayerModel parts via normalizeBone. Unrecognised names
     * yield null, and the caller skips their tracks.
     */
    private static ModelPart resolvePart(PlayerModel<?> model, String boneName) {
        if (boneName == null) {
            return null;
        }
        String b = normalizeBone(boneName);
        return switch (b) {
            case "head" -> model.f_102808_;
            case "hat" -> model.f_102809_;
            case "body" -> model.f_102810_;
            case "rightArm" -> model.f_102811_;
            case "leftArm" -> model.f_102812_;
            case "rightLeg" -> model.f_102813_;
            case "leftLeg" -> model.f_102814_;
            default -> null;
        };
    }

    /**
     * Lower-casing with Locale.ROOT makes "Right_Arm" and "RIGHTARM" both become "rightArm". Names
     * outside the alias table come back lower-cased, which is why a camel-case "rightArm" input
     * still resolves through "rightarm".
     */
    private static String normalizeBone(String raw) {
        String n = raw.toLowerCase(Locale.ROOT);
        return switch (n) {
            case "head" -> "head";
            case "hat", "helmet" -> "hat";
            case "body", "torso", "chest" -> "body";
            case "right_arm", "rightarm" -> "rightArm";
            case "left_arm", "leftarm" -> "leftArm";
            case "right_leg", "rightleg" -> "rightLeg";
            case "left_leg", "leftleg" -> "leftLeg";
            default -> n;
        };
    }

    private enum ArmKind {
        NONE,
        LEFT,
        RIGHT
    }

    /**
     * Uses the same aliases as resolvePart, so "left_arm", "LeftArm" and "LEFTARM" all classify as
     * LEFT.
     */
    private static ArmKind classifyArmBone(String raw) {
        String n = normalizeBone(raw);
        if ("leftArm".equals(n)) {
            return ArmKind.LEFT;
        }
        if ("rightArm".equals(n)) {
            return ArmKind.RIGHT;
        }
        return ArmKind.NONE;
    }

    /**
     * 第三人称整身：对各骨骼叠加动画采样值，再把结果复制到袖子、裤子、外套与帽子层。
     */
    public static void applyToFullModel(AbstractClientPlayer player, PlayerModel<?> model, float partialTick) {
        if (player == null || model == null) {
            return;
        }
        // With no clip, or a clip whose animation is not loaded, the model is left untouched.
        BedrockAnimation anim = resolveActiveAnimation(player);
        if (anim == null) {
            return;
        }
        double t = computeTimeSeconds(player, partialTick);
        for (Map.Entry<String, BedrockAnimation.BoneTrack> e : anim.bones().entrySet()) {
            ModelPart part = resolvePart(model, e.getKey());
            if (part == null) {
                continue;
            }
            applyTrackToPart(part, e.getValue(), t);
        }
        // These copies run after every track has been applied, so the overlay parts pick up the
        // animated values. Any track aimed at "hat" is overwritten on the last line by the head's
        // values.
        model.f_103374_.m_104315_(model.f_102812_);
        model.f_103375_.m_104315_(model.f_102811_);
        model.f_103376_.m_104315_(model.f_102814_);
        model.f_103377_.m_104315_(model.f_102813_);
        model.f_103378_.m_104315_(model.f_102810_);
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /**
     * 第一人称手臂：仅对动画中与 {@code armPart} 同侧的左（leftArm / left_arm）或右（rightArm / right_arm）
     * 手臂骨骼应用轨道，位置与旋转均以 {@code +=} 叠加到当前值上。
     */
    public static void applyToFirstPersonArm(AbstractClientPlayer player, ModelPart armPart, float partialTick) {
        if (player == null || armPart == null) {
            return;
        }
        // 测试骨架替换原版手臂时不在此处应用动画。
        if (FirstPersonTestGeoRig.shouldReplaceVanillaArms(player)) {
            return;
        }
        BedrockAnimation anim = resolveActiveAnimation(player);
        if (anim == null) {
            return;
        }
        // 由 armPart 的 x 坐标判断左右手，只应用对应侧的骨骼轨道。
        final boolean modelRightArm = armPart.f_104200_ < 0.0F;
        final HumanoidArm side = modelRightArm ? HumanoidArm.RIGHT : HumanoidArm.LEFT;

        double t = computeTimeSeconds(player, partialTick);
        for (Map.Entry<String, BedrockAnimation.BoneTrack> e : anim.bones().entrySet()) {
            ArmKind kind = classifyArmBone(e.getKey());
            if (kind == ArmKind.NONE) {
                continue;
            }
            // Tracks for the opposite arm are skipped, so a clip that animates both arms adds only
            // the matching side's track to this part.
            if ((kind == ArmKind.LEFT && side != HumanoidArm.LEFT)
                || (kind == ArmKind.RIGHT && side != HumanoidArm.RIGHT)) {
                continue;
            }
            applyTrackToPart(armPart, e.getValue(), t);
        }
    }
}
