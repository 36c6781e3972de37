// Stand-in for the host's net.minecraftforge.event.entity.ProjectileImpactEvent, not the real class.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.Event;

@Event.Cancelable
public class ProjectileImpactEvent extends EntityEvent {
    public enum ImpactResult { DEFAULT, SKIP_ENTITY, STOP_AT_CURRENT, STOP_AT_CURRENT_NO_DAMAGE }

    private ImpactResult result = ImpactResult.DEFAULT;

    /**
     * The ray is dropped here; Forge keeps it for getRayTraceResult().
     */
    public ProjectileImpactEvent(Projectile projectile, HitResult ray) {
        super(projectile);
    }

    public void setImpactResult(ImpactResult newResult) { result = newResult; }

    public ImpactResult getImpactResult() { return isCanceled() ? ImpactResult.SKIP_ENTITY : result; }
}
