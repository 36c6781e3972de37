// Stand-in for the host's net.minecraft.world.item.BlockItem, not the real class.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        // The game's constructor leaves this map alone, filling it when items are registered.
        synchronized (BY_BLOCK) {
            BY_BLOCK.put(block, this);
        }
    }

    public Block m_40614_() { return block; }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        return m_40576_(new BlockPlaceContext(context));
    }

    /** Places the block the way the game does: state for placement, set, placed-by, sound, shrink. */
    public InteractionResult m_40576_(BlockPlaceContext context) {
        if (!context.m_7059_()) return InteractionResult.FAIL;
        BlockState state = m_5965_(context);
        if (state == null) return InteractionResult.FAIL;
        if (!m_40580_(state, context)) return InteractionResult.FAIL;
        if (!context.m_43725_().m_7731_(context.m_8083_(), state, 11)) return InteractionResult.FAIL;
        BlockPos pos = context.m_8083_();
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        ItemStack stack = context.m_43722_();
        BlockState placed = level.m_8055_(pos);
        // No tag data, game event or advancement trigger follows placement here, unlike the game.
        if (placed.m_60713_(state.m_60734_())) {
            placed.m_60734_().m_6402_(level, pos, placed, player, stack);
        }
        SoundType sound = placed.m_60827_();
        level.m_5594_(player, pos, sound.m_56777_(), net.minecraft.sounds.SoundSource.BLOCKS, (sound.m_56773_() + 1.0F) / 2.0F, sound.m_56774_() * 0.8F);
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Nullable
    protected BlockState m_5965_(BlockPlaceContext context) { return block.m_5573_(context); }

    protected boolean m_40580_(BlockState state, BlockPlaceContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (level.m_151570_(pos)) return false;
        Player player = context.m_43723_();
        // Only living entities block here, and survival at the spot is not checked; the game's
        // check asks whether the state can survive and counts any entity that blocks building.
        for (net.minecraft.world.phys.AABB box : state.m_60742_(level, pos, player == null ? CollisionContext.m_82749_() : CollisionContext.m_82750_(player)).m_83299_()) {
            net.minecraft.world.phys.AABB at = box.m_82338_(pos);
            for (net.minecraft.world.entity.Entity e : level.standinEntities()) {
                if (e instanceof net.minecraft.world.entity.LivingEntity && !e.m_213877_() && e.m_20191_().m_82381_(at)) return false;
            }
        }
        return true;
    }

    @Override public String m_5524_() { return block.m_7705_(); }
}
