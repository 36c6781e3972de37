/*
 * Registers the mod's five mob effects under project_zaldevia, each created by its class's
 * no-argument constructor when the deferred register fires. register hooks that deferred register
 * onto the mod event bus.
 */
package com.zaldevia.registry;

import com.zaldevia.effect.BleedMobEffect;
import com.zaldevia.effect.CryolockMobEffect;
import com.zaldevia.effect.CyberpsychosisMobEffect;
import com.zaldevia.effect.ElectroshockMobEffect;
import com.zaldevia.effect.InmunosupresionMobEffect;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CyberpunkEffects {
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "project_zaldevia");

    /**
     * Other registries read these through get inside their own suppliers, as CyberpunkItems does
     * for INMUNOSUPRESORES, so an effect is only resolved after it has been registered.
     */
    public static final RegistryObject<MobEffect> INMUNOSUPRESION =
            MOB_EFFECTS.register("inmunosupresion", InmunosupresionMobEffect::new);
    public static final RegistryObject<MobEffect> BLEED =
            MOB_EFFECTS.register("bleed", BleedMobEffect::new);
    public static final RegistryObject<MobEffect> CYBERPSYCHOSIS =
            MOB_EFFECTS.register("cyberpsychosis", CyberpsychosisMobEffect::new);
    public static final RegistryObject<MobEffect> ELECTROSHOCK =
            MOB_EFFECTS.register("electroshock", ElectroshockMobEffect::new);
    public static final RegistryObject<MobEffect> CRYOLOCK =
            MOB_EFFECTS.register("cryolock", CryolockMobEffect::new);

    private CyberpunkEffects() {
    }

    /**
     * This has to run before the registry events fire, otherwise none of these effects are added.
     * Forge rejects attaching the same DeferredRegister to a bus a second time.
     */
    public static void register(IEventBus modEventBus) {
        MOB_EFFECTS.register(modEventBus);
    }
}
