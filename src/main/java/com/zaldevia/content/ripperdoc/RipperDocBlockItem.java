/*
 * Item form of the RipperDoc block, made a GeckoLib animatable so that RipperDocItemRenderer can
 * draw it. It registers itself as a synced animatable at construction and has one animation
 * controller that always returns PlayState.STOP. The renderer is supplied through the client item
 * extensions, and three translated lines are appended to the item's tooltip.
 */
package com.zaldevia.content.ripperdoc;

import com.zaldevia.client.ripperdoc.RipperDocItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class RipperDocBlockItem extends BlockItem implements GeoItem {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public RipperDocBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
        // Registration happens once per item instance, inside the constructor.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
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
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        super.initializeClient(consumer);
        consumer.accept(new IClientItemExtensions() {
            // Created on the first getCustomRenderer call and reused on every later call, so no
            // renderer is built until one is requested.
            private RipperDocItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new RipperDocItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The base tooltip lines come first. The three keys follow in order, the first in gray and
        // the next two in aqua.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("tooltip.project_zaldevia.ripperdoc.1").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.project_zaldevia.ripperdoc.2").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("tooltip.project_zaldevia.ripperdoc.3").m_130940_(ChatFormatting.AQUA));
    }
}
