// Stand-in for the host's yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch, not the real class.
package yesman.epicfight.world.capabilities.entitypatch;

public class LivingEntityPatch {
}
