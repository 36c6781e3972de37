// Stand-in for the host's yesman.epicfight.api.utils.EntitySnapshot, not the real class.
package yesman.epicfight.api.utils;

public class EntitySnapshot {
}
