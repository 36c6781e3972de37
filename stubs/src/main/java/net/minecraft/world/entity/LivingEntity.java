// Stand-in for the host's net.minecraft.world.entity.LivingEntity, not the real class.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * Keeps health, effects, attributes and equipment in plain maps and fields, and runs damage,
 * death, effect ticks and item use through Forge events. Much of it does less than Minecraft,
 * where synced data, armor, loot and sounds also take part.
 */
public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain<?> brain = new Brain<>();
    private float health;
    private float lastHurt;
    protected boolean f_20890_;
    @Nullable private LivingEntity lastHurtByMob;
    @Nullable private Entity lastHurtMob;
    @Nullable private Player lastHurtByPlayer;
    @Nullable private InteractionHand usedItemHand;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private float speed;

    public float f_20883_, f_20884_, f_20885_, f_20886_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    public boolean f_20911_;
    public int f_20913_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20916_, f_20917_;
    public int f_20919_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    protected double standinDefaultBase(Attribute attribute) { return attribute.m_22082_(); }

    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, standinDefaultBase(a)));
    }
    public double m_21133_(Attribute attribute) { return m_21051_(attribute).m_22135_(); }

    public float m_21223_() { return health; }
    public float getHealth() { return m_21223_(); }
    public boolean m_150108_() { return false; }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(m_21233_(), health)); }
    public final float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public boolean m_21224_() { return health <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
    @Override public boolean m_6097_() { return !m_213877_(); }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        amount = event.getAmount();
        if (amount > 0.0F && health > 0.0F) m_21153_(health + amount);
    }

    public boolean m_6673_(DamageSource source) { return false; }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_() || m_213877_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        boolean full = true;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
            full = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (full) f_19864_ = true;
        if (full && attacker != null && !m_21224_()) {
            double dx = attacker.m_20185_() - m_20185_(), dz = attacker.m_20189_() - m_20189_();
            if (dx * dx + dz * dz >= 1.0E-8D) m_147240_(0.4D, dx, dz);
        }
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (attacker instanceof Player player) lastHurtByPlayer = player;
        if (attacker instanceof LivingEntity living) living.m_21335_(this);
        if (m_21224_()) m_6667_(source);
        return full;
    }

    /**
     * Armor, the resistance effect and absorption never lower the amount in this stub, unlike
     * Minecraft, which reduces the damage by them before taking health.
     */
    protected void m_6475_(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        amount = damage.getAmount();
        if (amount != 0.0F) m_21153_(health - amount);
    }

    /**
     * This stub drops no loot and credits no killer, unlike Minecraft, where death drops the
     * entity's loot and awards the kill to the attacker.
     */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        m_9236_().m_7605_(this, (byte) 3);
        m_20124_(Pose.DYING);
    }

    protected void m_6153_() {
        if (++f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    public void m_6703_(@Nullable LivingEntity mob) { lastHurtByMob = mob; }
    public void m_21335_(Entity target) { lastHurtMob = target; }
    @Nullable public LivingEntity m_21232_() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }

    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; }
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }
    public boolean m_7292_(MobEffectInstance instance) { return m_147207_(instance, null); }

    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult() != Event.Result.DENY;
    }

    public boolean m_147207_(MobEffectInstance instance, @Nullable Entity source) {
        if (!m_7301_(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            instance.m_19544_().standinApplyModifiers(this, instance.m_19564_(), true);
            return true;
        }
        if (!old.m_19558_(instance)) return false;
        old.m_19544_().standinApplyModifiers(this, old.m_19564_(), true);
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect))) return false;
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        effect.standinApplyModifiers(this, removed.m_19564_(), false);
        return true;
    }

    protected void m_21217_() {
        Iterator<MobEffect> it = new ArrayList<>(activeEffects.keySet()).iterator();
        while (it.hasNext()) {
            MobEffect effect = it.next();
            MobEffectInstance instance = activeEffects.get(effect);
            if (instance == null) continue;
            if (!instance.m_19552_(this, () -> { }) && activeEffects.get(effect) == instance) {
                if (!MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance))) {
                    activeEffects.remove(effect);
                    effect.standinApplyModifiers(this, instance.m_19564_(), false);
                }
            }
        }
    }

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack m_21120_(InteractionHand hand) { return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void m_21008_(InteractionHand hand, ItemStack stack) { m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public boolean m_6117_() { return usedItemHand != null; }
    public InteractionHand m_7655_() { return usedItemHand != null ? usedItemHand : InteractionHand.MAIN_HAND; }
    public void m_21011_(InteractionHand hand, boolean broadcast) {
        if (!f_20911_ || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    public Brain<?> m_6274_() { return brain; }
    public MobType m_6336_() { return MobType.f_21640_; }
    public boolean m_6162_() { return false; }
    public float m_6113_() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }
    public float m_6100_() { return 1.0F; }
    @Override public float m_6080_() { return f_20885_; }
    @Override public void m_5616_(float yHeadRot) { f_20885_ = yHeadRot; }
    /**
     * When the direction is almost zero this stub gives no push, unlike Minecraft, which picks
     * random x and z values until they are long enough to push along.
     */
    public void m_147240_(double strength, double dx, double dz) {
        LivingKnockBackEvent event = ForgeHooks.onLivingKnockBack(this, (float) strength, dx, dz);
        if (event.isCanceled()) return;
        strength = event.getStrength();
        dx = event.getRatioX();
        dz = event.getRatioZ();
        strength *= 1.0D - m_21133_(Attributes.f_22278_);
        if (strength <= 0.0D) return;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-4D) return;
        net.minecraft.world.phys.Vec3 v = m_20184_();
        m_20334_(v.f_82479_ / 2.0D - dx / len * strength, m_20096_() ? Math.min(0.4D, v.f_82480_ / 2.0D + strength) : v.f_82480_, v.f_82481_ / 2.0D - dz / len * strength);
    }
    /**
     * Only the dimension and a 128-block eye distance count in this stub, so blocks never hide the
     * other entity, unlike Minecraft, which casts a ray and fails when a block is in the way.
     */
    public boolean m_142582_(Entity other) {
        // Same dimension, not same level object: the client level shows the integrated server's entities.
        return other.m_9236_().m_46472_().equals(m_9236_().m_46472_()) && m_146892_().m_82554_(other.m_146892_()) <= 128.0D;
    }
    public boolean m_5789_() { return true; }
    public boolean m_6147_() { return false; }
    /**
     * Plays nothing in this stub, unlike Minecraft, which plays the sound at the entity unless it
     * is silent.
     */
    public void m_5496_(SoundEvent sound, float volume, float pitch) { }

    /**
     * Absorption and the brain are not written in this stub, unlike Minecraft, which saves both
     * with the entity.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128376_("HurtTime", (short) f_20916_);
        tag.m_128376_("DeathTime", (short) f_20919_);
        ListTag effects = new ListTag();
        for (MobEffectInstance instance : activeEffects.values()) effects.add(instance.m_19555_(new CompoundTag()));
        tag.m_128365_("ActiveEffects", effects);
        ListTag attrs = new ListTag();
        for (Map.Entry<Attribute, AttributeInstance> e : attributes.entrySet()) {
            CompoundTag a = new CompoundTag();
            a.m_128359_("Name", e.getKey().m_22087_());
            a.m_128347_("Base", e.getValue().m_22115_());
            ListTag mods = new ListTag();
            for (AttributeModifier m : e.getValue().standinModifiers()) {
                CompoundTag mt = new CompoundTag();
                mt.m_128362_("UUID", m.m_22209_());
                mt.m_128359_("Name", m.standinName());
                mt.m_128347_("Amount", m.m_22218_());
                mt.m_128405_("Operation", m.m_22217_().ordinal());
                mods.add(mt);
            }
            a.m_128365_("Modifiers", mods);
            attrs.add(a);
        }
        tag.m_128365_("Attributes", attrs);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        ListTag attrs = tag.m_128437_("Attributes", 10);
        for (int i = 0; i < attrs.size(); i++) {
            CompoundTag a = attrs.m_128728_(i);
            for (Attribute attribute : Attributes.standinAll()) {
                if (!attribute.m_22087_().equals(a.m_128461_("Name"))) continue;
                AttributeInstance instance = m_21051_(attribute);
                instance.m_22100_(a.m_128459_("Base"));
                ListTag mods = a.m_128437_("Modifiers", 10);
                for (int j = 0; j < mods.size(); j++) {
                    CompoundTag mt = mods.m_128728_(j);
                    instance.m_22120_(mt.m_128342_("UUID"));
                    instance.m_22118_(new AttributeModifier(mt.m_128342_("UUID"), mt.m_128461_("Name"), mt.m_128459_("Amount"),
                        AttributeModifier.Operation.values()[mt.m_128451_("Operation")]));
                }
            }
        }
        activeEffects.clear();
        ListTag effects = tag.m_128437_("ActiveEffects", 10);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance instance = MobEffectInstance.m_19560_(effects.m_128728_(i));
            if (instance != null) {
                activeEffects.put(instance.m_19544_(), instance);
                instance.m_19544_().standinApplyModifiers(this, instance.m_19564_(), true);
            }
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        f_20916_ = tag.m_128448_("HurtTime");
        f_20919_ = tag.m_128448_("DeathTime");
    }

    public ItemStack m_5584_(Level level, ItemStack stack) {
        if (stack.m_41614_()) {
            FoodProperties food = stack.m_41720_().m_41473_();
            if (food != null && !level.f_46443_) {
                for (Map.Entry<java.util.function.Supplier<MobEffectInstance>, Float> e : food.standinEffects()) {
                    if (m_217043_().m_188501_() < e.getValue()) m_7292_(new MobEffectInstance(e.getKey().get()));
                }
            }
            if (!(this instanceof Player p && p.m_150110_().f_35937_)) stack.m_41774_(1);
        }
        return stack;
    }

    public int m_21212_() { return useItemRemaining; }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        useItem = stack;
        useItemRemaining = stack.m_41779_();
        usedItemHand = hand;
    }

    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
        usedItemHand = null;
    }

    protected void m_21329_() {
        if (usedItemHand == null || useItem.m_41619_()) return;
        ItemStack result = useItem.m_41671_(m_9236_(), this);
        if (result != useItem) m_21008_(usedItemHand, result);
        m_5810_();
    }

    private void updatingUsingItem() {
        if (usedItemHand == null) return;
        if (m_21120_(usedItemHand) != useItem) { m_5810_(); return; }
        if (--useItemRemaining <= 0 && !m_9236_().f_46443_) m_21329_();
    }

    @Override
    public void m_6074_() { m_6469_(m_269291_().m_269079_(DamageTypes.f_268563_), Float.MAX_VALUE); }

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_19802_ > 0) f_19802_--;
        if (f_20916_ > 0) f_20916_--;
        if (f_20911_ && ++f_20913_ >= 6) { f_20913_ = 0; f_20911_ = false; }
        if (!m_9236_().f_46443_) m_21217_();
        updatingUsingItem();
        if (m_21224_()) m_6153_();
    }
}
