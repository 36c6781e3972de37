package com.zaldevia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldevia.GameSession;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// C9 and C10: the client config files as their classes read and write them, and the tooltip handlers.
class ClientConfigAndTooltipTest extends GameSession {
    // One game dir for the class, holding the files a user left there before the game started: the
    // configs load once per JVM.
    @TempDir
    static Path dir;

    /**
     * This runs before the game starts, so the first load of each config reads these files.
     */
    @BeforeAll
    static void userFiles() throws Exception {
        Path config = Files.createDirectories(dir.resolve("config"));
        // These are old-style values. The sample period of 2 ticks reads as 0.100 s, the alpha of
        // 3.0 is clamped to 1.000, and the old objective is replaced when the file is written.
        Files.writeString(config.resolve("cyberpunk-afterimage.json"),
                "{\"sampleEveryTicks\": 2, \"scoreObjective\": \"cp_sand_falcon\", \"count\": 10, \"maxAgeTicks\": 26, \"maxRenderedSnapshots\": 14, \"baseAlpha\": 3.0}");
        // 1.5 is above the volume maximum of 1.0, so it reads as 1.000 while staying in the file.
        Files.writeString(config.resolve("cyberpunk-cyberpsychosis-audio.json"), "{\"enabled\": false, \"masterVolume\": 1.5}");
        // A version 1 file with the old frame style, read and saved as version 2 with UPWARD.
        Files.writeString(config.resolve("cyberpunk-optics-hud.json"), "{\"configVersion\": 1, \"activationMode\": \"HOLD\", \"frameAnimationStyle\": \"DOWNWARD\"}");
        Files.writeString(config.resolve("cyberpunk-hud-layout.json"), "{\"gridSize\": 40, \"elements\": {\"combat_status_stack\": {\"enabled\": false}}}");
        // Only one key is given, so the rest must fall back to their defaults.
        Files.writeString(config.resolve("cyberpunk-tooltips.json"), "{\"enable_axolotl_tooltip\": false}");
        Files.writeString(config.resolve("cyberpunk-cyberpsychosis-hud.json"), "{\"showPopups\": false}");
    }

    ClientConfigAndTooltipTest() {
        super(Side.CLIENT);
    }

    @Override
    protected Path gameDir() {
        return dir;
    }

    @AfterEach
    @Override
    protected void stop() {
        // Shift is released before the game stops, so no later test starts with it held.
        Screen.standinSetModifiers(false, false);
        super.stop();
    }

    /**
     * The output lines are joined so that one contains() check can span several lines.
     */
    private String run(String line) {
        return String.join("\n", super.run(line));
    }

    private static String file(String name) throws Exception {
        return Files.readString(dir.resolve("config").resolve(name));
    }

