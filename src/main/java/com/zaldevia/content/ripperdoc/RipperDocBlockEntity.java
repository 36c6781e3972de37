/*
 * Block entity held only by the RipperDoc controller cell. It gives GeckoLib an animatable with
 * one controller that always returns PlayState.STOP. It also widens the render bounds to cover the
 * whole structure rather than the single block.
 */
package com.zaldevia.content.ripperdoc;

import com.zaldevia.registry.CyberpunkBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class RipperDocBlockEntity extends BlockEntity implements GeoBlockEntity {

    public static final int STRUCTURE_WIDTH = 3;
    public static final int STRUCTURE_LENGTH = 3;
    public static final int STRUCTURE_HEIGHT = 3;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public RipperDocBlockEntity(BlockPos pos, BlockState blockState) {
        super(CyberpunkBlockEntities.RIPPERDOC.get(), pos, blockState);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main_controller", 0, state -> PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The box runs from (-1, 0, -1) to (2, 3, 2) around the controller: one block to either
        // side horizontally and three blocks up from its base. This matches the 3x3x3 grid, where
        // the controller sits in the middle of the bottom layer.
        return new AABB(this.f_58858_.m_7918_(-1, 0, -1), this.f_58858_.m_7918_(2, 3, 2));
    }
}
