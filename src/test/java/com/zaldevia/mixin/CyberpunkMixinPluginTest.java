/*
 * Tests the mixin config plugin by loading a new copy of it in a class loader that fakes which
 * marker classes exist, then asking shouldApplyMixin about each compat mixin. A system property
 * switches one core mixin on or off, and @AfterEach clears it so one test's value does not carry
 * into the next. The last test compares the mixins listed in project_zaldevia.mixins.json with the
 * mixin classes compiled under com/zaldevia/mixin.
 */
package com.zaldevia.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

// M3: the plugin applies a compat mixin only when its mod's marker class is on the
// classpath and honours its system property; the mixin config lists every mixin class.
class CyberpunkMixinPluginTest {
    private static final String PLUGIN = "com.zaldevia.mixin.CyberpunkMixinPlugin";
    /**
     * The plugin reads this when its class loads, so each setting needs a new plugin copy.
     */
    private static final String PROPERTY = "project_zaldevia.enableLevelAccessorTemporalScheduleMixin";
    /**
     * Maps each compat mixin to the class whose presence turns it on.
     */
    private static final Map<String, String> MARKERS = Map.of(
            "com.zaldevia.mixin.epicfight.EpicFightAbstractClientPlayerPatchRenderMixin", "yesman.epicfight.world.capabilities.EpicFightCapabilities",
            "com.zaldevia.mixin.palladium.PalladiumHiddenBodyPartPaintMixin", "net.threetag.palladium.client.renderer.renderlayer.PackRenderLayerManager",
            "com.zaldevia.mixin.lionfishapi.AnimationHandlerTemporalMixin", "com.github.L_Ender.lionfishapi.server.animation.AnimationHandler",
            "com.zaldevia.mixin.cataclysm.AnimationMonstersDeathTemporalMixin", "com.github.L_Ender.cataclysm.entity.etc.Animation_Monsters",
            "com.zaldevia.mixin.tacz.TacZKineticBulletTemporalMixin", "com.tacz.guns.GunMod");
    /**
     * A second TacZ class whose presence alone also turns the TacZ mixin on.
     */
    private static final String TACZ_BULLET = "com.tacz.guns.entity.EntityKineticBullet";

    @AfterEach
    void clearProperty() {
        System.clearProperty(PROPERTY);
    }