    @Test
    void clientConfigFilesAreCreatedReadBackAndRewritten() throws Exception {
        // afterimage: read, old values migrated, and always written back
        assertTrue(run("/projectedgerunner afterimage").contains("count=200, rendered=28, sample=0.100s, age=104, alpha=1.000"));
        String afterimage = file("cyberpunk-afterimage.json");
        assertTrue(afterimage.contains("\"scoreObjective\": \"er_sandy_active\"") && afterimage.contains("\"count\": 200") && !afterimage.contains("sampleEveryTicks"), afterimage);
        // audio: clamped when read, the file is only rewritten by a change
        assertTrue(run("/projectedgerunner cyberaudio").contains("enabled=false, volume=1.000"));
        assertTrue(file("cyberpunk-cyberpsychosis-audio.json").contains("1.5"));
        run("/projectedgerunner cyberaudio enable");
        assertTrue(file("cyberpunk-cyberpsychosis-audio.json").contains("\"masterVolume\": 1.0"));
        // face overlay: created with the defaults
        assertTrue(file("cyberpunk-face-overlay.json").contains("\"version\": 2"));
        // optics HUD: an older version is migrated and saved once; HUD layout and cyberpsychosis HUD are read as they are
        run("configscreen");
        assertTrue(run("button Optics HUD").contains("[Mode: Hold] [Starts enabled: ON] [Speed: Normal] [Frame: Close upward]"));
        String optics = file("cyberpunk-optics-hud.json");
        assertTrue(optics.contains("\"configVersion\": 2") && optics.contains("\"UPWARD\""), optics);
        assertTrue(run("button Cyberpsychosis HUD").contains("[Popups: OFF]"));
        assertEquals(24, HudLayoutConfig.gridSize(HudLayoutConfig.get()));
        assertFalse(HudLayoutConfig.resolve(HudLayoutConfig.HudElement.COMBAT_STATUS_STACK, 854, 480, 136, 84).enabled());
        assertTrue(file("cyberpunk-hud-layout.json").contains("\"gridSize\": 40"));
        // tooltips: a missing key keeps its default, the file is never rewritten
        run("give project_zaldevia:axolotl");
        run("give project_zaldevia:blood_pump");
        run("tick 1");
        run("modifiers shift");
        // Slot 0 holds the axolotl, whose tooltip this file turns off.
        assertFalse(run("tooltip 0").contains("Cooldown reduction"));
        assertTrue(run("tooltip 1").contains("Instant heal: +9 HP"));
        assertEquals("{\"enable_axolotl_tooltip\": false}", file("cyberpunk-tooltips.json"));
        // a hand edit that breaks the JSON: reloaded as the defaults, the file is left to mend
        Files.writeString(dir.resolve("config").resolve("cyberpunk-cyberpsychosis-audio.json"), "{\"enabled\": false,");
        // The reload falls back to the defaults, enabled with volume 0.820, and leaves the broken
        // file as it is.
        assertTrue(run("/projectedgerunner cyberaudio reload").contains("enabled=true, volume=0.820"));
        assertEquals("{\"enabled\": false,", file("cyberpunk-cyberpsychosis-audio.json"));
    }

    /**
     * This builds the tooltip list the way the game does: the item name first, then the given
     * lines, then the event. Callers skip the name with subList(1, ...).
     */
    private List<String> tooltip(String item, String... packLines) {
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(item)));
        List<Component> lines = new ArrayList<>();
        lines.add(stack.m_41786_());
        for (String l : packLines) lines.add(Component.m_237113_(l));
        // what ItemStack.getTooltipLines ends with
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, Minecraft.m_91087_().f_91074_, lines, TooltipFlag.f_256752_));
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void tooltipsAddDynamicLinesAndFoldUnderShift() {
        run("give project_zaldevia:titanium_bones");
        run("give project_zaldevia:sandevistan_falcon");
        run("tick 1");
        // The implant's own lines: "Name (Slot)" and "Tier: n | Load: n"; the rest folds under Shift.
        assertTrue(run("tooltip").endsWith("| Skeleton slot | Tier: - | Load: 6 | Hold [Shift] for the full summary"));
        run("modifiers shift");
        assertTrue(run("tooltip").contains("| Skeleton slot | Tier: - | Load: 6 | Physical damage resistance: 8% | Thermal/electric/freeze resistance: 6% |"));
        assertTrue(run("tooltip 1").contains("| OS slot | Tier: - | Load: 68 |") && run("tooltip 1").contains("| SLOW 70% | DUR 9s | CD 40s"));
    }

    @Test
    void tooltipsLeaveOtherShapesAlone() {
        // no "(Slot)" title, no tier/load line, too short, or not this mod's item: nothing is folded
        assertEquals(List.of("Gorilla Arms", "Tier: 2 | Load: 35", "Heavy."),
                tooltip("project_zaldevia:gorilla_arms", "Gorilla Arms", "Tier: 2 | Load: 35", "Heavy.").subList(1, 4));
        // The title has "(Slot)", but the second line is not tier and load.
        assertEquals(List.of("Blood Pump (Circulatory)", "Made by Biotechnica", "Pumps."),
                tooltip("project_zaldevia:axolotl", "Blood Pump (Circulatory)", "Made by Biotechnica", "Pumps.").subList(1, 4));
        // A single line is too short to fold.
        assertEquals(List.of("Sandevistan Falcon (OS)"), tooltip("project_zaldevia:guide", "Sandevistan Falcon (OS)").subList(1, 2));
        // The lines have the right shape, but the item is a vanilla one.
        assertEquals(List.of("Stone (Block)", "Tier: 1 | Load: 1", "Plain."),
                tooltip("minecraft:stone", "Stone (Block)", "Tier: 1 | Load: 1", "Plain.").subList(1, 4));
    }
}
