// Stand-in for the host's net.threetag.palladium.client.renderer.renderlayer.AbstractPackRenderLayer, not the real class.
package net.threetag.palladium.client.renderer.renderlayer;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.entity.BodyPart;

public abstract class AbstractPackRenderLayer implements IPackRenderLayer {
    public List<BodyPart> getHiddenBodyParts(LivingEntity entity) {
        return List.of();
    }
}
