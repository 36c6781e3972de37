/*
 * Client-side editor screen for a cyberware painting station. When the menu's paint stack matches
 * a paintable asset, the player edits that asset's textures on a rotatable 3D preview or a flat UV
 * map; when it matches a face cyberware profile, the player toggles cells of an 8×8 face overlay
 * instead. Each background pass compares a signature of the paint stack and, on a change, rebuilds
 * the per-texture-key working images, GPU canvases, undo history and preset list. Tools edit those
 * images in place and queue the touched keys, which are refreshed early in the next background
 * pass. Saving turns the working images into a CyberwarePaintProfile sent through
 * CyberwarePaintUpdatePacket, and actions that discard or overwrite work park a single
 * ConfirmationRequest that blocks all other input. The layout is built at 544×314 and scaled down
 * by screenScale, so every mouse handler divides incoming coordinates by that factor before hit
 * testing.
 */
package com.zaldevia.content.painting.gui;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.client.GuiRenderDebugProfiler;
import com.zaldevia.client.gorilla.GorillaArmSkinLayout;
import com.zaldevia.client.gorilla.GorillaArmSkinTextureCache;
import com.zaldevia.client.painting.CyberwareAppearanceFileDialog;
import com.zaldevia.client.painting.CyberwareAppearanceShareFile;
import com.zaldevia.client.painting.CyberwarePaintColorPicker;
import com.zaldevia.client.painting.CyberwarePaintFillUtil;
import com.zaldevia.client.painting.CyberwarePaintHit;
import com.zaldevia.client.painting.CyberwarePaintMeshPicker;
import com.zaldevia.client.painting.CyberwarePaintModelCenter;
import com.zaldevia.client.painting.CyberwarePaintPickDebug;
import com.zaldevia.client.painting.CyberwarePaintPreset;
import com.zaldevia.client.painting.CyberwarePaintPreviewAnimatable;
import com.zaldevia.client.painting.CyberwarePaintPreviewRenderer;
import com.zaldevia.client.painting.CyberwarePaintPreviewTransform;
import com.zaldevia.client.painting.CyberwarePaintUndoHistory;
import com.zaldevia.face.FaceCyberwareProfiles;
import com.zaldevia.face.overlay.FaceOverlayClientCache;
import com.zaldevia.face.overlay.FaceOverlayClientConfig;
import com.zaldevia.face.overlay.FaceOverlayPalette;
import com.zaldevia.face.overlay.FaceOverlayProfile;
import com.zaldevia.network.CyberpunkNetwork;
import com.zaldevia.network.CyberwarePaintUpdatePacket;
import com.zaldevia.paint.CyberwarePaintAsset;
import com.zaldevia.paint.CyberwarePaintProfile;
import com.zaldevia.paint.CyberwarePaintRegistry;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Several per-texture-key maps share the keys of currentAsset.paintTextureKeys(): working images,
 * base images, canvas textures and canvas locations, plus the skin mask, skin reference and paint
 * mask maps. loadWorkingImage fills them together and closeWorkingTexture empties them together.
 * The skin maps hold entries only for gorilla-arm textures, so a key can be present there or not
 * while the other maps always have it.
 */
public final class CyberwarePaintingStationScreen extends AbstractContainerScreen<CyberwarePaintingStationMenu> {

    /**
     * Pixels kept free around the scaled layout. computeScreenScale subtracts it from the window
     * size, and drawPanel and isInsideToolsPanel end the tools panel this far above the bottom
     * edge, at local y 306.
     */
    private static final int SCREEN_MARGIN = 8;

    /**
     * Local origin of the 9×3 player inventory grid drawn by drawPanel; the single hotbar row is
     * drawn 58 pixels lower, at local y 282.
     */
    private static final int PLAYER_INV_TOP = 224;
    private static final int PLAYER_INV_LEFT = 84;
    /**
     * Local position of the accent frame drawn behind the cyberware slot; its header label sits 2
     * pixels left of it and 13 pixels above it.
     */
    private static final int PAINT_SLOT_X = 26;
    private static final int PAINT_SLOT_Y = 52;
    /**
     * Side of the square mini UV panel in logical pixels. uvBounds returns it as both width and
     * height, so the mini map is drawn square whatever the texture's aspect ratio.
     */
    private static final int UV_SIZE = 58;
    /**
     * Offset of the mini UV panel from the left edge of the 3D view, which starts at local x 90,
     * so the panel starts at local x 98.
     */
    private static final int UV_LOCAL_X = 8;
    private static final int BUTTON_H = 13;
    /**
     * Offset of the mini UV panel below the top of the 3D view (local y 40), giving local y 146.
     * The expanded panel's Mini toggle reuses it as UV_MAP_Y - 58, which is local y 48.
     */
    private static final int UV_MAP_Y = 106;
    /**
     * Local y of the Exp toggle, drawn right of the mini panel at local x 160 (90 + 8 + 58 + 4).
     * drawUvPanel and handleUvStripClick each compute this spot on their own, so the two must
     * change together.
     */
    private static final int UV_BUTTON_Y = 191;
    /**
     * Local x of the colour column. The hex field starts HEX_PREFIX_WIDTH further right, leaving
     * room for the '#' that drawColorPicker draws.
     */
    private static final int COLORS_X = 367;
    /** Local Y of the color picker column (logical pixels). */
    private static final int COLORS_Y = 40;
    /**
     * Left column of the right-hand panel. Tabs, paint tools, preset controls and face overlay
     * controls are all placed from this x.
     */
    private static final int TOOLS_X = 426;
    /**
     * Local y of the first tool row; paintRowY(0), the preset Name label and the face overlay
     * toggle all start here.
     */
    private static final int TOOLS_TOP = 40;

    private static final int BUTTON_W = 52;
    private static final int TOOL_COLUMN_GAP = 4;
    /**
     * Left x of the second tool column: 426 + 52 + 4 = 482.
     */
    private static final int TOOL_RIGHT_X = TOOLS_X + BUTTON_W + TOOL_COLUMN_GAP;
    /**
     * Hit width of the UV Exp/Mini toggles tested by isSmallButton: 52 - 20 = 32. This matches the
     * TINY_BUTTON_W * 2 + 6 width that drawUvStripButton draws.
     */
    private static final int SMALL_BUTTON_W = BUTTON_W - 20;
    private static final int TINY_BUTTON_W = 13;
    /**
     * Full width of the right panel, 52 + 4 + 52 = 108. Buttons that span both columns use it:
     * animation buttons, preset rows and the face overlay toggle.
     */
    private static final int ANIMATION_BUTTON_W = BUTTON_W + TOOL_COLUMN_GAP + BUTTON_W;
    /**
     * Vertical distance between tool rows, 13 + 2 = 15, so paint rows 0 to 4 sit at local y 40,
     * 55, 70, 85 and 100.
     */
    private static final int TOOL_ROW_STEP = BUTTON_H + 2;
    /**
     * Rows above the Actions divider. actionsDividerY places the divider after the last of these
     * rows, at 100 + 13 + 4 = 117.
     */
    private static final int PAINT_TOOL_ROWS = 5;
    /**
     * Rows of action buttons below the Actions label. utilRowY(UTIL_TOOL_ROWS) marks where the
     * animation section starts, local y 192.
     */
    private static final int UTIL_TOOL_ROWS = 4;
    private static final int ACTIONS_SECTION_GAP = 4;
    private static final int ACTIONS_LABEL_HEIGHT = 10;

    /**
     * At radius 0, a UV stamp covers a single texel and a 3D surface stroke takes a single mesh
     * sample. The size label shows brushRadius + 1.
     */
    private static final int BRUSH_SIZE_MIN = 0;
    /** Largest brush radius; shown to the player as size 13. */
    private static final int BRUSH_SIZE_MAX = 12;
    /**
     * Space left of the hex field for the '#' glyph, which drawColorPicker draws at px + 2.
     */
    private static final int HEX_PREFIX_WIDTH = 8;
    /**
     * Local y of the Paint and Presets tabs, 40 - 13 - 3 = 24, which puts the tabs above the first
     * tool row. The right panel frame starts 4 pixels above this.
     */
    private static final int RIGHT_PANEL_TAB_Y = TOOLS_TOP - BUTTON_H - 3;
    /**
     * Spacing of preset list rows, 13 + 4 = 17, one pixel more than the 16 used between animation
     * buttons.
     */
    private static final int PRESET_ROW_STEP = BUTTON_H + 4;
    /**
     * Preset layout is a chain of offsets from TOOLS_TOP: name field at 50, Save/Delete at 69,
     * Share label at 89, Import/Export at 101, list label at 121, and the first list row at 134.
     */
    private static final int PRESET_NAME_LABEL_Y = TOOLS_TOP;
    private static final int PRESET_NAME_FIELD_Y = PRESET_NAME_LABEL_Y + 10;
    private static final int PRESET_ACTION_Y = PRESET_NAME_FIELD_Y + BUTTON_H + 6;
    private static final int PRESET_SHARE_LABEL_Y = PRESET_ACTION_Y + BUTTON_H + 7;
    private static final int PRESET_SHARE_ACTION_Y = PRESET_SHARE_LABEL_Y + 12;
    private static final int PRESET_LIST_LABEL_Y = PRESET_SHARE_ACTION_Y + BUTTON_H + 7;
    private static final int PRESET_LIST_TOP = PRESET_LIST_LABEL_Y + 13;
    /**
     * Rows shown at once. Seven rows put the last one at local y 236, and the Up/Down buttons
     * follow at 256 (see presetScrollButtonY).
     */
    private static final int PRESET_VISIBLE_ROWS = 7;

    /**
     * Each face overlay cell is 18 logical pixels square, so the 8×8 grid covers 144 pixels and is
     * centred in the 270-wide view at local x 153.
     */
    private static final int FACE_GRID_SCALE = 18;
    private static final int FACE_GRID_SIZE = 8 * FACE_GRID_SCALE;
    /**
     * Face overlay controls reuse the tool column: toggle at 40, Fill/Clear at 88, Revert/Default
     * at 103, Save Overlay at 118, Share label at 139 and Import/Export at 151. The 48-pixel gap
     * after the toggle holds the wrapped help text that drawTools places at toggle y + 20.
     */
    private static final int FACE_TOOL_TOGGLE_Y = TOOLS_TOP;
    private static final int FACE_TOOL_FILL_Y = FACE_TOOL_TOGGLE_Y + 48;
    private static final int FACE_TOOL_RESET_Y = FACE_TOOL_FILL_Y + BUTTON_H + 2;
    private static final int FACE_TOOL_SAVE_Y = FACE_TOOL_RESET_Y + BUTTON_H + 2;
    private static final int FACE_TOOL_SHARE_LABEL_Y = FACE_TOOL_SAVE_Y + BUTTON_H + 8;
    private static final int FACE_TOOL_SHARE_Y = FACE_TOOL_SHARE_LABEL_Y + 12;

    /**
     * The confirmation panel is centred in the 544×314 layout at local (152, 105). Its two 72-wide
     * buttons with an 8-pixel gap form a 152-wide group starting at local x 196, with Confirm at
     * 276, and both sit at local y 186.
     */
    private static final int CONFIRMATION_WIDTH = 240;
    private static final int CONFIRMATION_HEIGHT = 104;
    private static final int CONFIRMATION_BUTTON_WIDTH = 72;
    private static final int CONFIRMATION_BUTTON_GAP = 8;

    /**
     * MINI draws a 58-pixel map in the preview's lower-left, EXPANDED draws a 148-pixel map
     * centred over the preview, and HIDDEN turns off both drawing and UV hit testing.
     */
    private enum UvPanelMode { MINI, EXPANDED, HIDDEN }

    /**
     * Chooses which group the right panel shows outside face overlay mode; refreshWidgetVisibility
     * reads it on every frame.
     */
    private enum RightPanelTab { PAINT, PRESETS }

    /**
     * Painting tools. The label is shown at the bottom of the 3D view and in the UV tooltip. FILL
     * and PICKER act on the single hit pixel, while the other five are surface brush tools that
     * sample a radius (see isSurfaceBrushTool).
     */
    private enum Tool {
        BRUSH("Brush"),
        TINT("Tint"),
        FILL("Bucket"),
        ERASER("Eraser"),
        PICKER("Eyedropper"),
        LIGHTEN("Light"),
        DARKEN("Dark");

        private final String label;

        Tool(String label) {
            this.label = label;
        }
    }

    /**
     * Preview model state, its renderer, the mesh picker that maps screen points to a texture key
     * and texel, and the colour picker widget. All four are created once per screen instance and
     * reused across asset changes.
     */
    private final CyberwarePaintPreviewAnimatable preview = new CyberwarePaintPreviewAnimatable();
    private final CyberwarePaintPreviewRenderer previewRenderer = new CyberwarePaintPreviewRenderer();
    private final CyberwarePaintMeshPicker meshPicker = new CyberwarePaintMeshPicker();
    private final CyberwarePaintColorPicker colorPicker = new CyberwarePaintColorPicker();

    /**
     * Six-character hex field that mirrors selectedColor and can edit it; a new one is created on
     * each m_7856_ call.
     */
    private EditBox hexColorField;
    /**
     * Set while syncHexFieldFromColor writes into the field, so onHexFieldChanged ignores that
     * write instead of parsing it back into the picker.
     */
    private boolean syncingHexField;
    /**
     * Editable image per texture key. Each is also the pixel source of the DynamicTexture stored
     * under the same key, so tools edit pixels here and uploadCanvas refreshes that texture.
     */
    private final Map<String, NativeImage> workingImages = new LinkedHashMap<>();
    /** Original texture per canvas; used by the eraser and eraser fill. */
    private final Map<String, NativeImage> baseImages = new LinkedHashMap<>();
    /**
     * Gorilla-arm textures only: the raw resource texture, used to tell organic pixels
     * (GorillaArmSkinLayout.isOrganicMaskColor) from other pixels.
     */
    private final Map<String, NativeImage> skinMaskImages = new LinkedHashMap<>();
    /**
     * Gorilla-arm textures only: the preview composed with an empty paint mask, which shows how an
     * unpainted organic pixel looks. A working pixel that differs from it counts as painted.
     */
    private final Map<String, NativeImage> skinReferenceImages = new LinkedHashMap<>();
    /**
     * Gorilla-arm textures only: one bit per pixel, at index y * width + x, set where an organic
     * pixel has been painted. syncSkinPaintMask rebuilds it from the images, and it is saved with
     * the profile when non-empty.
     */
    private final Map<String, BitSet> skinPaintMasks = new LinkedHashMap<>();
    /**
     * Snapshots of workingImages taken before each edit. They are cleared when a new stack loads
     * or a file is imported, but kept by revert, wipe and preset apply, so those actions can be
     * undone.
     */
    private final CyberwarePaintUndoHistory paintHistory = new CyberwarePaintUndoHistory();
    /**
     * Stroke-scoped set of strokePixelKey values already lightened or darkened. It is cleared at
     * stroke start and on left release, so each pixel is adjusted at most once per stroke.
     */
    private final Set<Long> strokeTouchedPixels = new HashSet<>();
    /**
     * Texture keys edited since the last background pass, in first-edit order.
     * flushPendingCanvasUploads empties it, so each key is refreshed once per frame however many
     * pixels changed.
     */
    private final Set<String> pendingCanvasUploads = new LinkedHashSet<>();
    /**
     * Small integer per texture key, used as the top bits of strokePixelKey. The first key seen
     * gets 1, the next gets 2, and the map is reset together with the canvases.
     */
    private final Map<String, Integer> textureKeyOrdinals = new LinkedHashMap<>();
    /**
     * DynamicTexture and registered location per key. previewTexturesByKey hands the locations to
     * the 3D renderer, and drawUvPanel blits the active one.
     */
    private final Map<String, DynamicTexture> canvasTextures = new LinkedHashMap<>();
    private final Map<String, ResourceLocation> canvasLocations = new LinkedHashMap<>();
    /**
     * Presets saved for currentAsset, replaced as a whole by reloadPresets. selectedPresetIndex
     * and the row buttons refer to indices in this list.
     */
    private List<CyberwarePaintPreset> presets = List.of();

    /**
     * Paintable asset matched from the paint stack, or null when nothing paintable is inserted;
     * most paint actions return early on null.
     */
    private CyberwarePaintAsset currentAsset;
    /**
     * Signature of the last loaded stack. Its initial value differs from anything
     * createStackSignature returns, so the first background pass always loads.
     */
    private String lastStackSignature = "";
    /**
     * Key of the surface that the UV panel shows and that UV strokes edit. 3D hits switch it to
     * the key of the surface that was hit.
     */
    private String activeTextureKey = "base";
    /**
     * Animation pose used for the preview and for picking. It defaults to the asset's first
     * animation, or is empty when the asset has none.
     */
    private String selectedAnimation = "";
    private Tool selectedTool = Tool.BRUSH;
    /**
     * Selected colour in ARGB. argbToNative converts it before it is written into images, and the
     * constructor feeds this default to the colour picker.
     */
    private int selectedColor = 0xFFFF3B30;
    /**
     * Brush radius: counted in texels for UV stamps and in logical screen pixels for 3D surface
     * strokes. The buttons and bracket shortcuts keep it within BRUSH_SIZE_MIN..BRUSH_SIZE_MAX.
     */
    private int brushRadius = BRUSH_SIZE_MIN;
    /**
     * Model visibility. It is saved into the profile, so toggling it marks the paint dirty.
     */
    private boolean visible = true;
    /**
     * A non-null value switches the whole screen into face overlay mode (see isFaceOverlayMode).
     */
    private FaceCyberwareProfiles.FaceProfile currentFaceProfile;
    /**
     * The overlay being edited and the copy last loaded or saved; Revert restores the working
     * overlay from loadedFaceOverlay.
     */
    private FaceOverlayProfile workingFaceOverlay = FaceOverlayProfile.defaults();
    private FaceOverlayProfile loadedFaceOverlay = FaceOverlayProfile.defaults();
    /**
     * Profile read from the item when it loaded, or the one last saved or applied by this screen.
     * Null means the item had no paint; then Wipe does nothing and a preset applies without a
     * prompt unless the paint is dirty.
     */
    private CyberwarePaintProfile loadedPaintProfile;
    /**
     * paintDirty and faceOverlayDirty drive the unsaved-changes prompt on slot clicks and on
     * closing, and decide whether Revert and Import ask first.
     */
    private boolean paintDirty;
    private boolean faceOverlayDirty;
    /**
     * Pending modal request. While it is non-null, the popup replaces all other interaction.
     */
    private ConfirmationRequest confirmation;
    /**
     * Set once the player confirms discarding on close, so later calls to m_7379_ skip the prompt.
     */
    private boolean closingConfirmed;
    /**
     * Skin drawn under the face overlay grid. It comes from the player when one is present,
     * otherwise from DefaultPlayerSkin.
     */
    private ResourceLocation playerSkinTexture;
    /**
     * True between a press that hit the face grid and the matching release. faceOverlayPaintValue
     * holds whether that press draws (left) or erases (right), so the drag keeps the same mode.
     */
    private boolean paintingFaceOverlay;
    private boolean faceOverlayPaintValue;

