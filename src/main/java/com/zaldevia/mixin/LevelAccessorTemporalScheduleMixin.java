/*
 * Intercepts the four LevelAccessor.scheduleTick overloads (block and fluid, each with and without
 * a priority) at the point where they pass a ScheduledTick to LevelTickAccess.schedule. Each
 * redirect forwards to one of two helpers, one for blocks and one for fluids. A helper hands the
 * tick to tickAccess unchanged on non-server levels or when the level's TemporalFieldRegistry
 * holds no bubbles; otherwise it gives the tick to TemporalHooks to schedule. Scheduling is
 * therefore left as it was unless at least one bubble exists in that server level.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalFieldRegistry;
import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LevelAccessor.class)
public abstract class LevelAccessorTemporalScheduleMixin {
	/**
	 * Priority and non-priority overloads are separate methods with separate schedule calls, so
	 * each needs its own redirect even though all of them share the same helper.
	 */
	@Redirect(
		method = "scheduleTick(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;ILnet/minecraft/world/ticks/TickPriority;)V",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/ticks/LevelTickAccess;schedule(Lnet/minecraft/world/ticks/ScheduledTick;)V"
		)
	)
	private void cyberpunk$manageScheduledBlockWithPriority(LevelTickAccess<Block> tickAccess, ScheduledTick<Block> scheduledTick) {
		this.cyberpunk$scheduleManagedBlock(tickAccess, scheduledTick);
	}

	@Redirect(
		method = "scheduleTick(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/Block;I)V",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/ticks/LevelTickAccess;schedule(Lnet/minecraft/world/ticks/ScheduledTick;)V"
		)
	)
	private void cyberpunk$manageScheduledBlock(LevelTickAccess<Block> tickAccess, ScheduledTick<Block> scheduledTick) {
		this.cyberpunk$scheduleManagedBlock(tickAccess, scheduledTick);
	}

	@Redirect(
		method = "scheduleTick(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/material/Fluid;ILnet/minecraft/world/ticks/TickPriority;)V",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/ticks/LevelTickAccess;schedule(Lnet/minecraft/world/ticks/ScheduledTick;)V"
		)
	)
	private void cyberpunk$manageScheduledFluidWithPriority(LevelTickAccess<Fluid> tickAccess, ScheduledTick<Fluid> scheduledTick) {
		this.cyberpunk$scheduleManagedFluid(tickAccess, scheduledTick);
	}

	@Redirect(
		method = "scheduleTick(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/material/Fluid;I)V",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/ticks/LevelTickAccess;schedule(Lnet/minecraft/world/ticks/ScheduledTick;)V"
		)
	)
	private void cyberpunk$manageScheduledFluid(LevelTickAccess<Fluid> tickAccess, ScheduledTick<Fluid> scheduledTick) {
		this.cyberpunk$scheduleManagedFluid(tickAccess, scheduledTick);
	}

	/**
	 * Shared by both block redirects so the pass-through rules stay identical for the priority and
	 * non-priority paths.
	 */
	private void cyberpunk$scheduleManagedBlock(LevelTickAccess<Block> tickAccess, ScheduledTick<Block> scheduledTick) {
		LevelAccessor self = (LevelAccessor) (Object) this;

		// Client-side and other non-server accessors have no registry to consult, so they keep the
		// direct scheduling path.
		if (!(self instanceof ServerLevel serverLevel)) {
			tickAccess.m_183393_(scheduledTick);
			return;
		}

		// Fast path: with an empty bubble list no tick can need adjusting, so the registry lookup
		// is the only extra cost.
		if (TemporalFieldRegistry.get(serverLevel).bubbles().isEmpty()) {
			tickAccess.m_183393_(scheduledTick);
			return;
		}

		// From here the tick is not scheduled by this mixin; TemporalHooks must call tickAccess
		// itself or the tick is lost.
		TemporalHooks.scheduleManagedBlockTick(serverLevel, tickAccess, scheduledTick);
	}

	/**
	 * Fluid counterpart of the block helper, with the same three-way choice but handing off to
	 * scheduleManagedFluidTick.
	 */
	private void cyberpunk$scheduleManagedFluid(LevelTickAccess<Fluid> tickAccess, ScheduledTick<Fluid> scheduledTick) {
		LevelAccessor self = (LevelAccessor) (Object) this;

		if (!(self instanceof ServerLevel serverLevel)) {
			tickAccess.m_183393_(scheduledTick);
			return;
		}

		if (TemporalFieldRegistry.get(serverLevel).bubbles().isEmpty()) {
			tickAccess.m_183393_(scheduledTick);
			return;
		}

		TemporalHooks.scheduleManagedFluidTick(serverLevel, tickAccess, scheduledTick);
	}
}
