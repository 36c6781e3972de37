// Stand-in for the host's yesman.epicfight.world.capabilities.EpicFightCapabilities, not the real class.
package yesman.epicfight.world.capabilities;

public class EpicFightCapabilities {
}
