// Stand-in for the host's yesman.epicfight.client.renderer.EpicFightRenderTypes, not the real class.
package yesman.epicfight.client.renderer;

public class EpicFightRenderTypes {
}
