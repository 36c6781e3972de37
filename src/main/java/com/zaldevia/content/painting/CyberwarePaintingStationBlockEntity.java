/*
 * Controller block entity of the station: it holds one item in a single-slot container, saves it
 * under PaintStack, acts as the menu provider for CyberwarePaintingStationMenu, and is a GeckoLib
 * animatable. Slot 0 accepts stacks that CyberwarePaintRegistry calls paintable or that
 * FaceCyberwareProfiles can match, and changes to the slot call m_6596_.
 */
package com.zaldevia.content.painting;

import com.zaldevia.content.painting.gui.CyberwarePaintingStationMenu;
import com.zaldevia.face.FaceCyberwareProfiles;
import com.zaldevia.paint.CyberwarePaintRegistry;
import com.zaldevia.registry.CyberpunkBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class CyberwarePaintingStationBlockEntity extends BlockEntity
        implements GeoBlockEntity, MenuProvider, Container, Clearable {
    private static final String STACK_TAG = "PaintStack";

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private ItemStack paintStack = ItemStack.f_41583_;

    public CyberwarePaintingStationBlockEntity(BlockPos pos, BlockState blockState) {
        super(CyberpunkBlockEntities.CYBERWARE_PAINTING_STATION.get(), pos, blockState);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The predicate always returns STOP, so this controller never plays an animation.
        controllers.add(new AnimationController<>(this, "main_controller", 0, state -> PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("menu.project_zaldevia.cyberware_painting_station");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new CyberwarePaintingStationMenu(containerId, playerInventory, this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An empty slot writes no tag, and m_142466_ reads a missing tag back as empty.
        if (!paintStack.m_41619_()) {
            tag.m_128365_(STACK_TAG, paintStack.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // 10 is the compound tag type id
        paintStack = tag.m_128425_(STACK_TAG, 10)
                ? ItemStack.m_41712_(tag.m_128469_(STACK_TAG))
                : ItemStack.f_41583_;
    }

    @Override
    public int m_6643_() {
        // Every slot method treats an index other than 0 as empty or ignores it.
        return 1;
    }

    @Override
    public boolean m_7983_() {
        return paintStack.m_41619_();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot == 0 ? paintStack : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        if (slot != 0 || amount <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack result = paintStack.m_41620_(amount);
        // Nothing is marked when the split yields nothing; a slot left empty by the split is
        // swapped for the shared empty stack.
        if (!result.m_41619_()) {
            if (paintStack.m_41619_()) {
                paintStack = ItemStack.f_41583_;
            }
            m_6596_();
        }
        return result;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        if (slot != 0) {
            return ItemStack.f_41583_;
        }
        // Returns the held object itself and marks the entity even when the slot was already
        // empty.
        ItemStack result = paintStack;
        paintStack = ItemStack.f_41583_;
        m_6596_();
        return result;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot != 0) {
            return;
        }
        // Null becomes the empty stack; the caller's object is stored as is, so the m_41764_(1)
        // call for counts over one also changes that caller's stack.
        paintStack = stack == null ? ItemStack.f_41583_ : stack;
        if (!paintStack.m_41619_() && paintStack.m_41613_() > 1) {
            paintStack.m_41764_(1);
        }
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        // Fails once the level holds no entity or another one at this position, such as after the
        // structure is cleared; otherwise the m_20275_ value to the block centre (+0.5 on each
        // axis) must not exceed 64.0.
        if (f_58857_ == null || f_58857_.m_7702_(f_58858_) != this) {
            return false;
        }
        return player.m_20275_(
                f_58858_.m_123341_() + 0.5D,
                f_58858_.m_123342_() + 0.5D,
                f_58858_.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        return slot == 0 && (CyberwarePaintRegistry.isPaintable(stack)
                || FaceCyberwareProfiles.findByStack(stack) != null);
    }

    @Override
    public void m_6211_() {
        // Drops the reference without returning it, unlike m_8016_.
        paintStack = ItemStack.f_41583_;
        m_6596_();
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Spans 3 by 2 by 3 blocks around the controller, so the other column lies inside it
        // whatever the FACING: for a controller at (10, 64, 10) the box runs from (9, 64, 9) to
        // (12, 66, 12).
        return new AABB(f_58858_.m_7918_(-1, 0, -1), f_58858_.m_7918_(2, 2, 2));
    }
}
