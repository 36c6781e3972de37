// Stand-in for the host's net.minecraft.world.damagesource.DamageTypes, not the real class.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    /**
     * Only these fourteen keys get holders, built here with just a message id and exhaustion; the
     * host reads every damage type, with its scaling, effects and death-message kind, from its
     * registry.
     */
    private static final Map<ResourceKey<DamageType>, Holder<DamageType>> VANILLA = new LinkedHashMap<>();
    public static final ResourceKey<DamageType> f_268631_ = key("in_fire", "inFire", 0.1F);
    public static final ResourceKey<DamageType> f_268468_ = key("on_fire", "onFire", 0.0F);
    public static final ResourceKey<DamageType> f_268546_ = key("lava", "lava", 0.1F);
    public static final ResourceKey<DamageType> f_268434_ = key("hot_floor", "hotFloor", 0.1F);
    public static final ResourceKey<DamageType> f_268450_ = key("lightning_bolt", "lightningBolt", 0.1F);
    public static final ResourceKey<DamageType> f_268444_ = key("freeze", "freeze", 0.0F);
    public static final ResourceKey<DamageType> f_268515_ = key("magic", "magic", 0.0F);
    public static final ResourceKey<DamageType> f_268530_ = key("generic", "generic", 0.0F);
    public static final ResourceKey<DamageType> f_268565_ = key("player_attack", "player", 0.1F);
    public static final ResourceKey<DamageType> f_268566_ = key("mob_attack", "mob", 0.1F);
    public static final ResourceKey<DamageType> f_268511_ = key("indirect_magic", "indirectMagic", 0.0F);
    public static final ResourceKey<DamageType> f_268724_ = key("out_of_world", "outOfWorld", 0.0F);
    public static final ResourceKey<DamageType> f_268563_ = key("generic_kill", "genericKill", 0.0F);
    public static final ResourceKey<DamageType> f_268493_ = key("sonic_boom", "sonic_boom", 0.0F);

    private DamageTypes() { }

    private static ResourceKey<DamageType> key(String path, String msgId, float exhaustion) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", path));
        VANILLA.put(key, new Holder.Reference<>(key, new DamageType(msgId, exhaustion)));
        return key;
    }

    public static Holder<DamageType> standinHolder(ResourceKey<DamageType> key) { return VANILLA.get(key); }

    public static Map<ResourceKey<DamageType>, Holder<DamageType>> standinAll() { return VANILLA; }
}
