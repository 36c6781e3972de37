/*
 * Wraps each ticker.tick call inside Level.tickBlockEntities. On server levels the block entity at
 * the ticker's position ticks only when TemporalHooks.shouldTickBlockEntity allows it, while other
 * levels always tick.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalHooks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Level.class)
public abstract class LevelTemporalBlockEntityMixin {
	@Shadow
	@Nullable
	public abstract BlockEntity m_7702_(BlockPos pos);

	@Redirect(
		method = "tickBlockEntities",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/block/entity/TickingBlockEntity;tick()V"
		)
	)
	private void cyberpunk$gateBlockEntityTicker(TickingBlockEntity ticker) {
		Level level = (Level) (Object) this;
		if (!(level instanceof ServerLevel)) {
			ticker.m_142224_();
			return;
		}

		// The block entity is looked up by the ticker's position. When no block entity is found
		// there, the ticker still runs instead of being skipped.
		BlockEntity blockEntity = this.m_7702_(ticker.m_142689_());
		if (blockEntity == null || TemporalHooks.shouldTickBlockEntity(blockEntity)) {
			ticker.m_142224_();
		}
	}
}
