/*
 * Gates and rescales a server player's incoming packets using the player's temporal state from
 * TemporalHooks and SandevistanController and the lock from CyberpsychosisRuntime. The move-player
 * and move-vehicle handlers cache a lock flag and a speed scale at their start. Redirected clamp
 * and wrapDegrees calls inside those handlers read the caches to pull each target coordinate or
 * angle toward the current value, and the caches are reset on return. Use, interact, swing and
 * command packets are cancelled while the player is locked or frozen, and use and interact packets
 * also spend an action budget through tryConsumeTemporalAction. Inventory-touching packets are
 * cancelled under lock or when GorillaArmsRuntime asks, and each such cancel requests an inventory
 * resync.
 */
package com.zaldevia.mixin;

import com.zaldevia.cyberpsychosis.CyberpsychosisRuntime;
import com.zaldevia.gorilla.GorillaArmsRuntime;
import com.zaldevia.sandevistan.SandevistanController;
import com.zaldevia.sandevistan.TemporalAttackWindowRuntime;
import com.zaldevia.sandevistan.TemporalHooks;

import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundPickItemPacket;
import net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerTemporalMixin {

    /**
     * ServerPlayer that every hook below reads for its lock, frozen, budget and position checks.
     */
    @Shadow
    public ServerPlayer f_9743_;

    /**
     * The X and Z redirects apply this to the raw packet value on every path, in place of the
     * clampHorizontal call they intercept, before any scaling.
     */
    @Shadow
    private static double m_143609_(double x) {
        throw new UnsupportedOperationException();
    }

    /**
     * The Y redirects apply this to the raw value in place of the intercepted clampVertical call.
     */
    @Shadow
    private static double m_143653_(double y) {
        throw new UnsupportedOperationException();
    }

    /**
     * Called with the packet's m_238008_ or m_238013_ value just before a use packet is cancelled.
     */
    @Shadow
    public abstract void m_215201_(int containerId);

    /**
     * Set at HEAD of handleMovePlayer and cleared at RETURN, so all five axis and angle redirects
     * see one lock decision per packet.
     */
    @Unique
    private boolean cyberpunk$cachedMovePlayerManualLock;

    /**
     * Delta multiplier for the player's X, Y and Z. It is 1.0 between packets and 0.0 under lock,
     * but the lock branches return before reading it.
     */
    @Unique
    private double cyberpunk$cachedMovePlayerSpeedScale = 1.0D;

    /**
     * Lock flag for handleMoveVehicle, kept separately so the vehicle and player caches never
     * overwrite each other.
     */
    @Unique
    private boolean cyberpunk$cachedMoveVehicleManualLock;

    /**
     * Stays 1.0 when locked or when there is no cached vehicle, so those cases never shrink the
     * delta.
     */
    @Unique
    private double cyberpunk$cachedMoveVehicleSpeedScale = 1.0D;

    /**
     * Captured once at HEAD so every vehicle redirect in one packet scales against the same
     * entity. It may be null, and every reader falls back to plain clamping then.
     */
    @Unique
    private Entity cyberpunk$cachedMoveVehicleEntity;

    @Inject(method = "handleMovePlayer", at = @At("HEAD"))
    private void cyberpunk$cacheMovePlayerContext(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // The lock is read first because it decides whether the temporal state is queried at all.
        cyberpunk$cachedMovePlayerManualLock = cyberpunk$isManualControlLocked();
        cyberpunk$cachedMovePlayerSpeedScale = cyberpunk$cachedMovePlayerManualLock ? 0.0D : SandevistanController.getTemporalPlayerState(f_9743_).effectiveSpeedScale();
    }

    @Inject(method = "handleMovePlayer", at = @At("RETURN"))
    private void cyberpunk$clearMovePlayerContext(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        // Neutral values restored so no lock or scale carries over into the next packet.
        cyberpunk$cachedMovePlayerManualLock = false;
        cyberpunk$cachedMovePlayerSpeedScale = 1.0D;
    }

    @Inject(method = "handleMoveVehicle", at = @At("HEAD"))
    private void cyberpunk$cacheMoveVehicleContext(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        cyberpunk$cachedMoveVehicleEntity = f_9743_.m_20201_();
        cyberpunk$cachedMoveVehicleManualLock = cyberpunk$isManualControlLocked();
        // The scale comes from TemporalHooks for the vehicle entity itself, not from the player's
        // Sandevistan state.
        cyberpunk$cachedMoveVehicleSpeedScale = cyberpunk$cachedMoveVehicleManualLock || cyberpunk$cachedMoveVehicleEntity == null
            ? 1.0D
            : TemporalHooks.getEffectiveSpeedScale(cyberpunk$cachedMoveVehicleEntity);
    }

    @Inject(method = "handleMoveVehicle", at = @At("RETURN"))
    private void cyberpunk$clearMoveVehicleContext(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        cyberpunk$cachedMoveVehicleEntity = null;
        cyberpunk$cachedMoveVehicleManualLock = false;
        cyberpunk$cachedMoveVehicleSpeedScale = 1.0D;
    }

    @Redirect(
        method = "tick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;doTick()V"
        )
    )
    private void cyberpunk$tickPlayerBodyNormally(ServerPlayer player) {
        // Each doTick call in tick is replaced by this hook, so the player's body tick happens
        // only as far as TemporalHooks.tickPlayerBody performs it.
        TemporalHooks.tickPlayerBody(player);
    }

    @Redirect(
        method = "handleMovePlayer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;clampHorizontal(D)D",
            ordinal = 0
        )
    )
    private double cyberpunk$scaleMovePlayerX(double raw) {
        // Under lock, the packet's value is discarded and m_20185_ returned, which is the same
        // base the scaled formula below uses, so the delta becomes zero.
        if (cyberpunk$cachedMovePlayerManualLock) {
            return f_9743_.m_20185_();
        }

        double clamped = m_143609_(raw);
        // Scaling is skipped when isRemotePresent reports true for the connection, and the clamped
        // value passes through unchanged.
        if (!cyberpunk$shouldScaleServerMovement()) {
            return clamped;
        }

        // Moves only part of the way from base to target: base 10, clamped 14 and scale 0.25 give
        // 10 + 4 * 0.25 = 11, while scale 1.0 returns 14.
        return f_9743_.m_20185_() + (clamped - f_9743_.m_20185_()) * cyberpunk$cachedMovePlayerSpeedScale;
    }

    @Redirect(
        method = "handleMovePlayer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;clampVertical(D)D"
        )
    )
    private double cyberpunk$scaleMovePlayerY(double raw) {
        if (cyberpunk$cachedMovePlayerManualLock) {
            return f_9743_.m_20186_();
        }

        double clamped = m_143653_(raw);
        if (!cyberpunk$shouldScaleServerMovement()) {
            return clamped;
        }

        // Same blend as X using m_20186_: base 64, clamped 66 and scale 0.5 give 65.
        return f_9743_.m_20186_() + (clamped - f_9743_.m_20186_()) * cyberpunk$cachedMovePlayerSpeedScale;
    }

    @Redirect(
        method = "handleMovePlayer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;clampHorizontal(D)D",
            ordinal = 1
        )
    )
    private double cyberpunk$scaleMovePlayerZ(double raw) {
        if (cyberpunk$cachedMovePlayerManualLock) {
            return f_9743_.m_20189_();
        }

        double clamped = m_143609_(raw);
        if (!cyberpunk$shouldScaleServerMovement()) {
            return clamped;
        }

        // Ordinal 1 is the second clampHorizontal call in handleMovePlayer, handled here with
        // m_20189_ as the base.
        return f_9743_.m_20189_() + (clamped - f_9743_.m_20189_()) * cyberpunk$cachedMovePlayerSpeedScale;
    }

    @Redirect(
        method = "handleMovePlayer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/util/Mth;wrapDegrees(F)F",
            ordinal = 0
        )
    )
    private float cyberpunk$scaleMovePlayerYaw(float raw) {
        if (cyberpunk$cachedMovePlayerManualLock) {
            return f_9743_.m_146908_();
        }

        // Wrapping comes before scaling, and the blend toward the current yaw is left to
        // TemporalHooks.scaleYawTarget.
        float wrapped = Mth.m_14177_(raw);
        if (!cyberpunk$shouldScaleServerMovement()) {
            return wrapped;
        }

        return TemporalHooks.scaleYawTarget(f_9743_, wrapped, cyberpunk$cachedMovePlayerSpeedScale);
    }

    @Redirect(
        method = "handleMovePlayer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/util/Mth;wrapDegrees(F)F",
            ordinal = 1
        )
    )
    private float cyberpunk$scaleMovePlayerPitch(float raw) {
        if (cyberpunk$cachedMovePlayerManualLock) {
            return f_9743_.m_146909_();
        }

        float wrapped = Mth.m_14177_(raw);
        if (!cyberpunk$shouldScaleServerMovement()) {
            return wrapped;
        }

        // Pitch is blended by TemporalHooks.scalePitchTarget, which receives the same cached scale
        // as the position axes.
        return TemporalHooks.scalePitchTarget(f_9743_, wrapped, cyberpunk$cachedMovePlayerSpeedScale);
    }

    @Redirect(
        method = "handleMoveVehicle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;clampHorizontal(D)D",
            ordinal = 0
        )
    )
    private double cyberpunk$scaleMoveVehicleX(double raw) {
        if (cyberpunk$cachedMoveVehicleManualLock) {
            Entity vehicle = cyberpunk$cachedMoveVehicleEntity;
            // Under lock, the cached vehicle's m_20185_ is held. With no vehicle, the packet still
            // goes through m_143609_.
            return vehicle != null ? vehicle.m_20185_() : m_143609_(raw);
        }

        // Passing xAxis true selects the X branch of cyberpunk$scaleVehicleAxis.
        return cyberpunk$scaleVehicleAxis(raw, true, false);
    }

    @Redirect(
        method = "handleMoveVehicle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;clampVertical(D)D"
        )
    )
    private double cyberpunk$scaleMoveVehicleY(double raw) {
        Entity vehicle = cyberpunk$cachedMoveVehicleEntity;
        // The null check comes before the lock check here, so a locked player with no cached
        // vehicle still gets the plain m_143653_ result.
        if (vehicle == null) {
            return m_143653_(raw);
        }

        if (cyberpunk$cachedMoveVehicleManualLock) {
            return vehicle.m_20186_();
        }

        double clamped = m_143653_(raw);
        if (!cyberpunk$shouldScaleServerMovement()) {
            return clamped;
        }

        // Base 70, clamped 72 and vehicle scale 0.5 give 71.
        return vehicle.m_20186_() + (clamped - vehicle.m_20186_()) * cyberpunk$cachedMoveVehicleSpeedScale;
    }

    @Redirect(
        method = "handleMoveVehicle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;clampHorizontal(D)D",
            ordinal = 1
        )
    )
    private double cyberpunk$scaleMoveVehicleZ(double raw) {
        if (cyberpunk$cachedMoveVehicleManualLock) {
            Entity vehicle = cyberpunk$cachedMoveVehicleEntity;
            return vehicle != null ? vehicle.m_20189_() : m_143609_(raw);
        }

        // Passing zAxis true selects the Z branch of cyberpunk$scaleVehicleAxis.
        return cyberpunk$scaleVehicleAxis(raw, false, true);
    }

    @Redirect(
        method = "handlePlayerInput",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;setPlayerInput(FFZZ)V"
        )
    )
    private void cyberpunk$scalePlayerInput(ServerPlayer player, float xxa, float zza, boolean jumping, boolean shiftKeyDown) {
        // Lock and frozen both zero the two axis inputs and clear the jumping and shiftKeyDown
        // flags.
        if (cyberpunk$isManualControlLocked()) {
            player.m_8980_(0.0F, 0.0F, false, false);
            return;
        }

        if (TemporalHooks.isFrozen(player)) {
            player.m_8980_(0.0F, 0.0F, false, false);
            return;
        }

        if (!cyberpunk$shouldScaleServerMovement()) {
            // With the remote present, the original four arguments are forwarded untouched.
            player.m_8980_(xxa, zza, jumping, shiftKeyDown);
            return;
        }

        // The scale is read fresh because handlePlayerInput has no cached context. Only xxa and
        // zza are scaled, so zza 1.0 at scale 0.3 becomes 0.3, while the jump and sneak flags pass
        // through.
        double speedScale = SandevistanController.getTemporalPlayerState(player).effectiveSpeedScale();
        player.m_8980_(
            (float) (xxa * speedScale),
            (float) (zza * speedScale),
            jumping,
            shiftKeyDown
        );
    }

    @Redirect(
        method = "handleMoveVehicle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/util/Mth;wrapDegrees(F)F",
            ordinal = 0
        )
    )
    private float cyberpunk$scaleVehicleYaw(float raw) {
        Entity vehicle = cyberpunk$cachedMoveVehicleEntity;
        // Without a cached vehicle, only the wrapped value is returned and no lock applies.
        if (vehicle == null) {
            return Mth.m_14177_(raw);
        }

        if (cyberpunk$cachedMoveVehicleManualLock) {
            return vehicle.m_146908_();
        }

        float wrapped = Mth.m_14177_(raw);
        if (!cyberpunk$shouldScaleServerMovement()) {
            return wrapped;
        }

        // Plain linear blend of the degree values with the scale cast to float: vehicle yaw 10,
        // wrapped 30 and scale 0.5 give 20.
        return vehicle.m_146908_() + (wrapped - vehicle.m_146908_()) * (float) cyberpunk$cachedMoveVehicleSpeedScale;
    }

    @Redirect(
        method = "handleMoveVehicle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/util/Mth;wrapDegrees(F)F",
            ordinal = 1
        )
    )
    private float cyberpunk$scaleVehiclePitch(float raw) {
        Entity vehicle = cyberpunk$cachedMoveVehicleEntity;
        if (vehicle == null) {
            return Mth.m_14177_(raw);
        }

        if (cyberpunk$cachedMoveVehicleManualLock) {
            return vehicle.m_146909_();
        }

        float wrapped = Mth.m_14177_(raw);
        if (!cyberpunk$shouldScaleServerMovement()) {
            return wrapped;
        }

        // Same blend as yaw, using the vehicle's m_146909_ as the base.
        return vehicle.m_146909_() + (wrapped - vehicle.m_146909_()) * (float) cyberpunk$cachedMoveVehicleSpeedScale;
    }

    /**
     * Injected just after the same-thread check rather than at HEAD, so the gate runs only once
     * the handler has passed that check.
     */
    @Inject(
        method = "handleUseItemOn",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V",
            shift = At.Shift.AFTER
        ),
        cancellable = true
    )
    private void cyberpunk$freezeUseOnBlock(ServerboundUseItemOnPacket packet, CallbackInfo ci) {
        if (cyberpunk$isManualControlLocked()) {
            this.m_215201_(packet.m_238008_());
            ci.cancel();
            return;
        }

        // isFrozen short-circuits the OR, so a frozen player spends no USE_INTERACT budget, and a
        // refused budget cancels the same way.
        if (TemporalHooks.isFrozen(f_9743_)
            || !SandevistanController.tryConsumeTemporalAction(
            f_9743_,
            com.zaldevia.sandevistan.TemporalPlayerActionBudget.ActionFamily.USE_INTERACT
        )) {
            this.m_215201_(packet.m_238008_());
            ci.cancel();
        }
    }

    @Inject(
        method = "handleUseItem",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V",
            shift = At.Shift.AFTER
        ),
        cancellable = true
    )
    private void cyberpunk$freezeUseItem(ServerboundUseItemPacket packet, CallbackInfo ci) {
        if (cyberpunk$isManualControlLocked()) {
            this.m_215201_(packet.m_238013_());
            ci.cancel();
            return;
        }

        // Same frozen-then-budget order as the use-on-block gate, sharing the USE_INTERACT family.
        if (TemporalHooks.isFrozen(f_9743_)
            || !SandevistanController.tryConsumeTemporalAction(
            f_9743_,
            com.zaldevia.sandevistan.TemporalPlayerActionBudget.ActionFamily.USE_INTERACT
        )) {
            this.m_215201_(packet.m_238013_());
            ci.cancel();
        }
    }

    @Inject(method = "handleAnimate", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$freezeSwing(ServerboundSwingPacket packet, CallbackInfo ci) {
        // Cancelling at HEAD returns before TAIL, so a blocked swing never reaches the air-swing
        // queue.
        if (cyberpunk$isManualControlLocked()) {
            ci.cancel();
            return;
        }

        if (TemporalHooks.isFrozen(f_9743_)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleAnimate", at = @At("TAIL"))
    private void cyberpunk$queueTemporalAirSwing(ServerboundSwingPacket packet, CallbackInfo ci) {
        // Off-hand swings are ignored. Only main-hand swings that passed the HEAD gate are handed
        // to TemporalAttackWindowRuntime.
        if (packet.m_134674_() != InteractionHand.MAIN_HAND) {
            return;
        }

        TemporalAttackWindowRuntime.handlePlayerAirSwing(f_9743_);
    }

    @Inject(
        method = "handleInteract",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V",
            shift = At.Shift.AFTER
        ),
        cancellable = true
    )
    private void cyberpunk$freezeInteract(ServerboundInteractPacket packet, CallbackInfo ci) {
        if (cyberpunk$isManualControlLocked()) {
            ci.cancel();
            return;
        }

        // The family is resolved first so the budget call below spends from the right pool.
        com.zaldevia.sandevistan.TemporalPlayerActionBudget.ActionFamily family =
            cyberpunk$resolveInteractFamily(packet);
        // Spectators skip the frozen gate but still go through the budget check below.
        if (TemporalHooks.isFrozen(f_9743_)
            && f_9743_.f_8941_.m_9290_() != GameType.SPECTATOR) {
            ci.cancel();
            return;
        }

        // Attacks spend ATTACK_SWING budget and every other interaction spends USE_INTERACT.
        if (!SandevistanController.tryConsumeTemporalAction(f_9743_, family)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleSetCarriedItem", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$lockGorillaHotbarSelection(ServerboundSetCarriedItemPacket packet, CallbackInfo ci) {
        if (cyberpunk$isManualControlLocked()) {
            // The resync flag is true only on the hotbar path. Every other inventory gate passes
            // false.
            SandevistanController.requestInventoryResync(f_9743_, true);
            ci.cancel();
            return;
        }

        if (!GorillaArmsRuntime.shouldBlockInventoryInteraction(f_9743_)) {
            return;
        }

        SandevistanController.requestInventoryResync(f_9743_, true);
        ci.cancel();
    }

    @Inject(method = "handleContainerClick", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$lockGorillaContainerEdits(ServerboundContainerClickPacket packet, CallbackInfo ci) {
        if (cyberpunk$isManualControlLocked()) {
            SandevistanController.requestInventoryResync(f_9743_, false);
            ci.cancel();
            return;
        }

        // GorillaArmsRuntime decides from three packet fields plus the key set of the m_179582_
        // map, so a click can be blocked or allowed depending on which keys it touches.
        if (!GorillaArmsRuntime.shouldBlockContainerClick(
            f_9743_,
            packet.m_133962_(),
            packet.m_133963_(),
            packet.m_133966_(),
            packet.m_179582_().keySet()
        )) {
            return;
        }

        SandevistanController.requestInventoryResync(f_9743_, false);
        ci.cancel();
    }

    @Inject(method = "handlePickItem", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$lockGorillaPickBlock(ServerboundPickItemPacket packet, CallbackInfo ci) {
        if (cyberpunk$isManualControlLocked()) {
            SandevistanController.requestInventoryResync(f_9743_, false);
            ci.cancel();
            return;
        }

        if (!GorillaArmsRuntime.shouldBlockInventoryInteraction(f_9743_)) {
            return;
        }

        SandevistanController.requestInventoryResync(f_9743_, false);
        ci.cancel();
    }

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$lockGorillaDropAndSwap(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        if (cyberpunk$isManualControlLocked()) {
            SandevistanController.requestInventoryResync(f_9743_, false);
            ci.cancel();
            return;
        }

        // The action is read before the Gorilla check, but only swap-with-offhand and the two drop
        // actions are ever blocked. Any other action proceeds even when inventory interaction is
        // blocked.
        ServerboundPlayerActionPacket.Action action = packet.m_134285_();
        if (!GorillaArmsRuntime.shouldBlockInventoryInteraction(f_9743_)) {
            return;
        }

        if (action != ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND
            && action != ServerboundPlayerActionPacket.Action.DROP_ITEM
            && action != ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS) {
            return;
        }

        SandevistanController.requestInventoryResync(f_9743_, false);
        ci.cancel();
    }

    @Redirect(
        method = "handleInteract",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;attack(Lnet/minecraft/world/entity/Entity;)V"
        )
    )
    private void cyberpunk$redirectTemporalPlayerAttack(ServerPlayer player, Entity target) {
        if (cyberpunk$isManualControlLocked()) {
            // Under lock, the attack is dropped with no fallback call.
            return;
        }

        // A true return means the attack window took the hit. Only on false does m_5706_ run with
        // the original target.
        if (TemporalAttackWindowRuntime.handlePlayerTargetAttack(player, target)) {
            return;
        }
        player.m_5706_(target);
    }

    @Inject(method = "handlePlayerCommand", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$gateTemporalPlayerCommand(ServerboundPlayerCommandPacket packet, CallbackInfo ci) {
        if (cyberpunk$isManualControlLocked()) {
            ci.cancel();
            return;
        }

        // Commands are refused outright while frozen and spend no budget.
        if (TemporalHooks.isFrozen(f_9743_)) {
            ci.cancel();
        }
    }

    @Inject(method = "handlePlaceRecipe", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$gateTemporalPlaceRecipe(ServerboundPlaceRecipePacket packet, CallbackInfo ci) {
        // Recipe placement and container buttons are gated by the lock alone, so frozen players
        // can still use them.
        if (cyberpunk$isManualControlLocked()) {
            SandevistanController.requestInventoryResync(f_9743_, false);
            ci.cancel();
        }
    }

    @Inject(method = "handleContainerButtonClick", at = @At("HEAD"), cancellable = true)
    private void cyberpunk$gateTemporalContainerButton(ServerboundContainerButtonClickPacket packet, CallbackInfo ci) {
        if (cyberpunk$isManualControlLocked()) {
            SandevistanController.requestInventoryResync(f_9743_, false);
            ci.cancel();
        }
    }

    /**
     * The caller picks the axis by flag, and with both flags false the clamped value returns
     * unscaled. m_143609_ is applied on every path.
     */
    private double cyberpunk$scaleVehicleAxis(double raw, boolean xAxis, boolean zAxis) {
        Entity vehicle = cyberpunk$cachedMoveVehicleEntity;
        if (vehicle == null) {
            return m_143609_(raw);
        }

        double clamped = m_143609_(raw);
        if (!cyberpunk$shouldScaleServerMovement()) {
            return clamped;
        }

        if (xAxis) {
            return vehicle.m_20185_() + (clamped - vehicle.m_20185_()) * cyberpunk$cachedMoveVehicleSpeedScale;
        }
        if (zAxis) {
            return vehicle.m_20189_() + (clamped - vehicle.m_20189_()) * cyberpunk$cachedMoveVehicleSpeedScale;
        }

        return clamped;
    }

    private boolean cyberpunk$isManualControlLocked() {
        // Every gate in this listener asks CyberpsychosisRuntime afresh, except inside the move
        // handlers, which use the HEAD-time cache.
        return CyberpsychosisRuntime.isManualControlLocked(f_9743_);
    }

    private boolean cyberpunk$shouldScaleServerMovement() {
        // Server-side scaling happens only when isRemotePresent is false for this player's
        // connection.
        return !com.zaldevia.network.CyberpunkNetwork.isRemotePresent(f_9743_.f_8906_.f_9742_);
    }

    private com.zaldevia.sandevistan.TemporalPlayerActionBudget.ActionFamily cyberpunk$resolveInteractFamily(
        ServerboundInteractPacket packet
    ) {
        // A one-element array holds the flag because an anonymous class can only capture
        // effectively final locals, and m_141994_ is the only callback that sets it.
        boolean[] attack = new boolean[] {false};
        packet.m_179617_(new ServerboundInteractPacket.Handler() {
            @Override
            public void m_142299_(InteractionHand hand) {
            }

            @Override
            public void m_142143_(InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
            }

            @Override
            public void m_141994_() {
                attack[0] = true;
            }
        });
        // Packets that dispatch to either of the other two callbacks default to USE_INTERACT.
        return attack[0]
            ? com.zaldevia.sandevistan.TemporalPlayerActionBudget.ActionFamily.ATTACK_SWING
            : com.zaldevia.sandevistan.TemporalPlayerActionBudget.ActionFamily.USE_INTERACT;
    }
}
