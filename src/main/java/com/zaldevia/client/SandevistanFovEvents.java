/*
 * Rewrites the local player's FOV modifier while the Sandevistan is active, so that the
 * movement-speed modifier with a fixed UUID is left out of the speed-based factor. The handler
 * divides the event's FOV modifier by the factor from the current attribute value. It then
 * multiplies in a factor rebuilt from the attribute without that modifier and passes the result,
 * with the options scale, to Mth.m_14179_.
 */
package com.zaldevia.client;

import com.zaldevia.client.afterimage.AfterImageConfig;
import com.zaldevia.client.afterimage.SandevistanStateResolver;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SandevistanFovEvents {
    /**
     * Identifies the modifier that is looked up on the movement speed attribute and left out of
     * the rebuilt value.
     */
    private static final UUID SANDEVISTAN_SPEED_MODIFIER_UUID = UUID.fromString("93142d2b-ec75-4865-a4c4-4d6e4b445fbf");
    private SandevistanFovEvents() {
    }

    @SubscribeEvent
    public static void onComputeFovModifier(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = event.getPlayer();
        // Only the local player's own FOV event is changed.
        if (mc.f_91074_ == null || player != mc.f_91074_) {
            return;
        }

        if (!SandevistanStateResolver.isActive(player, AfterImageConfig.get().scoreObjective)) {
            return;
        }

        AttributeInstance movementSpeed = player.m_21051_(Attributes.f_22279_);
        if (movementSpeed == null) {
            return;
        }

        AttributeModifier activeSandModifier = movementSpeed.m_22111_(SANDEVISTAN_SPEED_MODIFIER_UUID);
        // Without this modifier there is nothing to remove, so the event is left as it is.
        if (activeSandModifier == null) {
            return;
        }

        // Compute the speed multiplier from the current attribute (includes sprinting + modifiers)
        float walkingSpeed = player.m_150110_().m_35947_();
        float currentSpeedFactor = computeSpeedFactor(movementSpeed.m_22135_(), walkingSpeed);
        if (!Float.isFinite(currentSpeedFactor) || currentSpeedFactor <= 0.0f) {
            return;
        }

        // Rebuild what speed/FOV would be without the Sandevistan modifier
        double speedWithoutSandevistan = computeValueWithoutModifier(movementSpeed, SANDEVISTAN_SPEED_MODIFIER_UUID);
        // With walking speed 0.1, a current speed of 0.2 gives factor 1.5, and a speed without the
        // modifier of 0.1 gives 1.0.
        float correctedSpeedFactor = computeSpeedFactor(speedWithoutSandevistan, walkingSpeed);
        if (!Float.isFinite(correctedSpeedFactor) || correctedSpeedFactor <= 0.0f) {
            return;
        }

        // Undo the vanilla FOV multiplier applied from speed and re-apply the corrected one
        float correctedRawFov = event.getNewFovModifier() / currentSpeedFactor * correctedSpeedFactor;

        // Re-apply the player's FOV effects scale
        float fovEffectScale = mc.f_91066_.m_231925_().m_231551_().floatValue();

        event.setNewFovModifier(Mth.m_14179_(fovEffectScale, 1.0f, correctedRawFov));
    }

    /**
     * Averages the speed ratio with 1, so 0.13 against 0.1 gives (1.3 + 1) / 2 = 1.15. A zero
     * walking speed or a non-finite result gives the neutral factor 1.
     */
    private static float computeSpeedFactor(double movementSpeedValue, float walkingSpeed) {
        if (walkingSpeed == 0.0f) {
            return 1.0f;
        }
        float factor = (float) ((movementSpeedValue / walkingSpeed + 1.0D) / 2.0D);
        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
            return 1.0f;
        }
        return factor;
    }

    /**
     * Rebuilds the value in three passes, skipping the excluded id in each. ADDITION amounts are
     * summed onto m_22115_(), MULTIPLY_BASE adds that sum times each amount, and MULTIPLY_TOTAL
     * multiplies by 1 plus each amount. For example, 0.1 plus 0.02 is 0.12, a 0.5 base multiplier
     * makes 0.18, and a 0.2 total multiplier makes 0.216. The result then passes through
     * m_22099_().m_6740_().
     */
    private static double computeValueWithoutModifier(AttributeInstance instance, UUID excludedModifierId) {
        double valueAfterAdditions = instance.m_22115_();

        for (AttributeModifier modifier : instance.m_22104_(AttributeModifier.Operation.ADDITION)) {
            if (!modifier.m_22209_().equals(excludedModifierId)) {
                valueAfterAdditions += modifier.m_22218_();
            }
        }

        double value = valueAfterAdditions;

        for (AttributeModifier modifier : instance.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE)) {
            if (!modifier.m_22209_().equals(excludedModifierId)) {
                value += valueAfterAdditions * modifier.m_22218_();
            }
        }

        for (AttributeModifier modifier : instance.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL)) {
            if (!modifier.m_22209_().equals(excludedModifierId)) {
                value *= 1.0D + modifier.m_22218_();
            }
        }

        return instance.m_22099_().m_6740_(value);
    }
}
