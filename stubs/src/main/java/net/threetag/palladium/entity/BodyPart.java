// Stand-in for the host's net.threetag.palladium.entity.BodyPart, not the real class.
package net.threetag.palladium.entity;

import net.minecraft.world.entity.LivingEntity;

public enum BodyPart {
    HEAD, CHEST, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG;

    /**
     * This stub reports no body part as hidden or removed for any entity or view, whereas
     * Palladium works out the hidden and removed parts from the entity's active abilities.
     */
    public static ModifiedBodyParts getModifiedBodyParts(LivingEntity entity, boolean isFirstPerson) {
        return new ModifiedBodyParts();
    }

    public static class ModifiedBodyParts {
        public boolean isHiddenOrRemoved(BodyPart part) {
            return false;
        }
    }
}
