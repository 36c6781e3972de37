/*
 * Drives a client-side game session through scripted commands and checks the results in three
 * places: the paint saved on the station's item, client render state, and exported files. The
 * station tests need openStationWithAnkles first; savedCanvas then reads the "base" layer from the
 * saved item, so a screen change shows up only after "button Save". The fill, brush and Bedrock
 * sampler checks call their utilities directly on small NativeImages and arrays, apart from the
 * session. Every test shares the one static temp directory, so files and presets written by one
 * test stay visible to the others.
 */
package com.zaldevia.client.painting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.zaldevia.GameSession;
import com.zaldevia.animation.bedrock.BedrockAnimation;
import com.zaldevia.animation.bedrock.BedrockAnimationSampler;
import com.zaldevia.client.animation.bedrock.BedrockAnimApplier;
import com.zaldevia.face.overlay.FaceOverlayProfile;
import com.zaldevia.paint.CyberwarePaintAsset;
import com.zaldevia.paint.CyberwarePaintProfile;
import com.zaldevia.paint.CyberwarePaintRegistry;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// C6: the painting station screen paints, undoes, keeps presets and saves to the server;
// synced paint changes the client's textures; appearance files; fill and brush; Bedrock sampling (C13).
class PaintingClientTest extends GameSession {
    /**
     * Asset id of the fortified ankles; the same id is given as an item, looked up in the
     * registry, and put into hand-built profiles.
     */
    private static final ResourceLocation ANKLES = new ResourceLocation("project_zaldevia", "fortified_ankles");
    // The default colour 0xFFFF3B30 as a native ABGR pixel.
    private static final int RED = 0xFF303BFF;
    // Mini UV map at (146, 169), 58 pixels for the 16x16 canvas: this point is texel (8, 8).
    private static final String UV_TEXEL_8_8 = "mouse 175 198";

    // One game dir for the class: the mod loads once per JVM and keeps its config folders.
    @TempDir
    static Path dir;

    PaintingClientTest() {
        super(Side.CLIENT);
    }

    /**
     * Returning the shared static dir is why the preset file checked later lies under dir/config.
     */
    @Override
    protected Path gameDir() {
        return dir;
    }

    /**
     * Places the station at 2 64 2, opens it, and quick-moves inventory slot 28 (the given ankles)
     * into it. It then draws one frame before callers press buttons.
     */
    private void openStationWithAnkles() {
        run("place project_zaldevia:cyberware_painting_station 2 64 2", "give project_zaldevia:fortified_ankles",
                "use 2 64 2", "click 28 0 quick_move", "frame");
    }

    /**
     * Reads the stack in slot 0 of f_36096_ and throws if it carries no paint profile. The image
     * comes from the item's saved bytes, not from the screen, so call it only after a Save.
     */
    private NativeImage savedCanvas() throws Exception {
        ItemStack stack = launcher.player().f_36096_.m_38853_(0).m_7993_();
        CyberwarePaintProfile profile = CyberwarePaintProfile.fromStack(stack).orElseThrow();
        return NativeImage.m_271751_(profile.pngBytes("base"));
    }

