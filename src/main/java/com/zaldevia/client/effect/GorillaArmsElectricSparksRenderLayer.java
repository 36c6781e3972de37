/*
 * Draws short-lived lightning bolts around a player's arms, both as a render layer on the player
 * model and for a single first-person arm. Both paths first check shouldRender. They then share
 * one SparkState per entity id in the static STATES map, which tickedState advances at most once
 * per game time value, so drawing twice in one tick never ages sparks twice. Each tick ages the
 * sparks, drops those that reach SPARK_LIFETIME_TICKS and refills an emptied arm with a fresh
 * batch. Rendering fades each spark by its age plus the partial tick and draws every bolt as a
 * wide glow box under a narrow core box.
 */
package com.zaldevia.client.effect;

import com.zaldevia.client.GorillaArmsClientState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.threetag.palladium.client.renderer.PalladiumRenderTypes;
import net.threetag.palladium.util.RenderUtil;

public final class GorillaArmsElectricSparksRenderLayer<T extends AbstractClientPlayer, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    /**
     * Values of the er_ga_state score for which sparks are shown; any other value hides them.
     */
    private static final int STATE_ACTIVE = 2;
    private static final int STATE_GRABBING = 3;
    /**
     * The er_ga_aug score must equal this for sparks to appear.
     */
    private static final int ELECTRIC_AUGMENT = 2;
    /**
     * Ticks a spark lives; it is also the divisor of the fade, so alpha drops by 0.2 per tick.
     */
    private static final int SPARK_LIFETIME_TICKS = 5;
    /**
     * Number of sparks added to an arm's list each time that list is empty.
     */
    private static final int SPARKS_PER_ARM = 9;
    private static final float SPAWN_FREQUENCY = 1.0F;
    /**
     * Applied after the arm transform so the spark coordinates below are in units of 1/16; a spark
     * x of 4.1 becomes 0.25625.
     */
    private static final float MODEL_PIXEL_SCALE = 0.0625F;
    /**
     * Box widths in the scaled pixel units; the glow is drawn wider and fainter than the core it
     * surrounds.
     */
    private static final float CORE_THICKNESS = 0.34F;
    private static final float GLOW_THICKNESS = 0.74F;
    private static final Color CORE_COLOR = new Color(0x2F8CFF);
    private static final Color GLOW_COLOR = new Color(0xB7EAFF);
    /**
     * Per-entity spark state keyed by m_19879_ and shared by the model layer and the first-person
     * path; entries are removed whenever a render call finds the effect off, so reactivation
     * starts from an empty state.
     */
    private static final Map<Integer, SparkState> STATES = new ConcurrentHashMap<>();

    public GorillaArmsElectricSparksRenderLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /**
     * Drops the entity's state and draws nothing unless m_20145_ is false and shouldRender passes;
     * otherwise it ticks the shared state once and draws the left list on f_102812_ and the right
     * list on f_102811_ of the parent model.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (entity.m_20145_() || !shouldRender(entity)) {
            STATES.remove(entity.m_19879_());
            return;
        }

        SparkState state = tickedState(entity);
        // Both arms draw into one consumer of the LASER render type.
        VertexConsumer consumer = buffer.m_6299_(PalladiumRenderTypes.LASER);
        M model = this.m_117386_();
        renderArmSparks(poseStack, consumer, model.f_102812_, state.leftArmSparks, partialTick);
        renderArmSparks(poseStack, consumer, model.f_102811_, state.rightArmSparks, partialTick);
    }

    /**
     * Uses the same gating as the layer plus null checks, but draws only the list chosen by
     * armSide onto the given armPart; a null player leaves STATES untouched because there is no id
     * to remove.
     */
    public static void renderFirstPersonArm(AbstractClientPlayer player, HumanoidArm armSide, ModelPart armPart, PoseStack poseStack, MultiBufferSource buffer, float partialTick) {
        if (player == null || armSide == null || armPart == null || player.m_20145_() || !shouldRender(player)) {
            if (player != null) {
                STATES.remove(player.m_19879_());
            }
            return;
        }

        SparkState state = tickedState(player);
        VertexConsumer consumer = buffer.m_6299_(PalladiumRenderTypes.LASER);
        renderArmSparks(poseStack, consumer, armPart, state.sparksFor(armSide), partialTick);
    }

    /**
     * True only when hasVisibleGorilla holds, er_ga_state is active or grabbing, er_ga_aug equals
     * ELECTRIC_AUGMENT and er_ga_aug_cd is zero or below; for example state 3, aug 2 and cooldown
     * 4 give false.
     */
    private static boolean shouldRender(AbstractClientPlayer player) {
        if (!GorillaArmsClientState.hasVisibleGorilla(player)) {
            return false;
        }

        int state = GorillaArmsClientState.getScore(player, "er_ga_state");
        return (state == STATE_ACTIVE || state == STATE_GRABBING)
                && GorillaArmsClientState.getScore(player, "er_ga_aug") == ELECTRIC_AUGMENT
                && GorillaArmsClientState.getScore(player, "er_ga_aug_cd") <= 0;
    }

    private static SparkState tickedState(AbstractClientPlayer player) {
        // lastTick starts at Long.MIN_VALUE, so a new state always ticks on first use and gets its
        // first batch.
        SparkState state = STATES.computeIfAbsent(player.m_19879_(), ignored -> new SparkState());
        long gameTime = player.m_9236_().m_46467_();
        // Skips the tick when this game time was already handled, so the layer, the first-person
        // path and repeated frames within one tick all see the same ages.
        if (state.lastTick != gameTime) {
            state.tick(player.m_217043_(), gameTime);
        }

        return state;
    }

    private static void renderArmSparks(PoseStack poseStack, VertexConsumer consumer, ModelPart arm, List<Spark> sparks, float partialTick) {
        // Empty lists return before any pose work.
        if (sparks.isEmpty()) {
            return;
        }

        poseStack.m_85836_();
        arm.m_104299_(poseStack);
        // Scaling comes after the arm part's m_104299_ call, so spark points are measured in the
        // arm's 1/16 units.
        poseStack.m_85841_(MODEL_PIXEL_SCALE, MODEL_PIXEL_SCALE, MODEL_PIXEL_SCALE);
        for (Spark spark : sparks) {
            // Fades from 1 to 0 over the lifetime: age 2 at partial tick 0.5 gives 1 - 2.5/5 =
            // 0.5, while age 4 at partial tick 1.0 gives 0 and is skipped below.
            float alpha = 1.0F - Math.min(1.0F, Math.max(0.0F, (spark.age + partialTick) / SPARK_LIFETIME_TICKS));
            if (alpha <= 0.01F) {
                continue;
            }

            // Each spark draws two bolts from the same start, one to end and one to branch.
            renderLightning(poseStack, consumer, spark.start, spark.end, alpha);
            renderLightning(poseStack, consumer, spark.start, spark.branch, alpha);
        }
        poseStack.m_85849_();
    }

    /**
     * Draws one bolt as two nested boxes from start to end inside its own pose bracketed by
     * m_85836_ and m_85849_.
     */
    private static void renderLightning(PoseStack poseStack, VertexConsumer consumer, Vec3 start, Vec3 end, float alpha) {
        double length = start.m_82554_(end);
        // Start and end points that nearly coincide are skipped rather than drawn as a near-zero
        // box.
        if (length <= 0.001D) {
            return;
        }

        poseStack.m_85836_();
        poseStack.m_85837_(start.f_82479_, start.f_82480_, start.f_82481_);
        RenderUtil.faceVec(poseStack, start, end);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        // The glow is drawn first, wider and at 0.45 of alpha, then the core at full alpha over
        // it.
        renderSegmentBox(poseStack, consumer, length, GLOW_THICKNESS, GLOW_COLOR, 0.45F * alpha);
        renderSegmentBox(poseStack, consumer, length, CORE_THICKNESS, CORE_COLOR, alpha);
        poseStack.m_85849_();
    }

    private static void renderSegmentBox(PoseStack poseStack, VertexConsumer consumer, double length, float thickness, Color color, float alpha) {
        // The box is centred on x and z and runs from 0 to length along y; a thickness of 0.34
        // gives half 0.17, so x and z span -0.17 to 0.17.
        double half = thickness * 0.5D;
        AABB box = new AABB(-half, 0.0D, -half, half, length, half);
        // Full-bright packed light
        RenderUtil.renderFilledBox(
                poseStack,
                consumer,
                box,
                color.getRed() / 255.0F,
                color.getGreen() / 255.0F,
                color.getBlue() / 255.0F,
                alpha,
                15728880
        );
    }

    /**
     * end and branch are picked independently around the same start, so the two bolts fork from
     * one point.
     */
    private static Spark createSpark(RandomSource random) {
        Vec3 start = randomArmPoint(random);
        Vec3 end = randomNearbyPoint(start, random);
        Vec3 branch = randomNearbyPoint(start, random);
        return new Spark(start, end, branch);
    }

    /**
     * Start points fall within ±4.10 on x and z and from -2.60 to 13.20 on y, in arm pixel units.
     */
    private static Vec3 randomArmPoint(RandomSource random) {
        return new Vec3(
                randomBetween(random, -4.10D, 4.10D),
                randomBetween(random, -2.60D, 13.20D),
                randomBetween(random, -4.10D, 4.10D)
        );
    }

    /**
     * Offsets start by up to ±3.20 on x and z and ±4.40 on y, then clamps to a box slightly larger
     * than the start region; start x 4.0 with offset 3.2 gives 7.2, which is clamped to 4.60.
     */
    private static Vec3 randomNearbyPoint(Vec3 start, RandomSource random) {
        return new Vec3(
                clamp(start.f_82479_ + randomBetween(random, -3.20D, 3.20D), -4.60D, 4.60D),
                clamp(start.f_82480_ + randomBetween(random, -4.40D, 4.40D), -3.00D, 13.80D),
                clamp(start.f_82481_ + randomBetween(random, -3.20D, 3.20D), -4.60D, 4.60D)
        );
    }

    private static double randomBetween(RandomSource random, double min, double max) {
        // Maps the value from m_188500_ linearly onto min..max; 0.25 with -4.10..4.10 gives -2.05.
        return min + (max - min) * random.m_188500_();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * One spark in model pixel units; age counts handled ticks and is the only mutable field.
     */
    private static final class Spark {
        private final Vec3 start;
        private final Vec3 end;
        private final Vec3 branch;
        private int age;

        private Spark(Vec3 start, Vec3 end, Vec3 branch) {
            this.start = start;
            this.end = end;
            this.branch = branch;
        }
    }

    /**
     * Holds the spark lists for each arm plus the game time of the last tick, which tickedState
     * compares to skip repeats.
     */
    private static final class SparkState {
        private final List<Spark> leftArmSparks = new ArrayList<>();
        private final List<Spark> rightArmSparks = new ArrayList<>();
        private long lastTick = Long.MIN_VALUE;

        /**
         * Ages and prunes first, then refills only the lists that end up empty; a batch made at
         * time t reaches age 5 at t+5, is removed, and the emptied list gets a new batch in that
         * same tick. Left is handled before right, so random values are drawn in that order.
         */
        private void tick(RandomSource random, long gameTime) {
            this.lastTick = gameTime;
            tickSparks(this.leftArmSparks);
            tickSparks(this.rightArmSparks);

            if (this.leftArmSparks.isEmpty() && random.m_188501_() <= SPAWN_FREQUENCY) {
                fillSparks(this.leftArmSparks, random);
            }
            if (this.rightArmSparks.isEmpty() && random.m_188501_() <= SPAWN_FREQUENCY) {
                fillSparks(this.rightArmSparks, random);
            }
        }

        /**
         * The age is incremented before the test, so a spark is removed on the tick its age
         * reaches SPARK_LIFETIME_TICKS and the renderer never sees an age above 4; removal goes
         * through the iterator so the loop stays valid.
         */
        private static void tickSparks(List<Spark> sparks) {
            Iterator<Spark> iterator = sparks.iterator();
            while (iterator.hasNext()) {
                Spark spark = iterator.next();
                spark.age++;
                if (spark.age >= SPARK_LIFETIME_TICKS) {
                    iterator.remove();
                }
            }
        }

        private static void fillSparks(List<Spark> sparks, RandomSource random) {
            for (int index = 0; index < SPARKS_PER_ARM; index++) {
                sparks.add(createSpark(random));
            }
        }

        /**
         * Any value other than LEFT selects the right list.
         */
        private List<Spark> sparksFor(HumanoidArm arm) {
            return arm == HumanoidArm.LEFT ? this.leftArmSparks : this.rightArmSparks;
        }
    }
}
