/*
 * Holds back a warden's sonic boom so it lands inside the temporal attack window. When the boom
 * starts, it is queued with the vanilla charge as its window. Each tick is bracketed by a push and
 * a pop of the warden as context, so the impact check, which takes no warden, can tell which
 * warden is ticking. While the boom is queued, the vanilla impact is skipped.
 */
package com.zaldevia.mixin;

import com.zaldevia.sandevistan.TemporalAttackWindowRuntime;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.warden.SonicBoom;
import net.minecraft.world.entity.monster.warden.Warden;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SonicBoom.class)
public abstract class SonicBoomTemporalMixin {
    /**
     * Vanilla's TICKS_BEFORE_PLAYING_SOUND: the charge between the start of the boom and its hit.
     */
    @Unique
    private static final int cyberpunk$VANILLA_WARMUP_TICKS = 34;

    /**
     * Injected at TAIL, so the queue attempt runs only after vanilla start has finished. The
     * window it passes is the fixed vanilla charge of 34 ticks.
     */
    @Inject(method = "start(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/monster/warden/Warden;J)V", at = @At("TAIL"))
    private void cyberpunk$queueTemporalSonicBoom(ServerLevel level, Warden warden, long gameTime, CallbackInfo ci) {
        TemporalAttackWindowRuntime.tryQueueWardenSonicBoom(level, warden, cyberpunk$VANILLA_WARMUP_TICKS);
    }

    /**
     * The HEAD push and RETURN pop enclose the whole tick, including the redirected ifPresent
     * below. This means the context is set whenever the suppression check runs.
     */
    @Inject(method = "tick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/monster/warden/Warden;J)V", at = @At("HEAD"))
    private void cyberpunk$pushSonicBoomContext(ServerLevel level, Warden warden, long gameTime, CallbackInfo ci) {
        TemporalAttackWindowRuntime.pushWardenSonicBoomContext(warden);
    }

    /**
     * RETURN injects before every return in tick, so the context is popped on each exit path.
     */
    @Inject(method = "tick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/monster/warden/Warden;J)V", at = @At("RETURN"))
    private void cyberpunk$popSonicBoomContext(ServerLevel level, Warden warden, long gameTime, CallbackInfo ci) {
        TemporalAttackWindowRuntime.popWardenSonicBoomContext(warden);
    }

    /**
     * The second ifPresent runs the boom on its target: particles, sound, damage and push. While
     * the boom is queued only its delayed replay lands.
     */
    @Redirect(
        method = "tick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/monster/warden/Warden;J)V",
        at = @At(value = "INVOKE", target = "Ljava/util/Optional;ifPresent(Ljava/util/function/Consumer;)V", ordinal = 1)
    )
    private void cyberpunk$holdSonicBoomImpact(Optional<LivingEntity> target, Consumer<? super LivingEntity> boom) {
        // When suppression is off, the boom runs as in vanilla. Ordinal 1 leaves the first
        // ifPresent in tick untouched.
        if (!TemporalAttackWindowRuntime.shouldSuppressCurrentWardenSonicBoomImpact()) {
            target.ifPresent(boom);
        }
    }
}