    @Test
    void stationBrushUndoRedoPresetAndSave() throws Exception {
        openStationWithAnkles();
        // One click at texel (8, 8) with the starting brush; the neighbour checks at (7, 8) and
        // (8, 9) show it paints a single texel in RED.
        run("button UV", UV_TEXEL_8_8, "button Save");
        NativeImage canvas = savedCanvas();
        assertEquals(RED, canvas.m_84985_(8, 8));
        assertEquals(0, canvas.m_84985_(7, 8));
        assertEquals(0, canvas.m_84985_(8, 9));

        // Each Undo or Redo is saved before reading, because savedCanvas sees only the item's
        // stored copy.
        run("button Undo", "button Save");
        assertEquals(0, savedCanvas().m_84985_(8, 8));
        run("button Redo", "button Save");
        assertEquals(RED, savedCanvas().m_84985_(8, 8));

        // A preset saved under its typed name, then applied over a wiped canvas.
        run("button Presets", "button Preset Name");
        // Sends one backspace (GLFW key 259) per character of "Preset", clearing the field before
        // the name is typed.
        for (int i = 0; i < "Preset".length(); i++) run("keyscreen 259");
        // The game presses a letter's key before it types it: E in the name field does not pick the eraser.
        run("keyscreen 69");
        assertTrue(run("type Red Dot", "button Save").contains("[Dev] Saved preset: Red Dot"));
        // The first frame line still shows the Brush tool after typing, proving the E press in the
        // name field did not switch tools.
        assertTrue(run("frame").get(0).contains("| Brush |"));
        // The folder is the asset id with ":" turned into "_", and "Red Dot" becomes red_dot.json.
        assertTrue(Files.isRegularFile(dir.resolve("config/project_zaldevia/cyberware_paint_presets/project_zaldevia_fortified_ankles/red_dot.json")));
        // Wipe only takes effect after Confirm; saving afterwards stores a blank canvas, so texel
        // (8, 8) reads 0.
        run("button Paint", "button Wipe", "button Confirm", "button Save");
        assertEquals(0, savedCanvas().m_84985_(8, 8));
        run("button Presets", "frame", "button Red Dot");
        run("button Confirm", "button Paint", "button Save");
        assertEquals(RED, savedCanvas().m_84985_(8, 8));

        // Export and Import call the native file dialog, whose library is not in this build: the screen says so.
        assertTrue(run("button Presets", "button Export").contains("[Dev] The export dialog could not be opened."));
        assertTrue(run("button Import").contains("[Dev] The import dialog could not be opened."));
    }

    @Test
    void syncedPaintChangesTexturesAndVisibility() {
        openStationWithAnkles();
        // Painted and saved, but moved back to the inventory rather than installed, so
        // resolveTexture still returns the registry texture.
        run("button UV", UV_TEXEL_8_8, "button Save", "click 0 0 quick_move", "close");
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        ResourceLocation original = CyberwarePaintRegistry.find(ANKLES).orElseThrow().texture();
        assertEquals(original, CyberwarePaintClientState.resolveTexture(local, original));

        // Installed at the ripperdoc, the painted item is synced to the client when the menu closes.
        run("/projectedgerunner ripperdoc", "click 55 0 quick_move", "close");
        // Once installed and synced, the texture resolves to a generated one under
        // project_zaldevia/cyberware_paint/.
        ResourceLocation painted = CyberwarePaintClientState.resolveTexture(local, original);
        assertNotEquals(original, painted);
        assertTrue(painted.m_135815_().contains("project_zaldevia/cyberware_paint/"), painted.toString());
        assertTrue(CyberwarePaintClientState.isAssetVisible(local, ANKLES));
        // A null player always falls back to the texture passed in.
        assertEquals(original, CyberwarePaintClientState.resolveTexture(null, original));

        // Hidden paint hides the asset; an empty sync clears the player.
        CyberwarePaintProfile hidden = new CyberwarePaintProfile(ANKLES, false, 16, 16, new byte[0]);
        CyberwarePaintClientState.applySyncedProfiles(local.m_20148_(), List.of(hidden));
        assertFalse(CyberwarePaintClientState.isAssetVisible(local, ANKLES));
        assertTrue(CyberwarePaintClientState.shouldRevealHiddenBodyParts(local));
        assertEquals(CyberwarePaintTextureCache.getTransparentTexture(), CyberwarePaintClientState.resolveTexture(local, original));
        // Syncing an empty list for the player drops its hidden profile, restoring visibility and
        // the original texture.
        CyberwarePaintClientState.applySyncedProfiles(local.m_20148_(), List.of());
        assertTrue(CyberwarePaintClientState.isAssetVisible(local, ANKLES));
        assertEquals(original, CyberwarePaintClientState.resolveTexture(local, original));
    }

