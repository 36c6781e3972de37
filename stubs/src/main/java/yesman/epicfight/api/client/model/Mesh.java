// Stand-in for the host's yesman.epicfight.api.client.model.Mesh, not the real class.
package yesman.epicfight.api.client.model;

public class Mesh {
}
