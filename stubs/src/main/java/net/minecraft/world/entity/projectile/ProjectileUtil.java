// Stand-in for the host's net.minecraft.world.entity.projectile.ProjectileUtil, not the real class.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() { }

    @Nullable
    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter) {
        return nearest(level, projectile, from, to, box, filter, 0.3F, Double.MAX_VALUE);
    }

    /**
     * The game grows each box by the entity's pick radius and passes over the shooter's own mount
     * unless nothing else is hit; neither happens here.
     */
    @Nullable
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistSqr) {
        return nearest(shooter.m_9236_(), shooter, from, to, box, filter, 0.0F, maxDistSqr);
    }

    @Nullable
    private static EntityHitResult nearest(Level level, Entity self, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, float inflate, double maxDistSqr) {
        double best = maxDistSqr;
        Entity hit = null;
        Vec3 where = null;
        for (Entity entity : level.m_6249_(self, box, filter)) {
            AABB bb = entity.m_20191_().m_82400_(inflate);
            Optional<Vec3> clip = bb.m_82371_(from, to);
            if (bb.m_82390_(from)) {
                if (best >= 0.0D) { hit = entity; where = clip.orElse(from); best = 0.0D; }
            } else if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best) { hit = entity; where = clip.get(); best = d; }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, where);
    }
}