    /**
     * View rotation of the 3D preview. resetPreviewView sets it to identity and right-drag changes
     * it.
     */
    private final Quaternionf previewOrientation = new Quaternionf();
    /**
     * previewFitScale is the scale that fits the model into the view (42 without an asset). It is
     * the 100% reference for the zoom label and the zoom limits; previewScale is the current zoom.
     */
    private float previewFitScale = 42f;
    private float previewScale = 42f;
    /**
     * Pan offset in logical pixels, kept within CyberwarePaintPreviewTransform.maxPanOffset for
     * the current scale.
     */
    private float previewPanX;
    private float previewPanY;
    /**
     * Drag-mode flags, each set on press by its button and cleared on that button's release; a
     * stroke sets at most one of the paint flags.
     */
    private boolean draggingPreview;
    private boolean panningPreview;
    private boolean painting3D;
    private boolean paintingUv;
    /**
     * Uniform factor between 0.1 and 1, applied to the pose in render and divided out of every
     * mouse coordinate; the layout is never scaled above 1.
     */
    private float screenScale = 1f;
    private boolean mirrorPaint;
    /**
     * Index into presets of the highlighted preset, or -1 for none. Any canvas edit clears it
     * because the canvas no longer matches that preset.
     */
    private int selectedPresetIndex = -1;
    private int presetScrollOffset;
    /**
     * Index and time of the last preset row click, used to detect a double click that starts a
     * rename.
     */
    private int lastPresetClickIndex = -1;
    private long lastPresetClickMillis;
    /**
     * True while the name field is editing an existing preset's name, so Enter renames instead of
     * saving a new preset.
     */
    private boolean renamingPreset;
    private RightPanelTab rightPanelTab = RightPanelTab.PAINT;
    /**
     * The UV panel starts hidden.
     */
    private UvPanelMode uvPanelMode = UvPanelMode.HIDDEN;
    private EditBox presetNameField;

    /**
     * Widget groups that refreshWidgetVisibility shows or hides together. button() also registers
     * each widget with the screen, so these lists only control visibility.
     */
    private final List<NeonButton> tabButtons = new ArrayList<>();
    private final List<NeonButton> paintToolButtons = new ArrayList<>();
    private final List<NeonButton> animationButtons = new ArrayList<>();
    private final List<NeonButton> presetStaticButtons = new ArrayList<>();
    private final List<NeonButton> presetScrollButtons = new ArrayList<>();
    private final List<NeonButton> presetRowButtons = new ArrayList<>();
    private final List<NeonButton> faceOverlayButtons = new ArrayList<>();
    private final List<NeonButton> confirmationButtons = new ArrayList<>();

    /**
     * Sets the layout size to 544×314, which drawPanel, the popup centring and computeScreenScale
     * use, and puts the title at local (16, 11). It also primes the colour picker with the default
     * colour so the hex field starts in sync.
     */
    public CyberwarePaintingStationScreen(CyberwarePaintingStationMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 544;
        this.f_97727_ = 314;
        this.f_97728_ = 16;
        this.f_97729_ = 11;
        this.colorPicker.setFromArgb(selectedColor);
    }

    /**
     * Rebuilds the layout and all widgets each time it runs. applyResponsiveLayout must come first
     * because every widget position adds f_97735_/f_97736_, which it sets.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        applyResponsiveLayout();
        int colorsY = this.f_97736_ + COLORS_Y;
        // The hex row sits 106 pixels below the colour column's top, two pixels below the
        // 104-pixel offset that drawColorPicker also uses for its '#'.
        int hexY = colorsY + 104 + 2;
        this.hexColorField = new EditBox(this.f_96547_, this.f_97735_ + COLORS_X + HEX_PREFIX_WIDTH, hexY, 42, 12, Component.m_237113_("Hex"));
        this.hexColorField.m_94199_(6);
        this.hexColorField.m_94182_(true);
        this.hexColorField.m_94202_(0xE7EEF4);
        this.hexColorField.m_94144_(colorPicker.getHexRgb());
        // The filter accepts only empty text or hex digits, so the responder may receive partial
        // values; trySetFromHex decides whether to accept them.
        this.hexColorField.m_94153_(value -> value.isEmpty() || value.matches("[0-9A-Fa-f]*"));
        this.hexColorField.m_94151_(this::onHexFieldChanged);
        this.m_142416_(this.hexColorField);
        this.presetNameField = new EditBox(this.f_96547_, this.f_97735_ + TOOLS_X, this.f_97736_ + PRESET_NAME_FIELD_Y, 108, 14, Component.m_237113_("Preset Name"));
        this.presetNameField.m_94199_(32);
        this.presetNameField.m_94182_(true);
        this.presetNameField.m_94202_(0xE7EEF4);
        this.presetNameField.m_94144_("Preset");
        this.m_142416_(this.presetNameField);
        // Buttons are created after the edit boxes. The skin texture and widget visibility are
        // then settled so the first frame already shows the right widgets.
        createThemedButtons();
        resolvePlayerSkinTexture();
        refreshWidgetVisibility();
    }

    /**
     * Empties every group first because each call registers new widgets, then builds all groups up
     * front; refreshWidgetVisibility later decides which of them are visible.
     */
    private void createThemedButtons() {
        this.tabButtons.clear();
        this.paintToolButtons.clear();
        this.animationButtons.clear();
        this.presetStaticButtons.clear();
        this.presetScrollButtons.clear();
        this.presetRowButtons.clear();
        this.faceOverlayButtons.clear();
        this.confirmationButtons.clear();

        // Tab buttons switch rightPanelTab and refresh visibility at once rather than waiting for
        // the next frame.
        tabButtons.add(button(TOOLS_X, RIGHT_PANEL_TAB_Y, BUTTON_W, "Paint", () -> {
            rightPanelTab = RightPanelTab.PAINT;
            refreshWidgetVisibility();
        }).highlight(() -> rightPanelTab == RightPanelTab.PAINT)
                .tooltip("Paint tools."));
        tabButtons.add(button(TOOL_RIGHT_X, RIGHT_PANEL_TAB_Y, BUTTON_W, "Presets", () -> {
            rightPanelTab = RightPanelTab.PRESETS;
            refreshWidgetVisibility();
        }).highlight(() -> rightPanelTab == RightPanelTab.PRESETS)
                .tooltip("Save and reuse named paint presets."));

        // The brush size buttons sit at local x 468 and 521, on either side of the size number
        // that drawBrushSizeControls draws at 426 + 60 = 486. Both keep the radius within 0..12.
        paintToolButtons.add(button(468, paintRowY(0), TINY_BUTTON_W, "-", () -> brushRadius = Math.max(BRUSH_SIZE_MIN, brushRadius - 1))
                .icon(CyberIcons::minus).tooltip("Decrease brush size.", "[ Decrease size"));
        paintToolButtons.add(button(521, paintRowY(0), TINY_BUTTON_W, "+", () -> brushRadius = Math.min(BRUSH_SIZE_MAX, brushRadius + 1))
                .icon(CyberIcons::plus).tooltip("Increase brush size.", "] Increase size"));
        paintToolButtons.add(toolButton(TOOLS_X, paintRowY(1), "Brush", Tool.BRUSH,
                "Brush\nPaint with the selected color.", "Shortcut: B").icon(CyberIcons::brush));
        paintToolButtons.add(toolButton(TOOL_RIGHT_X, paintRowY(1), "Tint", Tool.TINT,
                "Tint\nBlend the selected color into existing pixels.", "Shortcut: T").icon(CyberIcons::tint));
        paintToolButtons.add(toolButton(TOOLS_X, paintRowY(2), "Bucket", Tool.FILL,
                "Bucket\nFill a connected area with the selected color.", "Shortcut: G").icon(CyberIcons::bucket));
        paintToolButtons.add(toolButton(TOOL_RIGHT_X, paintRowY(2), "Erase", Tool.ERASER,
                "Eraser\nRestore pixels to the original cyberware texture.", "Shortcut: E").icon(CyberIcons::erase));
        paintToolButtons.add(toolButton(TOOLS_X, paintRowY(3), "Pick", Tool.PICKER,
                "Eyedropper\nPick a color from the model or UV map.", "Shortcut: I").icon(CyberIcons::pick));
        // Mirror is a toggle rather than a Tool, so it stays on across tool changes. It only
        // affects painting on the 3D model.
        paintToolButtons.add(button(TOOL_RIGHT_X, paintRowY(3), BUTTON_W, "Mirror", () -> mirrorPaint = !mirrorPaint)
                .highlight(() -> mirrorPaint)
                .icon(CyberIcons::mirror)
                .tooltip("Mirror\nPaint both sides at once: strokes on the 3D model are mirrored across its symmetry axis (shown as a dashed line). UV painting is unaffected.",
                        "Shortcut: M"));
        paintToolButtons.add(toolButton(TOOLS_X, paintRowY(4), "Light", Tool.LIGHTEN,
                "Lighten\nLighten pixels once per click stroke (release to apply again).", "Shortcut: L")
                .icon(CyberIcons::light));
        paintToolButtons.add(toolButton(TOOL_RIGHT_X, paintRowY(4), "Dark", Tool.DARKEN,
                "Darken\nDarken pixels once per click stroke (release to apply again).", "Shortcut: D")
                .icon(CyberIcons::dark));

        // Action buttons fill rows 0..3 under the Actions label. Undo and Redo highlight while a
        // history step is available.
        paintToolButtons.add(button(TOOLS_X, utilRowY(0), BUTTON_W, "UV", this::toggleUvPanel)
                .highlight(() -> uvPanelMode != UvPanelMode.HIDDEN)
                .tooltip("Show or hide the UV overlay.", "Toggle UV panel"));
        paintToolButtons.add(button(TOOL_RIGHT_X, utilRowY(0), BUTTON_W, "Center", this::resetPreviewView)
                .tooltip("Reset zoom, pan, and rotation of the 3D preview.", "Center view"));
        paintToolButtons.add(button(TOOLS_X, utilRowY(1), BUTTON_W, "Hide", this::togglePaintVisibility)
                .label(() -> visible ? "Hide" : "Show")
                .highlight(() -> !visible)
                .tooltip("Hide or show the cyberware model in this preview and when equipped.", "Hide / Show model"));
        paintToolButtons.add(button(TOOL_RIGHT_X, utilRowY(1), BUTTON_W, "Undo", this::performUndo)
                .highlight(paintHistory::canUndo)
                .tooltip("Undo the last edit.", "Ctrl+Z Undo"));
        paintToolButtons.add(button(TOOLS_X, utilRowY(2), BUTTON_W, "Redo", this::performRedo)
                .highlight(paintHistory::canRedo)
                .tooltip("Redo a previously undone edit.", "Ctrl+Y or Ctrl+Shift+Z Redo"));
        paintToolButtons.add(button(TOOL_RIGHT_X, utilRowY(2), BUTTON_W, "Revert", this::requestRevertCanvas)
                .tooltip("Discard unsaved canvas edits and reload from the item.", "Revert canvas"));
        paintToolButtons.add(button(TOOLS_X, utilRowY(3), BUTTON_W, "Save", this::savePaintToItem)
                .tooltip("Save the painted texture onto the cyberware item.", "Ctrl+S Save"));
        paintToolButtons.add(button(TOOL_RIGHT_X, utilRowY(3), BUTTON_W, "Wipe", this::requestWipeCanvas)
                .tooltip("Clear canvas to the default texture."));

        // The animation section starts under the last action row, at local y 198. Its two buttons
        // sit at 210 and 226, so only the first two animations of an asset get a button.
        int animationTop = utilRowY(4) + 6;
        for (int i = 0; i < 2; i++) {
            final int animationIndex = i;
            animationButtons.add(button(TOOLS_X, animationTop + 12 + i * 16, ANIMATION_BUTTON_W, "", () -> {
                        // The asset is read at click time because the button outlives asset
                        // changes; an index past the asset's animation count does nothing.
                        List<String> animations = currentAsset == null ? List.of() : currentAsset.animations();
                        if (animationIndex < animations.size()) {
                            selectedAnimation = animations.get(animationIndex);
                            // A new pose moves the mesh, so cached model centres and picker
                            // geometry are dropped before the next pick.
                            CyberwarePaintModelCenter.invalidateAll();
                            meshPicker.invalidateCache();
                        }
                    })
                    .label(() -> {
                        List<String> animations = currentAsset == null ? List.of() : currentAsset.animations();
                        return animationIndex < animations.size() ? trimAnimation(animations.get(animationIndex)) : "";
                    })
                    .highlight(() -> {
                        List<String> animations = currentAsset == null ? List.of() : currentAsset.animations();
                        return animationIndex < animations.size() && animations.get(animationIndex).equals(selectedAnimation);
                    })
                    .tooltip("Preview this animation pose."));
        }

        // Static preset controls. Delete highlights only while a preset is selected.
        presetStaticButtons.add(button(TOOLS_X, PRESET_ACTION_Y, BUTTON_W, "Save", this::savePresetFromCanvas)
                .tooltip("Save the current canvas as a named preset.", "Enter also saves while naming"));
        presetStaticButtons.add(button(TOOL_RIGHT_X, PRESET_ACTION_Y, BUTTON_W, "Delete", this::deleteSelectedPreset)
                .highlight(() -> selectedPresetIndex >= 0)
                .tooltip("Delete the selected saved preset.", "Select a preset first"));
        presetStaticButtons.add(button(TOOLS_X, PRESET_SHARE_ACTION_Y, BUTTON_W, "Import", this::importPaintFile)
                .tooltip("Load a shared paint file into the canvas.", "Save applies it to the item"));
        presetStaticButtons.add(button(TOOL_RIGHT_X, PRESET_SHARE_ACTION_Y, BUTTON_W, "Export", this::exportPaintFile)
                .tooltip("Export the current canvas as a shareable JSON file."));
        // Row buttons map to presets through presetScrollOffset + row at click and draw time, so
        // scrolling relabels them without rebuilding anything.
        for (int i = 0; i < PRESET_VISIBLE_ROWS; i++) {
            int index = i;
            presetRowButtons.add(button(TOOLS_X, presetRowY(i), ANIMATION_BUTTON_W, "", () -> handlePresetSelection(presetScrollOffset + index))
                    .label(() -> presetNameAtRow(index))
                    .highlight(() -> presetScrollOffset + index == selectedPresetIndex)
                    .tooltip(() -> Component.m_237113_("Apply saved preset: " + presetNameAtRow(index) + "\nDouble click to rename.")));
        }
        // Up and Down move a full page of seven rows, staying within 0..maxPresetScroll(); the
        // mouse wheel moves one row instead.
        presetScrollButtons.add(button(TOOLS_X, presetScrollButtonY(), BUTTON_W, "Up", () -> presetScrollOffset = Math.max(0, presetScrollOffset - PRESET_VISIBLE_ROWS))
                .highlight(() -> presetScrollOffset > 0)
                .tooltip("Show previous saved presets."));
        presetScrollButtons.add(button(TOOL_RIGHT_X, presetScrollButtonY(), BUTTON_W, "Down", () -> presetScrollOffset = Math.min(maxPresetScroll(), presetScrollOffset + PRESET_VISIBLE_ROWS))
                .highlight(() -> presetScrollOffset < maxPresetScroll())
                .tooltip("Show more saved presets."));

        // Face overlay controls. The toggle flips enabled at once, while Fill, Clear, Revert and
        // Default go through a confirmation.
        faceOverlayButtons.add(button(TOOLS_X, FACE_TOOL_TOGGLE_Y, ANIMATION_BUTTON_W, "Overlay: Off", this::toggleFaceOverlay)
                .label(() -> this.workingFaceOverlay.enabled ? "Overlay: On" : "Overlay: Off")
                .highlight(() -> this.workingFaceOverlay.enabled)
                .tooltip("Enable or disable the face overlay."));
        faceOverlayButtons.add(button(TOOLS_X, FACE_TOOL_FILL_Y, BUTTON_W, "Fill", this::fillFaceOverlay)
                .tooltip("Enable every face pixel."));
        faceOverlayButtons.add(button(TOOL_RIGHT_X, FACE_TOOL_FILL_Y, BUTTON_W, "Clear", this::requestClearFaceOverlay)
                .tooltip("Clear every face pixel."));
        faceOverlayButtons.add(button(TOOLS_X, FACE_TOOL_RESET_Y, BUTTON_W, "Revert", this::requestRevertFaceOverlay)
                .tooltip("Discard unsaved overlay edits."));
        faceOverlayButtons.add(button(TOOL_RIGHT_X, FACE_TOOL_RESET_Y, BUTTON_W, "Default", this::requestDefaultFaceOverlay)
                .tooltip("Restore the default eye pattern."));
        faceOverlayButtons.add(button(TOOLS_X, FACE_TOOL_SAVE_Y, ANIMATION_BUTTON_W, "Save Overlay", this::saveFaceOverlay)
                .tooltip("Save and sync the face overlay.", "Ctrl+S Save"));
        faceOverlayButtons.add(button(TOOLS_X, FACE_TOOL_SHARE_Y, BUTTON_W, "Import", this::importFaceOverlayFile)
                .tooltip("Load a shared face overlay.", "Save Overlay applies it"));
        faceOverlayButtons.add(button(TOOL_RIGHT_X, FACE_TOOL_SHARE_Y, BUTTON_W, "Export", this::exportFaceOverlayFile)
                .tooltip("Export the current face overlay as a shareable JSON file."));

        // Confirmation buttons use the fixed popup geometry described at CONFIRMATION_WIDTH.
        int confirmationButtonY = confirmationLocalY() + CONFIRMATION_HEIGHT - BUTTON_H - 10;
        int buttonGroupWidth = CONFIRMATION_BUTTON_WIDTH * 2 + CONFIRMATION_BUTTON_GAP;
        int buttonGroupX = confirmationLocalX() + (CONFIRMATION_WIDTH - buttonGroupWidth) / 2;
        confirmationButtons.add(button(buttonGroupX, confirmationButtonY, CONFIRMATION_BUTTON_WIDTH, "Cancel", this::cancelConfirmation));
        confirmationButtons.add(button(buttonGroupX + CONFIRMATION_BUTTON_WIDTH + CONFIRMATION_BUTTON_GAP, confirmationButtonY, CONFIRMATION_BUTTON_WIDTH, "Confirm", this::confirmPendingAction)
                .label(() -> confirmation == null ? "Confirm" : confirmation.confirmLabel())
                .danger(() -> confirmation != null));
    }

    /**
     * Creates a button at a layout-local position by adding the current origin, then registers it
     * with the screen. Because the origin is baked in, the buttons must be rebuilt whenever the
     * origin changes, which m_7856_ does.
     */
    private NeonButton button(int x, int y, int width, String label, Runnable action) {
        NeonButton button = new NeonButton(this.f_97735_ + x, this.f_97736_ + y, width, BUTTON_H, label, action);
        this.m_142416_(button);
        return button;
    }

    /**
     * Tool buttons only set selectedTool, and each highlights while its own tool is selected.
     */
    private NeonButton toolButton(int x, int y, String label, Tool tool, String description, String shortcut) {
        return button(x, y, BUTTON_W, label, () -> selectedTool = tool)
                .highlight(() -> selectedTool == tool)
                .tooltip(description, shortcut);
    }

