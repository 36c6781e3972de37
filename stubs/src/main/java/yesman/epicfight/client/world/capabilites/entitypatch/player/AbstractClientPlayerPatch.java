// Stand-in for the host's yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch, not the real class.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

public class AbstractClientPlayerPatch {
}
