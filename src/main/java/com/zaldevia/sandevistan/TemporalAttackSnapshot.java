/*
 * Builds immutable hit volumes for timed attacks and tests whether an entity lies inside them.
 * meleeArc makes a capped cone with a vertical limit, and lineSegment makes a tube along a
 * segment. contains runs the arc-only vertical test, then a forward-extent test, then the arc-only
 * cone test, and finally a distance-to-segment test that both shapes share. sortKey orders
 * candidates by their clamped forward distance, and broadPhaseBounds gives a padded box for
 * pre-filtering.
 */
package com.zaldevia.sandevistan;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TemporalAttackSnapshot {
    public enum Shape {
        MELEE_ARC,
        LINE_SEGMENT
    }

    /**
     * Serves two purposes: as the threshold on m_82556_ below which a direction falls back to +Z,
     * and as the minimum offset from start before the cone test applies.
     */
    private static final double MIN_DIRECTION_EPSILON = 1.0E-6D;

    private final Shape shape;
    private final Vec3 start;
    private final Vec3 direction;
    private final Vec3 end;
    private final double range;
    private final double radius;
    private final double halfHeight;
    /**
     * A candidate whose unit offset scores below this against direction is outside the cone;
     * lineSegment stores -1, which would accept every direction.
     */
    private final double coneCosHalfAngle;
    /**
     * The start-to-end box padded by shape size plus 1.5; contains itself never reads it.
     */
    private final AABB broadPhaseBounds;

    private TemporalAttackSnapshot(Shape shape,
                                   Vec3 start,
                                   Vec3 direction,
                                   Vec3 end,
                                   double range,
                                   double radius,
                                   double halfHeight,
                                   double coneCosHalfAngle,
                                   AABB broadPhaseBounds) {
        this.shape = shape;
        this.start = start;
        this.direction = direction;
        this.end = end;
        this.range = range;
        this.radius = radius;
        this.halfHeight = halfHeight;
        this.coneCosHalfAngle = coneCosHalfAngle;
        this.broadPhaseBounds = broadPhaseBounds;
    }

    public static TemporalAttackSnapshot meleeArc(Vec3 origin,
                                                  Vec3 rawDirection,
                                                  double range,
                                                  double radius,
                                                  double halfHeight,
                                                  double halfAngleDegrees) {
        Vec3 direction = normalizeOrDefault(rawDirection);
        // End is origin plus the unit direction times the range floored at 0; range 3 along +Z
        // from the world origin gives (0,0,3).
        Vec3 end = origin.m_82549_(direction.m_82490_(Math.max(0.0D, range)));
        // Horizontal pad is radius+1.5 and vertical pad is halfHeight+1.5, so the player constants
        // give 2.45 and 2.65.
        AABB bounds = new AABB(origin, end)
                .m_82377_(radius + 1.5D, halfHeight + 1.5D, radius + 1.5D);
        // 72.5 degrees gives about 0.3007 and 80 degrees about 0.1736.
        double coneCosHalfAngle = Math.cos(Math.toRadians(halfAngleDegrees));
        return new TemporalAttackSnapshot(
                Shape.MELEE_ARC,
                origin,
                direction,
                end,
                Math.max(0.0D, range),
                Math.max(0.0D, radius),
                Math.max(0.0D, halfHeight),
                coneCosHalfAngle,
                bounds);
    }

    /**
     * Direction and range both come from end minus start, so when start equals end the range is 0
     * and the direction defaults to +Z. MAX_VALUE half height and the -1 cone value fill fields
     * that the line tests skip.
     */
    public static TemporalAttackSnapshot lineSegment(Vec3 start, Vec3 end, double radius) {
        Vec3 delta = end.m_82546_(start);
        Vec3 direction = normalizeOrDefault(delta);
        double range = delta.m_82553_();
        // Pads every axis equally by radius+1.5, since the tube has no separate vertical size.
        AABB bounds = new AABB(start, end).m_82400_(radius + 1.5D);
        return new TemporalAttackSnapshot(
                Shape.LINE_SEGMENT,
                start,
                direction,
                end,
                range,
                Math.max(0.0D, radius),
                Double.MAX_VALUE,
                -1.0D,
                bounds);
    }

    public Shape shape() {
        return shape;
    }

    public Vec3 start() {
        return start;
    }

    public Vec3 direction() {
        return direction;
    }

    public Vec3 end() {
        return end;
    }

    public double range() {
        return range;
    }

    public double radius() {
        return radius;
    }

    public AABB broadPhaseBounds() {
        return broadPhaseBounds;
    }

    public boolean contains(LivingEntity entity) {
        Vec3 center = entity.m_20191_().m_82399_();
        // The candidate size is half of m_20205_ and half of m_20206_, each floored at 0.3; an
        // m_20205_ of 0.6 gives 0.3, and 1.4 gives 0.7.
        double candidateRadius = Math.max(0.3D, entity.m_20205_() * 0.5D);
        double candidateHalfHeight = Math.max(0.3D, entity.m_20206_() * 0.5D);
        return contains(center, candidateRadius, candidateHalfHeight);
    }

    public boolean contains(Vec3 center, double candidateRadius, double candidateHalfHeight) {
        Vec3 delta = center.m_82546_(start);
        // The vertical band applies only to arcs: with the player's 1.15 and a candidate half
        // height of 0.9, a center up to 2.05 above or below start passes.
        double verticalAllowance = shape == Shape.LINE_SEGMENT ? Double.MAX_VALUE : halfHeight + candidateHalfHeight;
        if (shape == Shape.MELEE_ARC && Math.abs(delta.f_82480_) > verticalAllowance) {
            return false;
        }

        double forward = delta.m_82526_(direction);
        // Rejects centers outside the start-to-end extent widened by the candidate radius; range 3
        // with a candidate radius of 0.3 accepts forward values from -0.3 to 3.3.
        if (forward < -candidateRadius || forward > range + candidateRadius) {
            return false;
        }

        if (shape == Shape.MELEE_ARC) {
            double deltaLength = delta.m_82553_();
            // Centers within epsilon of start skip the cone test, because their offset is too
            // short to scale to unit length.
            if (deltaLength > MIN_DIRECTION_EPSILON) {
                double dot = direction.m_82526_(delta.m_82490_(1.0D / deltaLength));
                if (dot < coneCosHalfAngle) {
                    return false;
                }
            }
        }

        // The nearest point on the segment uses forward clamped to 0..range. With radius 0.95 and
        // a candidate radius of 0.3, the squared distance must not exceed 1.25 squared, which is
        // 1.5625.
        Vec3 closestPoint = start.m_82549_(direction.m_82490_(clamp(forward, 0.0D, range)));
        double allowedRadius = radius + candidateRadius;
        return closestPoint.m_82557_(center) <= allowedRadius * allowedRadius;
    }

    /**
     * Entities behind start all get 0 and those past end all get range, so ties are possible at
     * both ends.
     */
    public double sortKey(LivingEntity entity) {
        Vec3 center = entity.m_20191_().m_82399_();
        double forward = center.m_82546_(start).m_82526_(direction);
        return clamp(forward, 0.0D, range);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static Vec3 normalizeOrDefault(Vec3 raw) {
        // Null or near-zero input yields the +Z unit vector, so direction is never a zero vector.
        if (raw == null || raw.m_82556_() <= MIN_DIRECTION_EPSILON) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        return raw.m_82541_();
    }
}