    @Test
    void appearanceFileRoundTripAndRejectedFiles() throws Exception {
        CyberwarePaintAsset ankles = CyberwarePaintRegistry.find(ANKLES).orElseThrow();
        NativeImage image = new NativeImage(16, 16, true);
        image.m_84988_(3, 4, RED);
        CyberwarePaintProfile profile = new CyberwarePaintProfile(ANKLES, true, 16, 16, image.m_85121_());
        Path file = dir.resolve("shared/red.json");
        // Exports a 16x16 profile with one RED texel at (3, 4) under the name "Red".
        assertTrue(CyberwareAppearanceShareFile.exportPaint(file, "Red", ankles, profile).success());

        CyberwareAppearanceShareFile.PaintImportResult back = CyberwareAppearanceShareFile.importPaint(file, ankles);
        assertTrue(back.success(), back.error());
        assertEquals("Red", back.name());
        assertEquals(profile.assetId(), back.profile().assetId());
        assertArrayEquals(profile.pngBytes("base"), back.profile().pngBytes("base"));

        // Valid JSON that lacks the appearance header is refused with its own message, distinct
        // from a missing file.
        Path notAppearance = Files.writeString(dir.resolve("other.json"), "{\"pools\": []}");
        CyberwareAppearanceShareFile.PaintImportResult wrong = CyberwareAppearanceShareFile.importPaint(notAppearance, ankles);
        assertFalse(wrong.success());
        assertEquals("The file is not an appearance file.", wrong.error());
        assertEquals("The file does not exist.", CyberwareAppearanceShareFile.importPaint(dir.resolve("none.json"), ankles).error());
        assertEquals("The file does not hold a face overlay.", CyberwareAppearanceShareFile.importFaceOverlay(file).error());
        // The ankles file does not match blood_pump, so importing into it and exporting the ankles
        // profile as it both fail.
        CyberwarePaintAsset pump = CyberwarePaintRegistry.find(new ResourceLocation("project_zaldevia", "blood_pump")).orElseThrow();
        assertFalse(CyberwareAppearanceShareFile.importPaint(file, pump).success());
        assertFalse(CyberwareAppearanceShareFile.exportPaint(file, "Red", pump, profile).success());

        Path face = dir.resolve("face.json");
        assertTrue(CyberwareAppearanceShareFile.exportFaceOverlay(face, "Face", FaceOverlayProfile.defaults()).success());
        assertTrue(CyberwareAppearanceShareFile.importFaceOverlay(face).success());
        // The header is valid, but the inner data has a string where a version number belongs,
        // which reads as damaged.
        Path damaged = Files.writeString(dir.resolve("damaged.json"), "{\"type\": \"project_zaldevia:cyberware_appearance\","
                + " \"version\": 1, \"kind\": \"face_overlay\", \"data\": {\"version\": \"two\"}}");
        assertEquals("The appearance file is damaged.", CyberwareAppearanceShareFile.importFaceOverlay(damaged).error());
        assertEquals("The file does not hold cyberware paint.", CyberwareAppearanceShareFile.importPaint(face, ankles).error());
    }

