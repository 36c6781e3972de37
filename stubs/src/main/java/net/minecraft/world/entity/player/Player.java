// Stand-in for the host's net.minecraft.world.entity.player.Player, not the real class.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.CriticalHitEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected int f_36093_;
    protected FoodData f_36097_ = new FoodData();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    /**
     * Takes the UUID straight from the profile; the game creates an offline UUID from the name
     * when the profile has no id.
     */
    protected Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    @Override
    protected double standinDefaultBase(Attribute attribute) {
        if (attribute == Attributes.f_22281_) return 1.0D;
        if (attribute == Attributes.f_22279_) return 0.1D;
        if (attribute == Attributes.f_22283_) return 4.0D;
        return super.standinDefaultBase(attribute);
    }

    public GameProfile m_36316_() { return gameProfile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return f_36097_; }
    public Scoreboard m_36329_() { return m_9236_().m_6188_(); }
    public abstract boolean m_5833_();
    public abstract boolean m_7500_();
    public double getEntityReach() { return m_7500_() ? 5.0D : 4.5D; }
    @Override public String m_6302_() { return gameProfile.getName(); }
    @Override public Component m_7755_() { return Component.m_237113_(gameProfile.getName()); }
    @Override public SoundSource m_5720_() { return SoundSource.PLAYERS; }
    /**
     * Only crouching changes it here; the game also uses 0.4 while swimming, gliding or spin
     * attacking.
     */
    @Override public float m_20192_() { return m_6144_() ? 1.27F : 1.62F; }
    @Override public float m_6113_() { return (float) m_21133_(Attributes.f_22279_); }

    /**
     * Game rules that switch off drowning, fall, fire or freezing damage are not checked here,
     * unlike the game.
     */
    @Override
    public boolean m_6673_(DamageSource source) {
        return (abilities.f_35934_ || m_5833_()) && !source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(DamageTypes.f_268563_);
    }

    public boolean m_36391_(boolean canAlwaysEat) { return abilities.f_35934_ || canAlwaysEat || f_36097_.m_38702_() < 20; }

    @Override
    public ItemStack m_5584_(Level level, ItemStack stack) {
        FoodProperties food = stack.m_41614_() ? stack.m_41720_().m_41473_() : null;
        if (food != null) f_36097_.m_38707_(food.m_38744_(), food.m_38745_());
        return super.m_5584_(level, stack);
    }

    /**
     * Writes only inventory, selected slot, food level and saturation; the game also saves
     * abilities, experience, score, ender chest items and more.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ListTag items = new ListTag();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag item = stack.m_41739_(new CompoundTag());
            item.m_128344_("Slot", (byte) (i < 36 ? i : i < 40 ? 100 + i - 36 : -106));
            items.add(item);
        }
        tag.m_128365_("Inventory", items);
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("foodLevel", f_36097_.m_38702_());
        tag.m_128350_("foodSaturationLevel", f_36097_.m_38722_());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_6211_();
        ListTag items = tag.m_128437_("Inventory", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.m_128728_(i);
            int slot = item.m_128445_("Slot");
            int index = slot >= 0 && slot < 36 ? slot : slot >= 100 && slot < 104 ? 36 + slot - 100 : slot == -106 ? 40 : -1;
            if (index >= 0) inventory.m_6836_(index, ItemStack.m_41712_(item));
        }
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        if (tag.m_128425_("foodLevel", 99)) {
            f_36097_.m_38705_(tag.m_128451_("foodLevel"));
            f_36097_.m_38717_(tag.m_128457_("foodSaturationLevel"));
        }
    }

    public void m_5661_(Component message, boolean overlay) { }

    /**
     * Always true here; the game refuses when both players share a team with friendly fire off.
     */
    public boolean m_7099_(Player other) { return true; }
    // No tools exist here, so a block that needs the correct tool never drops for the player.
    public boolean m_36298_(BlockState state) { return !state.m_60834_(); }
    public float m_36333_() { return (float) (1.0D / m_21133_(Attributes.f_22283_) * 20.0D); }
    public float m_36403_(float partialTick) { return Math.max(0.0F, Math.min(1.0F, (f_36093_ + partialTick) / m_36333_())); }
    public void m_36334_() { f_36093_ = 0; }
    public void m_36346_() { }
    public void m_5700_(Entity target) { }
    public void m_5704_(Entity target) { }
    public void m_36222_(ResourceLocation stat, int amount) { }
    public void m_36399_(float exhaustion) { if (!abilities.f_35934_ && !m_9236_().f_46443_) f_36097_.m_38703_(exhaustion); }

    /**
     * Compared with the game, there are no sweep attacks or enchantment bonuses, and the vanilla
     * critical ignores climbing, water, blindness and sprinting.
     */
    public void m_5706_(Entity target) {
        if (!ForgeHooks.onPlayerAttackTarget(this, target)) return;
        if (!target.m_6097_() || target.m_7313_(this)) return;
        float damage = (float) m_21133_(Attributes.f_22281_);
        float scale = m_36403_(0.5F);
        damage *= 0.2F + scale * scale * 0.8F;
        m_36334_();
        if (damage <= 0.0F) return;
        boolean strong = scale > 0.9F;
        boolean vanillaCrit = strong && f_19789_ > 0.0F && !m_20096_() && !m_20159_() && target instanceof LivingEntity;
        CriticalHitEvent crit = ForgeHooks.getCriticalHit(this, target, vanillaCrit, vanillaCrit ? 1.5F : 1.0F);
        if (crit != null) damage *= crit.getDamageModifier();
        if (!target.m_6469_(m_269291_().m_269075_(this), damage)) return;
        float knockback = (float) m_21133_(Attributes.f_22282_) + (strong && m_20142_() ? 1.0F : 0.0F);
        if (knockback > 0.0F && target instanceof LivingEntity living) {
            double yaw = m_146908_() * Math.PI / 180.0D;
            living.m_147240_(knockback * 0.5F, Math.sin(yaw), -Math.cos(yaw));
            m_20256_(m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
            m_6858_(false);
        }
        if (crit != null) m_5700_(target);
        m_21335_(target);
        m_36399_(0.1F);
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_[0];
            default -> inventory.f_35975_[slot.ordinal() - 2];
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_[inventory.f_35977_] = stack;
            case OFFHAND -> inventory.f_35976_[0] = stack;
            default -> inventory.f_35975_[slot.ordinal() - 2] = stack;
        }
    }

    /**
     * No throw velocity or toss event here; the game sends the item along the player's look
     * direction.
     */
    @Nullable
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity entity = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        entity.m_32010_(40);
        if (traceItem) entity.standinThrower = m_20148_();
        m_9236_().m_7967_(entity);
        return entity;
    }

    public void m_6915_() { f_36096_ = f_36095_; }

    @Override
    public void m_8119_() {
        ForgeEventFactory.onPlayerPreTick(this);
        f_36093_++;
        super.m_8119_();
        if (!m_9236_().f_46443_ && f_36096_ != null && !f_36096_.m_6875_(this)) m_6915_();
        ForgeEventFactory.onPlayerPostTick(this);
    }
}