    /**
     * Returns the preset name for a visible row, or an empty label when the row lies past the end
     * of the list.
     */
    private String presetNameAtRow(int row) {
        int index = presetScrollOffset + row;
        return index >= 0 && index < presets.size() ? presets.get(index).name() : "";
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long profileFrame = GuiRenderDebugProfiler.beginFrame("painting_station");
        try {
        int scaledMouseX = toLogicalMouse(mouseX);
        int scaledMouseY = toLogicalMouse(mouseY);
        long section = GuiRenderDebugProfiler.startSection();
        // Visibility is recomputed every frame, so mode, tab and confirmation changes from any
        // source take effect before widgets draw.
        refreshWidgetVisibility();
        GuiRenderDebugProfiler.endSection("painting_station", "render_refresh_widgets", section);
        section = GuiRenderDebugProfiler.startSection();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(screenScale, screenScale, 1f);
        try {
            super.m_88315_(graphics, scaledMouseX, scaledMouseY, partialTick);
            GuiRenderDebugProfiler.endSection("painting_station", "render_super_with_slots_widgets", section);
            // With a popup open, the UV panel and tooltips are skipped and the popup draws over
            // everything super drew.
            if (confirmation != null) {
                section = GuiRenderDebugProfiler.startSection();
                renderConfirmationPopup(graphics, scaledMouseX, scaledMouseY, partialTick);
                GuiRenderDebugProfiler.endSection("painting_station", "render_confirmation_popup", section);
                return;
            }
            // The UV panel is drawn after the super pass so it lies over the preview, and only
            // while an asset is loaded and the model is visible.
            if (currentAsset != null && visible && uvPanelMode != UvPanelMode.HIDDEN) {
                section = GuiRenderDebugProfiler.startSection();
                graphics.m_280262_();
                drawUvPanel(graphics);
                GuiRenderDebugProfiler.endSection("painting_station", "render_uv_panel", section);
            }
            section = GuiRenderDebugProfiler.startSection();
            // Tooltips come after the UV panel so the panel does not cover them.
            renderTooltips(graphics, scaledMouseX, scaledMouseY);
            this.m_280072_(graphics, scaledMouseX, scaledMouseY);
            GuiRenderDebugProfiler.endSection("painting_station", "render_tooltips", section);
        } finally {
            // Pops the scale pushed above.
            graphics.m_280168_().m_85849_();
        }
        } finally {
            GuiRenderDebugProfiler.endFrame("painting_station", profileFrame);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double logicalMouseX = toLogicalMouse(mouseX);
        double logicalMouseY = toLogicalMouse(mouseY);
        // Every click is consumed while a popup is open, so nothing behind it reacts even if it is
        // still visible.
        if (confirmation != null) {
            for (NeonButton confirmationButton : confirmationButtons) {
                if (confirmationButton.m_6375_(logicalMouseX, logicalMouseY, button)) {
                    return true;
                }
            }
            return true;
        }
        if (isFaceOverlayMode()) {
            // A left press draws and a right press erases, and faceOverlayPaintValue keeps that
            // choice for the rest of the drag. Presses outside the grid go to super.
            if ((button == 0 || button == 1) && paintFaceOverlayAt(logicalMouseX, logicalMouseY, button == 0)) {
                paintingFaceOverlay = true;
                faceOverlayPaintValue = button == 0;
                return true;
            }
            return super.m_6375_(logicalMouseX, logicalMouseY, button);
        }
        // Layout-local coordinates; the colour picker receives them relative to its own origin at
        // (367, 40).
        int localX = (int) logicalMouseX - this.f_97735_;
        int localY = (int) logicalMouseY - this.f_97736_;
        if (button == 0 && colorPicker.mouseClicked(localX - COLORS_X, localY - COLORS_Y, 0)) {
            applyColorFromPicker();
            return true;
        }
        if (button == 0 && handleUvStripClick(localX, localY)) {
            return true;
        }
        // A UV stroke takes one history snapshot first, so a single undo reverts the whole stroke,
        // then paints at the press point.
        if (button == 0 && currentAsset != null && isInsideUv(logicalMouseX, logicalMouseY)) {
            paintingUv = true;
            beginPaintStroke();
            paintAtUv(logicalMouseX, logicalMouseY);
            return true;
        }
        // canPaintOnPreview excludes the UV panel area, so a press over the mini map never also
        // paints the model.
        if (button == 0 && currentAsset != null && canPaintOnPreview(logicalMouseX, logicalMouseY)) {
            painting3D = true;
            beginPaintStroke();
            paintAtModel(logicalMouseX, logicalMouseY);
            return true;
        }
        // Right and middle presses inside the viewport start the rotate and pan drags; they never
        // paint.
        if (button == 1 && isInsideModelViewport(logicalMouseX, logicalMouseY)) {
            draggingPreview = true;
            return true;
        }
        if (button == 2 && isInsideModelViewport(logicalMouseX, logicalMouseY)) {
            panningPreview = true;
            return true;
        }
        return super.m_6375_(logicalMouseX, logicalMouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double logicalMouseX = toLogicalMouse(mouseX);
        double logicalMouseY = toLogicalMouse(mouseY);
        double logicalDragX = toLogicalDelta(dragX);
        double logicalDragY = toLogicalDelta(dragY);
        if (confirmation != null) {
            return true;
        }
        if (isFaceOverlayMode()) {
            // Face painting reuses the value chosen on press, so dragging over cells that already
            // hold that value leaves them unchanged.
            if (paintingFaceOverlay && (button == 0 || button == 1)) {
                paintFaceOverlayAt(logicalMouseX, logicalMouseY, faceOverlayPaintValue);
                return true;
            }
            return super.m_7979_(logicalMouseX, logicalMouseY, button, logicalDragX, logicalDragY);
        }
        int localX = (int) logicalMouseX - this.f_97735_;
        int localY = (int) logicalMouseY - this.f_97736_;
        // The colour picker is offered each drag first, whatever the button. When it reports a
        // change, the new colour is applied and the brush is selected.
        if (colorPicker.mouseDragged(localX - COLORS_X, localY - COLORS_Y)) {
            applyColorFromPicker();
            return true;
        }
        // Each drag event paints only at the current point; points between successive events are
        // not filled in.
        if (button == 0 && painting3D) {
            paintAtModel(logicalMouseX, logicalMouseY);
            return true;
        }
        if (button == 0 && paintingUv) {
            paintAtUv(logicalMouseX, logicalMouseY);
            return true;
        }
        if (button == 1 && draggingPreview) {
            CyberwarePaintPreviewTransform.applyDragRotation(
                    previewOrientation, logicalDragX, logicalDragY, Screen.m_96638_());
            return true;
        }
        // Pan moves by the logical drag delta and is held within ±maxPanOffset(previewScale) on
        // each axis.
        if (button == 2 && panningPreview) {
            float panLimit = CyberwarePaintPreviewTransform.maxPanOffset(previewScale);
            previewPanX = Mth.m_14036_(previewPanX + (float) logicalDragX, -panLimit, panLimit);
            previewPanY = Mth.m_14036_(previewPanY + (float) logicalDragY, -panLimit, panLimit);
            return true;
        }
        return super.m_7979_(logicalMouseX, logicalMouseY, button, logicalDragX, logicalDragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        double logicalMouseX = toLogicalMouse(mouseX);
        double logicalMouseY = toLogicalMouse(mouseY);
        if (confirmation != null) {
            return true;
        }
        if (button == 0) {
            painting3D = false;
            paintingUv = false;
            paintingFaceOverlay = false;
            strokeTouchedPixels.clear();
            colorPicker.mouseReleased();
        }
        if (button == 1) {
            draggingPreview = false;
            paintingFaceOverlay = false;
        }
        if (button == 2) {
            panningPreview = false;
        }
        return super.m_6348_(logicalMouseX, logicalMouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (confirmation != null) {
            // Escape cancels and Enter runs the pending action; every other key is swallowed.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelConfirmation();
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                confirmPendingAction();
            }
            return true;
        }
        // In face mode, Ctrl+S saves the overlay before any text field sees the key.
        if (isFaceOverlayMode() && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && keyCode == GLFW.GLFW_KEY_S) {
            saveFaceOverlay();
            return true;
        }
        // Enter in the name field renames when a rename is in progress, otherwise saves a new
        // preset.
        if (presetNameField != null && presetNameField.m_93696_()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                if (renamingPreset) {
                    renameSelectedPreset();
                } else {
                    savePresetFromCanvas();
                }
                return true;
            }
            // Every key except an unhandled Escape stops here, so letters typed into the field
            // never reach the tool shortcuts; Escape continues down the chain.
            if (presetNameField.m_7933_(keyCode, scanCode, modifiers) || keyCode != GLFW.GLFW_KEY_ESCAPE) {
                return true;
            }
        }
        // Same rule for the hex field: only an unhandled Escape passes on.
        if (hexColorField != null && hexColorField.m_93696_()) {
            if (hexColorField.m_7933_(keyCode, scanCode, modifiers) || keyCode != GLFW.GLFW_KEY_ESCAPE) {
                return true;
            }
        }
        if (handleToolShortcut(keyCode, modifiers)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (confirmation != null) {
            return true;
        }
        if (presetNameField != null && presetNameField.m_93696_()) {
            if (presetNameField.m_5534_(codePoint, modifiers)) {
                return true;
            }
        }
        if (hexColorField != null && hexColorField.m_93696_()) {
            if (hexColorField.m_5534_(codePoint, modifiers)) {
                return true;
            }
        }
        return super.m_5534_(codePoint, modifiers);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double logicalMouseX = toLogicalMouse(mouseX);
        double logicalMouseY = toLogicalMouse(mouseY);
        if (confirmation != null) {
            return true;
        }
        if (isFaceOverlayMode()) {
            return super.m_6050_(logicalMouseX, logicalMouseY, delta);
        }
        // Wheel events inside the tools panel are consumed on the presets tab even when the list
        // is too short to scroll.
        if (rightPanelTab == RightPanelTab.PRESETS && isInsideToolsPanel(logicalMouseX, logicalMouseY)) {
            int maxScrollOffset = maxPresetScroll();
            if (maxScrollOffset > 0) {
                // The signum turns any wheel delta into exactly one row; a positive delta lowers
                // the offset.
                presetScrollOffset = Mth.m_14045_(presetScrollOffset - (int) Math.signum(delta),
                        0, maxScrollOffset);
            }
            return true;
        }
        if (isInsideModelViewport(logicalMouseX, logicalMouseY)) {
            float oldScale = previewScale;
            // Each notch scales by 12%: at scale 42, delta 1 gives 47.04 and delta -1 gives 36.96,
            // before the limits derived from previewFitScale apply.
            float zoomStep = 1f + (float) delta * 0.12f;
            float newScale = Mth.m_14036_(
                    oldScale * zoomStep,
                    CyberwarePaintPreviewTransform.minZoomScale(previewFitScale),
                    CyberwarePaintPreviewTransform.maxZoomScale(previewFitScale));
            // At a zoom limit the scale does not change and the pan is left alone.
            if (Math.abs(newScale - oldScale) > 0.0001f) {
                float localMouseX = (float) logicalMouseX - CyberwarePaintPreviewTransform.panelScreenX(this.f_97735_);
                float localMouseY = (float) logicalMouseY - CyberwarePaintPreviewTransform.panelScreenY(this.f_97736_);
                // The pan is recomputed from the cursor position inside the preview panel so the
                // zoom moves toward the cursor, then kept within the new scale's pan limit.
                float[] zoomedPan = CyberwarePaintPreviewTransform.adjustPanForZoom(
                        localMouseX, localMouseY, oldScale, newScale, previewPanX, previewPanY);
                float panLimit = CyberwarePaintPreviewTransform.maxPanOffset(newScale);
                previewPanX = Mth.m_14036_(zoomedPan[0], -panLimit, panLimit);
                previewPanY = Mth.m_14036_(zoomedPan[1], -panLimit, panLimit);
                previewScale = newScale;
            }
            return true;
        }
        return super.m_6050_(logicalMouseX, logicalMouseY, delta);
    }

    @Override
    protected void m_6597_(Slot slot, int slotId, int mouseButton, ClickType type) {
        // Slot clicks are ignored outright while a popup is open.
        if (confirmation != null) {
            return;
        }
        // Clicks on the menu's first slot can change the cyberware being edited. While edits are
        // unsaved, and depending on the m_41619_() check of that slot's stack, such a click waits
        // for confirmation; Discard clears the dirty flags and replays the same click through the
        // superclass.
        Slot paintSlot = this.f_97732_.f_38839_.get(0);
        if (slot == paintSlot && hasUnsavedChanges() && !paintSlot.m_7993_().m_41619_()) {
            requestConfirmation("Unsaved Changes",
                    "Changing this cyberware will discard edits that have not been saved.",
                    "Discard", () -> {
                        discardDirtyState();
                        CyberwarePaintingStationScreen.super.m_6597_(slot, slotId, mouseButton, type);
                    });
            return;
        }
        super.m_6597_(slot, slotId, mouseButton, type);
    }

    @Override
    public void m_7379_() {
        // Closing with unsaved work asks first. Discard clears the flags and runs the superclass
        // close from the popup action.
        if (!closingConfirmed && hasUnsavedChanges()) {
            requestConfirmation("Unsaved Changes",
                    "Closing the station will discard edits that have not been saved.",
                    "Discard", () -> {
                        closingConfirmed = true;
                        discardDirtyState();
                        CyberwarePaintingStationScreen.super.m_7379_();
                    });
            return;
        }
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        super.m_7861_();
        closeWorkingTexture();
        colorPicker.close();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        long section = GuiRenderDebugProfiler.startSection();
        syncWorkingImageIfNeeded();
        GuiRenderDebugProfiler.endSection("painting_station", "bg_sync_working_image", section);
        section = GuiRenderDebugProfiler.startSection();
        flushPendingCanvasUploads();
        GuiRenderDebugProfiler.endSection("painting_station", "bg_flush_canvas_uploads", section);
        section = GuiRenderDebugProfiler.startSection();
        drawPanel(graphics);
        GuiRenderDebugProfiler.endSection("painting_station", "bg_draw_panel", section);
        section = GuiRenderDebugProfiler.startSection();
        drawPreview(graphics, mouseX, mouseY);
        GuiRenderDebugProfiler.endSection("painting_station", "bg_draw_preview", section);
        section = GuiRenderDebugProfiler.startSection();
        if (isFaceOverlayMode()) {
            drawFaceOverlayInfo(graphics);
        } else {
            drawColorPicker(graphics);
        }
        GuiRenderDebugProfiler.endSection("painting_station", "bg_draw_color_or_face", section);
        section = GuiRenderDebugProfiler.startSection();
        drawTools(graphics);
        GuiRenderDebugProfiler.endSection("painting_station", "bg_draw_tools", section);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is uppercased with Locale.ROOT so the case mapping does not depend on the
        // player's locale, and it is underlined across its measured width. These labels are
        // positioned with layout-local values, without the origin that drawPanel adds.
        String title = this.f_96539_.getString().toUpperCase(Locale.ROOT);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(title), this.f_97728_, this.f_97729_, 0xFFE7F6FF, false);
        int titleWidth = this.f_96547_.m_92895_(title);
        graphics.m_280509_(this.f_97728_, this.f_97729_ + 9, this.f_97728_ + titleWidth, this.f_97729_ + 10, 0xFFFF2A6D);
        CyberTheme.drawHeader(graphics, this.f_96547_, PAINT_SLOT_X - 2, PAINT_SLOT_Y - 13, "Cyberware");
        CyberTheme.drawHeader(graphics, this.f_96547_, 90, COLORS_Y - 13, isFaceOverlayMode() ? "Face Overlay View" : "3D Paint View");
        CyberTheme.drawHeader(graphics, this.f_96547_, COLORS_X, COLORS_Y - 13, isFaceOverlayMode() ? "Optics" : "Color");
    }

    /**
     * Reloads all editor state when the paint stack's signature changes; otherwise it returns at
     * once, which is why it can run every frame.
     */
    private void syncWorkingImageIfNeeded() {
        ItemStack activePaintStack = this.f_97732_.getPaintStack();
        String stackSignature = createStackSignature(activePaintStack);
        if (stackSignature.equals(lastStackSignature)) {
            return;
        }

        lastStackSignature = stackSignature;
        // A new stack invalidates every snapshot, preset selection, rename and dirty flag tied to
        // the old one.
        paintHistory.clear();
        selectedPresetIndex = -1;
        presetScrollOffset = 0;
        lastPresetClickIndex = -1;
        renamingPreset = false;
        paintDirty = false;
        faceOverlayDirty = false;
        loadedPaintProfile = null;
        // The stack is matched against the paint registry and the face profiles separately; the
        // face branch below returns first when both match.
        currentAsset = CyberwarePaintRegistry.find(activePaintStack).orElse(null);
        currentFaceProfile = FaceCyberwareProfiles.findByStack(activePaintStack);
        reloadPresets();
        // The first animation is the default pose. With none, the empty key is what the preview
        // receives.
        selectedAnimation = currentAsset == null || currentAsset.animations().isEmpty()
                ? ""
                : currentAsset.animations().get(0);
        // Face mode keeps no canvases: textures are released and the saved overlay config is
        // loaded instead.
        if (currentFaceProfile != null) {
            closeWorkingTexture();
            loadFaceOverlay();
            resetPreviewView();
            refreshWidgetVisibility();
            return;
        }

        // Paint comes from the item's stored profile when there is one; visibility defaults to
        // shown when there is none.
        CyberwarePaintProfile existingProfile = CyberwarePaintProfile.fromStack(activePaintStack)
                .orElse(null);
        loadedPaintProfile = existingProfile;
        visible = existingProfile == null || existingProfile.visible();
        resetPreviewView();
        // Model centre and pick caches depend on the asset and pose, so both are dropped before
        // the canvas is rebuilt.
        CyberwarePaintModelCenter.invalidateAll();
        meshPicker.invalidateCache();
        loadWorkingImage(existingProfile, true);
        refreshWidgetVisibility();
    }

    private void loadWorkingImage(CyberwarePaintProfile profile) {
        loadWorkingImage(profile, true);
    }

    /**
     * Replaces all canvases for currentAsset. For each paint texture key it takes the profile's
     * saved image when usable, else the resource texture, composes gorilla-arm skin where needed,
     * wraps the result in a DynamicTexture and registers it. Base images are taken last, after
     * every key is loaded.
     */
    private void loadWorkingImage(CyberwarePaintProfile profile, boolean clearHistory) {
        closeWorkingTexture();
        clearBaseImages();
        // With clearHistory false, undo snapshots survive, so revert, wipe and preset apply stay
        // undoable.
        if (clearHistory) {
            paintHistory.clear();
        }
        if (currentAsset == null) {
            return;
        }

        // Every reload starts on the asset's default surface with no preset selected.
        activeTextureKey = currentAsset.defaultTextureKey();
        selectedPresetIndex = -1;
        for (String textureKey : currentAsset.paintTextureKeys()) {
            ResourceLocation textureLocation = currentAsset.textureForKey(textureKey);
            // Falls back to the resource texture when the profile is null, invalid for this asset,
            // lacks this key, or cannot be read.
            NativeImage image = loadProfileTexture(profile, textureKey);
            if (image == null) {
                image = loadBaseTexture(textureLocation);
            }
            NativeImage finalImage = image;
            if (GorillaArmSkinLayout.isGorillaArmTexture(textureLocation)) {
                // BitSet.valueOf on the saved bytes restores the painted-skin mask; a null profile
                // gives an empty mask.
                BitSet paintMask = BitSet.valueOf(profile == null ? new byte[0] : profile.skinPaintMask(textureKey));
                NativeImage maskImage = loadBaseTexture(textureLocation);
                // The reference is composed with an empty mask, so every organic pixel is
                // unpainted, while the preview uses the saved mask. syncSkinPaintMask later
                // compares working pixels against this reference.
                NativeImage referenceImage = composeGorillaPreview(textureLocation, image, new BitSet());
                NativeImage composedPreview = composeGorillaPreview(textureLocation, image, paintMask);
                skinPaintMasks.put(textureKey, paintMask);
                skinMaskImages.put(textureKey, maskImage);
                // Without a composed reference, a plain clone of the loaded image stands in, so
                // later comparisons still have an image.
                skinReferenceImages.put(textureKey, referenceImage == null ? cloneImage(image) : referenceImage);
                if (composedPreview != null) {
                    finalImage = composedPreview;
                    // The composed preview replaces the loaded image, which nothing references any
                    // more and is closed here; when composing fails, the loaded image stays as the
                    // canvas.
                    image.close();
                }
            }
            DynamicTexture canvasTexture = new DynamicTexture(finalImage);
            // System.nanoTime() in the name gives each load a distinct name string, even for the
            // same key.
            ResourceLocation canvasLocation = Minecraft.m_91087_().m_91097_().m_118490_(
                    "project_zaldevia/cyberware_paint/canvas_" + textureKey + "_" + System.nanoTime(),
                    canvasTexture
            );
            workingImages.put(textureKey, finalImage);
            canvasTextures.put(textureKey, canvasTexture);
            canvasLocations.put(textureKey, canvasLocation);
        }
        // Base images are cloned from the canvases just built. Erasing therefore restores what
        // this load started from: the saved paint when a profile was loaded, otherwise the
        // resource texture, with organic skin pixels reset to the unpainted reference.
        storeBaseImages();
        meshPicker.invalidateCache();
    }

    /**
     * Asks GorillaArmSkinTextureCache for a preview of the arm texture built from the client
     * player and the mask bytes. It returns null when f_96541_ or its f_91074_ is null, and
     * callers then keep the uncomposed image.
     */
    private NativeImage composeGorillaPreview(ResourceLocation textureLocation,
                                              NativeImage baseImage,
                                              BitSet paintMask) {
        if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
            return null;
        }
        return GorillaArmSkinTextureCache.composePreviewImage(
                this.f_96541_.f_91074_,
                textureLocation,
                baseImage,
                true,
                paintMask == null ? new byte[0] : paintMask.toByteArray()
        );
    }

    /**
     * Reads the saved bytes for one key and fits them to the canvas size. It returns null on any
     * failed precondition or read error so the caller can fall back.
     */
    private NativeImage loadProfileTexture(CyberwarePaintProfile profile, String textureKey) {
        if (profile == null || !profile.isValidFor(currentAsset) || !profile.hasTexture(textureKey)) {
            return null;
        }
        try {
            return fitToCanvasSize(NativeImage.m_271751_(profile.pngBytes(textureKey)));
        } catch (IOException exception) {
            ZaldeviaMod.LOGGER.warn("Failed to read saved cyberware paint preview {}", textureKey, exception);
            return null;
        }
    }

    /**
     * Reads the texture resource and fits it to the canvas size. When the resource is absent or
     * cannot be read, a new image of the asset's texture size is returned, so each key still gets
     * a canvas.
     */
    private NativeImage loadBaseTexture(ResourceLocation textureLocation) {
        try {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(textureLocation);
            if (resource.isPresent()) {
                try (InputStream input = resource.get().m_215507_()) {
                    return fitToCanvasSize(NativeImage.m_85058_(input));
                }
            }
        } catch (IOException exception) {
            ZaldeviaMod.LOGGER.warn("Failed to load base cyberware paint texture {}", textureLocation, exception);
        }
        return new NativeImage(
                NativeImage.Format.RGBA,
                currentAsset.textureWidth(),
                currentAsset.textureHeight(),
                false
        );
    }

    /**
     * Makes a loaded image match the asset's texture size where it can. Equal sizes pass through,
     * images at least as large in both dimensions are box-downscaled, and anything smaller in
     * either dimension is returned unchanged.
     */
    private NativeImage fitToCanvasSize(NativeImage image) {
        if (image == null || currentAsset == null) {
            return image;
        }
        int targetWidth = currentAsset.textureWidth();
        int targetHeight = currentAsset.textureHeight();
        if (image.m_84982_() == targetWidth && image.m_85084_() == targetHeight) {
            return image;
        }
        if (image.m_84982_() >= targetWidth && image.m_85084_() >= targetHeight) {
            return downscaleCanvasImage(image, targetWidth, targetHeight);
        }
        return image;
    }

    /**
     * Box downscale: each target pixel averages the source block it covers. The source image is
     * closed afterwards, so callers must use only the returned image.
     */
    private static NativeImage downscaleCanvasImage(NativeImage source, int targetWidth, int targetHeight) {
        NativeImage fitted = new NativeImage(NativeImage.Format.RGBA, targetWidth, targetHeight, false);
        int sourceWidth = source.m_84982_();
        int sourceHeight = source.m_85084_();
        for (int y = 0; y < targetHeight; y++) {
            // Block bounds use integer division. For 128 → 64 the blocks are 2×2 (x = 0 covers
            // 0..1). For 100 → 64, x = 0 covers only column 0 while x = 1 covers 1..2, so block
            // sizes vary by one.
            int sourceTop = y * sourceHeight / targetHeight;
            int sourceBottom = Math.max(sourceTop, ((y + 1) * sourceHeight / targetHeight) - 1);
            for (int x = 0; x < targetWidth; x++) {
                int sourceLeft = x * sourceWidth / targetWidth;
                int sourceRight = Math.max(sourceLeft, ((x + 1) * sourceWidth / targetWidth) - 1);
                fitted.m_84988_(x, y, averagePixelBlock(source, sourceLeft, sourceTop, sourceRight, sourceBottom));
            }
        }
        source.close();
        return fitted;
    }

    /**
     * Averages each of the four byte lanes of the packed pixel separately and writes each average
     * back into the same lane, so the image's channel order does not matter despite the r/g/b
     * names.
     */
    private static int averagePixelBlock(NativeImage source,
                                         int left,
                                         int top,
                                         int right,
                                         int bottom) {
        int count = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        int a = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                int abgr = source.m_84985_(x, y);
                a += (abgr >> 24) & 0xFF;
                r += (abgr >> 16) & 0xFF;
                g += (abgr >> 8) & 0xFF;
                b += abgr & 0xFF;
                count++;
            }
        }
        // A block has at least one pixel whenever left ≤ right and top ≤ bottom, which
        // downscaleCanvasImage ensures; the check only avoids dividing by zero.
        if (count <= 0) {
            return 0;
        }
        return (a / count) << 24
                | (r / count) << 16
                | (g / count) << 8
                | (b / count);
    }

    /**
     * Draws the static frame at absolute coordinates: outer frame, slot accent, the 270×172
     * preview well at local (90, 40), the colour column panel, the right panel and the player
     * inventory grids.
     */
    private void drawPanel(GuiGraphics graphics) {
        int x = this.f_97735_;
        int y = this.f_97736_;
        CyberTheme.drawScreenFrame(graphics, x, y, this.f_97726_, this.f_97727_);
        CyberTheme.drawAccentSlot(graphics, x + PAINT_SLOT_X, y + PAINT_SLOT_Y);

        int previewX = x + 90;
        int previewY = y + 40;
        int previewHeight = 172;
        CyberTheme.drawInset(graphics, previewX, previewY, 270, previewHeight);
        graphics.m_280509_(previewX, previewY, previewX + 270, previewY + previewHeight, 0xFF121A22);

        CyberTheme.drawPanel(graphics, x + COLORS_X - 4, y + COLORS_Y - 4,
                58, 128);

        // The right panel spans both tool columns plus 4 pixels of padding on each side, from just
        // above the tab row down to 8 pixels above the bottom edge.
        CyberTheme.drawPanel(graphics, x + TOOLS_X - 4, y + RIGHT_PANEL_TAB_Y - 4,
                BUTTON_W * 2 + TOOL_COLUMN_GAP + 8, this.f_97727_ - SCREEN_MARGIN - 20);

        CyberTheme.drawSlotGrid(graphics, this.f_97735_ + PLAYER_INV_LEFT, this.f_97736_ + PLAYER_INV_TOP, 9, 3);
        CyberTheme.drawSlotGrid(graphics, this.f_97735_ + PLAYER_INV_LEFT, this.f_97736_ + PLAYER_INV_TOP + 58, 9, 1);
    }

    /**
     * Dims the screen, draws the titled panel and wrapped message, then draws the confirmation
     * buttons again so they appear above the dimming fill.
     */
    private void renderConfirmationPopup(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        ConfirmationRequest request = confirmation;
        if (request == null) {
            return;
        }
        // The dimming fill runs from 0,0 over f_96543_ × f_96544_, the same extents that
        // computeScreenScale fits the layout into.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0000000);
        int panelX = this.f_97735_ + confirmationLocalX();
        int panelY = this.f_97736_ + confirmationLocalY();
        CyberTheme.drawPanel(graphics, panelX, panelY, CONFIRMATION_WIDTH, CONFIRMATION_HEIGHT);
        CyberTheme.drawCornerBrackets(graphics, panelX - 1, panelY - 1, CONFIRMATION_WIDTH + 2,
                CONFIRMATION_HEIGHT + 2, 8, 0xFFE5394A);
        graphics.m_280509_(panelX + 10, panelY + 12, panelX + 12, panelY + 22, 0xFFE5394A);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(request.title().toUpperCase(Locale.ROOT)),
                panelX + 16, panelY + 13, 0xFFE7F6FF, false);
        graphics.m_280554_(this.f_96547_, Component.m_237113_(request.message()), panelX + 12, panelY + 34,
                CONFIRMATION_WIDTH - 24, 0xFF6E8898);
        for (NeonButton confirmationButton : confirmationButtons) {
            confirmationButton.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * The popup panel is centred in the layout: (544 - 240) / 2 = 152 and (314 - 104) / 2 = 105.
     */
    private int confirmationLocalX() {
        return (this.f_97726_ - CONFIRMATION_WIDTH) / 2;
    }

    private int confirmationLocalY() {
        return (this.f_97727_ - CONFIRMATION_HEIGHT) / 2;
    }

    /**
     * Draws the 3D view: the overlay grid in face mode, a placeholder without an asset, otherwise
     * the posed model textured with the live canvases, plus the mirror axis, corner brackets, zoom
     * percentage and tool name.
     */
    private void drawPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        int px = CyberwarePaintPreviewTransform.panelScreenX(this.f_97735_);
        int py = CyberwarePaintPreviewTransform.panelScreenY(this.f_97736_);
        int pw = 270;
        int ph = 172;
        if (isFaceOverlayMode()) {
            drawFaceOverlayPreview(graphics, mouseX, mouseY, px, py, pw, ph);
            return;
        }
        if (currentAsset == null) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_("Insert paintable cyberware or optics"), px + 12, py + 28, 0xFF6E8898, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_("// awaiting hardware"), px + 12, py + 42, 0xFF15616F, false);
            return;
        }
        long section = GuiRenderDebugProfiler.startSection();
        // Preview and picker get the current pose every frame, so picks use the same posed
        // geometry that is drawn.
        preview.update(currentAsset, currentAsset.textureForKey(activeTextureKey), selectedAnimation);
        meshPicker.setAnimationKey(preview, selectedAnimation);
        GuiRenderDebugProfiler.endSection("painting_station", "preview_update_state", section);
        if (visible) {
            section = GuiRenderDebugProfiler.startSection();
            previewRenderer.renderInScreen(
                    graphics,
                    preview,
                    this.f_97735_,
                    this.f_97736_,
                    screenScale,
                    previewOrientation,
                    previewScale,
                    previewPanX,
                    previewPanY,
                    previewTexturesByKey()
            );
            GuiRenderDebugProfiler.endSection("painting_station", "preview_render_3d_model", section);
        } else {
            graphics.m_280614_(this.f_96547_, Component.m_237113_("Model hidden (Show to preview)"), px + 12, py + ph / 2 - 4, 0x8090A0, false);
        }
        if (visible && mirrorPaint) {
            drawMirrorAxis(graphics, px, py, pw, ph);
        }
        CyberTheme.drawCornerBrackets(graphics, px + 2, py + 2, pw - 4, ph - 4, 7, 0xFF15616F);
        // The zoom label is relative to the fit scale: 47.04 / 42 × 100 rounds to 112%.
        graphics.m_280614_(this.f_96547_, Component.m_237113_(Math.round(previewScale / previewFitScale * 100f) + "%"), px + pw - 28, py + 6, 0xFF7FE9FF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(selectedTool.label), px + 6, py + ph - 12, 0xFF7FE9FF, false);
    }

    /**
     * Draws the mirror axis as a dashed line along the model's Y axis through its centre. It is
     * projected through the same screen matrix as the model, so it follows rotation, pan and zoom.
     */
    private void drawMirrorAxis(GuiGraphics graphics, int px, int py, int pw, int ph) {
        Vector3f center = CyberwarePaintModelCenter.getCenter(preview);
        // Half the axis length is the model's largest extent, but at least 0.5 model units.
        float extent = Math.max(0.5F, CyberwarePaintModelCenter.getMaxExtent(preview));
        Matrix4f modelMatrix = CyberwarePaintPreviewTransform.buildScreenMatrix(
                this.f_97735_, this.f_97736_, previewOrientation, previewScale, previewPanX, previewPanY, center);
        Vector3f top = CyberwarePaintPreviewTransform.projectModelPoint(
                modelMatrix, new Vector3f(center.x(), center.y() - extent, center.z()));
        Vector3f bottom = CyberwarePaintPreviewTransform.projectModelPoint(
                modelMatrix, new Vector3f(center.x(), center.y() + extent, center.z()));
        graphics.m_280262_();
        // Clipped to the preview rectangle so the axis cannot spill outside it when zoomed or
        // panned.
        enableScaledScissor(graphics, px, py, px + pw, py + ph);
        float dx = bottom.x() - top.x();
        float dy = bottom.y() - top.y();
        // One step per screen pixel of line length, with at least one step.
        int steps = Math.max(1, (int) Math.hypot(dx, dy));
        for (int i = 0; i <= steps; i++) {
            // Dash pattern: steps 0..2 are drawn, 3..5 skipped, 6..8 drawn, and so on.
            if (((i / 3) % 2) != 0) {
                continue;
            }
            int ax = Math.round(top.x() + dx * i / steps);
            int ay = Math.round(top.y() + dy * i / steps);
            graphics.m_280509_(ax, ay, ax + 1, ay + 1, 0xFF2BD9FF);
        }
        graphics.m_280262_();
        graphics.m_280618_();
    }

    /**
     * Picks screenScale, then centres the 544×314 layout in the window area measured in logical
     * pixels. Example: a 480×300 area gives a scale of about 0.868, a logical area of 553×345 and
     * an origin of (4, 15).
     */
    private void applyResponsiveLayout() {
        screenScale = computeScreenScale();
        // The available space is never less than the layout size, so the origin never goes
        // negative, even when the scale stops at 0.1.
        int availableWidth = Math.max(this.f_97726_, Mth.m_14143_(this.f_96543_ / screenScale));
        int availableHeight = Math.max(this.f_97727_, Mth.m_14143_(this.f_96544_ / screenScale));
        int centeredLeft = Math.max(0, (availableWidth - this.f_97726_) / 2);
        int centeredTop = Math.max(0, (availableHeight - this.f_97727_) / 2);
        this.f_97735_ = centeredLeft;
        this.f_97736_ = centeredTop;
    }

    /**
     * Scale that fits the layout into the window minus SCREEN_MARGIN, capped at 1 so the layout is
     * never enlarged, and no lower than 0.1.
     */
    private float computeScreenScale() {
        int usableWidth = Math.max(1, this.f_96543_ - SCREEN_MARGIN);
        int usableHeight = Math.max(1, this.f_96544_ - SCREEN_MARGIN);
        float widthScale = (float) usableWidth / (float) this.f_97726_;
        float heightScale = (float) usableHeight / (float) this.f_97727_;
        return Mth.m_14036_(Math.min(1f, Math.min(widthScale, heightScale)), 0.1f, 1f);
    }

    /**
     * Converts a raw mouse coordinate to a logical one, floored: with a scale of 0.868, 300
     * becomes 345.
     */
    private int toLogicalMouse(double screenMouse) {
        return Mth.m_14107_(screenMouse / screenScale);
    }

    /**
     * Deltas are divided but not floored, so slow drags still accumulate movement.
     */
    private double toLogicalDelta(double screenDelta) {
        return screenDelta / screenScale;
    }

    /**
     * Scissor bounds are multiplied by screenScale, with min edges floored and max edges ceiled,
     * so the clip covers every scaled pixel that the logical rectangle touches.
     */
    private void enableScaledScissor(GuiGraphics graphics, int left, int top, int right, int bottom) {
        graphics.m_280588_(
                scaledScissorMin(left),
                scaledScissorMin(top),
                scaledScissorMax(right),
                scaledScissorMax(bottom)
        );
    }

    private int scaledScissorMin(int logical) {
        return Mth.m_14143_(logical * screenScale);
    }

    private int scaledScissorMax(int logical) {
        return Mth.m_14167_(logical * screenScale);
    }

    /**
     * Draws the face grid: the skin face scaled 18× under the cells, enabled cells filled in the
     * optic's colour, grid lines, a hover outline and the implant name.
     */
    private void drawFaceOverlayPreview(GuiGraphics graphics, int mouseX, int mouseY, int px, int py, int pw, int ph) {
        graphics.m_280509_(px, py, px + pw, py + ph, 0xFF121A22);
        int gridX = faceGridScreenX();
        int gridY = faceGridScreenY();
        ResourceLocation face = playerSkinTexture;
        // Falls back to DefaultPlayerSkin when no skin texture was resolved earlier.
        if (face == null && this.f_96541_ != null) {
            face = DefaultPlayerSkin.m_118627_(this.f_96541_.m_91094_().m_240411_());
        }
        if (face != null) {
            // Two 8×8 regions, at u 8 and u 40 of the 64×64 skin, are drawn at scale 18 so they
            // fill the 144-pixel grid.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(gridX, gridY, 0.0F);
            graphics.m_280168_().m_85841_(FACE_GRID_SCALE, FACE_GRID_SCALE, 1f);
            graphics.m_280398_(face, 0, 0, 0, 8f, 8f, 8, 8, 64, 64);
            graphics.m_280398_(face, 0, 0, 0, 40f, 8f, 8, 8, 64, 64);
            graphics.m_280168_().m_85849_();
        }
        FaceOverlayPalette.OverlayColor color = FaceOverlayPalette.resolveColor(currentFaceProfile, false);
        // A disabled overlay still shows its cells, but faded: alpha becomes max(70, alpha / 3),
        // so 240 gives 80 and 150 gives 70.
        int fillAlpha = this.workingFaceOverlay.enabled ? color.alpha() : Math.max(70, color.alpha() / 3);
        int fillColor = ((fillAlpha & 0xFF) << 24)
                | ((color.red() & 0xFF) << 16)
                | ((color.green() & 0xFF) << 8)
                | (color.blue() & 0xFF);
        for (int cellY = 0; cellY < 8; cellY++) {
            for (int cellX = 0; cellX < 8; cellX++) {
                if (!this.workingFaceOverlay.isPixelEnabled(cellX, cellY)) {
                    continue;
                }
                int left = gridX + cellX * FACE_GRID_SCALE;
                int top = gridY + cellY * FACE_GRID_SCALE;
                graphics.m_280509_(left, top, left + FACE_GRID_SCALE, top + FACE_GRID_SCALE, fillColor);
            }
        }
        // Nine lines in each direction bound the eight cells.
        for (int line = 0; line <= 8; line++) {
            int x = gridX + line * FACE_GRID_SCALE;
            int y = gridY + line * FACE_GRID_SCALE;
            graphics.m_280315_(x, gridY, gridY + FACE_GRID_SIZE, 0x70425A6E);
            graphics.m_280656_(gridX, gridX + FACE_GRID_SIZE, y, 0x70425A6E);
        }
        // The hover outline uses the same cell mapping as painting, so it marks exactly the cell a
        // click would change.
        int[] hoveredCell = faceOverlayCellAt(mouseX, mouseY);
        if (hoveredCell != null) {
            int left = gridX + hoveredCell[0] * FACE_GRID_SCALE;
            int top = gridY + hoveredCell[1] * FACE_GRID_SCALE;
            int right = left + FACE_GRID_SCALE;
            int bottom = top + FACE_GRID_SCALE;
            graphics.m_280509_(left, top, right, top + 1, 0xE0FFFFFF);
            graphics.m_280509_(left, bottom - 1, right, bottom, 0xE0FFFFFF);
            graphics.m_280509_(left, top, left + 1, bottom, 0xE0FFFFFF);
            graphics.m_280509_(right - 1, top, right, bottom, 0xE0FFFFFF);
        }
        // The implant name is cut to the view width minus 12 pixels.
        String implantName = this.f_97732_.getPaintStack().m_41786_().getString();
        String trimmedName = this.f_96547_.m_92834_(implantName, pw - 12);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(trimmedName), px + 6, py + ph - 12, 0xFF7FE9FF, false);
    }

    /**
     * In face mode this replaces the colour picker with a read-only swatch of the optic's colour
     * and the overlay's enabled state; no colour is chosen here.
     */
    private void drawFaceOverlayInfo(GuiGraphics graphics) {
        int infoX = this.f_97735_ + COLORS_X;
        int infoY = this.f_97736_ + COLORS_Y;
        FaceOverlayPalette.OverlayColor color = FaceOverlayPalette.resolveColor(currentFaceProfile, false);
        int swatch = 0xFF000000
                | ((color.red() & 0xFF) << 16)
                | ((color.green() & 0xFF) << 8)
                | (color.blue() & 0xFF);
        CyberTheme.drawInset(graphics, infoX + 2, infoY + 2, 46, 32);
        graphics.m_280509_(infoX + 4, infoY + 4, infoX + 50 - 4, infoY + 32, swatch);
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Auto tint"), infoX + 1, infoY + 43, 0xFFE7F6FF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237113_("per optic"), infoX + 1, infoY + 55, 0xFF6E8898, false);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(this.workingFaceOverlay.enabled ? "Enabled" : "Disabled"), infoX + 1, infoY + 76, this.workingFaceOverlay.enabled ? 0xFF7FE9FF : 0xFFA08080, false);
    }

    /**
     * Draws the active surface's live canvas in the UV panel, stretched to a square, plus the
     * toggle that switches between mini and expanded.
     */
    private void drawUvPanel(GuiGraphics graphics) {
        NativeImage activeImage = activeImage();
        ResourceLocation activeLocation = activeCanvasLocation();
        if (activeLocation == null || activeImage == null) {
            return;
        }
        if (uvPanelMode == UvPanelMode.HIDDEN) {
            return;
        }

        int panelSize;
        int panelX;
        int panelY;
        if (uvPanelMode == UvPanelMode.EXPANDED) {
            // The expanded size is always 148 (the smaller of 234 and 148), centred over the
            // 270×172 preview at local (151, 52). uvBounds repeats this arithmetic for hit
            // testing.
            panelSize = Math.min(234, 148);
            panelX = this.f_97735_ + 90 + (270 - panelSize) / 2;
            panelY = this.f_97736_ + 40 + (172 - panelSize) / 2;
            graphics.m_280509_(panelX - 2, panelY - 2, panelX + panelSize + 2, panelY + panelSize + 2, 0xF0182028);
        } else {
            panelSize = UV_SIZE;
            panelX = this.f_97735_ + 90 + UV_LOCAL_X;
            panelY = this.f_97736_ + 40 + UV_MAP_Y;
            graphics.m_280509_(panelX - 3, panelY - 3, panelX + panelSize + 3, panelY + panelSize + 3, 0xD0182028);
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
        graphics.m_280509_(panelX - 2, panelY - 2, panelX + panelSize + 2, panelY + panelSize + 2, 0xE0182028);
        // Blits the whole canvas, using its full width and height as both the region and the
        // texture size, into the square.
        graphics.m_280411_(activeLocation, panelX, panelY, panelSize, panelSize,
                0.0F, 0.0F, activeImage.m_84982_(), activeImage.m_85084_(),
                activeImage.m_84982_(), activeImage.m_85084_());
        graphics.m_280168_().m_85849_();
        // Mini mode shows Exp at local (160, 191); expanded mode shows Mini at (320, 48).
        // handleUvStripClick tests the same spots.
        if (uvPanelMode == UvPanelMode.MINI) {
            int toggleX = 90 + UV_LOCAL_X + UV_SIZE + 4;
            drawUvStripButton(graphics, toggleX, UV_BUTTON_Y, "Exp");
        } else {
            int expandedToggleX = 320;
            drawUvStripButton(graphics, expandedToggleX, UV_MAP_Y - 58, "Mini");
        }
    }

    /**
     * Draws the button's look only; clicks on it are detected by handleUvStripClick, not by a
     * widget.
     */
    private void drawUvStripButton(GuiGraphics graphics, int localX, int localY, String label) {
        CyberTheme.drawButtonChrome(graphics, this.f_96547_, this.f_97735_ + localX, this.f_97736_ + localY,
                TINY_BUTTON_W * 2 + 6, BUTTON_H, label, false, false, true);
    }

    /**
     * The picker draws itself; only the '#' prefix for the hex field is drawn here, 5 pixels below
     * the 104-pixel offset.
     */
    private void drawColorPicker(GuiGraphics graphics) {
        int px = this.f_97735_ + COLORS_X;
        int py = this.f_97736_ + COLORS_Y;
        colorPicker.render(graphics, this.f_96547_, px, py);
        int hexRowY = py + 104 + 5;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("#"), px + 2, hexRowY, 0x909AA6, false);
    }

    /**
     * Choosing a colour in the picker also switches to the brush and updates the hex text without
     * running the field's responder.
     */
    private void applyColorFromPicker() {
        selectedColor = colorPicker.getSelectedColorArgb();
        selectedTool = Tool.BRUSH;
        syncHexFieldFromColor();
    }

    /**
     * Writes the picker's hex into the field with the guard raised; it does nothing before the
     * field exists.
     */
    private void syncHexFieldFromColor() {
        if (hexColorField == null) {
            return;
        }
        syncingHexField = true;
        hexColorField.m_94144_(colorPicker.getHexRgb());
        syncingHexField = false;
    }

    /**
     * Hex text that trySetFromHex accepts updates the colour and selects the brush; rejected text
     * leaves the colour unchanged.
     */
    private void onHexFieldChanged(String value) {
        if (syncingHexField) {
            return;
        }
        if (colorPicker.trySetFromHex(value)) {
            selectedColor = colorPicker.getSelectedColorArgb();
            selectedTool = Tool.BRUSH;
        }
    }

    /**
     * Resets rotation and pan, then recomputes the fit scale from the model posed with its default
     * texture, so the zoom returns to 100%.
     */
    private void resetPreviewView() {
        previewOrientation.identity();
        previewPanX = 0;
        previewPanY = 0;
        if (currentAsset == null) {
            previewFitScale = 42f;
            previewScale = previewFitScale;
            return;
        }
        preview.update(currentAsset, currentAsset.textureForKey(currentAsset.defaultTextureKey()), selectedAnimation);
        previewFitScale = CyberwarePaintPreviewTransform.fitScaleFor(preview);
        previewScale = previewFitScale;
    }

    /**
     * The UV button only hides or shows the panel; showing it always starts in mini mode.
     */
    private void toggleUvPanel() {
        uvPanelMode = uvPanelMode == UvPanelMode.HIDDEN ? UvPanelMode.MINI : UvPanelMode.HIDDEN;
    }

    /**
     * Draws the right panel's plain text and dividers for the current mode and tab; the buttons
     * themselves are drawn as widgets.
     */
    private void drawTools(GuiGraphics graphics) {
        if (isFaceOverlayMode()) {
            graphics.m_280554_(this.f_96547_, Component.m_237113_("Left drag draws. Right drag erases."), this.f_97735_ + TOOLS_X, this.f_97736_ + FACE_TOOL_TOGGLE_Y + 20, 108, 0xFF6E8898);
            CyberTheme.drawDivider(graphics, this.f_97735_ + TOOLS_X, this.f_97736_ + FACE_TOOL_SHARE_LABEL_Y - 3, 108);
            CyberTheme.drawHeader(graphics, this.f_96547_, this.f_97735_ + TOOLS_X, this.f_97736_ + FACE_TOOL_SHARE_LABEL_Y, "Share");
            return;
        }
        if (rightPanelTab == RightPanelTab.PRESETS) {
            drawPresetChrome(graphics);
            return;
        }
        drawPaintChrome(graphics);
    }

    /**
     * Draws the size readout, the Actions divider and label, and the Anim header, the header only
     * when the asset has animations.
     */
    private void drawPaintChrome(GuiGraphics graphics) {
        drawBrushSizeControls(graphics, paintRowY(0));
        CyberTheme.drawDivider(graphics, this.f_97735_ + TOOLS_X, this.f_97736_ + actionsDividerY(), 108);
        CyberTheme.drawHeader(graphics, this.f_96547_, this.f_97735_ + TOOLS_X, this.f_97736_ + actionsLabelY(), "Actions");
        if (currentAsset != null && !currentAsset.animations().isEmpty()) {
            int animationDividerY = this.f_97736_ + utilRowY(UTIL_TOOL_ROWS) + 2;
            CyberTheme.drawDivider(graphics, this.f_97735_ + TOOLS_X, animationDividerY, 108);
            int animationLabelY = utilRowY(UTIL_TOOL_ROWS) + 6;
            CyberTheme.drawHeader(graphics, this.f_96547_, this.f_97735_ + TOOLS_X, this.f_97736_ + animationLabelY, "Anim");
        }
    }

    /**
     * Preset tab headers. The Saved label shows the preset count, and an empty list shows two hint
     * lines in the list area.
     */
    private void drawPresetChrome(GuiGraphics graphics) {
        CyberTheme.drawHeader(graphics, this.f_96547_, this.f_97735_ + TOOLS_X, this.f_97736_ + PRESET_NAME_LABEL_Y, "Name");
        CyberTheme.drawDivider(graphics, this.f_97735_ + TOOLS_X, this.f_97736_ + PRESET_SHARE_LABEL_Y - 3, 108);
        CyberTheme.drawHeader(graphics, this.f_96547_, this.f_97735_ + TOOLS_X, this.f_97736_ + PRESET_SHARE_LABEL_Y, "Share");
        CyberTheme.drawDivider(graphics, this.f_97735_ + TOOLS_X, this.f_97736_ + PRESET_LIST_LABEL_Y - 3, 108);
        CyberTheme.drawHeader(graphics, this.f_96547_, this.f_97735_ + TOOLS_X, this.f_97736_ + PRESET_LIST_LABEL_Y, "Saved " + presets.size());
        if (presets.isEmpty()) {
            graphics.m_280614_(this.f_96547_, Component.m_237113_("No saved presets"), this.f_97735_ + TOOLS_X + 4, this.f_97736_ + PRESET_LIST_TOP + 6, 0xFF6E8898, false);
            graphics.m_280614_(this.f_96547_, Component.m_237113_("Name it, then Save"), this.f_97735_ + TOOLS_X + 4, this.f_97736_ + PRESET_LIST_TOP + 20, 0xFF6E8898, false);
        }
    }

    /**
     * Shows brushRadius + 1, so radii 0..12 read as sizes 1..13.
     */
    private void drawBrushSizeControls(GuiGraphics graphics, int y) {
        int leftX = this.f_97735_ + TOOLS_X;
        int labelY = this.f_97736_ + y;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Size"), leftX, labelY + 3, 0xFF6E8898, false);
        String sizeText = String.valueOf(displayBrushSize());
        graphics.m_280614_(this.f_96547_, Component.m_237113_(sizeText), leftX + 60, labelY + 3, 0xFF7FE9FF, false);
    }

    /**
     * Handles clicks on the drawn Exp/Mini toggles in layout-local coordinates. The hit box
     * includes both edges, making it 33×14 pixels.
     */
    private boolean handleUvStripClick(int localX, int localY) {
        if (uvPanelMode == UvPanelMode.HIDDEN || currentAsset == null) {
            return false;
        }

        int miniButtonX = 90 + UV_LOCAL_X + UV_SIZE + 4;
        if (uvPanelMode == UvPanelMode.MINI && isSmallButton(localX, localY, miniButtonX, UV_BUTTON_Y)) {
            uvPanelMode = UvPanelMode.EXPANDED;
            return true;
        }

        int expandedButtonX = 320;
        if (uvPanelMode == UvPanelMode.EXPANDED && isSmallButton(localX, localY, expandedButtonX, UV_MAP_Y - 58)) {
            uvPanelMode = UvPanelMode.MINI;
            return true;
        }

        return false;
    }

    /**
     * Sets the face cell under the cursor to the given value. It returns true for any point inside
     * the grid, even when the cell already held that value, so presses on the grid are always
     * claimed; only real changes mark the overlay dirty.
     */
    private boolean paintFaceOverlayAt(double mouseX, double mouseY, boolean enabled) {
        int[] cell = faceOverlayCellAt(mouseX, mouseY);
        if (cell == null) {
            return false;
        }
        if (this.workingFaceOverlay.isPixelEnabled(cell[0], cell[1]) == enabled) {
            return true;
        }
        this.workingFaceOverlay.setPixel(cell[0], cell[1], enabled);
        faceOverlayDirty = true;
        return true;
    }

    /**
     * Clearing goes through clearPixels; filling sets all 64 cells one by one.
     */
    private void setAllFaceOverlayPixels(boolean enabled) {
        if (!enabled) {
            this.workingFaceOverlay.clearPixels();
            return;
        }

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                this.workingFaceOverlay.setPixel(x, y, true);
            }
        }
    }

    /**
     * The enabled state flips without confirmation and is marked dirty.
     */
    private void toggleFaceOverlay() {
        this.workingFaceOverlay.enabled = !this.workingFaceOverlay.enabled;
        faceOverlayDirty = true;
    }

    /**
     * Skips the prompt when pixelMask is already -1L, meaning all 64 bits are set.
     */
    private void fillFaceOverlay() {
        if (this.workingFaceOverlay.pixelMask == -1L) {
            return;
        }
        requestConfirmation("Fill Overlay", "This replaces the current pattern by enabling every face pixel.", "Fill", () -> {
            setAllFaceOverlayPixels(true);
            faceOverlayDirty = true;
        });
    }

    /**
     * With no pixels to clear, there is no prompt.
     */
    private void requestClearFaceOverlay() {
        if (!this.workingFaceOverlay.hasAnyPixels()) {
            return;
        }
        requestConfirmation("Clear Overlay", "This removes every pixel from the current face overlay.", "Clear", () -> {
            setAllFaceOverlayPixels(false);
            faceOverlayDirty = true;
        });
    }

    /**
     * Revert is offered only while there are unsaved overlay edits; it copies the loaded overlay
     * back.
     */
    private void requestRevertFaceOverlay() {
        if (!faceOverlayDirty) {
            return;
        }
        requestConfirmation("Revert Overlay", "This discards all unsaved face overlay edits.", "Revert", () -> {
            this.workingFaceOverlay = this.loadedFaceOverlay.copy();
            faceOverlayDirty = false;
        });
    }

    /**
     * Both sides are sanitized before comparing, so a pattern already equal to the defaults skips
     * the prompt.
     */
    private void requestDefaultFaceOverlay() {
        FaceOverlayProfile defaults = FaceOverlayProfile.defaults();
        if (faceOverlaysEqual(this.workingFaceOverlay, defaults)) {
            return;
        }
        requestConfirmation("Default Overlay", "This replaces the current pattern with the default eye overlay.", "Replace", () -> {
            this.workingFaceOverlay = defaults.copy();
            faceOverlayDirty = true;
        });
    }

    /**
     * Maps a logical mouse point to a grid cell, or null outside the 144-pixel grid. A point 40
     * pixels right of the grid's left edge gives column 40 / 18 = 2.
     */
    private int[] faceOverlayCellAt(double mouseX, double mouseY) {
        int gridX = faceGridScreenX();
        int gridY = faceGridScreenY();
        if (mouseX < gridX || mouseY < gridY || mouseX >= gridX + FACE_GRID_SIZE || mouseY >= gridY + FACE_GRID_SIZE) {
            return null;
        }
        int cellX = Mth.m_14045_((int) ((mouseX - gridX) / FACE_GRID_SCALE), 0, 7);
        int cellY = Mth.m_14045_((int) ((mouseY - gridY) / FACE_GRID_SCALE), 0, 7);
        return new int[] {cellX, cellY};
    }

    /**
     * The grid is centred horizontally in the 270-wide view, (270 - 144) / 2 = 63, and sits 12
     * pixels below the view's top, at local (153, 52).
     */
    private int faceGridScreenX() {
        return this.f_97735_ + 90 + (270 - FACE_GRID_SIZE) / 2;
    }

    private int faceGridScreenY() {
        return this.f_97736_ + 40 + 12;
    }

    /**
     * Loads the saved overlay config as the working overlay, with a copy as the loaded overlay, so
     * the screen starts with no unsaved changes.
     */
    private void loadFaceOverlay() {
        this.workingFaceOverlay = FaceOverlayClientConfig.get();
        this.loadedFaceOverlay = workingFaceOverlay.copy();
        faceOverlayDirty = false;
        resolvePlayerSkinTexture();
    }

    /**
     * Saves the sanitized overlay: the working and loaded copies are replaced with it,
     * FaceOverlayClientConfig writes it, it is applied to the local player's cache entry, and the
     * local profile is uploaded.
     */
    private void saveFaceOverlay() {
        FaceOverlayProfile sanitized = FaceOverlayProfile.sanitize(this.workingFaceOverlay);
        this.workingFaceOverlay = sanitized.copy();
        this.loadedFaceOverlay = sanitized.copy();
        faceOverlayDirty = false;
        FaceOverlayClientConfig.save(sanitized);
        // The cache entry is keyed by the player's m_20148_() value; without a player, only the
        // config write and the upload happen.
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            FaceOverlayClientCache.applySyncedProfile(this.f_96541_.f_91074_.m_20148_(), sanitized);
        }
        FaceOverlayClientCache.uploadLocalProfile();
        showStatusMessage("Saved face overlay.");
    }

    /**
     * Importing discards dirty canvas edits, so it asks first when the paint is dirty.
     */
    private void importPaintFile() {
        if (currentAsset == null) {
            return;
        }
        if (paintDirty) {
            requestConfirmation("Import Paint", "Importing another file will discard unsaved canvas edits.",
                    "Import", this::importPaintFileNow);
            return;
        }
        importPaintFileNow();
    }

    /**
     * Imports a share file for currentAsset and loads it as a new canvas with cleared history; the
     * item does not change until Save.
     */
    private void importPaintFileNow() {
        Optional<Path> selected = chooseAppearanceImportPath();
        if (selected.isEmpty()) {
            return;
        }
        CyberwareAppearanceShareFile.PaintImportResult result =
                CyberwareAppearanceShareFile.importPaint(selected.get(), currentAsset);
        if (!result.success()) {
            showStatusMessage(result.error());
            return;
        }

        // The imported profile's visibility and images replace the current ones, and the paint is
        // marked dirty because it now differs from the item.
        visible = result.profile().visible();
        loadWorkingImage(result.profile(), true);
        paintDirty = true;
        selectedPresetIndex = -1;
        renamingPreset = false;
        strokeTouchedPixels.clear();
        if (presetNameField != null) {
            presetNameField.m_94144_(result.name());
        }
        showStatusMessage("Imported paint: " + result.name() + ". Press Save to apply.");
    }

    /**
     * Builds a profile from the canvas with the same checks as Save and writes it out. The
     * suggested name falls back to the item id's m_135815_() text when the preset name is blank.
     */
    private void exportPaintFile() {
        if (currentAsset == null) {
            return;
        }
        Optional<CyberwarePaintProfile> profile = createProfileFromWorkingImage(true);
        if (profile.isEmpty()) {
            showStatusMessage("Could not prepare the current paint for export.");
            return;
        }
        String exportName = presetNameField == null || presetNameField.m_94155_().isBlank()
                ? currentAsset.itemId().m_135815_()
                : presetNameField.m_94155_();
        Optional<Path> selected = chooseAppearanceExportPath(exportName);
        if (selected.isEmpty()) {
            return;
        }
        CyberwareAppearanceShareFile.WriteResult result =
                CyberwareAppearanceShareFile.exportPaint(selected.get(), exportName, currentAsset, profile.get());
        showExportResult(result);
    }

    /**
     * Importing an overlay discards unsaved overlay edits, so it asks first when the overlay is
     * dirty.
     */
    private void importFaceOverlayFile() {
        if (faceOverlayDirty) {
            requestConfirmation("Import Overlay", "Importing another overlay will discard unsaved overlay edits.",
                    "Import", this::importFaceOverlayFileNow);
            return;
        }
        importFaceOverlayFileNow();
    }

    /**
     * The imported overlay becomes only the working copy; Save Overlay applies it.
     */
    private void importFaceOverlayFileNow() {
        Optional<Path> selected = chooseAppearanceImportPath();
        if (selected.isEmpty()) {
            return;
        }
        CyberwareAppearanceShareFile.FaceImportResult result =
                CyberwareAppearanceShareFile.importFaceOverlay(selected.get());
        if (!result.success()) {
            showStatusMessage(result.error());
            return;
        }

        workingFaceOverlay = result.profile().copy();
        faceOverlayDirty = true;
        showStatusMessage("Imported face overlay. Press Save Overlay to apply.");
    }

    /**
     * Exports the working overlay, unsaved edits included, under a fixed suggested name.
     */
    private void exportFaceOverlayFile() {
        Optional<Path> selected = chooseAppearanceExportPath("face-overlay");
        if (selected.isEmpty()) {
            return;
        }
        CyberwareAppearanceShareFile.WriteResult result =
                CyberwareAppearanceShareFile.exportFaceOverlay(selected.get(), "Face Overlay", workingFaceOverlay);
        showExportResult(result);
    }

    /**
     * Dialog failures, including linkage errors, are logged and turned into an empty result plus a
     * status message, so callers only have to handle an empty Optional.
     */
    private Optional<Path> chooseAppearanceImportPath() {
        try {
            return CyberwareAppearanceFileDialog.chooseImport();
        } catch (IOException | RuntimeException | LinkageError exception) {
            ZaldeviaMod.LOGGER.warn("Failed to open the appearance import dialog", exception);
            showStatusMessage("The import dialog could not be opened.");
            return Optional.empty();
        }
    }

    private Optional<Path> chooseAppearanceExportPath(String suggestedName) {
        try {
            return CyberwareAppearanceFileDialog.chooseExport(suggestedName);
        } catch (IOException | RuntimeException | LinkageError exception) {
            ZaldeviaMod.LOGGER.warn("Failed to open the appearance export dialog", exception);
            showStatusMessage("The export dialog could not be opened.");
            return Optional.empty();
        }
    }

    /**
     * Reports the error text, or the written file's name on success.
     */
    private void showExportResult(CyberwareAppearanceShareFile.WriteResult result) {
        if (!result.success()) {
            showStatusMessage(result.error());
            return;
        }
        showStatusMessage("Exported appearance: " + result.path().getFileName());
    }

    /**
     * A second click on the same row within 350 ms starts a rename; any other click applies the
     * preset. By then the first click of a double click has already applied it or opened its
     * prompt.
     */
    private void handlePresetSelection(int index) {
        if (currentAsset == null || index < 0 || index >= presets.size()) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean isDoubleClick = index == lastPresetClickIndex && now - lastPresetClickMillis <= 350L;
        lastPresetClickIndex = index;
        lastPresetClickMillis = now;
        if (isDoubleClick) {
            beginPresetRename(index);
            return;
        }
        applyPreset(index);
    }

    /**
     * Captures the canvas as a profile at click time and normalizes the name. It asks before
     * overwriting a preset whose name matches when case is ignored.
     */
    private void savePresetFromCanvas() {
        if (currentAsset == null) {
            return;
        }
        Optional<CyberwarePaintProfile> profile = createProfileFromWorkingImage(true);
        if (profile.isEmpty()) {
            showStatusMessage("Could not save preset.");
            return;
        }
        String requestedName = presetNameField == null ? "" : presetNameField.m_94155_();
        String normalizedName = CyberwarePaintPreset.normalizeName(requestedName);
        if (findPresetByName(normalizedName, -1) >= 0) {
            requestConfirmation("Overwrite Preset", "A preset named \"" + normalizedName + "\" already exists.",
                    "Overwrite", () -> savePresetFromCanvasNow(normalizedName, profile.get()));
            return;
        }
        savePresetFromCanvasNow(normalizedName, profile.get());
    }

    /**
     * Saves, reloads the list and reselects the saved preset by id, since indices can shift after
     * a reload. The name field then shows the name returned by the save.
     */
    private void savePresetFromCanvasNow(String requestedName, CyberwarePaintProfile profile) {
        renamingPreset = false;
        Optional<CyberwarePaintPreset> saved = CyberwarePaintPreset.save(currentAsset, requestedName, profile);
        if (saved.isEmpty()) {
            showStatusMessage("Could not save preset.");
            return;
        }
        reloadPresets();
        selectPresetById(saved.get().id());
        if (presetNameField != null) {
            presetNameField.m_94144_(saved.get().name());
        }
        showStatusMessage("Saved preset: " + saved.get().name());
    }

    /**
     * Selects the preset, puts its name into the field, calls m_93692_(true) on it and sets
     * renamingPreset so that Enter renames.
     */
    private void beginPresetRename(int index) {
        if (index < 0 || index >= presets.size() || presetNameField == null) {
            return;
        }
        CyberwarePaintPreset preset = presets.get(index);
        selectedPresetIndex = index;
        renamingPreset = true;
        presetNameField.m_94144_(preset.name());
        presetNameField.m_93692_(true);
        presetNameField.m_94196_(preset.name().length());
        presetNameField.m_94208_(0);
        showStatusMessage("Rename preset: " + preset.name());
    }

    /**
     * Leaves the preset's own index out of the duplicate check, so keeping its name or changing
     * only its case does not prompt.
     */
    private void renameSelectedPreset() {
        if (selectedPresetIndex < 0 || selectedPresetIndex >= presets.size() || currentAsset == null) {
            return;
        }
        String requestedName = presetNameField == null ? "" : presetNameField.m_94155_();
        String normalizedName = CyberwarePaintPreset.normalizeName(requestedName);
        if (findPresetByName(normalizedName, selectedPresetIndex) >= 0) {
            requestConfirmation("Overwrite Preset", "Renaming will replace the existing preset \"" + normalizedName + "\".",
                    "Overwrite", () -> renameSelectedPresetNow(normalizedName));
            return;
        }
        renameSelectedPresetNow(normalizedName);
    }

    /**
     * Checks the selection again because a confirmation may run this later. On success it
     * reselects by id and calls m_93692_(false) on the field, the reverse of beginPresetRename.
     */
    private void renameSelectedPresetNow(String requestedName) {
        if (selectedPresetIndex < 0 || selectedPresetIndex >= presets.size() || currentAsset == null) {
            return;
        }
        CyberwarePaintPreset preset = presets.get(selectedPresetIndex);
        Optional<CyberwarePaintPreset> renamed = preset.rename(currentAsset, requestedName);
        if (renamed.isEmpty()) {
            showStatusMessage("Could not rename preset.");
            return;
        }
        renamingPreset = false;
        reloadPresets();
        selectPresetById(renamed.get().id());
        if (presetNameField != null) {
            presetNameField.m_94144_(renamed.get().name());
            presetNameField.m_93692_(false);
        }
        showStatusMessage("Renamed preset: " + renamed.get().name());
    }

    /**
     * Case-insensitive linear search; an ignoredIndex of -1 checks every preset.
     */
    private int findPresetByName(String name, int ignoredIndex) {
        for (int index = 0; index < presets.size(); index++) {
            if (index != ignoredIndex && presets.get(index).name().equalsIgnoreCase(name)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Asks before deleting; the deferred action reads selectedPresetIndex again when confirmed.
     */
    private void deleteSelectedPreset() {
        if (selectedPresetIndex < 0 || selectedPresetIndex >= presets.size()) {
            return;
        }
        CyberwarePaintPreset preset = presets.get(selectedPresetIndex);
        requestConfirmation("Delete Preset", "The preset \"" + preset.name() + "\" will be permanently deleted.",
                "Delete", this::deleteSelectedPresetNow);
    }

    /**
     * After a deletion the list is reloaded and the name field is reset to the default text.
     */
    private void deleteSelectedPresetNow() {
        if (selectedPresetIndex < 0 || selectedPresetIndex >= presets.size()) {
            return;
        }
        CyberwarePaintPreset preset = presets.get(selectedPresetIndex);
        if (preset.delete()) {
            showStatusMessage("Deleted preset: " + preset.name());
            renamingPreset = false;
            reloadPresets();
            selectedPresetIndex = -1;
            if (presetNameField != null) {
                presetNameField.m_94144_("Preset");
            }
        } else {
            showStatusMessage("Could not delete preset.");
        }
    }

    /**
     * Applying replaces the item's paint, so it asks first when the canvas is dirty or the item
     * already has paint.
     */
    private void applyPreset(int index) {
        if (index < 0 || index >= presets.size() || workingImages.isEmpty()) {
            return;
        }
        if (paintDirty || loadedPaintProfile != null) {
            CyberwarePaintPreset preset = presets.get(index);
            requestConfirmation("Apply Preset", "Applying \"" + preset.name() + "\" replaces the current paint on this cyberware.",
                    "Apply", () -> applyPresetNow(index));
            return;
        }
        applyPresetNow(index);
    }

    /**
     * Snapshots the canvas, loads the preset without clearing history and sends it to the item at
     * once, so applying both saves and stays undoable on the canvas.
     */
    private void applyPresetNow(int index) {
        if (index < 0 || index >= presets.size() || workingImages.isEmpty()) {
            return;
        }
        CyberwarePaintPreset preset = presets.get(index);
        CyberwarePaintProfile profile = preset.profile();
        // An incompatible preset is reported and the list is reloaded.
        if (!profile.isValidFor(currentAsset)) {
            showStatusMessage("Preset is not compatible with this cyberware.");
            reloadPresets();
            return;
        }

        paintHistory.captureBeforeEdit(workingImages);
        visible = profile.visible();
        loadWorkingImage(profile, false);
        // If loading produced no canvases, the snapshot just taken is undone.
        if (workingImages.isEmpty()) {
            showStatusMessage("Could not load preset.");
            performUndo();
            return;
        }

        selectedPresetIndex = index;
        renamingPreset = false;
        strokeTouchedPixels.clear();
        if (presetNameField != null) {
            presetNameField.m_94144_(preset.name());
        }
        // Sent the same way as Save; the preset becomes the loaded profile, so the canvas counts
        // as unchanged.
        CyberpunkNetwork.sendCyberwarePaintUpdate(CyberwarePaintUpdatePacket.save(this.f_97732_.f_38840_, profile));
        loadedPaintProfile = profile;
        paintDirty = false;
        showStatusMessage("Applied preset: " + preset.name());
    }

    private static void copyImagePixels(NativeImage source, NativeImage target) {
        int width = target.m_84982_();
        int height = target.m_85084_();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                target.m_84988_(x, y, source.m_84985_(x, y));
            }
        }
    }

    private int displayBrushSize() {
        return brushRadius + 1;
    }

    /**
     * Painting on the 3D model. Surface brush tools sample a disc of screen points; Bucket and
     * Eyedropper use the single mesh hit under the cursor.
     */
    private void paintAtModel(double mouseX, double mouseY) {
        NativeImage image = activeImage();
        if (image == null || currentAsset == null) {
            return;
        }

        if (isSurfaceBrushTool()) {
            paintAtModelSurfaceBrush(mouseX, mouseY, image);
            return;
        }

        boolean debugPick = CyberwarePaintPickDebug.ENABLED;
        // Pixel coordinates are computed for the active image's size. The hit also names the
        // surface it landed on, which becomes the active surface.
        CyberwarePaintHit paintHit = meshPicker.pickHit(
                preview, this.f_97735_, this.f_97736_, previewOrientation, previewScale,
                previewPanX, previewPanY, mouseX, mouseY,
                image.m_84982_(), image.m_85084_(), debugPick);
        if (paintHit != null) {
            activeTextureKey = sanitizeActiveTextureKey(paintHit.textureKey());
            applyPaint(activeTextureKey, paintHit.pixelX(), paintHit.pixelY());
            // The eyedropper is never mirrored; with mirror on, Bucket fills again at the mirrored
            // hit on whichever surface that hit names.
            if (mirrorPaint && selectedTool != Tool.PICKER) {
                CyberwarePaintHit mirrorHit = meshPicker.pickMirroredHit(
                        preview, this.f_97735_, this.f_97736_, previewOrientation, previewScale,
                        previewPanX, previewPanY, mouseX, mouseY,
                        image.m_84982_(), image.m_85084_(), false);
                if (mirrorHit != null) {
                    applyPaint(sanitizeActiveTextureKey(mirrorHit.textureKey()),
                            mirrorHit.pixelX(), mirrorHit.pixelY());
                }
            }
        }
    }

    /**
     * Samples every screen offset in a disc of radius brushRadius around the cursor, picks the
     * texel under each, and edits each distinct texel once; radius 2 gives 13 samples. Refreshes
     * are queued after the loop, once per touched surface.
     */
    private void paintAtModelSurfaceBrush(double mouseX, double mouseY, NativeImage image) {
        int radius = Math.max(BRUSH_SIZE_MIN, brushRadius);
        Set<Long> brushTargets = new HashSet<>();
        Set<String> touchedTextures = new LinkedHashSet<>();
        for (int offsetX = -radius; offsetX <= radius; offsetX++) {
            for (int offsetY = -radius; offsetY <= radius; offsetY++) {
                if (offsetX * offsetX + offsetY * offsetY > radius * radius) {
                    continue;
                }
                // Debug output is limited to the centre sample.
                boolean debugPick = offsetX == 0 && offsetY == 0 && CyberwarePaintPickDebug.ENABLED;
                CyberwarePaintHit paintHit = meshPicker.pickHit(
                        preview, this.f_97735_, this.f_97736_, previewOrientation, previewScale,
                        previewPanX, previewPanY, mouseX + offsetX, mouseY + offsetY,
                        image.m_84982_(), image.m_85084_(), debugPick);
                if (paintHit == null) {
                    continue;
                }
                String textureKey = sanitizeActiveTextureKey(paintHit.textureKey());
                long strokeKey = strokePixelKey(textureKey, paintHit.pixelX(), paintHit.pixelY());
                // brushTargets removes duplicates within this event, so several samples landing on
                // the same texel edit it only once.
                if (brushTargets.add(strokeKey)) {
                    activeTextureKey = textureKey;
                    if (applyPaintNoUpload(textureKey, paintHit.pixelX(), paintHit.pixelY(), true)) {
                        touchedTextures.add(textureKey);
                    }
                }
                // Mirrored samples share the same set, so a texel reached both directly and
                // through the mirror is edited once.
                if (mirrorPaint) {
                    CyberwarePaintHit mirrorHit = meshPicker.pickMirroredHit(
                            preview, this.f_97735_, this.f_97736_, previewOrientation, previewScale,
                            previewPanX, previewPanY, mouseX + offsetX, mouseY + offsetY,
                            image.m_84982_(), image.m_85084_(), false);
                    if (mirrorHit != null) {
                        String mirrorKey = sanitizeActiveTextureKey(mirrorHit.textureKey());
                        long mirrorStrokeKey = strokePixelKey(mirrorKey, mirrorHit.pixelX(), mirrorHit.pixelY());
                        if (brushTargets.add(mirrorStrokeKey)
                                && applyPaintNoUpload(mirrorKey, mirrorHit.pixelX(), mirrorHit.pixelY(), true)) {
                            touchedTextures.add(mirrorKey);
                        }
                    }
                }
            }
        }
        // The paint is marked dirty only when some texel changed.
        for (String textureKey : touchedTextures) {
            paintDirty = true;
            queueCanvasUpload(textureKey);
        }
    }

    /**
     * Maps the cursor in the UV panel to a texel of the active image. In the 58-pixel mini panel
     * with a 64-wide image, 29 pixels in gives 29 × 64 / 58 = 32.
     */
    private void paintAtUv(double mouseX, double mouseY) {
        NativeImage image = activeImage();
        if (image == null || currentAsset == null) {
            return;
        }

        int[] uvBounds = uvBounds();
        int pixelX = Mth.m_14045_((int) ((mouseX - uvBounds[0]) * image.m_84982_() / uvBounds[2]), 0, image.m_84982_() - 1);
        int pixelY = Mth.m_14045_((int) ((mouseY - uvBounds[1]) * image.m_85084_() / uvBounds[3]), 0, image.m_85084_() - 1);

        applyPaint(activeTextureKey, pixelX, pixelY);
    }

    /**
     * Single-point edit; it marks the paint dirty and queues a refresh only when something
     * changed.
     */
    private void applyPaint(String textureKey, int pixelX, int pixelY) {
        if (applyPaintNoUpload(textureKey, pixelX, pixelY, false)) {
            paintDirty = true;
            queueCanvasUpload(textureKey);
        }
    }

    /**
     * Chooses the edit for the current tool. The eyedropper returns false, so it never marks the
     * canvas dirty. With singlePixelBrush set (3D surface strokes) only the hit texel changes;
     * otherwise brush tools stamp their radius around it (UV strokes).
     */
    private boolean applyPaintNoUpload(String textureKey, int pixelX, int pixelY, boolean singlePixelBrush) {
        NativeImage image = imageForKey(textureKey);
        if (image == null) {
            return false;
        }

        if (selectedTool == Tool.PICKER) {
            pickColor(image, pixelX, pixelY);
            return false;
        }

        if (selectedTool == Tool.FILL) {
            return applyFill(image, textureKey, pixelX, pixelY);
        }

        if (selectedTool == Tool.BRUSH || selectedTool == Tool.TINT || selectedTool == Tool.ERASER
                || selectedTool == Tool.LIGHTEN || selectedTool == Tool.DARKEN) {
            if (singlePixelBrush) {
                return applySinglePixelBrush(image, textureKey, pixelX, pixelY);
            }
            return applyBrush(image, textureKey, pixelX, pixelY);
        }

        return false;
    }

    /**
     * Flood-fills with tolerance 28 in the selected colour and reports a change unconditionally.
     */
    private boolean applyFill(NativeImage image, String textureKey, int pixelX, int pixelY) {
        if (selectedTool == Tool.ERASER) {
            NativeImage base = baseImageForKey(textureKey);
            if (base != null) {
                CyberwarePaintFillUtil.floodFillFromReference(image, base, pixelX, pixelY, 28);
            }
            return base != null;
        }
        CyberwarePaintFillUtil.floodFill(image, pixelX, pixelY, argbToNative(selectedColor), 28);
        return true;
    }

    /**
     * Stamp choice for UV strokes; the plain brush delegates to CyberwarePaintFillUtil.stampBrush
     * with the same radius.
     */
    private boolean applyBrush(NativeImage image, String textureKey, int pixelX, int pixelY) {
        if (selectedTool == Tool.TINT) {
            return stampTintBrush(image, pixelX, pixelY);
        }
        if (selectedTool == Tool.LIGHTEN || selectedTool == Tool.DARKEN) {
            return stampAdjustBrush(image, textureKey, pixelX, pixelY, selectedTool == Tool.LIGHTEN);
        }
        if (selectedTool == Tool.ERASER) {
            return stampEraseBrush(image, textureKey, pixelX, pixelY);
        }
        CyberwarePaintFillUtil.stampBrush(image, pixelX, pixelY, argbToNative(selectedColor), brushRadius);
        return true;
    }

    /**
     * One-texel form of each brush tool, used by 3D surface strokes; coordinates outside the image
     * change nothing.
     */
    private boolean applySinglePixelBrush(NativeImage image, String textureKey, int pixelX, int pixelY) {
        if (pixelX < 0 || pixelY < 0 || pixelX >= image.m_84982_() || pixelY >= image.m_85084_()) {
            return false;
        }
        if (selectedTool == Tool.TINT) {
            // Tint blends 45% of the selected colour into the texel, the same amount the UV stamp
            // uses.
            image.m_84988_(pixelX, pixelY, tintNative(image.m_84985_(pixelX, pixelY), selectedColor, 0.45f));
            return true;
        }
        if (selectedTool == Tool.LIGHTEN || selectedTool == Tool.DARKEN) {
            return tryAdjustLightDarkOnce(image, textureKey, pixelX, pixelY, selectedTool == Tool.LIGHTEN);
        }
        if (selectedTool == Tool.ERASER) {
            restoreBasePixel(image, textureKey, pixelX, pixelY);
            return true;
        }
        image.m_84988_(pixelX, pixelY, argbToNative(selectedColor));
        return true;
    }

    /**
     * Blends each texel within the disc x² + y² ≤ r² that lies inside the image; radius 1 covers 5
     * texels.
     */
    private boolean stampTintBrush(NativeImage image, int centerX, int centerY) {
        int radius = Math.max(BRUSH_SIZE_MIN, brushRadius);
        boolean changed = false;
        for (int offsetX = -radius; offsetX <= radius; offsetX++) {
            for (int offsetY = -radius; offsetY <= radius; offsetY++) {
                if (offsetX * offsetX + offsetY * offsetY > radius * radius) {
                    continue;
                }
                int x = centerX + offsetX;
                int y = centerY + offsetY;
                if (x < 0 || y < 0 || x >= image.m_84982_() || y >= image.m_85084_()) {
                    continue;
                }
                int existing = image.m_84985_(x, y);
                image.m_84988_(x, y, tintNative(existing, selectedColor, 0.45f));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Adjusts each texel in the disc once per stroke through tryAdjustLightDarkOnce, and returns
     * true when any texel was new to this stroke.
     */
    private boolean stampAdjustBrush(NativeImage image, String textureKey, int centerX, int centerY, boolean lighten) {
        int radius = Math.max(BRUSH_SIZE_MIN, brushRadius);
        boolean changed = false;
        for (int offsetX = -radius; offsetX <= radius; offsetX++) {
            for (int offsetY = -radius; offsetY <= radius; offsetY++) {
                if (offsetX * offsetX + offsetY * offsetY > radius * radius) {
                    continue;
                }
                int x = centerX + offsetX;
                int y = centerY + offsetY;
                if (x < 0 || y < 0 || x >= image.m_84982_() || y >= image.m_85084_()) {
                    continue;
                }
                changed |= tryAdjustLightDarkOnce(image, textureKey, x, y, lighten);
            }
        }
        return changed;
    }

    /**
     * Copies base texels back inside the disc; nothing changes when the key has no base image.
     */
    private boolean stampEraseBrush(NativeImage image, String textureKey, int centerX, int centerY) {
        NativeImage base = baseImageForKey(textureKey);
        if (base == null) {
            return false;
        }
        int radius = Math.max(BRUSH_SIZE_MIN, brushRadius);
        boolean changed = false;
        for (int offsetX = -radius; offsetX <= radius; offsetX++) {
            for (int offsetY = -radius; offsetY <= radius; offsetY++) {
                if (offsetX * offsetX + offsetY * offsetY > radius * radius) {
                    continue;
                }
                int x = centerX + offsetX;
                int y = centerY + offsetY;
                if (x < 0 || y < 0 || x >= image.m_84982_() || y >= image.m_85084_()) {
                    continue;
                }
                image.m_84988_(x, y, base.m_84985_(x, y));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Light and Dark apply at most once per texel per stroke, shifting each colour channel by ±22
     * with alpha kept. Later passes over the same texel in that stroke are ignored until release.
     */
    private boolean tryAdjustLightDarkOnce(NativeImage image, String textureKey, int x, int y, boolean lighten) {
        long strokeKey = strokePixelKey(textureKey, x, y);
        if (!strokeTouchedPixels.add(strokeKey)) {
            return false;
        }
        image.m_84988_(x, y, adjustNative(image.m_84985_(x, y), lighten ? 22 : -22));
        return true;
    }

    /**
     * Erases one texel; it does nothing when the key has no base image.
     */
    private void restoreBasePixel(NativeImage image, String textureKey, int x, int y) {
        NativeImage base = baseImageForKey(textureKey);
        if (base != null) {
            image.m_84988_(x, y, base.m_84985_(x, y));
        }
    }

    /**
     * Packs a texture ordinal and a texel into one long: the ordinal from bit 48 up, x in bits 24
     * to 47 and y in bits 0 to 23. For ordinal 1 and texel (5, 7) this gives (1 << 48) | (5 << 24)
     * | 7.
     */
    private long strokePixelKey(String textureKey, int pixelX, int pixelY) {
        String sanitized = sanitizeActiveTextureKey(textureKey);
        // Ordinals are assigned on first use as size + 1, so the first key gets 1.
        int ordinal = textureKeyOrdinals.computeIfAbsent(sanitized, ignored -> textureKeyOrdinals.size() + 1);
        return ((long) ordinal << 48)
                | ((long) (pixelX & 0xFFFFFF) << 24)
                | (pixelY & 0xFFFFFF);
    }

    /**
     * Reads the texel's native colour, converts it to ARGB with alpha forced to 255, selects the
     * brush and ends the current drag, so further movement does not pick again.
     */
    private void pickColor(NativeImage image, int pixelX, int pixelY) {
        if (image == null) {
            return;
        }
        int nativeColor = image.m_84985_(pixelX, pixelY);
        selectedColor = nativeToArgb(nativeColor) | 0xFF000000;
        colorPicker.setFromArgb(selectedColor);
        selectedTool = Tool.BRUSH;
        painting3D = false;
        paintingUv = false;
        syncHexFieldFromColor();
    }

    /**
     * Starts a canvas edit by taking one undo snapshot and resetting the per-stroke set.
     * Eyedropper strokes and empty canvases take no snapshot.
     */
    private void beginPaintStroke() {
        if (workingImages.isEmpty() || selectedTool == Tool.PICKER) {
            return;
        }
        selectedPresetIndex = -1;
        strokeTouchedPixels.clear();
        paintHistory.captureBeforeEdit(workingImages);
    }

    /**
     * History restores the images in place, with uploadCanvas passed as the refresh callback. The
     * result may no longer match the item, so it counts as dirty.
     */
    private void performUndo() {
        if (!paintHistory.canUndo()) {
            return;
        }
        paintHistory.undo(workingImages, this::uploadCanvas);
        paintDirty = true;
        selectedPresetIndex = -1;
    }

    private void performRedo() {
        if (!paintHistory.canRedo()) {
            return;
        }
        paintHistory.redo(workingImages, this::uploadCanvas);
        paintDirty = true;
        selectedPresetIndex = -1;
    }

    /**
     * Visibility is part of the saved profile, so toggling it counts as an unsaved edit.
     */
    private void togglePaintVisibility() {
        visible = !visible;
        paintDirty = true;
    }

    /**
     * Offered only while the canvas is dirty.
     */
    private void requestRevertCanvas() {
        if (!paintDirty) {
            return;
        }
        requestConfirmation("Revert Paint", "This discards all unsaved canvas edits and reloads the item.",
                "Revert", this::revertCanvasEdits);
    }

    /**
     * Reloads from the item's current profile while keeping history; the snapshot taken first
     * makes the revert itself undoable.
     */
    private void revertCanvasEdits() {
        if (!workingImages.isEmpty()) {
            paintHistory.captureBeforeEdit(workingImages);
        }
        ItemStack activePaintStack = this.f_97732_.getPaintStack();
        CyberwarePaintProfile existingProfile = CyberwarePaintProfile.fromStack(activePaintStack).orElse(null);
        loadedPaintProfile = existingProfile;
        visible = existingProfile == null || existingProfile.visible();
        loadWorkingImage(existingProfile, false);
        paintDirty = false;
        selectedPresetIndex = -1;
    }

    /**
     * Saves the canvas to the item through the network packet and records it as loaded. If no
     * profile can be built (no asset or canvas, a texture over 131072 encoded bytes, failed
     * validation or an encoding error), a message is shown instead.
     */
    private void savePaintToItem() {
        Optional<CyberwarePaintProfile> profile = createProfileFromWorkingImage(true);
        if (profile.isPresent()) {
            CyberpunkNetwork.sendCyberwarePaintUpdate(CyberwarePaintUpdatePacket.save(this.f_97732_.f_38840_, profile.get()));
            loadedPaintProfile = profile.get();
            paintDirty = false;
            return;
        }

        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5661_(Component.m_237113_("Could not save paint (invalid texture data)."), true);
        }
    }

    /**
     * There is nothing to wipe when the item has no paint and the canvas is unchanged.
     */
    private void requestWipeCanvas() {
        if (loadedPaintProfile == null && !paintDirty) {
            return;
        }
        requestConfirmation("Wipe Paint", "This clears the current paint and restores the default cyberware texture.",
                "Wipe", this::wipeCanvasEdits);
    }

    /**
     * Loads with no profile, i.e. the resource textures, while keeping history. Visibility is
     * turned back on, and the canvas stays dirty until saved.
     */
    private void wipeCanvasEdits() {
        if (!workingImages.isEmpty()) {
            paintHistory.captureBeforeEdit(workingImages);
        }
        visible = true;
        loadWorkingImage(null, false);
        paintDirty = true;
        selectedPresetIndex = -1;
    }

    /**
     * Reads the presets for the current asset and drops the selection, since indices may have
     * shifted.
     */
    private void reloadPresets() {
        presets = CyberwarePaintPreset.loadFor(currentAsset);
        selectedPresetIndex = -1;
        clampPresetScroll();
        if (presetNameField != null && presetNameField.m_94155_().isBlank()) {
            presetNameField.m_94144_("Preset");
        }
    }

    /**
     * Finds a preset by id and scrolls so it is visible. With 10 presets the offset can reach 3,
     * so selecting index 8 shows rows 3..9.
     */
    private void selectPresetById(String presetId) {
        for (int i = 0; i < presets.size(); i++) {
            if (presets.get(i).id().equals(presetId)) {
                selectedPresetIndex = i;
                presetScrollOffset = Mth.m_14045_(i, 0, maxPresetScroll());
                return;
            }
        }
        selectedPresetIndex = -1;
    }

    /**
     * Recomputes widget visibility from mode, tab, asset and popup state. A popup hides every
     * other group, face mode shows only its own group, the paint tab shows the tools plus up to
     * two animation buttons, and the presets tab needs an asset.
     */
    private void refreshWidgetVisibility() {
        boolean faceOverlayMode = isFaceOverlayMode();
        boolean confirmationVisible = confirmation != null;
        if (hexColorField != null) {
            hexColorField.f_93624_ = !faceOverlayMode && !confirmationVisible;
            hexColorField.f_93623_ = !faceOverlayMode && !confirmationVisible;
            if ((faceOverlayMode || confirmationVisible) && hexColorField.m_93696_()) {
                hexColorField.m_93692_(false);
            }
        }
        if (presetNameField != null) {
            boolean presetFieldVisible = rightPanelTab == RightPanelTab.PRESETS && currentAsset != null
                    && !faceOverlayMode && !confirmationVisible;
            presetNameField.f_93624_ = presetFieldVisible;
            presetNameField.f_93623_ = presetFieldVisible;
            if (!presetFieldVisible && presetNameField.m_93696_()) {
                presetNameField.m_93692_(false);
            }
        }
        boolean paintMode = !confirmationVisible && !faceOverlayMode && rightPanelTab == RightPanelTab.PAINT;
        boolean presetMode = !confirmationVisible && !faceOverlayMode && rightPanelTab == RightPanelTab.PRESETS
                && currentAsset != null;
        setGroupVisible(tabButtons, !confirmationVisible && !faceOverlayMode);
        setGroupVisible(paintToolButtons, paintMode);
        setGroupVisible(presetStaticButtons, presetMode);
        // Up and Down appear only when the list is longer than seven rows.
        setGroupVisible(presetScrollButtons, presetMode && maxPresetScroll() > 0);
        setGroupVisible(faceOverlayButtons, !confirmationVisible && faceOverlayMode);
        setGroupVisible(confirmationButtons, confirmationVisible);
        List<String> animations = currentAsset == null ? List.of() : currentAsset.animations();
        // Only as many animation buttons as the asset has animations are shown, at most two.
        for (int i = 0; i < animationButtons.size(); i++) {
            animationButtons.get(i).f_93624_ = paintMode && i < Math.min(2, animations.size());
        }
        // Scroll is brought back into range before counting rows, so a shrunken list does not
        // leave the view past its end.
        clampPresetScroll();
        int visibleRows = visiblePresetRows();
        // Row buttons past the end of the list are hidden: 9 presets at offset 2 show all 7 rows,
        // while 3 presets at offset 0 hide rows 3..6.
        for (int i = 0; i < presetRowButtons.size(); i++) {
            presetRowButtons.get(i).f_93624_ = presetMode && i < visibleRows;
        }
    }

    private static void setGroupVisible(List<NeonButton> buttons, boolean visible) {
        for (NeonButton button : buttons) {
            button.f_93624_ = visible;
        }
    }

    private boolean isFaceOverlayMode() {
        return currentFaceProfile != null;
    }

    /**
     * Prefers the player's own skin; without a player it falls back to DefaultPlayerSkin.
     */
    private void resolvePlayerSkinTexture() {
        if (this.f_96541_ == null) {
            return;
        }
        if (this.f_96541_.f_91074_ != null) {
            playerSkinTexture = this.f_96541_.f_91074_.m_108560_();
            return;
        }
        playerSkinTexture = DefaultPlayerSkin.m_118627_(this.f_96541_.m_91094_().m_240411_());
    }

    /**
     * Status text is sent to the player through m_5661_; without a player it is dropped.
     */
    private void showStatusMessage(String message) {
        if (this.f_96541_ != null && this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_5661_(Component.m_237113_(message), true);
        }
    }

    /**
     * Stores the request and hides other widgets at once; a new request replaces any pending one.
     */
    private void requestConfirmation(String title, String message, String confirmLabel, Runnable action) {
        if (action == null) {
            return;
        }
        confirmation = new ConfirmationRequest(title, message, confirmLabel, action);
        refreshWidgetVisibility();
    }

    private void cancelConfirmation() {
        confirmation = null;
        refreshWidgetVisibility();
    }

    /**
     * Clears the request before running its action, so the action can open a new confirmation of
     * its own.
     */
    private void confirmPendingAction() {
        ConfirmationRequest request = confirmation;
        if (request == null) {
            return;
        }
        confirmation = null;
        refreshWidgetVisibility();
        request.action().run();
    }

    private boolean hasUnsavedChanges() {
        return paintDirty || faceOverlayDirty;
    }

    private void discardDirtyState() {
        paintDirty = false;
        faceOverlayDirty = false;
    }

    /**
     * Compares only enabled, frontalOnly and pixelMask, after sanitizing both sides.
     */
    private static boolean faceOverlaysEqual(FaceOverlayProfile first, FaceOverlayProfile second) {
        FaceOverlayProfile left = FaceOverlayProfile.sanitize(first);
        FaceOverlayProfile right = FaceOverlayProfile.sanitize(second);
        return left.enabled == right.enabled
                && left.frontalOnly == right.frontalOnly
                && left.pixelMask == right.pixelMask;
    }

    /**
     * Clones each working image as its base and resets organic skin pixels to the unpainted
     * reference, so erasing skin returns it to the state syncSkinPaintMask records as unpainted.
     */
    private void storeBaseImages() {
        clearBaseImages();
        for (Map.Entry<String, NativeImage> entry : workingImages.entrySet()) {
            NativeImage base = cloneImage(entry.getValue());
            restoreUnpaintedSkinPixels(base, entry.getKey());
            baseImages.put(entry.getKey(), base);
        }
    }

    /**
     * Copies pixel by pixel into a new RGBA image of the same size; the caller owns the clone and
     * must close it.
     */
    private static NativeImage cloneImage(NativeImage source) {
        NativeImage clone = new NativeImage(NativeImage.Format.RGBA, source.m_84982_(), source.m_85084_(), false);
        int width = source.m_84982_();
        int height = source.m_85084_();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                clone.m_84988_(x, y, source.m_84985_(x, y));
            }
        }
        return clone;
    }

    private NativeImage baseImageForKey(String textureKey) {
        return baseImages.get(sanitizeActiveTextureKey(textureKey));
    }

    private void clearBaseImages() {
        for (NativeImage image : baseImages.values()) {
            image.close();
        }
        baseImages.clear();
    }

    /**
     * Rebuilds a gorilla-arm paint mask from pixels: organic pixels are marked painted when they
     * differ from the reference, and non-organic bits are cleared. This covers the overlap of the
     * three images.
     */
    private void syncSkinPaintMask(String textureKey) {
        NativeImage image = workingImages.get(textureKey);
        NativeImage reference = skinReferenceImages.get(textureKey);
        NativeImage maskImage = skinMaskImages.get(textureKey);
        BitSet paintMask = skinPaintMasks.get(textureKey);
        if (image == null || reference == null || maskImage == null || paintMask == null) {
            return;
        }
        int width = Math.min(image.m_84982_(), Math.min(reference.m_84982_(), maskImage.m_84982_()));
        int height = Math.min(image.m_85084_(), Math.min(reference.m_85084_(), maskImage.m_85084_()));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The bit index uses the working image's width: (3, 2) in a 64-wide image is bit
                // 131.
                int index = y * image.m_84982_() + x;
                if (!GorillaArmSkinLayout.isOrganicMaskColor(maskImage.m_84985_(x, y))) {
                    paintMask.clear(index);
                    continue;
                }
                paintMask.set(index, image.m_84985_(x, y) != reference.m_84985_(x, y));
            }
        }
    }

    /**
     * Overwrites organic pixels with the reference; keys without skin images are left untouched.
     */
    private void restoreUnpaintedSkinPixels(NativeImage image, String textureKey) {
        NativeImage reference = skinReferenceImages.get(textureKey);
        NativeImage maskImage = skinMaskImages.get(textureKey);
        if (image == null || reference == null || maskImage == null) {
            return;
        }
        int width = Math.min(image.m_84982_(), Math.min(reference.m_84982_(), maskImage.m_84982_()));
        int height = Math.min(image.m_85084_(), Math.min(reference.m_85084_(), maskImage.m_85084_()));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (GorillaArmSkinLayout.isOrganicMaskColor(maskImage.m_84985_(x, y))) {
                    image.m_84988_(x, y, reference.m_84985_(x, y));
                }
            }
        }
    }

    /**
     * Before encoding, organic pixels not marked as painted are written back in the mask image's
     * own colour, so stored images keep the skin markers and only painted skin carries a real
     * colour.
     */
    private void restoreSkinMarkersForStorage(NativeImage image, String textureKey) {
        NativeImage maskImage = skinMaskImages.get(textureKey);
        BitSet paintMask = skinPaintMasks.get(textureKey);
        if (image == null || maskImage == null || paintMask == null) {
            return;
        }
        int width = Math.min(image.m_84982_(), maskImage.m_84982_());
        int height = Math.min(image.m_85084_(), maskImage.m_85084_());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * image.m_84982_() + x;
                if (GorillaArmSkinLayout.isOrganicMaskColor(maskImage.m_84985_(x, y))
                        && !paintMask.get(index)) {
                    image.m_84988_(x, y, maskImage.m_84985_(x, y));
                }
            }
        }
    }

    /**
     * Closes the mask and reference images; the paint masks are plain bitsets and are simply
     * dropped.
     */
    private void clearSkinImages() {
        for (NativeImage image : skinMaskImages.values()) {
            image.close();
        }
        for (NativeImage image : skinReferenceImages.values()) {
            image.close();
        }
        skinMaskImages.clear();
        skinReferenceImages.clear();
        skinPaintMasks.clear();
    }

    /**
     * Panel rectangle {x, y, width, height} in logical coordinates: expanded is (151, 52, 148,
     * 148) and mini is (98, 146, 58, 58), both relative to the origin.
     */
    private int[] uvBounds() {
        if (uvPanelMode == UvPanelMode.EXPANDED) {
            int panelSize = Math.min(234, 148);
            int panelX = this.f_97735_ + 90 + (270 - panelSize) / 2;
            int panelY = this.f_97736_ + 40 + (172 - panelSize) / 2;
            return new int[]{panelX, panelY, panelSize, panelSize};
        }
        return new int[]{this.f_97735_ + 90 + UV_LOCAL_X, this.f_97736_ + 40 + UV_MAP_Y, UV_SIZE, UV_SIZE};
    }

    /**
     * The right and bottom edges are excluded, so the pixel at x + width is outside.
     */
    private boolean isInsideUv(double mouseX, double mouseY) {
        if (uvPanelMode == UvPanelMode.HIDDEN) {
            return false;
        }
        int[] bounds = uvBounds();
        return mouseX >= bounds[0] && mouseX < bounds[0] + bounds[2] && mouseY >= bounds[1] && mouseY < bounds[1] + bounds[3];
    }

    /**
     * The UV panel takes priority over the model beneath it.
     */
    private boolean canPaintOnPreview(double mouseX, double mouseY) {
        return isInsideModelViewport(mouseX, mouseY)
                && isPaintTool()
                && !isInsideUv(mouseX, mouseY);
    }

    /**
     * Encodes every canvas into a profile. Skin masks are synced first, skin markers are restored
     * on a clone so the live canvas stays as it is, and each encoding must be at most 131072
     * bytes. Any failure returns empty, logged when logFailures is set.
     */
    private Optional<CyberwarePaintProfile> createProfileFromWorkingImage(boolean logFailures) {
        if (currentAsset == null || workingImages.isEmpty()) {
            return Optional.empty();
        }

        try {
            Map<String, byte[]> textures = new LinkedHashMap<>();
            Map<String, byte[]> skinPaintMaskBytes = new LinkedHashMap<>();
            for (Map.Entry<String, NativeImage> entry : workingImages.entrySet()) {
                String textureKey = entry.getKey();
                syncSkinPaintMask(textureKey);
                NativeImage storageImage = cloneImage(entry.getValue());
                restoreSkinMarkersForStorage(storageImage, textureKey);
                byte[] pngBytes;
                try {
                    pngBytes = storageImage.m_85121_();
                } finally {
                    storageImage.close();
                }
                // A single oversized texture rejects the whole profile.
                if (pngBytes.length > 131072) {
                    if (logFailures) {
                        ZaldeviaMod.LOGGER.warn("Rejected cyberware paint texture {} for {} ({} bytes > {} limit)",
                                entry.getKey(), currentAsset.itemId(), pngBytes.length, 131072);
                    }
                    return Optional.empty();
                }
                textures.put(textureKey, pngBytes);
                // Mask bytes are stored only for textures that have painted skin.
                BitSet paintMask = skinPaintMasks.get(textureKey);
                if (paintMask != null && !paintMask.isEmpty()) {
                    skinPaintMaskBytes.put(textureKey, paintMask.toByteArray());
                }
            }

            // The profile is built at the asset's canvas size and checked with isValidFor, the
            // same check loadProfileTexture applies when loading.
            CyberwarePaintProfile profile = new CyberwarePaintProfile(
                    currentAsset.itemId(),
                    visible,
                    true,
                    currentAsset.textureWidth(),
                    currentAsset.textureHeight(),
                    textures,
                    skinPaintMaskBytes
            );
            if (!profile.isValidFor(currentAsset)) {
                if (logFailures) {
                    ZaldeviaMod.LOGGER.warn("Rejected cyberware paint profile for {} because it failed size/version validation", currentAsset.itemId());
                }
                return Optional.empty();
            }
            return Optional.of(profile);
        } catch (IOException exception) {
            if (logFailures) {
                ZaldeviaMod.LOGGER.warn("Failed to encode cyberware paint texture", exception);
            }
            return Optional.empty();
        }
    }

    /**
     * Hover help: the controls list over the 3D view; image size, surface and tool over the UV
     * panel; cell hints in face mode.
     */
    private void renderTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        if (isFaceOverlayMode()) {
            renderFaceOverlayTooltips(graphics, mouseX, mouseY);
            return;
        }
        if (currentAsset == null) {
            return;
        }

        if (canPaintOnPreview(mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237113_(selectedTool == Tool.PICKER ? "Left click: pick color from the 3D model" : "Left click: paint on the 3D model"));
            lines.add(Component.m_237113_("Right drag: rotate yaw/pitch"));
            lines.add(Component.m_237113_("Shift + right drag: roll"));
            lines.add(Component.m_237113_("Middle drag: move view"));
            lines.add(Component.m_237113_("Scroll: zoom toward cursor"));
            graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
            return;
        }

        if (isInsideUv(mouseX, mouseY)) {
            NativeImage image = activeImage();
            if (image == null) {
                return;
            }
            List<Component> lines = new ArrayList<>();
            lines.add(Component.m_237113_(image.m_84982_() + "x" + image.m_85084_() + " UV map"));
            lines.add(Component.m_237113_("Surface: " + activeTextureKey));
            lines.add(Component.m_237113_(selectedTool.label));
            graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
        }
    }

    private void renderFaceOverlayTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        if (faceOverlayCellAt(mouseX, mouseY) != null) {
            List<Component> lines = List.of(
                    Component.m_237113_("Left click or drag: draw"),
                    Component.m_237113_("Right click or drag: erase")
            );
            graphics.m_280666_(this.f_96547_, lines, mouseX, mouseY);
        }
    }

    /**
     * Local y of a paint tool row: 40 + row × 15.
     */
    private static int paintRowY(int row) {
        return TOOLS_TOP + row * TOOL_ROW_STEP;
    }

    /**
     * 100 + 13 + 4 = 117.
     */
    private static int actionsDividerY() {
        return paintRowY(PAINT_TOOL_ROWS - 1) + BUTTON_H + ACTIONS_SECTION_GAP;
    }

    private static int actionsLabelY() {
        return actionsDividerY() + 3;
    }

    /**
     * Local y of an action row: 120 + 10 + 2 + row × 15, so rows 0..3 sit at 132, 147, 162 and
     * 177.
     */
    private static int utilRowY(int row) {
        return actionsLabelY() + ACTIONS_LABEL_HEIGHT + 2 + row * TOOL_ROW_STEP;
    }

    /**
     * 134 + row × 17.
     */
    private static int presetRowY(int row) {
        return PRESET_LIST_TOP + row * PRESET_ROW_STEP;
    }

    /**
     * Rows that hold a preset: 7 normally, fewer near the end of the list.
     */
    private int visiblePresetRows() {
        return Math.min(PRESET_VISIBLE_ROWS, Math.max(0, presets.size() - presetScrollOffset));
    }

    /**
     * Largest scroll offset that still fills seven rows; 0 for seven or fewer presets.
     */
    private int maxPresetScroll() {
        return Math.max(0, presets.size() - PRESET_VISIBLE_ROWS);
    }

    private void clampPresetScroll() {
        presetScrollOffset = Mth.m_14045_(presetScrollOffset, 0, maxPresetScroll());
    }

    /**
     * Below the seventh row: 236 + 17 + 3 = 256.
     */
    private static int presetScrollButtonY() {
        return presetRowY(PRESET_VISIBLE_ROWS - 1) + PRESET_ROW_STEP + 3;
    }

    /**
     * Shortcuts that work only with an asset loaded: Ctrl+Z undoes (redoes with Shift), Ctrl+Y
     * redoes, Ctrl+S saves, letters select tools, M toggles mirror and the bracket keys change the
     * radius within 0..12.
     */
    private boolean handleToolShortcut(int keyCode, int modifiers) {
        if (currentAsset == null) {
            return false;
        }
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        if (ctrl && keyCode == GLFW.GLFW_KEY_Z) {
            if ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0) {
                performRedo();
            } else {
                performUndo();
            }
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_Y) {
            performRedo();
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_S) {
            savePaintToItem();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_B) {
            selectedTool = Tool.BRUSH;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_E) {
            selectedTool = Tool.ERASER;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_I) {
            selectedTool = Tool.PICKER;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_G) {
            selectedTool = Tool.FILL;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_T) {
            selectedTool = Tool.TINT;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_L) {
            selectedTool = Tool.LIGHTEN;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_D) {
            selectedTool = Tool.DARKEN;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_M) {
            mirrorPaint = !mirrorPaint;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT_BRACKET) {
            brushRadius = Math.max(BRUSH_SIZE_MIN, brushRadius - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT_BRACKET) {
            brushRadius = Math.min(BRUSH_SIZE_MAX, brushRadius + 1);
            return true;
        }
        return false;
    }

    private boolean isSmallButton(int localX, int localY, int buttonX, int buttonY) {
        return localX >= buttonX && localX <= buttonX + SMALL_BUTTON_W && localY >= buttonY
                && localY <= buttonY + BUTTON_H;
    }

    /**
     * Tools panel box in local coordinates, edges included: x 424..536 and y 22..306.
     */
    private boolean isInsideToolsPanel(double mouseX, double mouseY) {
        int localX = (int) mouseX - this.f_97735_;
        int localY = (int) mouseY - this.f_97736_;
        int panelLeft = TOOLS_X - 2;
        int panelRight = TOOLS_X + BUTTON_W * 2 + TOOL_COLUMN_GAP + 2;
        int panelTop = RIGHT_PANEL_TAB_Y - 2;
        int panelBottom = this.f_97727_ - SCREEN_MARGIN;
        return localX >= panelLeft && localX <= panelRight && localY >= panelTop && localY <= panelBottom;
    }

    private boolean isInsideModelViewport(double mouseX, double mouseY) {
        return CyberwarePaintPreviewTransform.containsModelViewport(mouseX, mouseY, this.f_97735_, this.f_97736_);
    }

    /**
     * True for each current Tool value.
     */
    private boolean isPaintTool() {
        return selectedTool == Tool.BRUSH || selectedTool == Tool.TINT || selectedTool == Tool.FILL
                || selectedTool == Tool.ERASER || selectedTool == Tool.PICKER
                || selectedTool == Tool.LIGHTEN || selectedTool == Tool.DARKEN;
    }

    /**
     * Tools painted by sampling a disc on the model; Bucket and Eyedropper are left out and use a
     * single hit instead.
     */
    private boolean isSurfaceBrushTool() {
        return selectedTool == Tool.BRUSH || selectedTool == Tool.TINT || selectedTool == Tool.ERASER
                || selectedTool == Tool.LIGHTEN || selectedTool == Tool.DARKEN;
    }

    /**
     * Joins the item's identifier, ':' and the string of m_41783_() when m_41782_() is true; a
     * null stack, or one where m_41619_() is true, gives "empty". Any difference in this string
     * causes a full reload in syncWorkingImageIfNeeded.
     */
    private String createStackSignature(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "empty";
        }
        return String.valueOf(stack.m_41720_().m_204114_().m_205785_().m_135782_())
                + ":"
                + (stack.m_41782_() ? stack.m_41783_().toString() : "");
    }

    /**
     * Button label for an animation: the text after the last '.', cut to 8 characters, so
     * "animation.arm.idle_loop" becomes "idle_loo". A key ending in '.' keeps its whole text
     * before the cut.
     */
    private String trimAnimation(String animationKey) {
        String trimmed = animationKey;
        int separator = trimmed.lastIndexOf('.');
        if (separator >= 0 && separator + 1 < trimmed.length()) {
            trimmed = trimmed.substring(separator + 1);
        }
        if (trimmed.length() > 8) {
            return trimmed.substring(0, 8);
        }
        return trimmed;
    }

    /**
     * Swaps the red and blue bytes to match the images' layout: 0xFFFF3B30 becomes 0xFF303BFF.
     */
    private static int argbToNative(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * Inverse of argbToNative.
     */
    private static int nativeToArgb(int nativeColor) {
        int r = nativeColor & 0xFF;
        int g = (nativeColor >> 8) & 0xFF;
        int b = (nativeColor >> 16) & 0xFF;
        int a = (nativeColor >> 24) & 0xFF;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Linear blend of each channel toward the tint, with alpha set to the larger of the two: red
     * 100 blended with 200 at 0.45 gives 100 × 0.55 + 200 × 0.45 = 145.
     */
    private static int tintNative(int nativeColor, int tintArgb, float amount) {
        float t = Mth.m_14036_(amount, 0f, 1f);
        int baseR = nativeColor & 0xFF;
        int baseG = (nativeColor >> 8) & 0xFF;
        int baseB = (nativeColor >> 16) & 0xFF;
        int baseA = (nativeColor >> 24) & 0xFF;
        int tintR = (tintArgb >>> 16) & 0xFF;
        int tintG = (tintArgb >>> 8) & 0xFF;
        int tintB = tintArgb & 0xFF;
        int outR = Math.round(baseR * (1f - t) + tintR * t);
        int outG = Math.round(baseG * (1f - t) + tintG * t);
        int outB = Math.round(baseB * (1f - t) + tintB * t);
        int outA = Math.max(baseA, (tintArgb >>> 24) & 0xFF);
        return (outA << 24) | (outB << 16) | (outG << 8) | outR;
    }

    /**
     * Adds delta to each colour channel within 0..255 and keeps alpha: 250 + 22 gives 255, and 10
     * - 22 gives 0.
     */
    private static int adjustNative(int nativeColor, int delta) {
        int r = Mth.m_14045_((nativeColor & 0xFF) + delta, 0, 255);
        int g = Mth.m_14045_(((nativeColor >> 8) & 0xFF) + delta, 0, 255);
        int b = Mth.m_14045_(((nativeColor >> 16) & 0xFF) + delta, 0, 255);
        int a = (nativeColor >> 24) & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * Texture location per paint key for the renderer: the canvas when one exists, otherwise the
     * asset's own texture.
     */
    private Map<String, ResourceLocation> previewTexturesByKey() {
        Map<String, ResourceLocation> textures = new LinkedHashMap<>();
        if (currentAsset == null) {
            return textures;
        }
        for (String textureKey : currentAsset.paintTextureKeys()) {
            textures.put(textureKey, previewTextureForKey(textureKey));
        }
        return textures;
    }

    private ResourceLocation previewTextureForKey(String textureKey) {
        ResourceLocation canvasLocation = canvasLocations.get(sanitizeActiveTextureKey(textureKey));
        return canvasLocation == null ? currentAsset.textureForKey(textureKey) : canvasLocation;
    }

    private NativeImage activeImage() {
        return imageForKey(activeTextureKey);
    }

    /**
     * Falls back to the first canvas when the key has none, so callers get null only when there
     * are no canvases at all.
     */
    private NativeImage imageForKey(String textureKey) {
        String sanitized = sanitizeActiveTextureKey(textureKey);
        NativeImage image = workingImages.get(sanitized);
        if (image != null) {
            return image;
        }
        return workingImages.values().stream().findFirst().orElse(null);
    }

    private ResourceLocation activeCanvasLocation() {
        ResourceLocation location = canvasLocations.get(sanitizeActiveTextureKey(activeTextureKey));
        if (location != null) {
            return location;
        }
        return canvasLocations.values().stream().findFirst().orElse(null);
    }

    /**
     * Keys that are not among the asset's paint keys are redirected to its default key, so hits on
     * other surfaces edit the default canvas.
     */
    private String sanitizeActiveTextureKey(String textureKey) {
        String sanitized = CyberwarePaintProfile.sanitizeTextureKey(textureKey);
        if (currentAsset != null && !currentAsset.paintTextureKeys().contains(sanitized)) {
            return currentAsset.defaultTextureKey();
        }
        return sanitized;
    }

    private void queueCanvasUpload(String textureKey) {
        pendingCanvasUploads.add(sanitizeActiveTextureKey(textureKey));
    }

    /**
     * Refreshes each queued key once; the queue is copied and emptied before the loop.
     */
    private void flushPendingCanvasUploads() {
        if (pendingCanvasUploads.isEmpty()) {
            return;
        }
        List<String> uploads = List.copyOf(pendingCanvasUploads);
        pendingCanvasUploads.clear();
        for (String textureKey : uploads) {
            uploadCanvas(textureKey);
        }
    }

    /**
     * Updates the skin paint mask for the key before calling m_117985_ on its texture, so the mask
     * stays in step with what is shown.
     */
    private void uploadCanvas(String textureKey) {
        String sanitized = sanitizeActiveTextureKey(textureKey);
        syncSkinPaintMask(sanitized);
        DynamicTexture canvasTexture = canvasTextures.get(sanitized);
        if (canvasTexture != null) {
            canvasTexture.m_117985_();
        }
    }

    /**
     * Closes every canvas texture, empties all per-key state including base images, skin images
     * and stroke ordinals, and resets the active key.
     */
    private void closeWorkingTexture() {
        for (DynamicTexture texture : canvasTextures.values()) {
            texture.close();
        }
        canvasTextures.clear();
        workingImages.clear();
        canvasLocations.clear();
        pendingCanvasUploads.clear();
        textureKeyOrdinals.clear();
        clearBaseImages();
        clearSkinImages();
        activeTextureKey = "base";
    }

    /**
     * Pending confirmation: the popup's title, message and button label, and the action run on
     * Confirm or Enter.
     */
    private record ConfirmationRequest(String title, String message, String confirmLabel, Runnable action) {
    }
}
