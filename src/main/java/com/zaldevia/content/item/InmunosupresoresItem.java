/*
 * Item whose tooltip adds two translated lines, an aqua one filled with DURATION_MINUTES and a
 * gray one filled with BASE_MAX_LOAD_BONUS_PERCENT. Its m_5922_ override runs the base behaviour
 * and then plays the suppressor inject sound for the entity through CyberpsychosisRuntime.
 */
package com.zaldevia.content.item;

import com.zaldevia.cyberpsychosis.CyberpsychosisRuntime;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class InmunosupresoresItem extends Item {

    public static final int DURATION_MINUTES = 30;
    /**
     * 30 minutes times 60 seconds times 20 ticks gives 36000; only the minute value is shown in
     * the tooltip.
     */
    public static final int DURATION_TICKS = DURATION_MINUTES * 60 * 20;
    public static final int BASE_MAX_LOAD_BONUS_PERCENT = 30;

    public InmunosupresoresItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237110_("tooltip.project_zaldevia.inmunosupresores.1", DURATION_MINUTES)
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_("tooltip.project_zaldevia.inmunosupresores.2", BASE_MAX_LOAD_BONUS_PERCENT)
                .m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The base call runs before the sound, and the stack it returns is passed back unchanged.
        ItemStack result = super.m_5922_(stack, level, entity);
        CyberpsychosisRuntime.playSuppressorInjectSound(entity);
        return result;
    }
}
