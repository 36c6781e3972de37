/*
 * Names four damage-type keys in the project_zaldevia namespace and turns one of them, picked on
 * each call, into a DamageSource bound to the registry of the player's level. randomSource indexes
 * the fixed ROTATION list, so the pick does not depend on registry order.
 */
package com.zaldevia.cyberpsychosis;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

/**
 * 赛博精神病的伤害类型定义。
 */
final class CyberpsychosisDamageTypes {
    static final ResourceKey<DamageType> IMPLANTS = key("cyberpsychosis_implants");
    static final ResourceKey<DamageType> NIGHT_CITY = key("cyberpsychosis_night_city");
    static final ResourceKey<DamageType> OVERLOAD = key("cyberpsychosis_overload");
    static final ResourceKey<DamageType> BREAKDOWN = key("cyberpsychosis_breakdown");

    /** 固定顺序，随机索引落到池中后不依赖注册表迭代顺序。 */
    private static final List<ResourceKey<DamageType>> ROTATION =
            List.of(IMPLANTS, NIGHT_CITY, OVERLOAD, BREAKDOWN);

    private CyberpsychosisDamageTypes() {
    }

    /**
     * 从四类赛博精神病伤害中随机取一个。
     */
    static DamageSource randomSource(ServerPlayer player) {
        // The value from m_188503_ with bound ROTATION.size() (4) is used directly as a list
        // index, so it must fall in 0..3. Adding a key to ROTATION widens the draw without other
        // changes.
        ResourceKey<DamageType> key = ROTATION.get(player.m_217043_().m_188503_(ROTATION.size()));
        Holder<DamageType> holder = player.m_9236_().m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(key);
        // The source carries only the damage-type holder, with no entity or position attached.
        return new DamageSource(holder);
    }

    /**
     * Every key lives in the project_zaldevia namespace; the path must match the damage type
     * defined for the game to resolve it.
     */
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_,
                ResourceLocation.fromNamespaceAndPath("project_zaldevia", path));
    }
}
