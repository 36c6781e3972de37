// Stand-in for the host's net.minecraft.client.renderer.entity.ItemRenderer, not the real class.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private static final BakedModel MODEL = () -> false;

    /**
     * Every stack gets one fixed model, unlike the host's item lookup.
     */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) { return MODEL; }
}
