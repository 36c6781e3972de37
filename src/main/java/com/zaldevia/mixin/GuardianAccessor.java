/*
 * Exposes Guardian's setActiveAttackTarget(int) to callers that cast a Guardian to this interface.
 */
package com.zaldevia.mixin;

import net.minecraft.world.entity.monster.Guardian;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Guardian.class)
public interface GuardianAccessor {
    @Invoker("setActiveAttackTarget")
    void cyberpunk$invokeSetActiveAttackTarget(int targetId);
}
