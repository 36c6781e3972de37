// Stand-in for the host's net.minecraft.client.resources.model.BakedModel, not the real class.
package net.minecraft.client.resources.model;

public interface BakedModel {
    boolean m_7521_();
}
