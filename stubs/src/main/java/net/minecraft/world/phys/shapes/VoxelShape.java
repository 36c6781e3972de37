// Stand-in for the host's net.minecraft.world.phys.shapes.VoxelShape, not the real class.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A union of boxes in block-local coordinates. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes)); }

    public boolean m_83281_() { return boxes.isEmpty(); }
    public List<AABB> m_83299_() { return boxes; }
    public AABB m_83215_() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.m_82367_(o);
        return b;
    }
    public double m_83288_(Direction.Axis a) { return boxes.isEmpty() ? Double.POSITIVE_INFINITY : m_83215_().m_82340_(a); }
    public double m_83297_(Direction.Axis a) { return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : m_83215_().m_82374_(a); }
    public VoxelShape m_83216_(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) out.add(b.m_82386_(x, y, z));
        return new VoxelShape(out);
    }
    public void m_83286_(Shapes.DoubleLineConsumer out) {
        for (AABB b : boxes) {
            double[] xs = {b.f_82288_, b.f_82291_}, ys = {b.f_82289_, b.f_82292_}, zs = {b.f_82290_, b.f_82293_};
            for (double y : ys) for (double z : zs) out.m_83161_(xs[0], y, z, xs[1], y, z);
            for (double x : xs) for (double z : zs) out.m_83161_(x, ys[0], z, x, ys[1], z);
            for (double x : xs) for (double y : ys) out.m_83161_(x, y, zs[0], x, y, zs[1]);
        }
    }
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 d = to.m_82546_(from);
        if (d.m_82556_() < 1.0E-7D) return null;
        double bestT = Double.MAX_VALUE; Direction bestFace = null;
        for (AABB b : boxes) {
            AABB w = b.m_82338_(pos);
            Direction[] face = new Direction[1];
            java.util.Optional<Vec3> hit = w.m_82371_(from, to);
            if (hit.isPresent()) {
                double t = hit.get().m_82557_(from);
                if (t < bestT) {
                    bestT = t;
                    // The face is the direction nearest the hit's offset from the box centre over
                    // the box size; the game takes the plane the ray crossed.
                    bestFace = Direction.m_122366_(hit.get().m_82546_(w.m_82399_()).m_82559_(new Vec3(1 / Math.max(w.m_82362_(), 1e-6), 1 / Math.max(w.m_82376_(), 1e-6), 1 / Math.max(w.m_82385_(), 1e-6))));
                }
            }
        }
        if (bestFace == null) return null;
        Vec3 at = from.m_82549_(d.m_82541_().m_82490_(Math.sqrt(bestT)));
        boolean inside = false;
        // A start inside a box only sets the flag; the game instead reports a hit just past the
        // start, facing against the ray.
        for (AABB b : boxes) if (b.m_82338_(pos).m_82390_(from)) inside = true;
        return new BlockHitResult(at, bestFace, pos, inside);
    }
}
