// Stand-in for the host's net.minecraft.world.entity.decoration.Painting, not the real class.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Painting extends HangingEntity {
    private Holder<PaintingVariant> variant = Holder.m_205709_(new PaintingVariant(16, 16));

    public Painting(EntityType<? extends Painting> type, Level level) { super(type, level); }

    public Holder<PaintingVariant> m_28554_() { return variant; }
}
