/*
 * Starts one game for the whole class in a fresh temporary directory. It then checks every
 * server-side descriptor held by SandevistanDescriptors against the item registry, the Palladium
 * power loaded for the player's level, and the server config defaults. Ids, ability names and tier
 * counts must agree across all three, so a change to any one data file shows up here.
 */
package com.zaldevia.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zaldevia.config.ZaldeviaServerConfig;
import com.zaldevia.sandevistan.SandevistanDescriptor;
import com.zaldevia.sandevistan.SandevistanDescriptors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.standin.Launcher;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;

// The file data/project_zaldevia/sandevistan/runtime_descriptors.json, read by the reload listener,
// names five variants whose power, item and tiers fit the rest of the data.
class SandevistanDescriptorDataTest {
    private static Launcher launcher;

    @BeforeAll
    static void start() throws Exception {
        launcher = Launcher.start("--gamedir", Files.createTempDirectory("zaldevia-descriptors").toString());
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    void fiveVariantsWithTheirPowersItemsAndTiers() {
        List<SandevistanDescriptor> descriptors = SandevistanDescriptors.serverDescriptors();
        // Compared as sets, so the order in which the descriptors were read does not matter.
        assertEquals(Set.of("sandevistan_apogee", "sandevistan_dynalar", "sandevistan_falcon", "sandevistan_warp_dancer", "sandevistan_zetatech"),
                descriptors.stream().map(SandevistanDescriptor::variantId).collect(Collectors.toSet()));
        for (SandevistanDescriptor d : descriptors) {
            String id = "project_zaldevia:" + d.variantId();
            // Power and item ids are both the namespace plus the variant id, for example
            // project_zaldevia:sandevistan_falcon.
            assertEquals(id, d.powerId());
            assertEquals(id, d.itemId());
            assertTrue(BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation(id)), id);
            Power power = PowerManager.getInstance(launcher.player().m_9236_()).getPower(new ResourceLocation(id));
            assertNotNull(power, id);
            List<String> abilities = power.getAbilities().stream().map(a -> a.getId()).toList();
            assertTrue(abilities.contains("Sandevistan"), id);
            // values holds one entry more than tierCount: with 3 tiers there are 4 values, at
            // indices 0 to 3.
            assertEquals(d.duration().values().size() - 1, d.duration().tierCount(), id);
            assertEquals(d.cooldown().values().size() - 1, d.cooldown().tierCount(), id);
            // Upgrade abilities are numbered 1 to tierCount; none is expected for 0.
            for (int tier = 1; tier <= d.duration().tierCount(); tier++) {
                assertTrue(abilities.contains("upgrade_duration_" + tier), id);
            }
            for (int tier = 1; tier <= d.cooldown().tierCount(); tier++) {
                assertTrue(abilities.contains("upgrade_cooldown_" + tier), id);
            }
            assertEquals(ZaldeviaServerConfig.DEFAULT_SANDEVISTAN_SLOW_PCT_OVERRIDES.get(d.variantId()), d.slowPct(), 1e-9, id);
            // With a charge of 10000, every variant must cost 2500, a quarter, to activate.
            assertEquals(2500, d.activationCost(10000), id);
        }
        assertEquals(20.0D, SandevistanDescriptors.serverByPowerId("project_zaldevia:sandevistan_warp_dancer").findStat("resist_elements").valueAt(0));
    }
}
