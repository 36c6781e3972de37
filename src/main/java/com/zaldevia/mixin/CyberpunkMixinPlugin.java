/*
 * Decides at Mixin config time which of this package's mixins are applied, and can log how long
 * each one takes to apply. Presence flags for several optional mods are computed once, when the
 * class initializes, by looking for one known class file on this class's loader. shouldApplyMixin
 * maps each mixin to one of these flags by its package prefix, except for one named mixin that a
 * system property controls instead. preApply and postApply share a start-time map keyed by mixin
 * class name, and both return at once unless the load-debug property is set.
 */
package com.zaldevia.mixin;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class CyberpunkMixinPlugin implements IMixinConfigPlugin {
    private static final String EPIC_FIGHT_CAPABILITY_CLASS = "yesman.epicfight.world.capabilities.EpicFightCapabilities";
    private static final String EPIC_FIGHT_MIXIN_PREFIX = "com.zaldevia.mixin.epicfight.";
    private static final String LEVEL_ACCESSOR_TEMPORAL_SCHEDULE_MIXIN =
            "com.zaldevia.mixin.LevelAccessorTemporalScheduleMixin";
    private static final String PALLADIUM_RENDER_LAYER_CLASS =
            "net.threetag.palladium.client.renderer.renderlayer.PackRenderLayerManager";
    private static final String PALLADIUM_MIXIN_PREFIX = "com.zaldevia.mixin.palladium.";
    private static final String LIONFISH_ANIMATION_HANDLER_CLASS =
            "com.github.L_Ender.lionfishapi.server.animation.AnimationHandler";
    private static final String LIONFISH_MIXIN_PREFIX = "com.zaldevia.mixin.lionfishapi.";
    private static final String CATACLYSM_ANIMATION_MONSTERS_CLASS =
            "com.github.L_Ender.cataclysm.entity.etc.Animation_Monsters";
    private static final String CATACLYSM_MIXIN_PREFIX = "com.zaldevia.mixin.cataclysm.";
    private static final String TACZ_GUN_MOD_CLASS = "com.tacz.guns.GunMod";
    private static final String TACZ_KINETIC_BULLET_CLASS = "com.tacz.guns.entity.EntityKineticBullet";
    private static final String TACZ_MIXIN_PREFIX = "com.zaldevia.mixin.tacz.";

    private static final boolean EPIC_FIGHT_PRESENT = classResourceExists(EPIC_FIGHT_CAPABILITY_CLASS);
    private static final boolean PALLADIUM_PRESENT = classResourceExists(PALLADIUM_RENDER_LAYER_CLASS);
    private static final boolean LIONFISH_PRESENT = classResourceExists(LIONFISH_ANIMATION_HANDLER_CLASS);
    private static final boolean CATACLYSM_PRESENT = classResourceExists(CATACLYSM_ANIMATION_MONSTERS_CLASS);
    /**
     * Finding either class counts as present.
     */
    private static final boolean TACZ_PRESENT = classResourceExists(TACZ_GUN_MOD_CLASS)
            || classResourceExists(TACZ_KINETIC_BULLET_CLASS);
    /**
     * Defaults to enabled. parseBoolean makes any value other than "true" (in any case) disable
     * the mixin, so "yes" or "1" also turn it off.
     */
    private static final boolean ENABLE_LEVEL_ACCESSOR_TEMPORAL_SCHEDULE_MIXIN =
            Boolean.parseBoolean(System.getProperty(
                    "project_zaldevia.enableLevelAccessorTemporalScheduleMixin",
                    "true"));

    /**
     * Boolean.getBoolean is true only when the property exists and equals "true", ignoring case.
     * If it is unset, nothing is logged.
     */
    private static final boolean LOAD_DEBUG =
            Boolean.getBoolean("project_zaldevia.loadDebug");

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        // Null tells Mixin to use the refmap named in the config file.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // The exact-name check runs first, and equals on the constant is null-safe.
        if (LEVEL_ACCESSOR_TEMPORAL_SCHEDULE_MIXIN.equals(mixinClassName)) {
            return ENABLE_LEVEL_ACCESSOR_TEMPORAL_SCHEDULE_MIXIN;
        }
        // The null guards keep startsWith from throwing. A null name skips every prefix and
        // reaches the default true. Example: "com.zaldevia.mixin.tacz.X" fails the first four
        // prefixes and returns TACZ_PRESENT.
        if (mixinClassName != null && mixinClassName.startsWith(EPIC_FIGHT_MIXIN_PREFIX)) {
            return EPIC_FIGHT_PRESENT;
        }
        if (mixinClassName != null && mixinClassName.startsWith(PALLADIUM_MIXIN_PREFIX)) {
            return PALLADIUM_PRESENT;
        }
        if (mixinClassName != null && mixinClassName.startsWith(LIONFISH_MIXIN_PREFIX)) {
            return LIONFISH_PRESENT;
        }
        if (mixinClassName != null && mixinClassName.startsWith(CATACLYSM_MIXIN_PREFIX)) {
            return CATACLYSM_PRESENT;
        }
        if (mixinClassName != null && mixinClassName.startsWith(TACZ_MIXIN_PREFIX)) {
            return TACZ_PRESENT;
        }
        // Mixins outside every listed prefix always apply.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    /**
     * An entry lives from preApply until postApply removes it for the same mixin name.
     */
    private static final ConcurrentHashMap<String, Long> MIXIN_START_TIMES =
            new ConcurrentHashMap<>();

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (!LOAD_DEBUG) {
            return;
        }
        long now = System.currentTimeMillis();
        MIXIN_START_TIMES.put(mixinClassName, now);
        System.out.println("[CYBERPUNK-LOAD] Mixin START  " + mixinClassName
                + " -> " + targetClassName + "  t=" + now);
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (!LOAD_DEBUG) {
            return;
        }
        long end = System.currentTimeMillis();
        Long start = MIXIN_START_TIMES.remove(mixinClassName);
        // If no start was recorded, elapsed is -1. Example: a start of 1000 and an end of 1012 log
        // elapsed=12ms.
        long elapsed = start != null ? end - start : -1;
        System.out.println("[CYBERPUNK-LOAD] Mixin END    " + mixinClassName
                + " -> " + targetClassName + "  elapsed=" + elapsed + "ms  t=" + end);
    }

    private static boolean classResourceExists(String name) {
        // Example: "com.tacz.guns.GunMod" becomes "com/tacz/guns/GunMod.class". A resource lookup
        // checks for the class without loading or initializing it.
        String resourcePath = name.replace('.', '/') + ".class";
        ClassLoader loader = CyberpunkMixinPlugin.class.getClassLoader();
        // A null loader counts as not found.
        return loader != null && loader.getResource(resourcePath) != null;
    }
}