    @Test
    void fillAndBrushChangeExactlyTheirPixels() {
        // A 5x5 canvas: a wall in column 2 splits it; one near-colour pixel is within tolerance.
        NativeImage image = new NativeImage(5, 5, true);
        for (int y = 0; y < 5; y++) image.m_84988_(2, y, 0xFF000000);
        image.m_84988_(0, 0, 0x00000010);
        // Fills from (1, 1) with tolerance 28. Pixel (0, 0) differs from transparent 0 by 16 in
        // one channel, 16 ≤ 28, so it turns RED too. The black wall at x = 2 stops the fill,
        // leaving columns 3 and 4 at 0.
        CyberwarePaintFillUtil.floodFill(image, 1, 1, RED, 28);
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 5; x++) {
                int expected = x < 2 ? RED : x == 2 ? 0xFF000000 : 0;
                assertEquals(expected, image.m_84985_(x, y), x + "," + y);
            }
        }
        // Back from the reference over the red region only; seeds outside the image change nothing.
        NativeImage base = new NativeImage(5, 5, true);
        base.m_84988_(0, 4, 0xFF00FF00);
        // Restores the connected RED region from base: (0, 4) takes base's green and (1, 1) base's
        // 0, while the wall, not part of the region, stays black.
        CyberwarePaintFillUtil.floodFillFromReference(image, base, 0, 0, 28);
        assertEquals(0xFF00FF00, image.m_84985_(0, 4));
        assertEquals(0, image.m_84985_(1, 1));
        assertEquals(0xFF000000, image.m_84985_(2, 2));
        // Seeds at x = 5 and x = -1 lie outside the 5-wide image; no assertion follows, so the
        // test only requires these calls not to throw.
        CyberwarePaintFillUtil.floodFill(image, 5, 0, RED, 28);
        CyberwarePaintFillUtil.floodFill(image, -1, 0, RED, 28);

        NativeImage brush = new NativeImage(7, 7, true);
        // Radius 2 centred on the left edge at (0, 3) paints x²+(y−3)² ≤ 4 clipped to x ≥ 0. That
        // is 5 texels at x = 0, 3 at x = 1 and 1 at x = 2, giving 9.
        CyberwarePaintFillUtil.stampBrush(brush, 0, 3, RED, 2);
        int painted = 0;
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                boolean inside = x * x + (y - 3) * (y - 3) <= 4;
                assertEquals(inside ? RED : 0, brush.m_84985_(x, y), x + "," + y);
                if (inside) painted++;
            }
        }
        assertEquals(9, painted);
        // Radius 0 paints only the centre texel, here the corner (6, 6).
        CyberwarePaintFillUtil.stampBrush(brush, 6, 6, RED, 0);
        assertEquals(RED, brush.m_84985_(6, 6));
        assertEquals(0, brush.m_84985_(5, 6));
    }

    @Test
    void bedrockClipPlaysAndIsSampled() {
        assertTrue(run("/projectedgerunner anim play 1rst-arms_test true").contains("=> 1"));
        run("tick 5");
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        assertTrue(BedrockAnimApplier.isPlaying(local));
        // A first-person clip: the test rig draws the arms (AnimationCommandsTest), the vanilla arm is left alone.
        ModelPart rightArm = new ModelPart(List.of(), Map.of());
        rightArm.f_104200_ = -5.0F;
        BedrockAnimApplier.applyToFirstPersonArm(local, rightArm, 0.0F);
        assertEquals(0.0F, rightArm.f_104203_);

        run("/projectedgerunner anim stop", "tick 1");
        assertFalse(BedrockAnimApplier.isPlaying(local));

        // No keyframes: the constant; before, after and between keyframes with easing.
        double[] out = new double[3];
        // With no keyframes the channel returns its constant at any time.
        BedrockAnimationSampler.sample(new BedrockAnimation.Vector3Channel(new double[] {1, 2, 3}, List.of()), 0.4, out);
        assertArrayEquals(new double[] {1, 2, 3}, out);
        BedrockAnimation.Vector3Channel channel = new BedrockAnimation.Vector3Channel(new double[3], List.of(
                new BedrockAnimation.Keyframe(1.0, new double[] {0, 0, 0}, new double[] {0, 0, 0}, "linear", new double[0]),
                new BedrockAnimation.Keyframe(2.0, new double[] {10, 20, 40}, new double[] {10, 20, 40}, "easeInQuad", new double[0])));
        // Before the first keyframe (1.0) the first keyframe's value is held.
        BedrockAnimationSampler.sample(channel, 0.5, out);
        assertArrayEquals(new double[] {0, 0, 0}, out);
        // Halfway from 1.0 to 2.0, the second keyframe's easeInQuad gives 0.5² = 0.25, so {10, 20,
        // 40} scales to {2.5, 5, 10}. Linear would give {5, 10, 20}, showing the target keyframe's
        // easing is the one used.
        BedrockAnimationSampler.sample(channel, 1.5, out);
        assertArrayEquals(new double[] {2.5, 5, 10}, out, 1.0E-9);
        // After the last keyframe its value is held.
        BedrockAnimationSampler.sample(channel, 3.0, out);
        assertArrayEquals(new double[] {10, 20, 40}, out);
    }
}