    // A fresh copy of the plugin (its decisions are fixed when the class loads) on a class path
    // where the given classes are present or absent.
    private static IMixinConfigPlugin pluginSeeing(Set<String> present, Set<String> absent) throws Exception {
        ClassLoader parent = CyberpunkMixinPluginTest.class.getClassLoader();
        // This URL is used both to read the plugin's bytes and as the answer for any class marked
        // present.
        URL somewhere = parent.getResource(PLUGIN.replace('.', '/') + ".class");
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every class but the plugin goes to the parent, so the copy shares the Mixin
                // interfaces with the test and the cast to IMixinConfigPlugin works.
                if (!PLUGIN.equals(name)) {
                    return super.loadClass(name, resolve);
                }
                // Defining the plugin in this loader gives each loader its own class and so new
                // static state; findLoadedClass keeps it from being defined twice in one loader,
                // which defineClass would reject.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try (InputStream in = somewhere.openStream()) {
                            byte[] bytes = in.readAllBytes();
                            c = defineClass(name, bytes, 0, bytes.length);
                        } catch (java.io.IOException e) {
                            // A read failure is turned into ClassNotFoundException, the checked
                            // exception loadClass declares.
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return c;
                }
            }

            @Override
            public URL getResource(String name) {
                // A path such as a/b/C.class becomes a.b.C so it can be matched against the two
                // name sets.
                String className = name.replace('/', '.').replaceAll("\\.class$", "");
                // Absent is checked first, so it wins over present; names in neither set fall
                // through to the real class path.
                if (absent.contains(className)) {
                    return null;
                }
                return present.contains(className) ? somewhere : super.getResource(name);
            }
        };
        // Made through the no-argument constructor, as an instance of this loader's own plugin
        // class.
        return (IMixinConfigPlugin) loader.loadClass(PLUGIN).getDeclaredConstructor().newInstance();
    }

    @Test
    void compatMixinsApplyOnlyWhenTheirMarkerClassIsThere() throws Exception {
        Set<String> markers = Set.copyOf(MARKERS.values());
        IMixinConfigPlugin allPresent = pluginSeeing(markers, Set.of());
        // Every marker is hidden, but the TacZ bullet class is not in the set and still resolves
        // through the parent, so the TacZ mixin applies.
        IMixinConfigPlugin allAbsent = pluginSeeing(Set.of(), Set.of(markers.toArray(String[]::new)));
        for (Map.Entry<String, String> e : MARKERS.entrySet()) {
            assertTrue(allPresent.shouldApplyMixin("target", e.getKey()), e.getKey());
            // TacZ counts as present through its bullet class alone.
            assertEquals(e.getKey().contains(".tacz."), allAbsent.shouldApplyMixin("target", e.getKey()), e.getKey());
        }
        // Only hiding both TacZ classes turns the TacZ mixin off.
        IMixinConfigPlugin noTacz = pluginSeeing(Set.of(), Set.of("com.tacz.guns.GunMod", TACZ_BULLET));
        assertFalse(noTacz.shouldApplyMixin("com.tacz.guns.entity.EntityKineticBullet", "com.zaldevia.mixin.tacz.TacZKineticBulletTemporalMixin"));
        // Mixins with no marker entry, here the Mob and Level ones, apply although marker classes
        // are missing.
        assertTrue(noTacz.shouldApplyMixin("net.minecraft.world.entity.Mob", "com.zaldevia.mixin.MobTemporalMixin"));
        assertTrue(noTacz.shouldApplyMixin("net.minecraft.world.level.Level", "com.zaldevia.mixin.LevelAccessorTemporalScheduleMixin"));
    }

    @Test
    void levelAccessorScheduleMixinFollowsItsSystemProperty() throws Exception {
        // With the property false only the schedule mixin is dropped; another Level mixin still
        // applies.
        System.setProperty(PROPERTY, "false");
        IMixinConfigPlugin off = pluginSeeing(Set.of(), Set.of());
        assertFalse(off.shouldApplyMixin("net.minecraft.world.level.Level", "com.zaldevia.mixin.LevelAccessorTemporalScheduleMixin"));
        assertTrue(off.shouldApplyMixin("net.minecraft.world.level.Level", "com.zaldevia.mixin.LevelTemporalBlockEntityMixin"));
        // The property is set before a new plugin is made, because a plugin already made keeps the
        // value it read.
        System.setProperty(PROPERTY, "true");
        assertTrue(pluginSeeing(Set.of(), Set.of()).shouldApplyMixin("net.minecraft.world.level.Level", "com.zaldevia.mixin.LevelAccessorTemporalScheduleMixin"));
    }

    @Test
    void mixinConfigListsEveryMixinClassWithThePlugin() throws Exception {
        JsonObject config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("project_zaldevia.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals(PLUGIN, config.get("plugin").getAsString());
        Set<String> listed = new TreeSet<>();
        // Names from the mixins and client arrays get the package prefix; add returns false on a
        // repeat, which fails the test with that entry as the message.
        for (String side : new String[] {"mixins", "client"}) {
            for (JsonElement e : config.getAsJsonArray(side)) {
                assertTrue(listed.add(config.get("package").getAsString() + "." + e.getAsString()), e.getAsString());
            }
        }

        // The compiled classes are found from where the plugin class was loaded, taken as a
        // directory root.
        Path root = Paths.get(CyberpunkMixinPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Set<String> compiled = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root.resolve("com/zaldevia/mixin"))) {
            // Backslashes are turned into slashes so paths on Windows give class names too; names
            // with $ are nested classes and are left out, as is the plugin itself.
            files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                    .filter(p -> p.endsWith(".class") && !p.contains("$"))
                    .map(p -> p.substring(0, p.length() - ".class".length()).replace('/', '.'))
                    .filter(name -> !name.equals(PLUGIN))
                    .forEach(compiled::add);
        }
        // Both sides are sorted sets, so listed and compiled mixins must match exactly, with no
        // extras on either side.
        assertEquals(compiled, listed);
    }
}
