/*
 * Adjusts the result of Epic Fight's overrideRender for client player patches. During an
 * afterimage pass the result is forced to false. Otherwise a false result becomes true when the
 * patch's player has any cyberware marker, either a positive scoreboard score or an installed part
 * in the persistent cyberware tag. The player is reached through a getOriginal method that is
 * looked up by reflection and cached for the class.
 */
package com.zaldevia.mixin.epicfight;

import com.zaldevia.client.afterimage.AfterImageRenderContext;
import com.zaldevia.util.CyberwareDataUtil;
import com.zaldevia.util.PlayerScoreHelper;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch",
        remap = false)
public abstract class EpicFightAbstractClientPlayerPatchRenderMixin {
    private static final String SCORE_SANDEVISTAN_ACTIVE = "er_sandy_active";
    private static final String SCORE_CYBERWARE_OS_ICON = "er_cw_icon_os";
    private static final String SCORE_CYBERWARE_ARMS_ICON = "er_cw_icon_arms";
    private static final String SCORE_CYBERWARE_CIRCULATORY_ICON = "er_cw_icon_circ";
    private static final String SCORE_GORILLA_POWER = "er_ga_power";
    @Unique
    private static Method cyberpunk$getOriginalMethod;
    @Unique
    private static boolean cyberpunk$resolvedGetOriginalMethod;

    @Inject(method = "overrideRender", at = @At("RETURN"), cancellable = true, remap = false)
    private void cyberpunk$forceOriginalRenderForCyberware(CallbackInfoReturnable<Boolean> cir) {
        // Afterimage passes get false before Epic Fight's own answer is looked at.
        if (AfterImageRenderContext.isAfterimagePass()) {
            cir.setReturnValue(false);
            return;
        }

        // A true result from Epic Fight is kept as is; only false can be changed to true.
        if (cir.getReturnValueZ()) {
            return;
        }

        Entity originalEntity = this.cyberpunk$getOriginalEntity();
        if (!(originalEntity instanceof Player player)) {
            return;
        }

        CompoundTag cyberware = CyberwareDataUtil.getCyberwareTag(player.getPersistentData());

        boolean hasSandevistanActive = PlayerScoreHelper.hasPositiveScore(player, SCORE_SANDEVISTAN_ACTIVE);
        boolean hasOsCyberwareInstalled = PlayerScoreHelper.hasPositiveScore(player, SCORE_CYBERWARE_OS_ICON);

        // Arms count when either the arms-icon score is positive or gorilla arms are in the
        // cyberware tag.
        boolean hasArmsCyberwareInstalled = PlayerScoreHelper.hasPositiveScore(player, SCORE_CYBERWARE_ARMS_ICON)
                || CyberwareDataUtil.isGorillaArmsInstalled(cyberware);

        boolean hasCirculatoryCyberwareInstalled = CyberwareDataUtil.isBloodPumpInstalled(cyberware);

        boolean hasGorillaPowerInstalled = CyberwareDataUtil.isGorillaArmsInstalled(cyberware);

        if (hasSandevistanActive
                || hasOsCyberwareInstalled
                || hasArmsCyberwareInstalled
                || hasCirculatoryCyberwareInstalled
                || hasGorillaPowerInstalled) {
            cir.setReturnValue(true);
        }
    }

    @Unique
    private Entity cyberpunk$getOriginalEntity() {
        // Returns null when the method could not be resolved, when the call throws, or when the
        // result is not an Entity. Any of these makes the caller leave the result unchanged.
        Method method = cyberpunk$resolveGetOriginalMethod();
        if (method == null) {
            return null;
        }
        try {
            Object value = method.invoke(this);
            return value instanceof Entity entity ? entity : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    @Unique
    private static Method cyberpunk$resolveGetOriginalMethod() {
        if (!cyberpunk$resolvedGetOriginalMethod) {
            cyberpunk$resolvedGetOriginalMethod = true;
            try {
                // Loads the class without initializing it, using this mixin's class loader, and
                // takes its public no-argument getOriginal.
                Method method = Class.forName(
                                "yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch",
                                false,
                                EpicFightAbstractClientPlayerPatchRenderMixin.class.getClassLoader())
                        .getMethod("getOriginal");
                method.setAccessible(true);
                cyberpunk$getOriginalMethod = method;
            } catch (ReflectiveOperationException ignored) {
                cyberpunk$getOriginalMethod = null;
            }
        }
        return cyberpunk$getOriginalMethod;
    }
}
