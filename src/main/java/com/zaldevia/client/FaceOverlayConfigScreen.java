/*
 * Builds a seven-tab settings screen that edits working copies of the face overlay grid, the
 * server Ripperdoc and gameplay options, afterimage limits, optics HUD, HUD layout and
 * cyberpsychosis HUD settings, and writes them back only when Save is pressed. The constructor and
 * m_7856_ load every working value; m_7856_ then runs buildLayout, createTabButtons,
 * createWidgets, setEditableState and updateTabState in that order, because widgets are placed
 * from coordinates that buildLayout computes. The widgets of every tab exist at once, and
 * updateTabState shows and activates only the selected tab's widgets that fit fully inside the
 * scrolled content band. Mouse handlers send presses and drags either to face-grid painting or to
 * HUD layout dragging, with paintMode and draggedHudElement carrying state from press through drag
 * to release. saveAndClose clamps afterimage values to the server caps, writes each config and
 * returns to the parent screen.
 */
package com.zaldevia.client;

import com.zaldevia.client.afterimage.AfterImageConfig;
import com.zaldevia.client.afterimage.AfterImageManager;
import com.zaldevia.client.cyberpsychosis.CyberpsychosisHudConfig;
import com.zaldevia.config.ZaldeviaServerConfig;
import com.zaldevia.face.FaceCyberwareProfiles;
import com.zaldevia.face.overlay.FaceOverlayClientConfig;
import com.zaldevia.face.overlay.FaceOverlayPalette;
import com.zaldevia.face.overlay.FaceOverlayProfile;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class FaceOverlayConfigScreen extends Screen {
    private static final Component TITLE = Component.m_237113_("Cyberpunk Config");
    private static final Component TAB_FACE_OVERLAY = Component.m_237113_("Face Overlay");
    private static final Component TAB_RIPPERDOC = Component.m_237113_("Ripperdoc");
    private static final Component TAB_AFTERIMAGE = Component.m_237113_("Afterimage");
    private static final Component TAB_GAMEPLAY = Component.m_237113_("Gameplay");
    private static final Component TAB_OPTICS_HUD = Component.m_237113_("Optics HUD");
    private static final Component TAB_HUD_LAYOUT = Component.m_237113_("HUD Layout");
    private static final Component TAB_CYBERPSYCHOSIS = Component.m_237113_("Cyberpsychosis HUD");

    private static final Component OVERLAY_DESCRIPTION = Component.m_237113_(
            "This overlay adds a cybernetic layer over the player's face. Paint the grid to choose exactly which areas render on top of your skin.");
    private static final Component RIPPERDOC_DESCRIPTION = Component.m_237113_(
            "Configure the post-Ripperdoc sequence. The server decides whether to play the black fade, temporary lock, sound, and post-surgery effects.");
    private static final Component AFTERIMAGE_DESCRIPTION = Component.m_237113_(
            "Global afterimage limits controlled by the server, plus local client render settings.");
    private static final Component GAMEPLAY_DESCRIPTION = Component.m_237113_(
            "Server gameplay balance options for cyberware mechanics.");
    private static final Component OPTICS_HUD_DESCRIPTION = Component.m_237113_(
            "Local optics HUD: floating target card, toggle or hold mode, and login startup control.");
    private static final Component HUD_LAYOUT_DESCRIPTION = Component.m_237113_(
            "Client HUD layout editor. Drag widgets on a simulated screen with grid snapping and right-click to enable or disable them.");
    private static final Component CYBERPSYCHOSIS_DESCRIPTION = Component.m_237113_(
            "Client cyberpsychosis HUD settings: header, transition line, popups, episode overlay, and debug data.");
    private static final Component PREVIEW_LABEL = Component.m_237113_("Color preview: Basic Kiroshi");
    private static final Component DRAW_HELP = Component.m_237113_(
            "Left-click paints. Right-click erases. Drag to keep drawing.");
    private static final Component CONTROL_HELP = Component.m_237113_(
            "Enable or disable the overlay. Painted areas are preserved while it is off.");
    private static final Component EDIT_DISABLED = Component.m_237113_(
            "Direct editing here is only available outside a world. Use a Cyberware Painting Station in-game.");
    private static final Component RIPPERDOC_INFO = Component.m_237113_(
            "When enabled, applies black fade in/out, temporary lock, post-Ripperdoc sound, Darkness, and Nausea.");
    private static final Component RIPPERDOC_EFFECTS_NOTE = Component.m_237113_(
            "When disabled, Darkness and Nausea are skipped too.");
    private static final Component RIPPERDOC_TRIGGER_NOTE = Component.m_237113_(
            "Choose which cyberware slots can trigger the sequence. OS only is the default.");
    private static final Component RIPPERDOC_CONTROL_HELP = Component.m_237113_(
            "These values belong to the hosting server. In multiplayer, this screen shows the connected server value.");
    private static final Component RIPPERDOC_READ_ONLY = Component.m_237113_(
            "This option is controlled by the server.");
    private static final Component RIPPERDOC_FILE_NOTE = Component.m_237113_(
            "File: config/cyberpunk-server.json");
    private static final Component AFTERIMAGE_INFO = Component.m_237113_(
            "The server defines maximum caps. Adjust local values here to reduce load if your PC needs it, along with special held-item rendering.");
    private static final Component AFTERIMAGE_FILE_NOTE = Component.m_237113_(
            "File: config/cyberpunk-server.json and config/cyberpunk-afterimage.json");
    private static final Component GAMEPLAY_INFO = Component.m_237113_(
            "Controls whether vanilla food and saturation regeneration still works while any cyberware is installed.");
    private static final Component GAMEPLAY_NATURAL_REGEN_NOTE = Component.m_237113_(
            "Off is the default balance: Blood Pump and other external healing remain useful. On restores vanilla passive healing for cyberware users.");
    private static final Component GAMEPLAY_CONTROL_HELP = Component.m_237113_(
            "These values belong to the hosting server. In multiplayer, this screen shows the connected server value.");
    private static final Component GAMEPLAY_FILE_NOTE = Component.m_237113_(
            "File: config/cyberpunk-server.json");
    private static final Component OPTICS_HUD_INFO = Component.m_237113_(
            "The optics card uses a dedicated key and can run in toggle, hold, or off mode. You can also choose speed and frame open/close style.");
    private static final Component OPTICS_HUD_CONTROL_HELP = Component.m_237113_(
            "This is client-only. Outside a world, you adjust how your optics target HUD responds in every save.");
    private static final Component OPTICS_HUD_FILE_NOTE = Component.m_237113_("File: config/cyberpunk-optics-hud.json");
    private static final Component HUD_LAYOUT_INFO = Component.m_237113_(
            "Left-click drags and snaps to the grid. Right-click enables or disables the selected widget.");
    private static final Component HUD_LAYOUT_CONTROL_HELP = Component.m_237113_(
            "Client layout editor. Each persistent widget stores its own position on a small grid for fine tuning without moving full-screen overlays.");
    private static final Component HUD_LAYOUT_FILE_NOTE = Component.m_237113_("File: config/cyberpunk-hud-layout.json");
    private static final Component CYBERPSYCHOSIS_INFO = Component.m_237113_(
            "These settings are local to the client. Enable debug to show degradation, ETA, and direction in the HUD.");
    private static final Component CYBERPSYCHOSIS_FILE_NOTE = Component.m_237113_("File: config/cyberpunk-cyberpsychosis-hud.json");
    /**
     * Fixed choices for the afterimage cycle buttons. Values read from config are snapped to the
     * nearest entry by normalizeOption or normalizeFloatOption before the buttons are built, so
     * each button starts on a value that is in its list.
     */
    private static final Integer[] AFTERIMAGE_MAX_RENDERED_OPTIONS =
            {8, 12, 16, 20, 24, 28, 32, 40, 48, 64};
    private static final Integer[] AFTERIMAGE_MAX_HISTORY_OPTIONS =
            {50, 80, 100, 150, 200, 300, 400, 600, 800};
    private static final Float[] AFTERIMAGE_MIN_SAMPLE_OPTIONS =
            {0.05F, 0.1F, 0.15F, 0.2F, 0.25F, 0.3F, 0.4F, 0.5F};
    /**
     * Zero is a valid choice here and is offered as the first step of the cycle.
     */
    private static final Integer[] AFTERIMAGE_SPECIAL_VISIBLE_OPTIONS =
            {0, 2, 4, 6, 8, 12, 16, 24};
    /**
     * A distance of 0.0F is labelled "No limit" by labelForSpecialHeldItemDistance; the other
     * entries are shown as whole metres, for example 48.0F as "48m".
     */
    private static final Float[] AFTERIMAGE_SPECIAL_DISTANCE_OPTIONS =
            {0.0F, 16.0F, 24.0F, 32.0F, 48.0F, 64.0F, 96.0F};
    /**
     * A value of 0.0F is labelled "No filter"; the others are shown as a percentage with three
     * decimals, so 0.0025F becomes "0.250%".
     */
    private static final Float[] AFTERIMAGE_SPECIAL_MIN_AREA_OPTIONS =
            {0.0F, 0.0005F, 0.001F, 0.0015F, 0.0025F, 0.004F, 0.006F};
    /**
     * One Boolean toggle is created per enum constant, and this array's order fixes both the order
     * of those toggles and the order of names in the trigger-slot summary line.
     */
    private static final ZaldeviaServerConfig.RipperdocTriggerSlot[] RIPPERDOC_TRIGGER_SLOT_OPTIONS =
            ZaldeviaServerConfig.RipperdocTriggerSlot.values();

    /**
     * The face grid is FACE_PIXELS by FACE_PIXELS cells; the on-screen preview side is this count
     * times previewScale.
     */
    private static final int FACE_PIXELS = 8;
    private static final int SCREEN_MARGIN = 16;
    private static final int PANEL_PADDING = 12;
    private static final int PANEL_GAP = 12;
    private static final int TAB_HEIGHT = 20;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 6;
    /**
     * Limits on how many screen pixels one face cell gets; resolvePreviewScale clamps the fitted
     * scale into this range.
     */
    private static final int MIN_PREVIEW_SCALE = 6;
    private static final int MAX_PREVIEW_SCALE = 16;
    private static final int PREVIEW_CARD_MAX_WIDTH = 250;
    private static final int CONTROL_CARD_MAX_WIDTH = 240;
    /**
     * Distance in GUI pixels from a screen edge within which hudLayoutEditorAxisAnchor pins a
     * shrunken editor box to that edge.
     */
    private static final int HUD_LAYOUT_EDGE_ANCHOR_SNAP_PIXELS = 24;

    /**
     * Screen shown again by m_7379_ when this one closes, whether by Back, Save or a read-only
     * Save.
     */
    private final Screen parent;
    /**
     * Tab buttons keyed by tab; cleared in m_7856_ and refilled by createTabButtons, and read by
     * drawSelectedTabUnderline and updateTabState.
     */
    private final Map<ConfigTab, Button> tabButtons = new EnumMap<>(ConfigTab.class);

    /**
     * Face grid being edited; it is read from FaceOverlayClientConfig only in the constructor, so
     * later m_7856_ passes keep what was painted.
     */
    private FaceOverlayProfile workingProfile;
    private ResourceLocation skinTexture;
    /**
     * Whether the selected tab may be changed; buildLayout recomputes it for each tab, and it
     * gates painting, dragging, widget activity and the Save and Reset buttons.
     */
    private boolean editable;

    private ConfigTab selectedTab = ConfigTab.FACE_OVERLAY;
    /**
     * Set on a successful press inside the face grid and cleared on release, so a drag keeps
     * drawing or erasing with the button that started it.
     */
    private PaintMode paintMode = PaintMode.NONE;
    /**
     * Layout values below are all written by buildLayout and read by the render and input methods;
     * nothing else keeps them in step.
     */
    private int tabBarY;
    private int tabBarHeight;
    private int descriptionX;
    private int descriptionY;
    private int descriptionWidth;
    private int contentTop;
    private int contentBottom;
    /**
     * Pixels the content band is scrolled down by, kept between 0 and maxContentScroll.
     */
    private int contentScroll;
    private int maxContentScroll;
    private int actionButtonsY;
    /**
     * True when the screen is narrower than 360, which stacks Save, Reset and Back vertically
     * instead of in one row.
     */
    private boolean stackedActionButtons;

    private int previewCardX;
    private int previewCardY;
    private int previewCardWidth;
    private int previewCardHeight;
    private int previewX;
    private int previewY;
    private int previewScale;
    private int previewSize;
    private int previewTextY;
    private int previewTextWidth;
    private int controlsCardX;
    private int controlsCardY;
    private int controlsCardWidth;
    private int controlsCardHeight;
    private int controlsInnerX;
    private int controlsInnerY;
    private int controlsInnerWidth;
    private int overlayButtonX;
    private int overlayButtonY;
    private int overlayButtonWidth;
    private int controlsHelpY;
    /**
     * -1 while the tab is editable; otherwise the y where the read-only message is drawn under the
     * buttons.
     */
    private int disabledTextY = -1;
    /**
     * Grid cell under the mouse, or -1 on both axes when none; every tab's render method resets
     * it, and only the face tab fills it.
     */
    private int hoverCellX = -1;
    private int hoverCellY = -1;
    private int hudPreviewScreenX;
    private int hudPreviewScreenY;
    private int hudPreviewScreenWidth;
    private int hudPreviewScreenHeight;
    /**
     * Ratio of preview pixels to GUI pixels for the HUD layout editor, derived in
     * updateHudPreviewBounds.
     */
    private float hudPreviewScale = 1.0F;
    @Nullable
    private HudLayoutConfig.HudElement hoveredHudElement;
    @Nullable
    private HudLayoutConfig.HudElement selectedHudElement;
    @Nullable
    private HudLayoutConfig.HudElement draggedHudElement;
    /**
     * Mouse position minus the element's full-scale preview origin at press time, so dragging
     * moves the element without making it jump to the cursor.
     */
    private int draggedHudOffsetX;
    private int draggedHudOffsetY;

    /**
     * Each CycleButton writes its working field through its callback; none of them touches a
     * config until saveAndClose.
     */
    private CycleButton<Boolean> overlayEnabledButton;
    private CycleButton<Boolean> ripperdocCinematicButton;
    /**
     * One toggle per Ripperdoc trigger slot, rebuilt by createWidgets and kept in slot order by
     * the EnumMap.
     */
    private final Map<ZaldeviaServerConfig.RipperdocTriggerSlot, CycleButton<Boolean>> ripperdocTriggerSlotButtons =
            new EnumMap<>(ZaldeviaServerConfig.RipperdocTriggerSlot.class);
    private CycleButton<Integer> afterimageMaxRenderedButton;
    private CycleButton<Integer> afterimageMaxHistoryButton;
    private CycleButton<Float> afterimageMinSampleButton;
    private CycleButton<Boolean> afterimageFirstPersonButton;
    private CycleButton<AfterImageConfig.SpecialHeldItemRenderMode> afterimageSpecialHeldItemRenderButton;
    private CycleButton<Integer> afterimageSpecialHeldItemMaxVisibleButton;
    private CycleButton<Boolean> afterimageSpecialHeldItemVisibleOnlyButton;
    private CycleButton<Float> afterimageSpecialHeldItemMaxDistanceButton;
    private CycleButton<Float> afterimageSpecialHeldItemMinAreaButton;
    private CycleButton<Boolean> gameplayNaturalRegenButton;
    private CycleButton<OpticsHudConfig.ActivationMode> opticsHudModeButton;
    private CycleButton<Boolean> opticsHudToggleStartButton;
    private CycleButton<OpticsHudConfig.AnimationSpeed> opticsHudAnimationSpeedButton;
    private CycleButton<OpticsHudConfig.FrameAnimationStyle> opticsHudFrameAnimationStyleButton;
    private CycleButton<Boolean> cyberHudStatusButton;
    private CycleButton<Boolean> cyberHudTransitionButton;
    private CycleButton<Boolean> cyberHudPopupsButton;
    private CycleButton<Boolean> cyberHudOverlayButton;
    private CycleButton<Boolean> cyberHudDebugButton;
    private Button saveButton;
    private Button resetButton;
    private Button backButton;
    /**
     * Working values for the non-face tabs, resolved again in m_7856_ and written out only by
     * saveAndClose.
     */
    private boolean workingRipperdocCinematicEnabled;
    private Set<ZaldeviaServerConfig.RipperdocTriggerSlot> workingRipperdocSequenceTriggerSlots;
    private int workingAfterimageMaxRenderedSnapshots;
    private int workingAfterimageMaxHistorySnapshots;
    private float workingAfterimageMinSampleIntervalSeconds;
    private boolean workingAfterimageFirstPerson;
    private float workingAfterimageFirstPersonMinDistance;
    private AfterImageConfig.SpecialHeldItemRenderMode workingAfterimageSpecialHeldItemRenderMode;
    private int workingAfterimageSpecialHeldItemMaxVisible;
    private boolean workingAfterimageSpecialHeldItemVisibleOnly;
    private float workingAfterimageSpecialHeldItemMaxDistance;
    private float workingAfterimageSpecialHeldItemMinArea;
    private boolean workingAllowCyberwareNaturalRegeneration;
    private OpticsHudConfig.ActivationMode workingOpticsHudActivationMode;
    private boolean workingOpticsHudToggleEnabled;
    private OpticsHudConfig.AnimationSpeed workingOpticsHudAnimationSpeed;
    private OpticsHudConfig.FrameAnimationStyle workingOpticsHudFrameAnimationStyle;
    /**
     * Private copy of the layout config, so dragging and toggling never change the live layout
     * until Save.
     */
    private HudLayoutConfig workingHudLayoutConfig;
    private boolean workingCyberHudShowStatusHeader;
    private boolean workingCyberHudShowTransitionLine;
    private boolean workingCyberHudShowPopups;
    private boolean workingCyberHudShowEpisodeOverlay;
    private boolean workingCyberHudShowDebugValues;

    /**
     * Seeds every working value straight from the current configs; m_7856_ replaces all but
     * workingProfile with values resolved from the proper source and snapped to the button
     * options.
     */
    public FaceOverlayConfigScreen(Screen parent) {
        super(TITLE);
        this.parent = parent;
        this.workingProfile = FaceOverlayClientConfig.get();
        this.workingRipperdocCinematicEnabled = ZaldeviaServerConfig.isRipperdocCinematicEnabled();
        this.workingRipperdocSequenceTriggerSlots = ZaldeviaServerConfig.getRipperdocSequenceTriggerSlots();
        this.workingAllowCyberwareNaturalRegeneration = ZaldeviaServerConfig.isCyberwareNaturalRegenerationAllowed();
        AfterImageConfig afterImageConfig = AfterImageConfig.get();
        this.workingAfterimageMaxRenderedSnapshots = afterImageConfig.maxRenderedSnapshots;
        this.workingAfterimageMaxHistorySnapshots = afterImageConfig.count;
        this.workingAfterimageMinSampleIntervalSeconds = (float) afterImageConfig.sampleIntervalSeconds;
        // Boolean.TRUE.equals turns a null Boolean field into false instead of failing on
        // unboxing.
        this.workingAfterimageFirstPerson = Boolean.TRUE.equals(afterImageConfig.viewAfterimagesInFirstPerson);
        // Negative distances are raised to zero.
        this.workingAfterimageFirstPersonMinDistance = Math.max(0.0F, afterImageConfig.firstPersonMinRenderDistance);
        this.workingAfterimageSpecialHeldItemRenderMode = afterImageConfig.resolvedSpecialHeldItemRenderMode();
        this.workingAfterimageSpecialHeldItemMaxVisible = afterImageConfig.specialHeldItemMaxRenderedVisible;
        this.workingAfterimageSpecialHeldItemVisibleOnly = Boolean.TRUE.equals(afterImageConfig.specialHeldItemVisibleOnly);
        this.workingAfterimageSpecialHeldItemMaxDistance = afterImageConfig.specialHeldItemMaxDistance;
        this.workingAfterimageSpecialHeldItemMinArea = afterImageConfig.specialHeldItemMinScreenArea;
        OpticsHudConfig opticsHud = OpticsHudConfig.get();
        this.workingOpticsHudActivationMode = opticsHud.activationMode;
        this.workingOpticsHudToggleEnabled = opticsHud.toggleEnabled;
        this.workingOpticsHudAnimationSpeed = opticsHud.animationSpeed;
        this.workingOpticsHudFrameAnimationStyle = opticsHud.frameAnimationStyle;
        // copyOf keeps the editor's changes away from the object returned by
        // HudLayoutConfig.get().
        this.workingHudLayoutConfig = HudLayoutConfig.copyOf(HudLayoutConfig.get());
        CyberpsychosisHudConfig hud = CyberpsychosisHudConfig.get();
        this.workingCyberHudShowStatusHeader = hud.showStatusHeader;
        this.workingCyberHudShowTransitionLine = hud.showTransitionLine;
        this.workingCyberHudShowPopups = hud.showPopups;
        this.workingCyberHudShowEpisodeOverlay = hud.showEpisodeOverlay;
        this.workingCyberHudShowDebugValues = hud.showDebugValues;
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        // createTabButtons puts a fresh button per tab, so the old entries are dropped first.
        this.tabButtons.clear();
        this.paintMode = PaintMode.NONE;
        // Scroll starts at the top on every rebuild; buildLayout would clamp it anyway.
        this.contentScroll = 0;
        this.editable = isSelectedTabEditable();
        // Interaction state refers to widgets and layout from the previous pass, so it is reset
        // before anything is rebuilt.
        this.hoveredHudElement = null;
        this.selectedHudElement = null;
        this.draggedHudElement = null;
        // Server-side values come from the local file when this client may edit it, and from
        // ZaldeviaServerConfigClientState otherwise.
        this.workingRipperdocCinematicEnabled = resolveInitialRipperdocCinematicValue();
        this.workingRipperdocSequenceTriggerSlots = resolveInitialRipperdocSequenceTriggerSlots();
        this.workingAllowCyberwareNaturalRegeneration = resolveInitialCyberwareNaturalRegenerationValue();
        // The caps are resolved once here and used to bound the local afterimage values below.
        int renderCap = resolveAfterimageRenderCap();
        int historyCap = resolveAfterimageHistoryCap();
        float sampleMin = resolveAfterimageSampleMin();
        // The saved value is capped first and then snapped to an option. For a saved 64 with a cap
        // of 30, min gives 30, and normalizeOption picks 28 because 28 and 32 tie and the earlier
        // entry is kept.
        this.workingAfterimageMaxRenderedSnapshots = normalizeOption(Math.min(resolveInitialAfterimageMaxRendered(), renderCap), AFTERIMAGE_MAX_RENDERED_OPTIONS);
        this.workingAfterimageMaxHistorySnapshots = normalizeOption(Math.min(resolveInitialAfterimageMaxHistory(), historyCap), AFTERIMAGE_MAX_HISTORY_OPTIONS);
        // The sample interval is a floor rather than a cap, so max is used: a saved 0.1 with a
        // server minimum of 0.2 gives 0.2, which is already an option.
        this.workingAfterimageMinSampleIntervalSeconds = normalizeFloatOption(Math.max(resolveInitialAfterimageMinSampleIntervalSeconds(), sampleMin), AFTERIMAGE_MIN_SAMPLE_OPTIONS);
        this.workingAfterimageFirstPerson = resolveInitialAfterimageFirstPerson();
        this.workingAfterimageFirstPersonMinDistance = resolveInitialAfterimageFirstPersonMinDistance();
        this.workingAfterimageSpecialHeldItemRenderMode = resolveInitialAfterimageSpecialHeldItemMode();
        this.workingAfterimageSpecialHeldItemMaxVisible = normalizeOption(resolveInitialAfterimageSpecialHeldItemMaxVisible(), AFTERIMAGE_SPECIAL_VISIBLE_OPTIONS);
        this.workingAfterimageSpecialHeldItemVisibleOnly = resolveInitialAfterimageSpecialHeldItemVisibleOnly();
        this.workingAfterimageSpecialHeldItemMaxDistance = normalizeFloatOption(resolveInitialAfterimageSpecialHeldItemMaxDistance(), AFTERIMAGE_SPECIAL_DISTANCE_OPTIONS);
        this.workingAfterimageSpecialHeldItemMinArea = normalizeFloatOption(resolveInitialAfterimageSpecialHeldItemMinArea(), AFTERIMAGE_SPECIAL_MIN_AREA_OPTIONS);
        // These three reload their files, so settings changed outside the screen are picked up on
        // each rebuild.
        reloadOpticsHudWorkingConfig();
        reloadHudLayoutWorkingConfig();
        reloadHudWorkingConfig();
        // Must run before rendering so the face preview has a texture, and may be replaced later
        // by its callback.
        resolveSkinTexture();
        // buildLayout must come first: createTabButtons reads tabBarY, and createWidgets reads
        // overlayButtonX, overlayButtonY, overlayButtonWidth, stackedActionButtons and
        // actionButtonsY.
        buildLayout();
        createTabButtons();
        createWidgets();
        // updateTabState runs afterwards and sets the final visibility and activity for the
        // scrollable widgets, moving each into its row first.
        setEditableState(editable);
        updateTabState();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 12, 0xF0F0F0);
        // The rectangle spans the content band from contentTop to contentBottom, and m_280618_
        // follows once the tab is drawn, so that call pair brackets all scrolled content.
        graphics.m_280588_(SCREEN_MARGIN, this.contentTop, this.f_96543_ - SCREEN_MARGIN, this.contentBottom);
        // descriptionY already includes the scroll offset, so the description scrolls with the
        // cards.
        graphics.m_280554_(this.f_96547_, this.selectedTab.description(), this.descriptionX, this.descriptionY, this.descriptionWidth, 0xB9C9D7);

        // Each tab has its own render method; the final else covers CYBERPSYCHOSIS_HUD, the only
        // constant left.
        if (this.selectedTab == ConfigTab.FACE_OVERLAY) {
            renderFaceOverlayTab(graphics, mouseX, mouseY);
        } else if (this.selectedTab == ConfigTab.RIPPERDOC) {
            renderRipperdocTab(graphics);
        } else if (this.selectedTab == ConfigTab.AFTERIMAGE_SERVER) {
            renderAfterimageTab(graphics);
        } else if (this.selectedTab == ConfigTab.GAMEPLAY) {
            renderGameplayTab(graphics);
        } else if (this.selectedTab == ConfigTab.OPTICS_HUD) {
            renderOpticsHudTab(graphics);
        } else if (this.selectedTab == ConfigTab.HUD_LAYOUT) {
            renderHudLayoutTab(graphics, mouseX, mouseY);
        } else {
            renderCyberpsychosisHudTab(graphics);
        }

        graphics.m_280618_();
        // super runs after the cards are drawn, so the buttons appear on top of the card
        // backgrounds.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Drawn after super so the underline sits over the selected tab button.
        drawSelectedTabUnderline(graphics);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (this.selectedTab == ConfigTab.HUD_LAYOUT && this.editable) {
            // Left press starts a drag, right press toggles the element; a press on empty space
            // falls through.
            if (button == 0 && beginHudLayoutDrag(mouseX, mouseY)) {
                return true;
            }
            if (button == 1 && toggleHudLayoutElement(mouseX, mouseY)) {
                return true;
            }
        }
        // Painting only starts when the press lands on a grid cell; then the button decides draw
        // or erase for the rest of the drag.
        if (this.selectedTab == ConfigTab.FACE_OVERLAY
                && this.editable
                && (button == 0 || button == 1)
                && paintAt(mouseX, mouseY, button == 0)) {
            this.paintMode = button == 0 ? PaintMode.DRAW : PaintMode.ERASE;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.selectedTab == ConfigTab.HUD_LAYOUT && this.editable && this.draggedHudElement != null && button == 0) {
            dragHudLayoutElement(mouseX, mouseY);
            return true;
        }
        if (this.selectedTab == ConfigTab.FACE_OVERLAY && this.editable && this.paintMode != PaintMode.NONE) {
            // If the cursor leaves the grid, paintAt returns false and the event falls through to
            // super, but paintMode stays set so painting resumes on re-entry.
            if (paintAt(mouseX, mouseY, this.paintMode == PaintMode.DRAW)) {
                return true;
            }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Only left and right releases end painting and dragging; other buttons leave the state
        // alone.
        if (button == 0 || button == 1) {
            this.paintMode = PaintMode.NONE;
            this.draggedHudElement = null;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (this.maxContentScroll <= 0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        if (mouseY >= this.contentTop && mouseY <= this.contentBottom) {
            // Only the sign of delta is used, so any wheel step moves exactly 24 pixels. With
            // contentScroll 30, maxContentScroll 40 and delta -1, the target 54 is clamped to 40.
            int nextScroll = Mth.m_14045_(this.contentScroll - (int) Math.signum(delta) * 24, 0, this.maxContentScroll);
            if (nextScroll == this.contentScroll) {
                // At either end of the range the event is still consumed without rebuilding.
                return true;
            }
            this.contentScroll = nextScroll;
            // Card and widget positions are derived from contentScroll, so the layout is
            // recomputed and widgets are re-placed and re-filtered by updateTabState.
            buildLayout();
            updateTabState();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    /**
     * Face painting is allowed only when f_96541_ is present and f_96541_.f_91073_ is null, the
     * case EDIT_DISABLED describes as being outside a world. Ripperdoc and Gameplay follow
     * isServerConfigEditable, and the remaining tabs are always editable.
     */
    private boolean isSelectedTabEditable() {
        return switch (this.selectedTab) {
            case FACE_OVERLAY -> this.f_96541_ != null && this.f_96541_.f_91073_ == null;
            case RIPPERDOC, GAMEPLAY -> isServerConfigEditable();
            case AFTERIMAGE_SERVER -> true;
            case OPTICS_HUD, HUD_LAYOUT, CYBERPSYCHOSIS_HUD -> true;
        };
    }

    /**
     * True with no f_96541_, with f_91073_ null, or when m_91091_() is true;
     * resolveRipperdocStatusLine labels that last case "Hosted server".
     */
    private boolean isServerConfigEditable() {
        return this.f_96541_ == null || this.f_96541_.f_91073_ == null || this.f_96541_.m_91091_();
    }

    private void buildLayout() {
        // editable must be current before computeControlsCardHeight, which adds room for the
        // read-only message only when the tab is not editable.
        this.editable = isSelectedTabEditable();
        // The tab bar starts below the title line drawn at y 12, with 8 pixels of gap.
        this.tabBarY = 12 + this.f_96547_.f_92710_ + 8;
        this.stackedActionButtons = this.f_96543_ < 360;
        // Width inside the side margins, never below 120 even on very small screens.
        int availableWidth = Math.max(120, this.f_96543_ - SCREEN_MARGIN * 2);
        this.tabBarHeight = computeTabBarHeight(availableWidth);
        this.descriptionWidth = Math.min(540, availableWidth);
        this.descriptionX = SCREEN_MARGIN + Math.max(0, (availableWidth - this.descriptionWidth) / 2);
        int descriptionHeight = 0;
        // The description area is sized for the tallest description of all tabs, so switching tabs
        // does not shift the cards vertically.
        for (ConfigTab tab : ConfigTab.values()) {
            descriptionHeight = Math.max(descriptionHeight, this.f_96547_.m_239133_(tab.description(), this.descriptionWidth));
        }
        // Stacked action buttons take three heights and two gaps, 20 * 3 + 6 * 2 = 72 pixels; a
        // single row takes 20.
        int actionHeight = this.stackedActionButtons ? BUTTON_HEIGHT * 3 + BUTTON_GAP * 2 : BUTTON_HEIGHT;
        this.actionButtonsY = this.f_96544_ - SCREEN_MARGIN - actionHeight;
        this.contentTop = this.tabBarY + this.tabBarHeight + 8;
        this.contentBottom = this.actionButtonsY - 12;
        // The viewport is treated as at least 96 pixels tall, which limits how much scroll is
        // offered on tiny screens.
        int viewportHeight = Math.max(96, this.contentBottom - this.contentTop);

        // Side-by-side cards need a screen at least 560 wide; the check after the card widths can
        // still fall back to the stacked layout.
        boolean wideLayout = this.f_96543_ >= 560 && availableWidth >= 430;
        if (wideLayout) {
            // The controls card gets a third of the width, kept between 180 and 240, and the
            // preview card gets what is left up to its per-tab maximum.
            this.controlsCardWidth = Mth.m_14045_(availableWidth / 3, 180, CONTROL_CARD_MAX_WIDTH);
            this.previewCardWidth = Math.min(previewCardMaxWidthForSelectedTab(), availableWidth - this.controlsCardWidth - PANEL_GAP);
            // A preview narrower than 170 is too cramped, so the layout switches to stacked cards.
            if (this.previewCardWidth < 170) {
                wideLayout = false;
            } else {
                int previewHelpHeight = previewHelpHeightForSelectedTab(this.previewCardWidth);
                this.previewCardHeight = computePreviewCardHeightForSelectedTab(this.previewCardWidth, previewHelpHeight);
                // Card heights depend on the card widths, which is why they are computed only
                // after the widths are fixed.
                int controlsHelpHeight = controlsHelpHeightForSelectedTab(this.controlsCardWidth - PANEL_PADDING * 2);
                this.controlsCardHeight = computeControlsCardHeight(controlsHelpHeight, this.controlsCardWidth, controlsButtonCountForSelectedTab());
            }
        }

        if (!wideLayout) {
            // In the stacked layout the HUD layout preview may use the full width, while other
            // tabs stop at 320.
            int previewMaxWidth = this.selectedTab == ConfigTab.HUD_LAYOUT ? Math.max(260, availableWidth) : 320;
            this.previewCardWidth = Math.min(Math.max(180, availableWidth), previewMaxWidth);
            // Both stacked cards share one width so they line up in a column.
            this.controlsCardWidth = this.previewCardWidth;
            int controlsHelpHeight = controlsHelpHeightForSelectedTab(this.controlsCardWidth - PANEL_PADDING * 2);
            this.controlsCardHeight = computeControlsCardHeight(controlsHelpHeight, this.controlsCardWidth, controlsButtonCountForSelectedTab());
            int previewHelpHeight = previewHelpHeightForSelectedTab(this.previewCardWidth);
            this.previewCardHeight = computePreviewCardHeightForSelectedTab(this.previewCardWidth, previewHelpHeight);
        }

        int contentHeight;
        if (wideLayout) {
            // Side by side, the taller card sets the content height; 10 pixels separate the
            // description from the cards.
            contentHeight = descriptionHeight + 10 + Math.max(this.previewCardHeight, this.controlsCardHeight);
            int totalWidth = this.previewCardWidth + PANEL_GAP + this.controlsCardWidth;
            // The pair of cards is centred in the available width, never starting left of the
            // margin.
            int baseX = SCREEN_MARGIN + Math.max(0, (availableWidth - totalWidth) / 2);
            this.previewCardX = baseX;
            this.controlsCardX = this.previewCardX + this.previewCardWidth + PANEL_GAP;
        } else {
            contentHeight = descriptionHeight + 10 + this.previewCardHeight + PANEL_GAP + this.controlsCardHeight;
            int baseX = SCREEN_MARGIN + Math.max(0, (availableWidth - this.previewCardWidth) / 2);
            this.previewCardX = baseX;
            this.controlsCardX = baseX;
        }

        // Scroll range is content beyond the viewport. For content 400 tall in a 300 viewport the
        // range is 100; content shorter than the viewport gives 0 and disables wheel scrolling.
        this.maxContentScroll = Math.max(0, contentHeight - viewportHeight);
        // The range can shrink after a resize or tab change, so the current scroll is clamped
        // again.
        this.contentScroll = Mth.m_14045_(this.contentScroll, 0, this.maxContentScroll);
        this.descriptionY = this.contentTop - this.contentScroll;

        int cardsY = this.descriptionY + descriptionHeight + 10;
        this.previewCardY = cardsY;
        // Stacked layouts place the controls card one gap below the preview card.
        this.controlsCardY = wideLayout ? cardsY : this.previewCardY + this.previewCardHeight + PANEL_GAP;

        if (this.selectedTab == ConfigTab.HUD_LAYOUT) {
            // The HUD layout preview has its own bounds; previewX and previewY are used only by
            // the face grid.
            updateHudPreviewBounds();
            this.previewTextWidth = this.previewCardWidth - PANEL_PADDING * 2;
        } else {
            // previewSize was set as a side effect of computePreviewCardHeightForSelectedTab on
            // the face tab; for other tabs these values are computed but not drawn.
            this.previewX = this.previewCardX + (this.previewCardWidth - this.previewSize) / 2;
            this.previewY = this.previewCardY + PANEL_PADDING;
            this.previewTextY = this.previewY + this.previewSize + 8;
            this.previewTextWidth = this.previewCardWidth - PANEL_PADDING * 2;
        }

        this.controlsInnerX = this.controlsCardX + PANEL_PADDING;
        this.controlsInnerY = this.controlsCardY + PANEL_PADDING;
        this.controlsInnerWidth = this.controlsCardWidth - PANEL_PADDING * 2;
        this.controlsHelpY = this.controlsInnerY;
        this.overlayButtonWidth = this.controlsInnerWidth;
        this.overlayButtonX = this.controlsInnerX;
        // Buttons start below the optional header and the help text, plus 8 pixels.
        this.overlayButtonY = this.controlsHelpY + controlsHeaderHeightForSelectedTab() + controlsHelpHeightForSelectedTab(this.controlsInnerWidth) + 8;
        int buttonsHeight = scrollableButtonsHeightForSelectedTab();
        // The read-only message goes 8 pixels below the last button row.
        this.disabledTextY = this.editable ? -1 : this.overlayButtonY + buttonsHeight + 8;
        // Button positions follow from the layout just computed; on the first pass the widgets do
        // not exist yet and the null checks skip them.
        syncScrollableWidgetPositions();
    }

    /**
     * The HUD layout editor gets a wider preview card so the simulated screen is easier to work
     * on.
     */
    private int previewCardMaxWidthForSelectedTab() {
        return this.selectedTab == ConfigTab.HUD_LAYOUT ? 420 : PREVIEW_CARD_MAX_WIDTH;
    }

    /**
     * Simulates the wrapping that createTabButtons performs to learn how many rows the tab bar
     * needs; both must use the same widths, 4-pixel spacing and wrap rule or the content would
     * overlap the tabs.
     */
    private int computeTabBarHeight(int availableWidth) {
        int rows = 1;
        int x = SCREEN_MARGIN;
        int right = SCREEN_MARGIN + Math.max(1, availableWidth);
        for (ConfigTab tab : ConfigTab.values()) {
            int buttonWidth = tabButtonWidth(tab, availableWidth);
            // A button wraps only when it is not first in its row, so one button wider than the
            // bar still gets a row instead of looping.
            if (x > SCREEN_MARGIN && x + buttonWidth > right) {
                rows++;
                x = SCREEN_MARGIN;
            }
            x += buttonWidth + 4;
        }
        // Rows are 20 pixels with 4 between them: two rows give 20 * 2 + 4 = 44.
        return rows * TAB_HEIGHT + (rows - 1) * 4;
    }

    private int tabButtonWidth(ConfigTab tab, int availableWidth) {
        // Each tab button is its text width plus 16, at least 76, and no wider than the bar, whose
        // width is never taken below 60.
        int maxWidth = Math.max(60, availableWidth);
        return Math.min(maxWidth, Math.max(76, this.f_96547_.m_92852_(tab.title()) + 16));
    }

    /**
     * Height of a label line plus 4, plus the wrapped help text; the wrap width is never taken
     * below 40.
     */
    private int previewHelpHeightForSelectedTab(int cardWidth) {
        Component help = this.selectedTab == ConfigTab.HUD_LAYOUT ? HUD_LAYOUT_INFO : DRAW_HELP;
        return this.f_96547_.f_92710_ + 4 + this.f_96547_.m_239133_(help, Math.max(40, cardWidth - PANEL_PADDING * 2));
    }

    /**
     * Besides returning the preview card height, the face case stores previewScale and
     * previewSize, which buildLayout then uses to place the grid.
     */
    private int computePreviewCardHeightForSelectedTab(int cardWidth, int previewHelpHeight) {
        return switch (this.selectedTab) {
            case FACE_OVERLAY -> {
                this.previewScale = resolvePreviewScale(cardWidth);
                this.previewSize = FACE_PIXELS * this.previewScale;
                // Padding, grid, 8 pixels, help text and padding again. With a 250-wide card the
                // scale is 16, so the grid is 128 tall.
                yield PANEL_PADDING + this.previewSize + 8 + previewHelpHeight + PANEL_PADDING;
            }
            case RIPPERDOC -> computeRipperdocPreviewCardHeight(cardWidth);
            case GAMEPLAY -> computeGameplayPreviewCardHeight(cardWidth);
            case AFTERIMAGE_SERVER -> computeAfterimagePreviewCardHeight(cardWidth);
            case OPTICS_HUD -> computeOpticsPreviewCardHeight(cardWidth);
            case HUD_LAYOUT -> computeHudLayoutPreviewCardHeight(cardWidth, previewHelpHeight);
            case CYBERPSYCHOSIS_HUD -> computeSimplePreviewCardHeight(cardWidth, CYBERPSYCHOSIS_INFO, CYBERPSYCHOSIS_FILE_NOTE);
        };
    }

    /**
     * Adds up the same steps that renderGameplayTab advances textY by: title line plus 6, info
     * plus 8, the note plus 10, the status line plus 8, then the file note, inside top and bottom
     * padding.
     */
    private int computeGameplayPreviewCardHeight(int cardWidth) {
        int innerWidth = Math.max(40, cardWidth - PANEL_PADDING * 2);
        int height = PANEL_PADDING;
        height += this.f_96547_.f_92710_ + 6;
        height += this.f_96547_.m_239133_(GAMEPLAY_INFO, innerWidth);
        height += 8;
        height += this.f_96547_.m_239133_(GAMEPLAY_NATURAL_REGEN_NOTE, innerWidth);
        height += BUTTON_GAP + 4;
        height += this.f_96547_.f_92710_ + 8;
        height += this.f_96547_.m_239133_(GAMEPLAY_FILE_NOTE, innerWidth);
        return height + PANEL_PADDING;
    }

    /**
     * Mirrors renderRipperdocTab line by line: title, info, effects note, trigger note, status
     * line, trigger line and file note with the same gaps; both must change together or text will
     * spill past the card.
     */
    private int computeRipperdocPreviewCardHeight(int cardWidth) {
        int innerWidth = Math.max(40, cardWidth - PANEL_PADDING * 2);
        int height = PANEL_PADDING;
        height += this.f_96547_.f_92710_ + 6;
        height += this.f_96547_.m_239133_(RIPPERDOC_INFO, innerWidth);
        height += 8;
        height += this.f_96547_.m_239133_(RIPPERDOC_EFFECTS_NOTE, innerWidth);
        height += 8;
        height += this.f_96547_.m_239133_(RIPPERDOC_TRIGGER_NOTE, innerWidth);
        height += BUTTON_GAP + 4;
        height += this.f_96547_.f_92710_;
        height += 4;
        height += this.f_96547_.f_92710_ + 8;
        height += this.f_96547_.m_239133_(RIPPERDOC_FILE_NOTE, innerWidth);
        return height + PANEL_PADDING;
    }

    /**
     * Sized for the title, the info text, nine value lines and the file note drawn by
     * renderAfterimageTab.
     */
    private int computeAfterimagePreviewCardHeight(int cardWidth) {
        int innerWidth = Math.max(40, cardWidth - PANEL_PADDING * 2);
        int height = PANEL_PADDING;
        height += this.f_96547_.f_92710_ + 6;
        height += this.f_96547_.m_239133_(AFTERIMAGE_INFO, innerWidth);
        height += BUTTON_GAP + 4;
        // Nine value lines plus 44 pixels of spacing between and after them, matching the
        // increments in renderAfterimageTab.
        int valueLines = this.f_96547_.f_92710_ * 9 + 44;
        height += valueLines;
        height += BUTTON_GAP + 2;
        height += this.f_96547_.m_239133_(AFTERIMAGE_FILE_NOTE, innerWidth);
        return height + PANEL_PADDING;
    }

    /**
     * Matches renderOpticsHudTab: title, info, padding, the 72-pixel sample card, padding, four
     * value lines and the file note.
     */
    private int computeOpticsPreviewCardHeight(int cardWidth) {
        int innerWidth = Math.max(40, cardWidth - PANEL_PADDING * 2);
        int height = PANEL_PADDING;
        height += this.f_96547_.f_92710_ + 6;
        height += this.f_96547_.m_239133_(OPTICS_HUD_INFO, innerWidth);
        height += PANEL_PADDING;
        height += 72;
        height += PANEL_PADDING;
        // The 26 pixels are the four gaps after the value lines in renderOpticsHudTab: 6, 8, 4 and
        // 8.
        int valueLines = this.f_96547_.f_92710_ * 4 + 26;
        height += valueLines;
        height += this.f_96547_.m_239133_(OPTICS_HUD_FILE_NOTE, innerWidth);
        return height + PANEL_PADDING;
    }

    /**
     * Title, info text, a 10-pixel gap and the file note; used by the cyberpsychosis tab, whose
     * render method draws the same sequence.
     */
    private int computeSimplePreviewCardHeight(int cardWidth, Component info, Component fileNote) {
        int innerWidth = Math.max(40, cardWidth - PANEL_PADDING * 2);
        int height = PANEL_PADDING;
        height += this.f_96547_.f_92710_ + 6;
        height += this.f_96547_.m_239133_(info, innerWidth);
        height += BUTTON_GAP + 4;
        height += this.f_96547_.m_239133_(fileNote, innerWidth);
        return height + PANEL_PADDING;
    }

    /**
     * Padding, the scaled simulated screen, an 8-pixel gap, the help text and padding.
     */
    private int computeHudLayoutPreviewCardHeight(int cardWidth, int previewHelpHeight) {
        int[] size = scaledHudPreviewScreenSize(cardWidth);
        return PANEL_PADDING + size[1] + BUTTON_GAP + 2 + previewHelpHeight + PANEL_PADDING;
    }

    /**
     * Fits the current GUI size into the card's inner width while keeping its aspect ratio. A
     * 420-wide card gives 396 inner pixels; with a GUI of 854 by 480 the scale is about 0.4637,
     * giving 396 by 223.
     */
    private int[] scaledHudPreviewScreenSize(int cardWidth) {
        int innerWidth = Math.max(80, cardWidth - PANEL_PADDING * 2);
        int guiWidth = currentHudPreviewGuiWidth();
        int guiHeight = currentHudPreviewGuiHeight();
        // The divisor is never below 1, though currentHudPreviewGuiWidth already returns at least
        // 320.
        float scale = (float) innerWidth / Math.max(1, guiWidth);
        int previewWidth = Math.max(80, Math.round(guiWidth * scale));
        int previewHeight = Math.max(45, Math.round(guiHeight * scale));
        return new int[] { previewWidth, previewHeight };
    }

    /**
     * Stores the simulated screen's size and position, the preview scale, and where the help text
     * goes below it.
     */
    private void updateHudPreviewBounds() {
        int[] size = scaledHudPreviewScreenSize(this.previewCardWidth);
        this.hudPreviewScreenWidth = size[0];
        this.hudPreviewScreenHeight = size[1];
        // The scale is recomputed from the rounded preview width so pixel conversions in dragging
        // and hit-testing use the same ratio as the drawn box.
        this.hudPreviewScale = (float) this.hudPreviewScreenWidth / Math.max(1, currentHudPreviewGuiWidth());
        this.hudPreviewScreenX = this.previewCardX + (this.previewCardWidth - this.hudPreviewScreenWidth) / 2;
        this.hudPreviewScreenY = this.previewCardY + PANEL_PADDING;
        this.previewTextY = this.hudPreviewScreenY + this.hudPreviewScreenHeight + 8;
    }

    private int currentHudPreviewGuiWidth() {
        if (this.f_96541_ == null) {
            return 854;
        }
        // Width comes from m_91268_().m_85445_(), floored at 320; without f_96541_ a width of 854
        // is assumed.
        return Math.max(320, this.f_96541_.m_91268_().m_85445_());
    }

    private int currentHudPreviewGuiHeight() {
        if (this.f_96541_ == null) {
            return 480;
        }
        // Height comes from m_91268_().m_85446_(), floored at 180, with 480 assumed when f_96541_
        // is missing.
        return Math.max(180, this.f_96541_.m_91268_().m_85446_());
    }

    private int resolvePreviewScale(int cardWidth) {
        // Pixels per face cell from the inner width: a 250 card gives 226 / 8 = 28, clamped to 16;
        // a 60 card gives 36 / 8 = 4, raised to 6.
        int innerWidth = cardWidth - PANEL_PADDING * 2;
        return Mth.m_14045_(innerWidth / FACE_PIXELS, MIN_PREVIEW_SCALE, MAX_PREVIEW_SCALE);
    }

    private int computeControlsCardHeight(int controlsHelpHeight, int cardWidth, int buttonCount) {
        // The HUD layout tab has no buttons and a different text block, so it uses its own sum.
        if (this.selectedTab == ConfigTab.HUD_LAYOUT) {
            return computeHudLayoutControlsCardHeight(cardWidth);
        }

        int innerWidth = cardWidth - PANEL_PADDING * 2;
        int buttonsHeight = buttonsHeight(buttonCount);
        // Padding, the optional Gameplay header and the help text, then the buttons and read-only
        // message if present, then padding.
        int height = PANEL_PADDING + controlsHeaderHeightForSelectedTab() + controlsHelpHeight;
        if (buttonsHeight > 0) {
            height += 8 + buttonsHeight;
        }
        if (!this.editable) {
            int disabledHeight = this.f_96547_.m_239133_(disabledMessageForSelectedTab(), innerWidth);
            height += 8 + disabledHeight;
        }
        height += PANEL_PADDING;
        return height;
    }

    /**
     * Reserves room for the tallest details block over all elements, so the card does not change
     * size while focus moves between elements.
     */
    private int computeHudLayoutControlsCardHeight(int cardWidth) {
        int innerWidth = Math.max(40, cardWidth - PANEL_PADDING * 2);
        int height = PANEL_PADDING;
        height += this.f_96547_.f_92710_ + 6;
        height += this.f_96547_.m_239133_(HUD_LAYOUT_CONTROL_HELP, innerWidth) + BUTTON_GAP + 2;
        height += this.f_96547_.f_92710_ + 2;
        int focusedHeight = 0;
        for (HudLayoutConfig.HudElement element : HudLayoutConfig.HudElement.values()) {
            focusedHeight = Math.max(focusedHeight, hudLayoutFocusedDetailsHeight(element, innerWidth));
        }
        height += focusedHeight;
        height += this.f_96547_.m_239133_(HUD_LAYOUT_FILE_NOTE, innerWidth);
        if (!this.editable) {
            height += 8 + this.f_96547_.m_239133_(EDIT_DISABLED, innerWidth);
        }
        return height + PANEL_PADDING;
    }

    /**
     * Mirrors the focused-element block in renderHudLayoutControlsText: the heading, wrapped label
     * and role, then the position and state lines.
     */
    private int hudLayoutFocusedDetailsHeight(HudLayoutConfig.HudElement element, int innerWidth) {
        if (element == null) {
            return 0;
        }
        Component label = Component.m_237113_(element.label());
        Component role = hudElementRoleText(element);
        int height = this.f_96547_.f_92710_ + 4;
        height += this.f_96547_.m_239133_(label, innerWidth) + 4;
        height += this.f_96547_.m_239133_(role, innerWidth) + 4;
        height += this.f_96547_.f_92710_ + 4;
        height += this.f_96547_.f_92710_ + 8;
        return height;
    }

    private int controlsHelpHeightForSelectedTab(int innerWidth) {
        return this.f_96547_.m_239133_(controlsHelpForSelectedTab(), Math.max(40, innerWidth));
    }

    /**
     * Only the Gameplay controls card draws a "Server Setting" header, so only that tab reserves a
     * line for it.
     */
    private int controlsHeaderHeightForSelectedTab() {
        return this.selectedTab == ConfigTab.GAMEPLAY ? this.f_96547_.f_92710_ + 6 : 0;
    }

    /**
     * Help text at the top of the controls card; the Afterimage and Cyberpsychosis tabs reuse
     * their info text here.
     */
    private Component controlsHelpForSelectedTab() {
        return switch (this.selectedTab) {
            case FACE_OVERLAY -> CONTROL_HELP;
            case RIPPERDOC -> RIPPERDOC_CONTROL_HELP;
            case GAMEPLAY -> GAMEPLAY_CONTROL_HELP;
            case AFTERIMAGE_SERVER -> AFTERIMAGE_INFO;
            case OPTICS_HUD -> OPTICS_HUD_CONTROL_HELP;
            case HUD_LAYOUT -> HUD_LAYOUT_CONTROL_HELP;
            case CYBERPSYCHOSIS_HUD -> CYBERPSYCHOSIS_INFO;
        };
    }

    /**
     * Server-backed tabs show the server-controlled note when read-only; the others show
     * EDIT_DISABLED.
     */
    private Component disabledMessageForSelectedTab() {
        return switch (this.selectedTab) {
            case RIPPERDOC, GAMEPLAY, AFTERIMAGE_SERVER -> RIPPERDOC_READ_ONLY;
            default -> EDIT_DISABLED;
        };
    }

    private int scrollableButtonsHeightForSelectedTab() {
        return buttonsHeight(controlsButtonCountForSelectedTab());
    }

    /**
     * Stack height with gaps between buttons only: 9 buttons take 9 * 20 + 8 * 6 = 228, and 0 or
     * fewer take nothing.
     */
    private static int buttonsHeight(int buttonCount) {
        if (buttonCount <= 0) {
            return 0;
        }
        return buttonCount * BUTTON_HEIGHT + (buttonCount - 1) * BUTTON_GAP;
    }

    /**
     * Button count per tab; it must match the rows that syncScrollableWidgetPositions fills or the
     * card size will not fit the buttons.
     */
    private int controlsButtonCountForSelectedTab() {
        return switch (this.selectedTab) {
            case FACE_OVERLAY -> 1;
            // The Sequence toggle plus one toggle per trigger slot.
            case RIPPERDOC -> 1 + RIPPERDOC_TRIGGER_SLOT_OPTIONS.length;
            case GAMEPLAY -> 1;
            case AFTERIMAGE_SERVER -> 9;
            case OPTICS_HUD -> 4;
            case HUD_LAYOUT -> 0;
            case CYBERPSYCHOSIS_HUD -> 5;
        };
    }

    private void createTabButtons() {
        // Same width and wrapping rule as computeTabBarHeight, so buttons land on the rows that
        // were reserved.
        int availableWidth = Math.max(120, this.f_96543_ - SCREEN_MARGIN * 2);
        int x = SCREEN_MARGIN;
        int y = this.tabBarY;
        int right = SCREEN_MARGIN + availableWidth;
        for (ConfigTab tab : ConfigTab.values()) {
            int width = tabButtonWidth(tab, availableWidth);
            if (x > SCREEN_MARGIN && x + width > right) {
                x = SCREEN_MARGIN;
                y += TAB_HEIGHT + 4;
            }
            Button button = this.m_142416_(Button.m_253074_(tab.title(), btn -> selectTab(tab))
                    .m_252987_(x, y, width, BUTTON_HEIGHT)
                    .m_253136_());
            // The selected tab's button is left inactive so it cannot be pressed again;
            // updateTabState keeps this in step after tab changes.
            button.f_93623_ = tab != this.selectedTab;
            this.tabButtons.put(tab, button);
            x += width + 4;
        }
    }

    /**
     * Creates the widgets of every tab at the shared top slot; updateTabState, run after this in
     * m_7856_, moves them into rows and hides those of other tabs.
     */
    private void createWidgets() {
        this.overlayEnabledButton = this.m_142416_(CycleButton.m_168916_(this.workingProfile.enabled)
                .m_168936_(
                        this.overlayButtonX,
                        this.overlayButtonY,
                        this.overlayButtonWidth,
                        BUTTON_HEIGHT,
                        Component.m_237113_("Overlay"),
                        (button, value) -> this.workingProfile.enabled = value));

        this.ripperdocCinematicButton = this.m_142416_(CycleButton.m_168916_(this.workingRipperdocCinematicEnabled)
                .m_168936_(
                        this.overlayButtonX,
                        this.overlayButtonY,
                        this.overlayButtonWidth,
                        BUTTON_HEIGHT,
                        Component.m_237113_("Sequence"),
                        (button, value) -> this.workingRipperdocCinematicEnabled = value));
        // The map is refilled with the new buttons, so entries from a previous pass are removed
        // first.
        this.ripperdocTriggerSlotButtons.clear();
        for (ZaldeviaServerConfig.RipperdocTriggerSlot slot : RIPPERDOC_TRIGGER_SLOT_OPTIONS) {
            // Each slot toggle starts from whether the working set contains that slot, and its
            // callback rebuilds the set through setRipperdocTriggerSlotSelected.
            CycleButton<Boolean> button = this.m_142416_(CycleButton.m_168916_(this.workingRipperdocSequenceTriggerSlots.contains(slot))
                    .m_168936_(
                            this.overlayButtonX,
                            this.overlayButtonY,
                            this.overlayButtonWidth,
                            BUTTON_HEIGHT,
                            labelForRipperdocTriggerSlot(slot),
                            (cycleButton, value) -> setRipperdocTriggerSlotSelected(slot, value)));
            this.ripperdocTriggerSlotButtons.put(slot, button);
        }

        // Value-list buttons start on the working value, which m_7856_ has already snapped to an
        // entry of the list.
        this.afterimageMaxRenderedButton = this.m_142416_(CycleButton.m_168894_(value -> Component.m_237113_(String.valueOf(value)))
                .m_168961_(AFTERIMAGE_MAX_RENDERED_OPTIONS)
                .m_168948_(this.workingAfterimageMaxRenderedSnapshots)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Rendered"), (button, value) -> this.workingAfterimageMaxRenderedSnapshots = value));

        this.afterimageMaxHistoryButton = this.m_142416_(CycleButton.m_168894_(value -> Component.m_237113_(String.valueOf(value)))
                .m_168961_(AFTERIMAGE_MAX_HISTORY_OPTIONS)
                .m_168948_(this.workingAfterimageMaxHistorySnapshots)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("History"), (button, value) -> this.workingAfterimageMaxHistorySnapshots = value));

        // Labels show seconds with two decimals through labelForSampleIntervalSeconds.
        this.afterimageMinSampleButton = this.m_142416_(CycleButton.m_168894_(this::labelForSampleIntervalSeconds)
                .m_168961_(AFTERIMAGE_MIN_SAMPLE_OPTIONS)
                .m_168948_(this.workingAfterimageMinSampleIntervalSeconds)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Sample"), (button, value) -> this.workingAfterimageMinSampleIntervalSeconds = value));

        this.afterimageFirstPersonButton = this.m_142416_(CycleButton.m_168916_(this.workingAfterimageFirstPerson)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("1st person"), (button, value) -> this.workingAfterimageFirstPerson = value));
        // The render mode list is every enum constant, shown through
        // labelForSpecialHeldItemRenderMode.
        this.afterimageSpecialHeldItemRenderButton = this.m_142416_(CycleButton.m_168894_(this::labelForSpecialHeldItemRenderMode)
                .m_168961_(AfterImageConfig.SpecialHeldItemRenderMode.values())
                .m_168948_(this.workingAfterimageSpecialHeldItemRenderMode)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Held render"), (button, value) -> this.workingAfterimageSpecialHeldItemRenderMode = value));
        this.afterimageSpecialHeldItemMaxVisibleButton = this.m_142416_(CycleButton.m_168894_(value -> Component.m_237113_(String.valueOf(value)))
                .m_168961_(AFTERIMAGE_SPECIAL_VISIBLE_OPTIONS)
                .m_168948_(this.workingAfterimageSpecialHeldItemMaxVisible)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Held count"), (button, value) -> this.workingAfterimageSpecialHeldItemMaxVisible = value));
        this.afterimageSpecialHeldItemVisibleOnlyButton = this.m_142416_(CycleButton.m_168916_(this.workingAfterimageSpecialHeldItemVisibleOnly)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Visible only"), (button, value) -> this.workingAfterimageSpecialHeldItemVisibleOnly = value));
        this.afterimageSpecialHeldItemMaxDistanceButton = this.m_142416_(CycleButton.m_168894_(this::labelForSpecialHeldItemDistance)
                .m_168961_(AFTERIMAGE_SPECIAL_DISTANCE_OPTIONS)
                .m_168948_(this.workingAfterimageSpecialHeldItemMaxDistance)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Held range"), (button, value) -> this.workingAfterimageSpecialHeldItemMaxDistance = value));
        this.afterimageSpecialHeldItemMinAreaButton = this.m_142416_(CycleButton.m_168894_(this::labelForSpecialHeldItemMinArea)
                .m_168961_(AFTERIMAGE_SPECIAL_MIN_AREA_OPTIONS)
                .m_168948_(this.workingAfterimageSpecialHeldItemMinArea)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Min area"), (button, value) -> this.workingAfterimageSpecialHeldItemMinArea = value));
        // Unlike the other buttons this label is built with m_237115_ from a key string.
        this.gameplayNaturalRegenButton = this.m_142416_(CycleButton.m_168916_(this.workingAllowCyberwareNaturalRegeneration)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237115_("config.project_zaldevia.gameplay.natural_regen"),
                        (button, value) -> this.workingAllowCyberwareNaturalRegeneration = value));
        // Changing the mode here also changes which optics elements the HUD layout editor shows,
        // through isHudLayoutElementVisibleInEditor.
        this.opticsHudModeButton = this.m_142416_(CycleButton.m_168894_(this::labelForOpticsHudActivationMode)
                .m_168961_(OpticsHudConfig.ActivationMode.values())
                .m_168948_(this.workingOpticsHudActivationMode)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Mode"), (button, value) -> this.workingOpticsHudActivationMode = value));
        this.opticsHudToggleStartButton = this.m_142416_(CycleButton.m_168916_(this.workingOpticsHudToggleEnabled)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Starts enabled"), (button, value) -> this.workingOpticsHudToggleEnabled = value));
        this.opticsHudAnimationSpeedButton = this.m_142416_(CycleButton.m_168894_(this::labelForOpticsHudAnimationSpeed)
                .m_168961_(OpticsHudConfig.AnimationSpeed.values())
                .m_168948_(this.workingOpticsHudAnimationSpeed)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Speed"), (button, value) -> this.workingOpticsHudAnimationSpeed = value));
        this.opticsHudFrameAnimationStyleButton = this.m_142416_(CycleButton.m_168894_(this::labelForOpticsHudFrameAnimationStyle)
                .m_168961_(OpticsHudConfig.FrameAnimationStyle.values())
                .m_168948_(this.workingOpticsHudFrameAnimationStyle)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Frame"), (button, value) -> this.workingOpticsHudFrameAnimationStyle = value));

        // Header, Transition and Debug also decide whether their elements appear in the HUD layout
        // editor.
        this.cyberHudStatusButton = this.m_142416_(CycleButton.m_168916_(this.workingCyberHudShowStatusHeader)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Header"), (button, value) -> this.workingCyberHudShowStatusHeader = value));
        this.cyberHudTransitionButton = this.m_142416_(CycleButton.m_168916_(this.workingCyberHudShowTransitionLine)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Transition"), (button, value) -> this.workingCyberHudShowTransitionLine = value));
        this.cyberHudPopupsButton = this.m_142416_(CycleButton.m_168916_(this.workingCyberHudShowPopups)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Popups"), (button, value) -> this.workingCyberHudShowPopups = value));
        this.cyberHudOverlayButton = this.m_142416_(CycleButton.m_168916_(this.workingCyberHudShowEpisodeOverlay)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Overlay"), (button, value) -> this.workingCyberHudShowEpisodeOverlay = value));
        this.cyberHudDebugButton = this.m_142416_(CycleButton.m_168916_(this.workingCyberHudShowDebugValues)
                .m_168936_(this.overlayButtonX, this.overlayButtonY, this.overlayButtonWidth, BUTTON_HEIGHT,
                        Component.m_237113_("Debug"), (button, value) -> this.workingCyberHudShowDebugValues = value));

        int availableWidth = Math.max(120, this.f_96543_ - SCREEN_MARGIN * 2);
        // Stacked buttons are up to 220 wide, centred, at actionButtonsY with a 26-pixel step.
        if (this.stackedActionButtons) {
            int buttonWidth = Math.min(220, availableWidth);
            int buttonX = SCREEN_MARGIN + Math.max(0, (availableWidth - buttonWidth) / 2);
            this.saveButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), button -> saveAndClose())
                    .m_252987_(buttonX, this.actionButtonsY, buttonWidth, BUTTON_HEIGHT)
                    .m_253136_());
            this.resetButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Reset"), button -> resetToDefaults())
                    .m_252987_(buttonX, this.actionButtonsY + BUTTON_HEIGHT + BUTTON_GAP, buttonWidth, BUTTON_HEIGHT)
                    .m_253136_());
            this.backButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> m_7379_())
                    .m_252987_(buttonX, this.actionButtonsY + (BUTTON_HEIGHT + BUTTON_GAP) * 2, buttonWidth, BUTTON_HEIGHT)
                    .m_253136_());
            return;
        }

        // A single row spans up to 420 pixels split into three; at 420 each button is (420 - 12) /
        // 3 = 136 wide.
        int totalWidth = Math.min(420, availableWidth);
        int buttonWidth = (totalWidth - BUTTON_GAP * 2) / 3;
        int startX = SCREEN_MARGIN + Math.max(0, (availableWidth - totalWidth) / 2);
        this.saveButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), button -> saveAndClose())
                .m_252987_(startX, this.actionButtonsY, buttonWidth, BUTTON_HEIGHT)
                .m_253136_());
        this.resetButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Reset"), button -> resetToDefaults())
                .m_252987_(startX + buttonWidth + BUTTON_GAP, this.actionButtonsY, buttonWidth, BUTTON_HEIGHT)
                .m_253136_());
        this.backButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> m_7379_())
                .m_252987_(startX + (buttonWidth + BUTTON_GAP) * 2, this.actionButtonsY, buttonWidth, BUTTON_HEIGHT)
                .m_253136_());
    }

    private void renderFaceOverlayTab(GuiGraphics graphics, int mouseX, int mouseY) {
        // The hover cell is found again every frame from the mouse position, so it clears as soon
        // as the pointer leaves the grid.
        this.hoverCellX = -1;
        this.hoverCellY = -1;
        int[] cell = previewCellAt(mouseX, mouseY);
        if (cell != null) {
            this.hoverCellX = cell[0];
            this.hoverCellY = cell[1];
        }

        graphics.m_280509_(
                this.previewCardX,
                this.previewCardY,
                this.previewCardX + this.previewCardWidth,
                this.previewCardY + this.previewCardHeight,
                0xC0101014);
        graphics.m_280509_(
                this.controlsCardX,
                this.controlsCardY,
                this.controlsCardX + this.controlsCardWidth,
                this.controlsCardY + this.controlsCardHeight,
                0xC0101014);
        // A frame 2 pixels wider than the grid on each side is drawn before the skin and cells.
        graphics.m_280509_(this.previewX - 2, this.previewY - 2, this.previewX + this.previewSize + 2, this.previewY + this.previewSize + 2, 0xFF232A35);

        renderPreview(graphics);
        renderControlsText(graphics);
    }

    private void renderRipperdocTab(GuiGraphics graphics) {
        // Other tabs reset the hover cell so no face-grid hover remains after switching away.
        this.hoverCellX = -1;
        this.hoverCellY = -1;

        graphics.m_280509_(
                this.previewCardX,
                this.previewCardY,
                this.previewCardX + this.previewCardWidth,
                this.previewCardY + this.previewCardHeight,
                0xC0101014);
        graphics.m_280509_(
                this.controlsCardX,
                this.controlsCardY,
                this.controlsCardX + this.controlsCardWidth,
                this.controlsCardY + this.controlsCardHeight,
                0xC0101014);

        // Text layout here must advance exactly as computeRipperdocPreviewCardHeight adds up, or
        // text runs past the card.
        int leftX = this.previewCardX + PANEL_PADDING;
        int leftY = this.previewCardY + PANEL_PADDING;
        int leftWidth = this.previewCardWidth - PANEL_PADDING * 2;
        int titleColor = 0x98DDEE;
        int bodyColor = 0xB9C9D7;
        int noteColor = 0x7FB4C9;

        graphics.m_280614_(this.f_96547_, Component.m_237113_("Ripperdoc Sequence"), leftX, leftY, titleColor, false);
        int textY = leftY + this.f_96547_.f_92710_ + 6;
        graphics.m_280554_(this.f_96547_, RIPPERDOC_INFO, leftX, textY, leftWidth, bodyColor);
        textY += this.f_96547_.m_239133_(RIPPERDOC_INFO, leftWidth) + 8;
        graphics.m_280554_(this.f_96547_, RIPPERDOC_EFFECTS_NOTE, leftX, textY, leftWidth, noteColor);
        textY += this.f_96547_.m_239133_(RIPPERDOC_EFFECTS_NOTE, leftWidth) + 8;
        graphics.m_280554_(this.f_96547_, RIPPERDOC_TRIGGER_NOTE, leftX, textY, leftWidth, noteColor);
        textY += this.f_96547_.m_239133_(RIPPERDOC_TRIGGER_NOTE, leftWidth) + BUTTON_GAP + 4;
        // The status and trigger lines show the connected server's values when this client cannot
        // edit them, otherwise the working values.
        graphics.m_280614_(this.f_96547_, resolveRipperdocStatusLine(), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 4;
        graphics.m_280614_(this.f_96547_, resolveRipperdocTriggerLine(), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 8;
        graphics.m_280554_(this.f_96547_, RIPPERDOC_FILE_NOTE, leftX, textY, leftWidth, noteColor);

        renderRipperdocControlsText(graphics);
    }

    private void renderAfterimageTab(GuiGraphics graphics) {
        this.hoverCellX = -1;
        this.hoverCellY = -1;

        graphics.m_280509_(
                this.previewCardX,
                this.previewCardY,
                this.previewCardX + this.previewCardWidth,
                this.previewCardY + this.previewCardHeight,
                0xC0101014);
        graphics.m_280509_(
                this.controlsCardX,
                this.controlsCardY,
                this.controlsCardX + this.controlsCardWidth,
                this.controlsCardY + this.controlsCardHeight,
                0xC0101014);

        int leftX = this.previewCardX + PANEL_PADDING;
        int leftY = this.previewCardY + PANEL_PADDING;
        int leftWidth = this.previewCardWidth - PANEL_PADDING * 2;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Client afterimage + caps"), leftX, leftY, 0x98DDEE, false);
        int textY = leftY + this.f_96547_.f_92710_ + 6;
        graphics.m_280554_(this.f_96547_, AFTERIMAGE_INFO, leftX, textY, leftWidth, 0xB9C9D7);
        textY += this.f_96547_.m_239133_(AFTERIMAGE_INFO, leftWidth) + BUTTON_GAP + 4;

        // Caps are resolved on every frame through the same source choice as m_7856_, so the
        // displayed cap follows the current server or file value.
        int renderCap = resolveAfterimageRenderCap();
        int historyCap = resolveAfterimageHistoryCap();
        float sampleMin = resolveAfterimageSampleMin();

        graphics.m_280614_(this.f_96547_, Component.m_237113_("Render local/cap: " + this.workingAfterimageMaxRenderedSnapshots + " / " + renderCap), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 4;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("History local/cap: " + this.workingAfterimageMaxHistorySnapshots + " / " + historyCap), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 4;
        graphics.m_280614_(this.f_96547_,
                Component.m_237113_("Sample interval local/min: " +
                        labelForSampleIntervalSeconds(this.workingAfterimageMinSampleIntervalSeconds).getString() + " / " +
                        labelForSampleIntervalSeconds(sampleMin).getString()),
                leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 4;
        graphics.m_280614_(this.f_96547_,
                Component.m_237113_("First-person afterimages: " + (this.workingAfterimageFirstPerson ? "YES" : "NO")
                        + " (safe distance " + labelForFirstPersonAfterimageDistance(this.workingAfterimageFirstPersonMinDistance).getString() + ")"),
                leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 4;
        graphics.m_280614_(this.f_96547_,
                Component.m_237113_("Special held items: "
                        + labelForSpecialHeldItemRenderMode(this.workingAfterimageSpecialHeldItemRenderMode).getString()),
                leftX, textY, 0xE0FFFFFF, false);
        // The larger gap after the fifth line separates general values from the special held item
        // values.
        textY += this.f_96547_.f_92710_ + BUTTON_GAP + 2;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Max visible special items: " + this.workingAfterimageSpecialHeldItemMaxVisible), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 4;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Visible/frustum only: " + (this.workingAfterimageSpecialHeldItemVisibleOnly ? "YES" : "NO")), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 4;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Max special item distance: " + labelForSpecialHeldItemDistance(this.workingAfterimageSpecialHeldItemMaxDistance).getString()), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 4;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Min special item area: " + labelForSpecialHeldItemMinArea(this.workingAfterimageSpecialHeldItemMinArea).getString()), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + BUTTON_GAP + 2;
        graphics.m_280554_(this.f_96547_, AFTERIMAGE_FILE_NOTE, leftX, textY, leftWidth, 0x7FB4C9);

        renderAfterimageControlsText(graphics);
    }

    private void renderGameplayTab(GuiGraphics graphics) {
        this.hoverCellX = -1;
        this.hoverCellY = -1;

        graphics.m_280509_(
                this.previewCardX,
                this.previewCardY,
                this.previewCardX + this.previewCardWidth,
                this.previewCardY + this.previewCardHeight,
                0xC0101014);
        graphics.m_280509_(
                this.controlsCardX,
                this.controlsCardY,
                this.controlsCardX + this.controlsCardWidth,
                this.controlsCardY + this.controlsCardHeight,
                0xC0101014);

        int leftX = this.previewCardX + PANEL_PADDING;
        int leftY = this.previewCardY + PANEL_PADDING;
        int leftWidth = this.previewCardWidth - PANEL_PADDING * 2;
        int titleColor = 0x98DDEE;
        int bodyColor = 0xB9C9D7;
        int noteColor = 0x7FB4C9;

        graphics.m_280614_(this.f_96547_, Component.m_237113_("Gameplay Balance"), leftX, leftY, titleColor, false);
        int textY = leftY + this.f_96547_.f_92710_ + 6;
        graphics.m_280554_(this.f_96547_, GAMEPLAY_INFO, leftX, textY, leftWidth, bodyColor);
        textY += this.f_96547_.m_239133_(GAMEPLAY_INFO, leftWidth) + 8;
        graphics.m_280554_(this.f_96547_, GAMEPLAY_NATURAL_REGEN_NOTE, leftX, textY, leftWidth, noteColor);
        textY += this.f_96547_.m_239133_(GAMEPLAY_NATURAL_REGEN_NOTE, leftWidth) + BUTTON_GAP + 4;
        graphics.m_280614_(this.f_96547_, resolveGameplayNaturalRegenLine(), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 8;
        graphics.m_280554_(this.f_96547_, GAMEPLAY_FILE_NOTE, leftX, textY, leftWidth, noteColor);

        renderGameplayControlsText(graphics);
    }

    /**
     * Draws the "Server Setting" header, moves down by the header height reserved in buildLayout,
     * then the help text and, when read-only, the note at disabledTextY.
     */
    private void renderGameplayControlsText(GuiGraphics graphics) {
        int textX = this.controlsInnerX;
        int textY = this.controlsHelpY;
        int width = this.controlsInnerWidth;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Server Setting"), textX, textY, 0x98DDEE, false);
        textY += controlsHeaderHeightForSelectedTab();
        graphics.m_280554_(this.f_96547_, controlsHelpForSelectedTab(), textX, textY, width, 0xB9C9D7);
        if (!this.editable) {
            graphics.m_280554_(this.f_96547_, RIPPERDOC_READ_ONLY, this.controlsInnerX, this.disabledTextY, this.controlsInnerWidth, 0xFF9C6D6D);
        }
    }

    private void renderOpticsHudTab(GuiGraphics graphics) {
        this.hoverCellX = -1;
        this.hoverCellY = -1;

        graphics.m_280509_(
                this.previewCardX,
                this.previewCardY,
                this.previewCardX + this.previewCardWidth,
                this.previewCardY + this.previewCardHeight,
                0xC0101014);
        graphics.m_280509_(
                this.controlsCardX,
                this.controlsCardY,
                this.controlsCardX + this.controlsCardWidth,
                this.controlsCardY + this.controlsCardHeight,
                0xC0101014);

        int leftX = this.previewCardX + PANEL_PADDING;
        int leftY = this.previewCardY + PANEL_PADDING;
        int leftWidth = this.previewCardWidth - PANEL_PADDING * 2;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Target card optics"), leftX, leftY, 0x98DDEE, false);
        int textY = leftY + this.f_96547_.f_92710_ + 6;
        graphics.m_280554_(this.f_96547_, OPTICS_HUD_INFO, leftX, textY, leftWidth, 0xB9C9D7);
        textY += this.f_96547_.m_239133_(OPTICS_HUD_INFO, leftWidth) + PANEL_PADDING;

        // The sample card's accent comes from the palette colour of THE_ORACLE profile.
        FaceOverlayPalette.OverlayColor previewColor = FaceOverlayPalette.resolveColor(com.zaldevia.face.FaceCyberwareProfiles.THE_ORACLE, false);
        int cardX = leftX;
        int cardY = textY;
        // The sample card is at most 176 wide and a fixed 72 tall, the same 72 that
        // computeOpticsPreviewCardHeight reserves.
        int cardWidth = Math.min(leftWidth, 176);
        int cardHeight = 72;
        // Accent alpha is fixed at 0xDC and the red, green and blue bytes come from the palette
        // colour.
        int accent = 0xDC000000 | ((previewColor.red() & 0xFF) << 16)
                | ((previewColor.green() & 0xFF) << 8)
                | (previewColor.blue() & 0xFF);
        renderOpticsHudPreviewCard(graphics, cardX, cardY, cardWidth, cardHeight, accent);
        textY = cardY + cardHeight + PANEL_PADDING;

        // The key name is fixed text, not read from a key binding.
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Keybind: H | Current mode: " +
                labelForOpticsHudActivationMode(this.workingOpticsHudActivationMode).getString()), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + BUTTON_GAP;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Toggle starts enabled: " + (this.workingOpticsHudToggleEnabled ? "YES" : "NO")), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 8;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Speed: " +
                labelForOpticsHudAnimationSpeed(this.workingOpticsHudAnimationSpeed).getString()), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 4;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Frame: " +
                labelForOpticsHudFrameAnimationStyle(this.workingOpticsHudFrameAnimationStyle).getString()), leftX, textY, 0xE0FFFFFF, false);
        textY += this.f_96547_.f_92710_ + 8;
        graphics.m_280554_(this.f_96547_, OPTICS_HUD_FILE_NOTE, leftX, textY, leftWidth, 0x7FB4C9);

        renderOpticsHudControlsText(graphics);
    }

    private void renderOpticsHudPreviewCard(GuiGraphics graphics, int cardX, int cardY, int cardWidth, int cardHeight, int accent) {
        // Draws a static sample target card animated by the selected frame style: clip bounds for
        // the current progress decide how much of the card shows.
        float progress = resolveOpticsHudPreviewProgress();
        OpticsTargetHudClient.FrameClipBounds clip = OpticsTargetHudClient.computeFrameClipBounds(
                this.workingOpticsHudFrameAnimationStyle, cardWidth, cardHeight, progress, false);
        // Clipping is used only when the bounds are smaller than the card on some side; a fully
        // open frame draws without it.
        boolean useClip = clip.left() > 0 || clip.top() > 0 || clip.right() < cardWidth || clip.bottom() < cardHeight;

        if (useClip) {
            graphics.m_280588_(cardX + clip.left(), cardY + clip.top(), cardX + clip.right(), cardY + clip.bottom());
        }

        // Everything below uses fixed offsets from the card origin, so the sample assumes a card
        // about 176 wide and 72 tall.
        graphics.m_280509_(cardX + 3, cardY + 3, cardX + cardWidth + 3, cardY + cardHeight + 3, 0x50000000);
        graphics.m_280509_(cardX, cardY, cardX + cardWidth, cardY + cardHeight, 0xD0121018);
        graphics.m_280509_(cardX, cardY, cardX + cardWidth, cardY + 2, accent);
        graphics.m_280509_(cardX, cardY, cardX + 54, cardY + cardHeight, 0xE0181620);
        graphics.m_280509_(cardX + 7, cardY + 9, cardX + 47, cardY + 49, 0xFF1F2230);

        graphics.m_280509_(cardX + 56, cardY + 10, cardX + cardWidth - 10, cardY + 11, 0x8090E7FF);

        graphics.m_280614_(this.f_96547_, Component.m_237113_("Hostile target"), cardX + 58, cardY + 9, 0xF0F5FBFF, false);
        graphics.m_280614_(this.f_96547_, Component.m_237113_("HOSTILE"), cardX + 58, cardY + 23, accent, false);
        // The name, distance and health text are fixed sample values for the preview only.
        graphics.m_280614_(this.f_96547_, Component.m_237113_("12.8m"), cardX + cardWidth - 40, cardY + 23, 0xD0C9D8E2, false);

        graphics.m_280509_(cardX + 58, cardY + 36, cardX + cardWidth - 10, cardY + 43, 0xA0152B36);
        graphics.m_280509_(cardX + 59, cardY + 37, cardX + cardWidth - 28, cardY + 42, accent);
        graphics.m_280614_(this.f_96547_, Component.m_237113_("18/26 HP"), cardX + 58, cardY + 48, 0xEAF4FDFF, false);

        graphics.m_280509_(cardX + 58, cardY + 60, cardX + 70, cardY + 72, 0xC0202A38);
        graphics.m_280509_(cardX + 72, cardY + 60, cardX + 84, cardY + 72, 0xC0202A38);
        graphics.m_280509_(cardX + 86, cardY + 60, cardX + 98, cardY + 72, 0xC0202A38);

        // The m_280618_ call pairs with the earlier m_280588_, and the seal lines are drawn after
        // it so they are not cut by the clip.
        if (useClip) {
            graphics.m_280618_();
            renderOpticsHudPreviewSeals(graphics, cardX, cardY, cardWidth, cardHeight, clip, accent);
        }
    }

    private void renderOpticsHudPreviewSeals(GuiGraphics graphics, int cardX, int cardY, int cardWidth, int cardHeight,
                                             OpticsTargetHudClient.FrameClipBounds clip, int accent) {
        // A negative seal position means that seal is absent.
        if (clip.primarySealY() >= 0) {
            renderOpticsHudPreviewSealLine(graphics, cardX, cardY, cardWidth, cardHeight, clip.primarySealY(), accent);
        }
        // When both seals share one position, the line is drawn once.
        if (clip.secondarySealY() >= 0 && clip.secondarySealY() != clip.primarySealY()) {
            renderOpticsHudPreviewSealLine(graphics, cardX, cardY, cardWidth, cardHeight, clip.secondarySealY(), accent);
        }
    }

    private void renderOpticsHudPreviewSealLine(GuiGraphics graphics, int cardX, int cardY, int cardWidth, int cardHeight,
                                                int sealY, int accent) {
        // The seal y is kept inside the card, and the line is 2 pixels tall but never extends
        // below the card bottom.
        int localY = Mth.m_14045_(sealY, 0, Math.max(0, cardHeight - 1));
        int y0 = cardY + localY;
        int y1 = Math.min(cardY + cardHeight, y0 + 2);
        // Accent bars run from 6 to 26 pixels in from each side. For a 176-wide card, that is 6 to
        // 26 on the left and 150 to 170 on the right; on very narrow cards the guards below skip a
        // bar with no width.
        int leftAccentEnd = Math.min(cardX + cardWidth - 6, cardX + 26);
        int rightAccentStart = Math.max(cardX + 6, cardX + cardWidth - 26);
        int rightAccentEnd = Math.max(rightAccentStart, cardX + cardWidth - 6);

        graphics.m_280509_(cardX, y0, cardX + cardWidth, y1, 0xD0D7E6EE);
        if (leftAccentEnd > cardX + 6) {
            graphics.m_280509_(cardX + 6, y0, leftAccentEnd, Math.min(y0 + 1, y1), accent);
        }
        if (rightAccentEnd > rightAccentStart) {
            graphics.m_280509_(rightAccentStart, y0, rightAccentEnd, Math.min(y0 + 1, y1), accent);
        }
    }

    // Runs 0 -> 1 -> 0 over one cycle so the preview keeps opening and closing.
    private float resolveOpticsHudPreviewProgress() {
        // Ping-pong progress from the wall clock. For NORMAL at 2400 ms, 300 ms into the cycle
        // gives position 0.125, ping-pong 0.25 and eased 0.0625; 600 ms gives 0.25, then 0.5, then
        // 0.5.
        long cycleMs = resolveOpticsHudPreviewCycleMs();
        long now = System.currentTimeMillis();
        float cyclePos = (float) (now % cycleMs) / (float) cycleMs;
        float pingPong = cyclePos < 0.5F ? cyclePos * 2F : 1F - ((cyclePos - 0.5F) * 2F);
        return easeInOutCubic(pingPong);
    }

    private long resolveOpticsHudPreviewCycleMs() {
        // A null speed falls back to NORMAL so the switch always has a constant.
        OpticsHudConfig.AnimationSpeed speed = this.workingOpticsHudAnimationSpeed == null
                ? OpticsHudConfig.AnimationSpeed.NORMAL
                : this.workingOpticsHudAnimationSpeed;
        // Slower speeds give longer full open-and-close cycles in milliseconds.
        return switch (speed) {
            case SLOW -> 3200L;
            case NORMAL -> 2400L;
            case FAST -> 1700L;
        };
    }

    /**
     * Cubic ease-in-out on a value clamped to 0..1: 0.25 gives 4 * 0.015625 = 0.0625, and 0.75
     * gives 1 - 0.5^3 / 2 = 0.9375.
     */
    private static float easeInOutCubic(float value) {
        float clamped = Mth.m_14036_(value, 0F, 1F);
        if (clamped < 0.5F) {
            return 4F * clamped * clamped * clamped;
        }
        float inverse = (-2F * clamped) + 2F;
        return 1F - (inverse * inverse * inverse) / 2F;
    }

    private void renderCyberpsychosisHudTab(GuiGraphics graphics) {
        this.hoverCellX = -1;
        this.hoverCellY = -1;

        graphics.m_280509_(
                this.previewCardX,
                this.previewCardY,
                this.previewCardX + this.previewCardWidth,
                this.previewCardY + this.previewCardHeight,
                0xC0101014);
        graphics.m_280509_(
                this.controlsCardX,
                this.controlsCardY,
                this.controlsCardX + this.controlsCardWidth,
                this.controlsCardY + this.controlsCardHeight,
                0xC0101014);

        int leftX = this.previewCardX + PANEL_PADDING;
        int leftY = this.previewCardY + PANEL_PADDING;
        int leftWidth = this.previewCardWidth - PANEL_PADDING * 2;
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Cyberpsychosis HUD"), leftX, leftY, 0x98DDEE, false);
        // This layout must match computeSimplePreviewCardHeight, which reserves the same title,
        // 6-pixel gap, info, 10-pixel gap and file note.
        int textY = leftY + this.f_96547_.f_92710_ + 6;
        graphics.m_280554_(this.f_96547_, CYBERPSYCHOSIS_INFO, leftX, textY, leftWidth, 0xB9C9D7);
        textY += this.f_96547_.m_239133_(CYBERPSYCHOSIS_INFO, leftWidth) + BUTTON_GAP + 4;
        graphics.m_280554_(this.f_96547_, CYBERPSYCHOSIS_FILE_NOTE, leftX, textY, leftWidth, 0x7FB4C9);

        renderCyberpsychosisControlsText(graphics);
    }

    private void renderPreview(GuiGraphics graphics) {
        // Draws the player texture scaled to the grid, then the painted cells, grid lines, the
        // hover outline and the label texts below.
        ResourceLocation texture = this.skinTexture;
        // Until resolveSkinTexture has set a texture, a default one from m_118627_ with the value
        // of m_91094_().m_240411_() is used.
        if (texture == null && this.f_96541_ != null) {
            texture = DefaultPlayerSkin.m_118627_(this.f_96541_.m_91094_().m_240411_());
        }
        if (texture != null) {
            // The pose is translated to the grid origin and scaled by previewScale, so each 8 by 8
            // texture region fills the grid; m_85849_ closes the block opened by m_85836_.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(this.previewX, this.previewY, 0.0F);
            graphics.m_280168_().m_85841_(this.previewScale, this.previewScale, 1.0F);
            // Two 8 by 8 regions of the 64 by 64 texture, at u 8 and u 40 on v 8, are drawn at the
            // same place, the second over the first.
            graphics.m_280398_(texture, 0, 0, 0, 8.0F, 8.0F, 8, 8, 64, 64);
            graphics.m_280398_(texture, 0, 0, 0, 40.0F, 8.0F, 8, 8, 64, 64);
            graphics.m_280168_().m_85849_();
        }

        renderOverlayPreview(graphics);
        renderPreviewGrid(graphics);
        renderHoverOutline(graphics);

        int textX = this.previewCardX + PANEL_PADDING;
        graphics.m_280614_(this.f_96547_, PREVIEW_LABEL, textX, this.previewTextY, 0x98DDEE, false);
        graphics.m_280554_(this.f_96547_, DRAW_HELP, textX, this.previewTextY + this.f_96547_.f_92710_ + 4, this.previewTextWidth, 0x7FB4C9);
    }

    private void renderOverlayPreview(GuiGraphics graphics) {
        // Enabled cells are filled with the BASIC_KIROSHI palette colour; when the overlay is off,
        // alpha drops to a third with a floor of 70, so alpha 150 becomes 70.
        FaceOverlayPalette.OverlayColor baseColor = FaceOverlayPalette.resolveColor(FaceCyberwareProfiles.BASIC_KIROSHI, false);
        int alpha = this.workingProfile.enabled ? baseColor.alpha() : Math.max(70, baseColor.alpha() / 3);
        int argb = ((alpha & 0xFF) << 24)
                | ((baseColor.red() & 0xFF) << 16)
                | ((baseColor.green() & 0xFF) << 8)
                | (baseColor.blue() & 0xFF);

        for (int y = 0; y < FACE_PIXELS; y++) {
            for (int x = 0; x < FACE_PIXELS; x++) {
                // Only cells the profile reports as enabled get a fill; the rest show the skin
                // beneath.
                if (!this.workingProfile.isPixelEnabled(x, y)) {
                    continue;
                }
                int x0 = this.previewX + x * this.previewScale;
                int y0 = this.previewY + y * this.previewScale;
                graphics.m_280509_(x0, y0, x0 + this.previewScale, y0 + this.previewScale, argb);
            }
        }
    }

    private void renderPreviewGrid(GuiGraphics graphics) {
        // FACE_PIXELS + 1 lines per axis, so the outer edges are included: 9 vertical and 9
        // horizontal lines for an 8 by 8 grid.
        for (int i = 0; i <= FACE_PIXELS; i++) {
            int x = this.previewX + i * this.previewScale;
            int y = this.previewY + i * this.previewScale;
            graphics.m_280315_(x, this.previewY, this.previewY + this.previewSize, 0x30425A6E);
            graphics.m_280656_(this.previewX, this.previewX + this.previewSize, y, 0x30425A6E);
        }
    }

    private void renderHoverOutline(GuiGraphics graphics) {
        // Nothing is drawn while no cell is hovered.
        if (this.hoverCellX < 0 || this.hoverCellY < 0) {
            return;
        }

        int x0 = this.previewX + this.hoverCellX * this.previewScale;
        int y0 = this.previewY + this.hoverCellY * this.previewScale;
        int x1 = x0 + this.previewScale;
        int y1 = y0 + this.previewScale;
        // A 1-pixel frame around the hovered cell, dimmer when the grid cannot be painted.
        int color = this.editable ? 0xE0FFFFFF : 0x90FFFFFF;
        graphics.m_280509_(x0, y0, x1, y0 + 1, color);
        graphics.m_280509_(x0, y1 - 1, x1, y1, color);
        graphics.m_280509_(x0, y0, x0 + 1, y1, color);
        graphics.m_280509_(x1 - 1, y0, x1, y1, color);
    }

    private void renderControlsText(GuiGraphics graphics) {
        graphics.m_280554_(this.f_96547_, CONTROL_HELP, this.controlsInnerX, this.controlsHelpY, this.controlsInnerWidth, 0x7FB4C9);
        if (!this.editable) {
            graphics.m_280554_(this.f_96547_, EDIT_DISABLED, this.controlsInnerX, this.disabledTextY, this.controlsInnerWidth, 0xFF9C6D6D);
        }
    }

    private void renderRipperdocControlsText(GuiGraphics graphics) {
        graphics.m_280554_(this.f_96547_, RIPPERDOC_CONTROL_HELP, this.controlsInnerX, this.controlsHelpY, this.controlsInnerWidth, 0x7FB4C9);
        if (!this.editable) {
            graphics.m_280554_(this.f_96547_, RIPPERDOC_READ_ONLY, this.controlsInnerX, this.disabledTextY, this.controlsInnerWidth, 0xFF9C6D6D);
        }
    }

    private void renderAfterimageControlsText(GuiGraphics graphics) {
        graphics.m_280554_(this.f_96547_, AFTERIMAGE_INFO, this.controlsInnerX, this.controlsHelpY, this.controlsInnerWidth, 0x7FB4C9);
        if (!this.editable) {
            graphics.m_280554_(this.f_96547_, RIPPERDOC_READ_ONLY, this.controlsInnerX, this.disabledTextY, this.controlsInnerWidth, 0xFF9C6D6D);
        }
    }

    private void renderOpticsHudControlsText(GuiGraphics graphics) {
        graphics.m_280554_(this.f_96547_, OPTICS_HUD_CONTROL_HELP, this.controlsInnerX, this.controlsHelpY, this.controlsInnerWidth, 0x7FB4C9);
        if (!this.editable) {
            graphics.m_280554_(this.f_96547_, EDIT_DISABLED, this.controlsInnerX, this.disabledTextY, this.controlsInnerWidth, 0xFF9C6D6D);
        }
    }

    private void renderHudLayoutTab(GuiGraphics graphics, int mouseX, int mouseY) {
        this.hoverCellX = -1;
        this.hoverCellY = -1;
        // Selections are cleaned first so an element hidden by other tab settings is not shown as
        // hovered or focused.
        sanitizeHudLayoutEditorSelection();
        this.hoveredHudElement = findHudLayoutElementAt(mouseX, mouseY);

        graphics.m_280509_(
                this.previewCardX,
                this.previewCardY,
                this.previewCardX + this.previewCardWidth,
                this.previewCardY + this.previewCardHeight,
                0xC0101014);
        graphics.m_280509_(
                this.controlsCardX,
                this.controlsCardY,
                this.controlsCardX + this.controlsCardWidth,
                this.controlsCardY + this.controlsCardHeight,
                0xC0101014);

        renderHudLayoutPreview(graphics);
        renderHudLayoutControlsText(graphics);
    }

    private void renderHudLayoutPreview(GuiGraphics graphics) {
        int guiWidth = currentHudPreviewGuiWidth();
        int guiHeight = currentHudPreviewGuiHeight();
        // Grid spacing comes from the working layout config, so the editor grid matches its snap
        // size.
        int gridSize = HudLayoutConfig.gridSize(this.workingHudLayoutConfig);

        graphics.m_280509_(
                this.hudPreviewScreenX - 2,
                this.hudPreviewScreenY - 2,
                this.hudPreviewScreenX + this.hudPreviewScreenWidth + 2,
                this.hudPreviewScreenY + this.hudPreviewScreenHeight + 2,
                0xFF222C36);
        graphics.m_280509_(
                this.hudPreviewScreenX,
                this.hudPreviewScreenY,
                this.hudPreviewScreenX + this.hudPreviewScreenWidth,
                this.hudPreviewScreenY + this.hudPreviewScreenHeight,
                0xFF090D12);

        // One grid step in preview pixels, at least 1: a grid of 8 at scale 0.4637 rounds to 4.
        int cellStep = Math.max(1, Math.round(gridSize * this.hudPreviewScale));
        for (int x = 0; x <= this.hudPreviewScreenWidth; x += cellStep) {
            int lineX = this.hudPreviewScreenX + x;
            // Every fourth line from the left and top edges uses the brighter colour.
            int color = ((x / Math.max(1, cellStep)) % 4 == 0) ? 0x283F5367 : 0x14394A58;
            graphics.m_280315_(lineX, this.hudPreviewScreenY, this.hudPreviewScreenY + this.hudPreviewScreenHeight, color);
        }
        for (int y = 0; y <= this.hudPreviewScreenHeight; y += cellStep) {
            int lineY = this.hudPreviewScreenY + y;
            int color = ((y / Math.max(1, cellStep)) % 4 == 0) ? 0x283F5367 : 0x14394A58;
            graphics.m_280656_(this.hudPreviewScreenX, this.hudPreviewScreenX + this.hudPreviewScreenWidth, lineY, color);
        }

        // Elements are drawn in enum order, so later ones appear on top; findHudLayoutElementAt
        // scans backwards to pick the topmost.
        for (HudLayoutConfig.HudElement element : HudLayoutConfig.HudElement.values()) {
            if (!isHudLayoutElementVisibleInEditor(element)) {
                continue;
            }

            // Placement is resolved in full GUI pixels with the element's preview size, then
            // mapped into the shrunken editor box.
            HudLayoutConfig.ResolvedPlacement placement = HudLayoutConfig.resolve(
                    this.workingHudLayoutConfig,
                    element,
                    guiWidth,
                    guiHeight,
                    element.previewWidth(),
                    element.previewHeight());

            HudLayoutEditorBounds bounds = hudLayoutEditorElementBounds(element, placement, guiWidth, guiHeight);
            boolean selected = element == this.selectedHudElement;
            boolean hovered = element == this.hoveredHudElement;
            boolean dragged = element == this.draggedHudElement;

            // Hover, selection and dragging share the same emphasized fill.
            int fillColor = resolveHudElementFillColor(element, placement.enabled(), hovered || selected || dragged);
            int borderColor = placement.enabled() ? 0xD0E8F7FF : 0x90A0A8B0;
            graphics.m_280509_(bounds.x(), bounds.y(), bounds.x() + bounds.width(), bounds.y() + bounds.height(), fillColor);
            graphics.m_280509_(bounds.x(), bounds.y(), bounds.x() + bounds.width(), bounds.y() + 1, borderColor);
            graphics.m_280509_(bounds.x(), bounds.y() + bounds.height() - 1, bounds.x() + bounds.width(), bounds.y() + bounds.height(), borderColor);
            graphics.m_280509_(bounds.x(), bounds.y(), bounds.x() + 1, bounds.y() + bounds.height(), borderColor);
            graphics.m_280509_(bounds.x() + bounds.width() - 1, bounds.y(), bounds.x() + bounds.width(), bounds.y() + bounds.height(), borderColor);

            renderHudLayoutElementLabel(graphics, element, bounds.x(), bounds.y(), bounds.width(), bounds.height(), placement.enabled());

            // Disabled elements get a red frame and an inner red line over the normal border.
            if (!placement.enabled()) {
                graphics.m_280509_(bounds.x(), bounds.y(), bounds.x() + bounds.width(), bounds.y() + 1, 0xC0E25A5A);
                graphics.m_280509_(bounds.x(), bounds.y() + bounds.height() - 1, bounds.x() + bounds.width(), bounds.y() + bounds.height(), 0xC0E25A5A);
                graphics.m_280509_(bounds.x(), bounds.y(), bounds.x() + 1, bounds.y() + bounds.height(), 0xC0E25A5A);
                graphics.m_280509_(bounds.x() + bounds.width() - 1, bounds.y(), bounds.x() + bounds.width(), bounds.y() + bounds.height(), 0xC0E25A5A);
                graphics.m_280509_(bounds.x() + 1, bounds.y() + 1, bounds.x() + bounds.width() - 1, bounds.y() + 2, 0x80E25A5A);
            }
        }

        graphics.m_280554_(this.f_96547_, HUD_LAYOUT_INFO, this.previewCardX + PANEL_PADDING, this.previewTextY, this.previewTextWidth, 0x7FB4C9);
    }

    /**
     * Fill by element group, with alpha raised for emphasis. 0x90 OR 0x20 gives 0xB0; disabled
     * elements use one dim colour whatever their group.
     */
    private int resolveHudElementFillColor(HudLayoutConfig.HudElement element, boolean enabled, boolean emphasized) {
        int baseColor = switch (element) {
            case COMBAT_STATUS_STACK -> 0x9031D88D;
            case OPTICS_TARGET_CARD, OPTICS_LOCK -> 0x903FE7FF;
            case CYBER_STATUS_HEADER, CYBER_TRANSITION, CYBER_DEBUG -> 0x90FF6666;
        };
        if (!enabled) {
            return 0x44212A31;
        }
        return emphasized ? (baseColor | 0x20000000) : baseColor;
    }

    private float hudLayoutEditorElementScale() {
        // Shrinks boxes on small GUIs: a GUI of 427 by 240 gives factors of 0.5 each, so boxes are
        // half the plain preview scale; at 854 by 480 or larger the factor is 1, and it never goes
        // below 0.45.
        float widthFactor = Mth.m_14036_(currentHudPreviewGuiWidth() / 854.0F, 0.45F, 1.0F);
        float heightFactor = Mth.m_14036_(currentHudPreviewGuiHeight() / 480.0F, 0.45F, 1.0F);
        return this.hudPreviewScale * Math.min(widthFactor, heightFactor);
    }

    private int hudLayoutEditorElementWidth(HudLayoutConfig.HudElement element) {
        // Editor boxes are at least 8 pixels wide and 6 tall so they stay clickable.
        return Math.max(8, Math.round(element.previewWidth() * hudLayoutEditorElementScale()));
    }

    private int hudLayoutEditorElementHeight(HudLayoutConfig.HudElement element) {
        return Math.max(6, Math.round(element.previewHeight() * hudLayoutEditorElementScale()));
    }

    private HudLayoutEditorBounds hudLayoutEditorElementBounds(
            HudLayoutConfig.HudElement element,
            HudLayoutConfig.ResolvedPlacement placement,
            int guiWidth,
            int guiHeight) {
        // The full-size box is where the element would sit at plain preview scale, and the smaller
        // editor box is placed inside it by the anchor on each axis. With a full width of 46, an
        // editor width of 30 and anchor 1, the box moves 16 pixels right to keep the right edges
        // aligned.
        int fullWidth = Math.max(8, Math.round(element.previewWidth() * this.hudPreviewScale));
        int fullHeight = Math.max(6, Math.round(element.previewHeight() * this.hudPreviewScale));
        int elementWidth = hudLayoutEditorElementWidth(element);
        int elementHeight = hudLayoutEditorElementHeight(element);
        float anchorX = hudLayoutEditorAxisAnchor(placement.x(), guiWidth, element.previewWidth());
        float anchorY = hudLayoutEditorAxisAnchor(placement.y(), guiHeight, element.previewHeight());
        int elementX = this.hudPreviewScreenX
                + Math.round(placement.x() * this.hudPreviewScale)
                + Math.round(Math.max(0, fullWidth - elementWidth) * anchorX);
        int elementY = this.hudPreviewScreenY
                + Math.round(placement.y() * this.hudPreviewScale)
                + Math.round(Math.max(0, fullHeight - elementHeight) * anchorY);
        return new HudLayoutEditorBounds(elementX, elementY, elementWidth, elementHeight);
    }

    // Elements close to a screen edge stay pinned to that edge when shrunk for the editor.
    private static float hudLayoutEditorAxisAnchor(int placement, int screenSize, int elementSize) {
        // Example for a 854-wide GUI and a 100-wide element: the largest placement is 754, so a
        // placement of 10 anchors at 0, 740 at 1, and 377 at 0.5. When the element is at least as
        // large as the screen, it is centred.
        int maxPlacement = Math.max(0, screenSize - elementSize);
        if (maxPlacement <= 0) {
            return 0.5F;
        }
        if (placement <= HUD_LAYOUT_EDGE_ANCHOR_SNAP_PIXELS) {
            return 0.0F;
        }
        if (placement >= maxPlacement - HUD_LAYOUT_EDGE_ANCHOR_SNAP_PIXELS) {
            return 1.0F;
        }
        return Mth.m_14036_(placement / (float) maxPlacement, 0.0F, 1.0F);
    }

    private void renderHudLayoutElementLabel(
            GuiGraphics graphics,
            HudLayoutConfig.HudElement element,
            int elementX,
            int elementY,
            int elementWidth,
            int elementHeight,
            boolean enabled) {
        // Labels are skipped on boxes narrower than 28 pixels or shorter than a text line plus 3.
        if (elementWidth < 28 || elementHeight < this.f_96547_.f_92710_ + 3) {
            return;
        }
        int availableWidth = Math.max(8, elementWidth - 8);
        // The label is cut to fit inside the box with 8 pixels to spare by m_92834_; a blank
        // result means nothing fit.
        String label = this.f_96547_.m_92834_(element.label(), availableWidth);
        if (label.isBlank()) {
            return;
        }
        int labelWidth = this.f_96547_.m_92895_(label);
        int labelX = elementX + 3;
        int labelY = elementY + Math.max(1, (elementHeight - this.f_96547_.f_92710_) / 2);
        // The label background ends 4 pixels after the text but never beyond 2 pixels inside the
        // box's right edge.
        int bgRight = Math.min(elementX + elementWidth - 2, labelX + labelWidth + 4);
        graphics.m_280509_(labelX - 2, labelY - 1, bgRight, labelY + this.f_96547_.f_92710_ + 1,
                enabled ? 0xA0182430 : 0x70304048);
        graphics.m_280056_(this.f_96547_, label, labelX, labelY, enabled ? 0xF0F8FCFF : 0x90B0B7BF, false);
    }

    private void renderHudLayoutControlsText(GuiGraphics graphics) {
        int leftX = this.controlsInnerX;
        int leftY = this.controlsInnerY;
        int leftWidth = this.controlsInnerWidth;
        int titleColor = 0x98DDEE;
        int bodyColor = 0xB9C9D7;
        int noteColor = 0x7FB4C9;

        // Focus order is the dragged element, then the selected one, then the one under the mouse;
        // with none, only the help and file note show.
        HudLayoutConfig.HudElement focusedElement = this.draggedHudElement != null
                ? this.draggedHudElement
                : (this.selectedHudElement != null ? this.selectedHudElement : this.hoveredHudElement);

        graphics.m_280614_(this.f_96547_, Component.m_237113_("HUD layout editor"), leftX, leftY, titleColor, false);
        int textY = leftY + this.f_96547_.f_92710_ + 6;
        graphics.m_280554_(this.f_96547_, HUD_LAYOUT_CONTROL_HELP, leftX, textY, leftWidth, bodyColor);
        textY += this.f_96547_.m_239133_(HUD_LAYOUT_CONTROL_HELP, leftWidth) + BUTTON_GAP + 2;
        // A blank line's worth of space, matching the gap that computeHudLayoutControlsCardHeight
        // reserves before the details.
        textY += this.f_96547_.f_92710_ + 2;

        if (focusedElement != null) {
            // Details use the resolved full-GUI placement, so the position shown is in GUI pixels,
            // not editor pixels.
            HudLayoutConfig.ResolvedPlacement placement = HudLayoutConfig.resolve(
                    this.workingHudLayoutConfig,
                    focusedElement,
                    currentHudPreviewGuiWidth(),
                    currentHudPreviewGuiHeight(),
                    focusedElement.previewWidth(),
                    focusedElement.previewHeight());
            graphics.m_280614_(this.f_96547_, Component.m_237113_("Element"), leftX, textY, titleColor, false);
            textY += this.f_96547_.f_92710_ + 4;
            Component label = Component.m_237113_(focusedElement.label());
            graphics.m_280554_(this.f_96547_, label, leftX, textY, leftWidth, 0xE0FFFFFF);
            textY += this.f_96547_.m_239133_(label, leftWidth) + 4;
            Component role = hudElementRoleText(focusedElement);
            graphics.m_280554_(this.f_96547_, role, leftX, textY, leftWidth, bodyColor);
            textY += this.f_96547_.m_239133_(role, leftWidth) + 4;
            graphics.m_280614_(this.f_96547_, Component.m_237113_("Position: " + placement.x() + ", " + placement.y()), leftX, textY, 0xE0FFFFFF, false);
            textY += this.f_96547_.f_92710_ + 4;
            graphics.m_280614_(this.f_96547_, Component.m_237113_("State: " + (placement.enabled() ? "ENABLED" : "OFF")), leftX, textY,
                    placement.enabled() ? 0xFF8EE9BE : 0xFFE27979, false);
            textY += this.f_96547_.f_92710_ + 8;
        }

        graphics.m_280554_(this.f_96547_, HUD_LAYOUT_FILE_NOTE, leftX, textY, leftWidth, noteColor);
        if (!this.editable) {
            graphics.m_280554_(this.f_96547_, EDIT_DISABLED, this.controlsInnerX, this.disabledTextY, this.controlsInnerWidth, 0xFF9C6D6D);
        }
    }

    /**
     * One fixed description per element; the switch covers every constant.
     */
    private Component hudElementRoleText(HudLayoutConfig.HudElement element) {
        return switch (element) {
            case COMBAT_STATUS_STACK -> Component.m_237113_("Use: combat status bar (Sandevistan, Scan, Blood Pump, and Gorilla Fury).");
            case OPTICS_TARGET_CARD -> Component.m_237113_("Use: optics target card with 3D render, health, and active effects.");
            case OPTICS_LOCK -> Component.m_237113_("Use: central lock marker for the optics system.");
            case CYBER_STATUS_HEADER -> Component.m_237113_("Use: header with the current cyberpsychosis phase.");
            case CYBER_TRANSITION -> Component.m_237113_("Use: transition line with cyberpsychosis state and ETA.");
            case CYBER_DEBUG -> Component.m_237113_("Use: technical debug readout for cyberpsychosis variables.");
        };
    }

    private boolean beginHudLayoutDrag(double mouseX, double mouseY) {
        // Left press on an element selects it and starts a drag. The offset is taken from the
        // element's full-scale origin rather than its editor box, which dragHudLayoutElement
        // subtracts again. With the origin at preview x 150 and the press at 158, the offset is 8.
        HudLayoutConfig.HudElement element = findHudLayoutElementAt(mouseX, mouseY);
        if (element == null) {
            return false;
        }
        this.selectedHudElement = element;
        this.draggedHudElement = element;
        HudLayoutConfig.ResolvedPlacement placement = HudLayoutConfig.resolve(
                this.workingHudLayoutConfig,
                element,
                currentHudPreviewGuiWidth(),
                currentHudPreviewGuiHeight(),
                element.previewWidth(),
                element.previewHeight());
        int previewX = this.hudPreviewScreenX + Math.round(placement.x() * this.hudPreviewScale);
        int previewY = this.hudPreviewScreenY + Math.round(placement.y() * this.hudPreviewScale);
        this.draggedHudOffsetX = (int) Math.round(mouseX) - previewX;
        this.draggedHudOffsetY = (int) Math.round(mouseY) - previewY;
        return true;
    }

    private void dragHudLayoutElement(double mouseX, double mouseY) {
        if (this.draggedHudElement == null) {
            return;
        }
        // Turns the pointer back into a preview-relative origin using the offset from the press,
        // then divides by the scale to get GUI pixels; the 0.001 floor avoids dividing by zero.
        int previewX = (int) Math.round(mouseX) - this.draggedHudOffsetX - this.hudPreviewScreenX;
        int previewY = (int) Math.round(mouseY) - this.draggedHudOffsetY - this.hudPreviewScreenY;

        int pixelX = Math.round(previewX / Math.max(0.001F, this.hudPreviewScale));
        int pixelY = Math.round(previewY / Math.max(0.001F, this.hudPreviewScale));
        // GUI and element sizes are passed along with the new pixel position.
        HudLayoutConfig.setPixelPosition(
            this.workingHudLayoutConfig,
            this.draggedHudElement,
            pixelX,
            pixelY,
            currentHudPreviewGuiWidth(),
            currentHudPreviewGuiHeight(),
            this.draggedHudElement.previewWidth(),
            this.draggedHudElement.previewHeight());
        // Keeps the selection on the dragged element so its details stay shown after release.
        this.selectedHudElement = this.draggedHudElement;
    }

    private boolean toggleHudLayoutElement(double mouseX, double mouseY) {
        // Right press flips the element's enabled flag in the working layout and selects it; a
        // press on empty space returns false.
        HudLayoutConfig.HudElement element = findHudLayoutElementAt(mouseX, mouseY);
        if (element == null) {
            return false;
        }
        this.selectedHudElement = element;
        HudLayoutConfig.ResolvedPlacement placement = HudLayoutConfig.resolve(
                this.workingHudLayoutConfig,
                element,
                currentHudPreviewGuiWidth(),
                currentHudPreviewGuiHeight(),
                element.previewWidth(),
            element.previewHeight());
        HudLayoutConfig.setEnabled(this.workingHudLayoutConfig, element, !placement.enabled());
        return true;
    }

    @Nullable
    private HudLayoutConfig.HudElement findHudLayoutElementAt(double mouseX, double mouseY) {
        if (mouseX < this.hudPreviewScreenX || mouseY < this.hudPreviewScreenY
            || mouseX >= this.hudPreviewScreenX + this.hudPreviewScreenWidth
            || mouseY >= this.hudPreviewScreenY + this.hudPreviewScreenHeight) {
            return null;
        }
        HudLayoutConfig.HudElement[] values = HudLayoutConfig.HudElement.values();
        // Scans backwards because later enum constants are drawn on top.
        for (int i = values.length - 1; i >= 0; i--) {
            HudLayoutConfig.HudElement element = values[i];
            if (!isHudLayoutElementVisibleInEditor(element)) {
                continue;
            }
            HudLayoutConfig.ResolvedPlacement placement = HudLayoutConfig.resolve(
                    this.workingHudLayoutConfig,
                    element,
                    currentHudPreviewGuiWidth(),
                    currentHudPreviewGuiHeight(),
                    element.previewWidth(),
                    element.previewHeight());
            HudLayoutEditorBounds bounds = hudLayoutEditorElementBounds(element, placement, currentHudPreviewGuiWidth(), currentHudPreviewGuiHeight());
            if (mouseX >= bounds.x() && mouseY >= bounds.y()
                    && mouseX < bounds.x() + bounds.width() && mouseY < bounds.y() + bounds.height()) {
                return element;
            }
        }
        return null;
    }

    /**
     * Clears any selection, drag or hover that points at an element the editor no longer shows.
     */
    private void sanitizeHudLayoutEditorSelection() {
        if (this.selectedHudElement != null && !isHudLayoutElementVisibleInEditor(this.selectedHudElement)) {
            this.selectedHudElement = null;
        }
        if (this.draggedHudElement != null && !isHudLayoutElementVisibleInEditor(this.draggedHudElement)) {
            this.draggedHudElement = null;
        }
        if (this.hoveredHudElement != null && !isHudLayoutElementVisibleInEditor(this.hoveredHudElement)) {
            this.hoveredHudElement = null;
        }
    }

    /**
     * Visibility follows the working values of other tabs, so switching optics mode to OFF or
     * turning off a cyberpsychosis line hides the element here at once, before anything is saved.
     */
    private boolean isHudLayoutElementVisibleInEditor(HudLayoutConfig.HudElement element) {
        return switch (element) {
            case COMBAT_STATUS_STACK -> true;
            case OPTICS_TARGET_CARD, OPTICS_LOCK -> this.workingOpticsHudActivationMode != OpticsHudConfig.ActivationMode.OFF;
            case CYBER_STATUS_HEADER -> this.workingCyberHudShowStatusHeader;
            case CYBER_TRANSITION -> this.workingCyberHudShowTransitionLine;
            case CYBER_DEBUG -> this.workingCyberHudShowDebugValues;
        };
    }

    private void renderCyberpsychosisControlsText(GuiGraphics graphics) {
        graphics.m_280554_(this.f_96547_, CYBERPSYCHOSIS_INFO, this.controlsInnerX, this.controlsHelpY, this.controlsInnerWidth, 0x7FB4C9);
        if (!this.editable) {
            graphics.m_280554_(this.f_96547_, EDIT_DISABLED, this.controlsInnerX, this.disabledTextY, this.controlsInnerWidth, 0xFF9C6D6D);
        }
    }

    /**
     * Draws a 2-pixel bar along the bottom of the selected tab's button, inset 2 pixels at each
     * end; nothing is drawn before the tab buttons exist.
     */
    private void drawSelectedTabUnderline(GuiGraphics graphics) {
        Button selectedButton = this.tabButtons.get(this.selectedTab);
        if (selectedButton == null) {
            return;
        }

        int left = selectedButton.m_252754_();
        int right = selectedButton.m_252754_() + selectedButton.m_5711_();
        int y = selectedButton.m_252907_() + selectedButton.m_93694_();
        graphics.m_280509_(left + 2, y - 2, right - 2, y, 0xFF7FB4C9);
    }

    private boolean paintAt(double mouseX, double mouseY, boolean filled) {
        // Sets or clears the cell under the pointer; returns false when the pointer is outside the
        // grid so callers can pass the event on.
        int[] cell = previewCellAt(mouseX, mouseY);
        if (cell == null) {
            return false;
        }
        this.workingProfile.setPixel(cell[0], cell[1], filled);
        return true;
    }

    private int[] previewCellAt(double mouseX, double mouseY) {
        // The right and bottom edges are exclusive, so a point exactly at previewX + previewSize
        // is outside.
        if (mouseX < this.previewX
                || mouseY < this.previewY
                || mouseX >= this.previewX + this.previewSize
                || mouseY >= this.previewY + this.previewSize) {
            return null;
        }

        // Cell index by integer division: with previewX 100 and scale 16, a pointer at x 135 gives
        // 35 / 16 = 2.
        int cellX = (int) ((mouseX - this.previewX) / this.previewScale);
        int cellY = (int) ((mouseY - this.previewY) / this.previewScale);
        // A second bounds check on the computed cell, so only indices from 0 to 7 are returned.
        if (cellX < 0 || cellX >= FACE_PIXELS || cellY < 0 || cellY >= FACE_PIXELS) {
            return null;
        }
        return new int[]{cellX, cellY};
    }

    private void saveAndClose() {
        // editable reflects only the selected tab, so when that tab is read-only the screen closes
        // without writing any tab's settings.
        if (!this.editable) {
            m_7379_();
            return;
        }
        // The profile is passed through FaceOverlayProfile.sanitize before it is saved, and the
        // result replaces the working copy.
        this.workingProfile = FaceOverlayProfile.sanitize(this.workingProfile);
        FaceOverlayClientConfig.save(this.workingProfile);
        // Server-side values are written only when this client may edit the server config;
        // otherwise they are left as they are.
        if (isServerConfigEditable()) {
            ZaldeviaServerConfig.setRipperdocCinematicEnabled(this.workingRipperdocCinematicEnabled);
            ZaldeviaServerConfig.setRipperdocSequenceTriggerSlots(this.workingRipperdocSequenceTriggerSlots);
            ZaldeviaServerConfig.setCyberwareNaturalRegenerationAllowed(this.workingAllowCyberwareNaturalRegeneration);
        }
        // Caps are resolved again at save time, and local values are bounded by them once more
        // before writing.
        int renderCap = resolveAfterimageRenderCap();
        int historyCap = resolveAfterimageHistoryCap();
        float sampleMin = resolveAfterimageSampleMin();
        int localRender = Math.min(this.workingAfterimageMaxRenderedSnapshots, renderCap);
        int localHistory = Math.min(this.workingAfterimageMaxHistorySnapshots, historyCap);
        float localSample = Math.max(this.workingAfterimageMinSampleIntervalSeconds, sampleMin);
        // Values are computed into locals first, so the lambda writes exactly those.
        AfterImageConfig.mutateAndSave(config -> {
            config.maxRenderedSnapshots = localRender;
            config.count = localHistory;
            config.sampleIntervalSeconds = localSample;
            config.viewAfterimagesInFirstPerson = this.workingAfterimageFirstPerson;
            config.firstPersonMinRenderDistance = this.workingAfterimageFirstPersonMinDistance;
            // The render mode is stored in its jsonValue form.
            config.specialHeldItemRenderMode = this.workingAfterimageSpecialHeldItemRenderMode.jsonValue();
            config.specialHeldItemMaxRenderedVisible = this.workingAfterimageSpecialHeldItemMaxVisible;
            config.specialHeldItemVisibleOnly = this.workingAfterimageSpecialHeldItemVisibleOnly;
            config.specialHeldItemMaxDistance = this.workingAfterimageSpecialHeldItemMaxDistance;
            config.specialHeldItemMinScreenArea = this.workingAfterimageSpecialHeldItemMinArea;
        });
        // The afterimage manager is cleared after the new limits are written.
        AfterImageManager.INSTANCE.clear();
        OpticsHudConfig.mutateAndSave(config -> {
            config.activationMode = this.workingOpticsHudActivationMode;
            config.toggleEnabled = this.workingOpticsHudToggleEnabled;
            config.animationSpeed = this.workingOpticsHudAnimationSpeed;
            config.frameAnimationStyle = this.workingOpticsHudFrameAnimationStyle;
        });
        HudLayoutConfig.mutateAndSave(config -> {
            // Another copy is taken so the saved config does not share element objects with the
            // editor's working copy.
            HudLayoutConfig local = HudLayoutConfig.copyOf(this.workingHudLayoutConfig);
            config.gridSize = local.gridSize;
            // Elements are replaced wholesale, so entries absent from the working copy are removed
            // from the saved layout.
            config.elements.clear();
            config.elements.putAll(local.elements);
        });
        CyberpsychosisHudConfig.mutateAndSave(config -> {
            config.showStatusHeader = this.workingCyberHudShowStatusHeader;
            config.showTransitionLine = this.workingCyberHudShowTransitionLine;
            config.showPopups = this.workingCyberHudShowPopups;
            config.showEpisodeOverlay = this.workingCyberHudShowEpisodeOverlay;
            config.showDebugValues = this.workingCyberHudShowDebugValues;
        });
        // Closing always returns to the parent screen.
        m_7379_();
    }

    private void resetToDefaults() {
        // Resets only the selected tab's working values and updates that tab's buttons to show
        // them; nothing is saved until Save.
        if (this.selectedTab == ConfigTab.FACE_OVERLAY) {
            this.workingProfile = FaceOverlayProfile.defaults();
            if (this.overlayEnabledButton != null) {
                this.overlayEnabledButton.m_168892_(this.workingProfile.enabled);
            }
            return;
        }
        if (this.selectedTab == ConfigTab.RIPPERDOC) {
            this.workingRipperdocCinematicEnabled = true;
            // The default slot set is copied so later toggles do not change the shared default.
            this.workingRipperdocSequenceTriggerSlots = ZaldeviaServerConfig.copyTriggerSlots(ZaldeviaServerConfig.DEFAULT_RIPPERDOC_SEQUENCE_TRIGGER_SLOTS);
            if (this.ripperdocCinematicButton != null) {
                this.ripperdocCinematicButton.m_168892_(this.workingRipperdocCinematicEnabled);
            }
            syncRipperdocTriggerSlotButtonValues();
            return;
        }
        if (this.selectedTab == ConfigTab.AFTERIMAGE_SERVER) {
            // Defaults come from a new AfterImageConfig and are capped and snapped the same way as
            // in m_7856_.
            int renderCap = resolveAfterimageRenderCap();
            int historyCap = resolveAfterimageHistoryCap();
            float sampleMin = resolveAfterimageSampleMin();
            AfterImageConfig defaults = new AfterImageConfig();
            this.workingAfterimageMaxRenderedSnapshots = normalizeOption(Math.min(defaults.maxRenderedSnapshots, renderCap), AFTERIMAGE_MAX_RENDERED_OPTIONS);
            this.workingAfterimageMaxHistorySnapshots = normalizeOption(Math.min(defaults.count, historyCap), AFTERIMAGE_MAX_HISTORY_OPTIONS);
            this.workingAfterimageMinSampleIntervalSeconds = normalizeFloatOption(Math.max((float) defaults.sampleIntervalSeconds, sampleMin), AFTERIMAGE_MIN_SAMPLE_OPTIONS);
            if (this.afterimageMaxRenderedButton != null) {
                this.afterimageMaxRenderedButton.m_168892_(this.workingAfterimageMaxRenderedSnapshots);
            }
            if (this.afterimageMaxHistoryButton != null) {
                this.afterimageMaxHistoryButton.m_168892_(this.workingAfterimageMaxHistorySnapshots);
            }
            if (this.afterimageMinSampleButton != null) {
                this.afterimageMinSampleButton.m_168892_(this.workingAfterimageMinSampleIntervalSeconds);
            }
            // The first-person distance has no button, so only its working value is reset.
            this.workingAfterimageFirstPerson = Boolean.TRUE.equals(defaults.viewAfterimagesInFirstPerson);
            this.workingAfterimageFirstPersonMinDistance = Math.max(0.0F, defaults.firstPersonMinRenderDistance);
            if (this.afterimageFirstPersonButton != null) {
                this.afterimageFirstPersonButton.m_168892_(this.workingAfterimageFirstPerson);
            }
            this.workingAfterimageSpecialHeldItemRenderMode = defaults.resolvedSpecialHeldItemRenderMode();
            if (this.afterimageSpecialHeldItemRenderButton != null) {
                this.afterimageSpecialHeldItemRenderButton.m_168892_(this.workingAfterimageSpecialHeldItemRenderMode);
            }
            // Negative defaults are raised to zero before snapping.
            this.workingAfterimageSpecialHeldItemMaxVisible = normalizeOption(Math.max(0, defaults.specialHeldItemMaxRenderedVisible), AFTERIMAGE_SPECIAL_VISIBLE_OPTIONS);
            this.workingAfterimageSpecialHeldItemVisibleOnly = Boolean.TRUE.equals(defaults.specialHeldItemVisibleOnly);
            this.workingAfterimageSpecialHeldItemMaxDistance = normalizeFloatOption(Math.max(0.0F, defaults.specialHeldItemMaxDistance), AFTERIMAGE_SPECIAL_DISTANCE_OPTIONS);
            this.workingAfterimageSpecialHeldItemMinArea = normalizeFloatOption(Math.max(0.0F, defaults.specialHeldItemMinScreenArea), AFTERIMAGE_SPECIAL_MIN_AREA_OPTIONS);
            if (this.afterimageSpecialHeldItemMaxVisibleButton != null) {
                this.afterimageSpecialHeldItemMaxVisibleButton.m_168892_(this.workingAfterimageSpecialHeldItemMaxVisible);
            }
            if (this.afterimageSpecialHeldItemVisibleOnlyButton != null) {
                this.afterimageSpecialHeldItemVisibleOnlyButton.m_168892_(this.workingAfterimageSpecialHeldItemVisibleOnly);
            }
            if (this.afterimageSpecialHeldItemMaxDistanceButton != null) {
                this.afterimageSpecialHeldItemMaxDistanceButton.m_168892_(this.workingAfterimageSpecialHeldItemMaxDistance);
            }
            if (this.afterimageSpecialHeldItemMinAreaButton != null) {
                this.afterimageSpecialHeldItemMinAreaButton.m_168892_(this.workingAfterimageSpecialHeldItemMinArea);
            }
            return;
        }
        if (this.selectedTab == ConfigTab.GAMEPLAY) {
            // Natural regeneration defaults to off here.
            this.workingAllowCyberwareNaturalRegeneration = false;
            if (this.gameplayNaturalRegenButton != null) {
                this.gameplayNaturalRegenButton.m_168892_(this.workingAllowCyberwareNaturalRegeneration);
            }
            return;
        }
        if (this.selectedTab == ConfigTab.OPTICS_HUD) {
            OpticsHudConfig defaults = OpticsHudConfig.defaults();
            this.workingOpticsHudActivationMode = defaults.activationMode;
            this.workingOpticsHudToggleEnabled = defaults.toggleEnabled;
            this.workingOpticsHudAnimationSpeed = defaults.animationSpeed;
            this.workingOpticsHudFrameAnimationStyle = defaults.frameAnimationStyle;
            if (this.opticsHudModeButton != null) {
                this.opticsHudModeButton.m_168892_(this.workingOpticsHudActivationMode);
            }
            if (this.opticsHudToggleStartButton != null) {
                this.opticsHudToggleStartButton.m_168892_(this.workingOpticsHudToggleEnabled);
            }
            if (this.opticsHudAnimationSpeedButton != null) {
                this.opticsHudAnimationSpeedButton.m_168892_(this.workingOpticsHudAnimationSpeed);
            }
            if (this.opticsHudFrameAnimationStyleButton != null) {
                this.opticsHudFrameAnimationStyleButton.m_168892_(this.workingOpticsHudFrameAnimationStyle);
            }
            return;
        }
        if (this.selectedTab == ConfigTab.HUD_LAYOUT) {
            // The layout tab has no buttons, so only the working copy and the three element
            // references are reset.
            this.workingHudLayoutConfig = HudLayoutConfig.defaults();
            this.hoveredHudElement = null;
            this.selectedHudElement = null;
            this.draggedHudElement = null;
            return;
        }
        // The cyberpsychosis tab is the only case left; its defaults are fixed here rather than
        // read from a config.
        this.workingCyberHudShowStatusHeader = true;
        this.workingCyberHudShowTransitionLine = true;
        this.workingCyberHudShowPopups = true;
        this.workingCyberHudShowEpisodeOverlay = true;
        this.workingCyberHudShowDebugValues = false;
        if (this.cyberHudStatusButton != null) {
            this.cyberHudStatusButton.m_168892_(this.workingCyberHudShowStatusHeader);
        }
        if (this.cyberHudTransitionButton != null) {
            this.cyberHudTransitionButton.m_168892_(this.workingCyberHudShowTransitionLine);
        }
        if (this.cyberHudPopupsButton != null) {
            this.cyberHudPopupsButton.m_168892_(this.workingCyberHudShowPopups);
        }
        if (this.cyberHudOverlayButton != null) {
            this.cyberHudOverlayButton.m_168892_(this.workingCyberHudShowEpisodeOverlay);
        }
        if (this.cyberHudDebugButton != null) {
            this.cyberHudDebugButton.m_168892_(this.workingCyberHudShowDebugValues);
        }
    }

    /**
     * Sets widget activity from the given flag and the selected tab; only m_7856_ calls it, and
     * updateTabState then sets the scrollable widgets again with its visibility test.
     */
    private void setEditableState(boolean editableState) {
        if (this.overlayEnabledButton != null) {
            this.overlayEnabledButton.f_93623_ = editableState && this.selectedTab == ConfigTab.FACE_OVERLAY;
        }
        if (this.ripperdocCinematicButton != null) {
            this.ripperdocCinematicButton.f_93623_ = editableState && this.selectedTab == ConfigTab.RIPPERDOC;
        }
        for (CycleButton<Boolean> button : this.ripperdocTriggerSlotButtons.values()) {
            if (button != null) {
                button.f_93623_ = editableState && this.selectedTab == ConfigTab.RIPPERDOC;
            }
        }
        if (this.afterimageMaxRenderedButton != null) {
            this.afterimageMaxRenderedButton.f_93623_ = editableState && this.selectedTab == ConfigTab.AFTERIMAGE_SERVER;
        }
        if (this.afterimageMaxHistoryButton != null) {
            this.afterimageMaxHistoryButton.f_93623_ = editableState && this.selectedTab == ConfigTab.AFTERIMAGE_SERVER;
        }
        if (this.afterimageMinSampleButton != null) {
            this.afterimageMinSampleButton.f_93623_ = editableState && this.selectedTab == ConfigTab.AFTERIMAGE_SERVER;
        }
        if (this.afterimageFirstPersonButton != null) {
            this.afterimageFirstPersonButton.f_93623_ = editableState && this.selectedTab == ConfigTab.AFTERIMAGE_SERVER;
        }
        if (this.afterimageSpecialHeldItemRenderButton != null) {
            this.afterimageSpecialHeldItemRenderButton.f_93623_ = editableState && this.selectedTab == ConfigTab.AFTERIMAGE_SERVER;
        }
        if (this.afterimageSpecialHeldItemMaxVisibleButton != null) {
            this.afterimageSpecialHeldItemMaxVisibleButton.f_93623_ = editableState && this.selectedTab == ConfigTab.AFTERIMAGE_SERVER;
        }
        if (this.afterimageSpecialHeldItemVisibleOnlyButton != null) {
            this.afterimageSpecialHeldItemVisibleOnlyButton.f_93623_ = editableState && this.selectedTab == ConfigTab.AFTERIMAGE_SERVER;
        }
        if (this.afterimageSpecialHeldItemMaxDistanceButton != null) {
            this.afterimageSpecialHeldItemMaxDistanceButton.f_93623_ = editableState && this.selectedTab == ConfigTab.AFTERIMAGE_SERVER;
        }
        if (this.afterimageSpecialHeldItemMinAreaButton != null) {
            this.afterimageSpecialHeldItemMinAreaButton.f_93623_ = editableState && this.selectedTab == ConfigTab.AFTERIMAGE_SERVER;
        }
        if (this.gameplayNaturalRegenButton != null) {
            this.gameplayNaturalRegenButton.f_93623_ = editableState && this.selectedTab == ConfigTab.GAMEPLAY;
        }
        if (this.opticsHudModeButton != null) {
            this.opticsHudModeButton.f_93623_ = editableState && this.selectedTab == ConfigTab.OPTICS_HUD;
        }
        if (this.opticsHudToggleStartButton != null) {
            this.opticsHudToggleStartButton.f_93623_ = editableState && this.selectedTab == ConfigTab.OPTICS_HUD;
        }
        if (this.opticsHudAnimationSpeedButton != null) {
            this.opticsHudAnimationSpeedButton.f_93623_ = editableState && this.selectedTab == ConfigTab.OPTICS_HUD;
        }
        if (this.opticsHudFrameAnimationStyleButton != null) {
            this.opticsHudFrameAnimationStyleButton.f_93623_ = editableState && this.selectedTab == ConfigTab.OPTICS_HUD;
        }
        if (this.cyberHudStatusButton != null) {
            this.cyberHudStatusButton.f_93623_ = editableState && this.selectedTab == ConfigTab.CYBERPSYCHOSIS_HUD;
        }
        if (this.cyberHudTransitionButton != null) {
            this.cyberHudTransitionButton.f_93623_ = editableState && this.selectedTab == ConfigTab.CYBERPSYCHOSIS_HUD;
        }
        if (this.cyberHudPopupsButton != null) {
            this.cyberHudPopupsButton.f_93623_ = editableState && this.selectedTab == ConfigTab.CYBERPSYCHOSIS_HUD;
        }
        if (this.cyberHudOverlayButton != null) {
            this.cyberHudOverlayButton.f_93623_ = editableState && this.selectedTab == ConfigTab.CYBERPSYCHOSIS_HUD;
        }
        if (this.cyberHudDebugButton != null) {
            this.cyberHudDebugButton.f_93623_ = editableState && this.selectedTab == ConfigTab.CYBERPSYCHOSIS_HUD;
        }
        if (this.saveButton != null) {
            // Save and Reset follow the selected tab's editable state; Back is left unchanged.
            this.saveButton.f_93623_ = editableState;
        }
        if (this.resetButton != null) {
            this.resetButton.f_93623_ = editableState;
        }
    }

    private void resolveSkinTexture() {
        if (this.f_96541_ == null) {
            return;
        }
        // Starts from the texture returned by m_240306_ for the profile, or a default from the
        // profile id when that is null.
        GameProfile profile = this.f_96541_.m_91094_().m_92548_();
        this.skinTexture = this.f_96541_.m_91109_().m_240306_(profile);
        if (this.skinTexture == null) {
            this.skinTexture = DefaultPlayerSkin.m_118627_(profile.getId());
        }
        // The callback replaces skinTexture when it reports a SKIN type; until then the earlier or
        // default texture is drawn.
        this.f_96541_.m_91109_().m_118817_(profile, (type, location, texture) -> {
            if (type == MinecraftProfileTexture.Type.SKIN) {
                this.skinTexture = location;
            }
        }, true);
    }

    private void selectTab(ConfigTab tab) {
        // Pressing the current tab does nothing; the button is also inactive.
        if (tab == this.selectedTab) {
            return;
        }
        this.selectedTab = tab;
        // Each tab starts at the top; buildLayout recomputes editable and sizes, then
        // updateTabState re-places and filters widgets.
        this.contentScroll = 0;
        buildLayout();
        updateTabState();
    }

    private boolean resolveInitialRipperdocCinematicValue() {
        // Reads the local server file when this client may edit it, after reloading it; otherwise
        // reads ZaldeviaServerConfigClientState. The two sibling methods below use the same rule.
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || isServerConfigEditable()) {
            ZaldeviaServerConfig.reload();
            return ZaldeviaServerConfig.isRipperdocCinematicEnabled();
        }
        return ZaldeviaServerConfigClientState.isRipperdocCinematicEnabled();
    }

    private Set<ZaldeviaServerConfig.RipperdocTriggerSlot> resolveInitialRipperdocSequenceTriggerSlots() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || isServerConfigEditable()) {
            ZaldeviaServerConfig.reload();
            return ZaldeviaServerConfig.getRipperdocSequenceTriggerSlots();
        }
        return ZaldeviaServerConfigClientState.getRipperdocSequenceTriggerSlots();
    }

    private boolean resolveInitialCyberwareNaturalRegenerationValue() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || isServerConfigEditable()) {
            ZaldeviaServerConfig.reload();
            return ZaldeviaServerConfig.isCyberwareNaturalRegenerationAllowed();
        }
        return ZaldeviaServerConfigClientState.isCyberwareNaturalRegenerationAllowed();
    }

    /**
     * The file is reloaded on each call; values below 1 are raised to 1.
     */
    private int resolveInitialAfterimageMaxRendered() {
        return Math.max(1, AfterImageConfig.reload().maxRenderedSnapshots);
    }

    private int resolveInitialAfterimageMaxHistory() {
        return Math.max(1, AfterImageConfig.reload().count);
    }

    /**
     * The file value is raised to at least 0.05 seconds before being converted to float.
     */
    private float resolveInitialAfterimageMinSampleIntervalSeconds() {
        return (float) Math.max(0.05D, AfterImageConfig.reload().sampleIntervalSeconds);
    }

    private boolean resolveInitialAfterimageFirstPerson() {
        return Boolean.TRUE.equals(AfterImageConfig.reload().viewAfterimagesInFirstPerson);
    }

    private float resolveInitialAfterimageFirstPersonMinDistance() {
        return Math.max(0.0F, AfterImageConfig.reload().firstPersonMinRenderDistance);
    }

    /**
     * The afterimage caps use the same source choice: the reloaded local file when editable,
     * otherwise the client-state copy.
     */
    private int resolveAfterimageRenderCap() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || isServerConfigEditable()) {
            ZaldeviaServerConfig.reload();
            return ZaldeviaServerConfig.getAfterimageMaxRenderedSnapshots();
        }
        return ZaldeviaServerConfigClientState.getAfterimageMaxRenderedSnapshots();
    }

    private int resolveAfterimageHistoryCap() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || isServerConfigEditable()) {
            ZaldeviaServerConfig.reload();
            return ZaldeviaServerConfig.getAfterimageMaxHistorySnapshots();
        }
        return ZaldeviaServerConfigClientState.getAfterimageMaxHistorySnapshots();
    }

    private float resolveAfterimageSampleMin() {
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null || isServerConfigEditable()) {
            ZaldeviaServerConfig.reload();
            return (float) ZaldeviaServerConfig.getAfterimageMinSampleIntervalSeconds();
        }
        return (float) ZaldeviaServerConfigClientState.getAfterimageMinSampleIntervalSeconds();
    }

    /**
     * Two decimals in the root locale, so 0.15 shows as "0.15s" with a dot whatever the system
     * language.
     */
    private Component labelForSampleIntervalSeconds(float seconds) {
        return Component.m_237113_(String.format(Locale.ROOT, "%.2fs", seconds));
    }

    private AfterImageConfig.SpecialHeldItemRenderMode resolveInitialAfterimageSpecialHeldItemMode() {
        return AfterImageConfig.reload().resolvedSpecialHeldItemRenderMode();
    }

    /**
     * The special held item values are read from a freshly reloaded file and negative values are
     * raised to zero.
     */
    private int resolveInitialAfterimageSpecialHeldItemMaxVisible() {
        return Math.max(0, AfterImageConfig.reload().specialHeldItemMaxRenderedVisible);
    }

    private boolean resolveInitialAfterimageSpecialHeldItemVisibleOnly() {
        return Boolean.TRUE.equals(AfterImageConfig.reload().specialHeldItemVisibleOnly);
    }

    private float resolveInitialAfterimageSpecialHeldItemMaxDistance() {
        return Math.max(0.0F, AfterImageConfig.reload().specialHeldItemMaxDistance);
    }

    private float resolveInitialAfterimageSpecialHeldItemMinArea() {
        return Math.max(0.0F, AfterImageConfig.reload().specialHeldItemMinScreenArea);
    }

    /**
     * Copies the five cyberpsychosis HUD flags from a freshly reloaded config.
     */
    private void reloadHudWorkingConfig() {
        CyberpsychosisHudConfig hud = CyberpsychosisHudConfig.reload();
        this.workingCyberHudShowStatusHeader = hud.showStatusHeader;
        this.workingCyberHudShowTransitionLine = hud.showTransitionLine;
        this.workingCyberHudShowPopups = hud.showPopups;
        this.workingCyberHudShowEpisodeOverlay = hud.showEpisodeOverlay;
        this.workingCyberHudShowDebugValues = hud.showDebugValues;
    }

    private void reloadOpticsHudWorkingConfig() {
        OpticsHudConfig config = OpticsHudConfig.reload();
        this.workingOpticsHudActivationMode = config.activationMode;
        this.workingOpticsHudToggleEnabled = config.toggleEnabled;
        this.workingOpticsHudAnimationSpeed = config.animationSpeed;
        this.workingOpticsHudFrameAnimationStyle = config.frameAnimationStyle;
    }

    /**
     * The reloaded layout is copied so the live instance stays unchanged during editing.
     */
    private void reloadHudLayoutWorkingConfig() {
        this.workingHudLayoutConfig = HudLayoutConfig.copyOf(HudLayoutConfig.reload());
    }

    /**
     * Places the buttons of every tab in rows starting at overlayButtonY; tabs share the same
     * slots because only the selected tab's buttons are shown.
     */
    private void syncScrollableWidgetPositions() {
        if (this.overlayEnabledButton != null) {
            this.overlayEnabledButton.m_264152_(this.overlayButtonX, this.overlayButtonY);
        }
        if (this.ripperdocCinematicButton != null) {
            this.ripperdocCinematicButton.m_264152_(this.overlayButtonX, this.overlayButtonY);
        }
        // Rows are 26 pixels apart: a button height of 20 plus a gap of 6. The afterimage tab uses
        // all nine rows, from overlayButtonY to row8Y.
        int row1Y = this.overlayButtonY + BUTTON_HEIGHT + BUTTON_GAP;
        int row2Y = row1Y + BUTTON_HEIGHT + BUTTON_GAP;
        int row3Y = row2Y + BUTTON_HEIGHT + BUTTON_GAP;
        int row4Y = row3Y + BUTTON_HEIGHT + BUTTON_GAP;
        int row5Y = row4Y + BUTTON_HEIGHT + BUTTON_GAP;
        int row6Y = row5Y + BUTTON_HEIGHT + BUTTON_GAP;
        int row7Y = row6Y + BUTTON_HEIGHT + BUTTON_GAP;
        int row8Y = row7Y + BUTTON_HEIGHT + BUTTON_GAP;
        // Slot toggles start one row below the Sequence toggle and step by the same 26 pixels.
        int ripperdocSlotY = row1Y;
        for (ZaldeviaServerConfig.RipperdocTriggerSlot slot : RIPPERDOC_TRIGGER_SLOT_OPTIONS) {
            CycleButton<Boolean> button = this.ripperdocTriggerSlotButtons.get(slot);
            if (button != null) {
                button.m_264152_(this.overlayButtonX, ripperdocSlotY);
                ripperdocSlotY += BUTTON_HEIGHT + 6;
            }
        }
        if (this.afterimageMaxRenderedButton != null) {
            this.afterimageMaxRenderedButton.m_264152_(this.overlayButtonX, this.overlayButtonY);
        }
        if (this.afterimageMaxHistoryButton != null) {
            this.afterimageMaxHistoryButton.m_264152_(this.overlayButtonX, row1Y);
        }
        if (this.afterimageMinSampleButton != null) {
            this.afterimageMinSampleButton.m_264152_(this.overlayButtonX, row2Y);
        }
        if (this.afterimageFirstPersonButton != null) {
            this.afterimageFirstPersonButton.m_264152_(this.overlayButtonX, row3Y);
        }
        if (this.afterimageSpecialHeldItemRenderButton != null) {
            this.afterimageSpecialHeldItemRenderButton.m_264152_(this.overlayButtonX, row4Y);
        }
        if (this.afterimageSpecialHeldItemMaxVisibleButton != null) {
            this.afterimageSpecialHeldItemMaxVisibleButton.m_264152_(this.overlayButtonX, row5Y);
        }
        if (this.afterimageSpecialHeldItemVisibleOnlyButton != null) {
            this.afterimageSpecialHeldItemVisibleOnlyButton.m_264152_(this.overlayButtonX, row6Y);
        }
        if (this.afterimageSpecialHeldItemMaxDistanceButton != null) {
            this.afterimageSpecialHeldItemMaxDistanceButton.m_264152_(this.overlayButtonX, row7Y);
        }
        if (this.afterimageSpecialHeldItemMinAreaButton != null) {
            this.afterimageSpecialHeldItemMinAreaButton.m_264152_(this.overlayButtonX, row8Y);
        }
        if (this.gameplayNaturalRegenButton != null) {
            this.gameplayNaturalRegenButton.m_264152_(this.overlayButtonX, this.overlayButtonY);
        }
        if (this.opticsHudModeButton != null) {
            this.opticsHudModeButton.m_264152_(this.overlayButtonX, this.overlayButtonY);
        }
        if (this.opticsHudToggleStartButton != null) {
            this.opticsHudToggleStartButton.m_264152_(this.overlayButtonX, row1Y);
        }
        if (this.opticsHudAnimationSpeedButton != null) {
            this.opticsHudAnimationSpeedButton.m_264152_(this.overlayButtonX, row2Y);
        }
        if (this.opticsHudFrameAnimationStyleButton != null) {
            this.opticsHudFrameAnimationStyleButton.m_264152_(this.overlayButtonX, row3Y);
        }
        if (this.cyberHudStatusButton != null) {
            this.cyberHudStatusButton.m_264152_(this.overlayButtonX, this.overlayButtonY);
        }
        if (this.cyberHudTransitionButton != null) {
            this.cyberHudTransitionButton.m_264152_(this.overlayButtonX, row1Y);
        }
        if (this.cyberHudPopupsButton != null) {
            this.cyberHudPopupsButton.m_264152_(this.overlayButtonX, row2Y);
        }
        if (this.cyberHudOverlayButton != null) {
            this.cyberHudOverlayButton.m_264152_(this.overlayButtonX, row3Y);
        }
        if (this.cyberHudDebugButton != null) {
            this.cyberHudDebugButton.m_264152_(this.overlayButtonX, row4Y);
        }
    }

    /**
     * Moves the widgets first, then decides visibility and activity, because the visibility test
     * reads each widget's new position.
     */
    private void updateTabState() {
        syncScrollableWidgetPositions();

        for (Map.Entry<ConfigTab, Button> entry : this.tabButtons.entrySet()) {
            // Every tab button is active except the selected one.
            entry.getValue().f_93623_ = entry.getKey() != this.selectedTab;
        }

        updateScrollableWidget(this.overlayEnabledButton, ConfigTab.FACE_OVERLAY);
        updateScrollableWidget(this.ripperdocCinematicButton, ConfigTab.RIPPERDOC);
        for (CycleButton<Boolean> button : this.ripperdocTriggerSlotButtons.values()) {
            updateScrollableWidget(button, ConfigTab.RIPPERDOC);
        }
        updateScrollableWidget(this.afterimageMaxRenderedButton, ConfigTab.AFTERIMAGE_SERVER);
        updateScrollableWidget(this.afterimageMaxHistoryButton, ConfigTab.AFTERIMAGE_SERVER);
        updateScrollableWidget(this.afterimageMinSampleButton, ConfigTab.AFTERIMAGE_SERVER);
        updateScrollableWidget(this.afterimageFirstPersonButton, ConfigTab.AFTERIMAGE_SERVER);
        updateScrollableWidget(this.afterimageSpecialHeldItemRenderButton, ConfigTab.AFTERIMAGE_SERVER);
        updateScrollableWidget(this.afterimageSpecialHeldItemMaxVisibleButton, ConfigTab.AFTERIMAGE_SERVER);
        updateScrollableWidget(this.afterimageSpecialHeldItemVisibleOnlyButton, ConfigTab.AFTERIMAGE_SERVER);
        updateScrollableWidget(this.afterimageSpecialHeldItemMaxDistanceButton, ConfigTab.AFTERIMAGE_SERVER);
        updateScrollableWidget(this.afterimageSpecialHeldItemMinAreaButton, ConfigTab.AFTERIMAGE_SERVER);
        updateScrollableWidget(this.gameplayNaturalRegenButton, ConfigTab.GAMEPLAY);
        updateScrollableWidget(this.opticsHudModeButton, ConfigTab.OPTICS_HUD);
        updateScrollableWidget(this.opticsHudToggleStartButton, ConfigTab.OPTICS_HUD);
        updateScrollableWidget(this.opticsHudAnimationSpeedButton, ConfigTab.OPTICS_HUD);
        updateScrollableWidget(this.opticsHudFrameAnimationStyleButton, ConfigTab.OPTICS_HUD);
        updateScrollableWidget(this.cyberHudStatusButton, ConfigTab.CYBERPSYCHOSIS_HUD);
        updateScrollableWidget(this.cyberHudTransitionButton, ConfigTab.CYBERPSYCHOSIS_HUD);
        updateScrollableWidget(this.cyberHudPopupsButton, ConfigTab.CYBERPSYCHOSIS_HUD);
        updateScrollableWidget(this.cyberHudOverlayButton, ConfigTab.CYBERPSYCHOSIS_HUD);
        updateScrollableWidget(this.cyberHudDebugButton, ConfigTab.CYBERPSYCHOSIS_HUD);

        if (this.saveButton != null) {
            this.saveButton.f_93623_ = this.editable;
        }
        if (this.resetButton != null) {
            this.resetButton.f_93623_ = this.editable;
        }
    }

    /**
     * A widget is shown only for its own tab and only when it lies fully inside the content band;
     * it is active only when also editable.
     */
    private void updateScrollableWidget(@Nullable AbstractWidget widget, ConfigTab tab) {
        if (widget == null) {
            return;
        }

        // A button cut by the band edge is hidden completely. With contentTop 60, a button at y 50
        // is hidden even though half of it is in view.
        boolean visible = this.selectedTab == tab && isWidgetFullyInsideContent(widget);
        widget.f_93624_ = visible;
        widget.f_93623_ = this.editable && visible;
    }

    private boolean isWidgetFullyInsideContent(AbstractWidget widget) {
        int top = widget.m_252907_();
        int bottom = top + widget.m_93694_();
        return top >= this.contentTop && bottom <= this.contentBottom;
    }

    private Component resolveRipperdocStatusLine() {
        // When this client cannot edit the server config, the line shows the connected server's
        // value instead of the working one.
        boolean enabled = this.f_96541_ != null && this.f_96541_.f_91073_ != null && !isServerConfigEditable()
                ? ZaldeviaServerConfigClientState.isRipperdocCinematicEnabled()
                : this.workingRipperdocCinematicEnabled;
        // With a world loaded the source is "Hosted server" or "Connected server" depending on
        // edit rights; without one, "Local server".
        String source = this.f_96541_ != null && this.f_96541_.f_91073_ != null
                ? (isServerConfigEditable() ? "Hosted server" : "Connected server")
                : "Local server";
        return Component.m_237113_(source + ": " + (enabled ? "ENABLED" : "DISABLED"));
    }

    private Component resolveRipperdocTriggerLine() {
        Set<ZaldeviaServerConfig.RipperdocTriggerSlot> triggerSlots = this.f_96541_ != null && this.f_96541_.f_91073_ != null && !isServerConfigEditable()
                ? ZaldeviaServerConfigClientState.getRipperdocSequenceTriggerSlots()
                : this.workingRipperdocSequenceTriggerSlots;
        return Component.m_237113_("Trigger slots: " + labelForRipperdocTriggerSlots(triggerSlots));
    }

    /**
     * Picks a key for the allowed or blocked text from the connected value when read-only,
     * otherwise from the working value.
     */
    private Component resolveGameplayNaturalRegenLine() {
        boolean enabled = this.f_96541_ != null && this.f_96541_.f_91073_ != null && !isServerConfigEditable()
                ? ZaldeviaServerConfigClientState.isCyberwareNaturalRegenerationAllowed()
                : this.workingAllowCyberwareNaturalRegeneration;
        return Component.m_237115_(enabled
                ? "config.project_zaldevia.gameplay.natural_regen.allowed"
                : "config.project_zaldevia.gameplay.natural_regen.blocked");
    }

    private void setRipperdocTriggerSlotSelected(ZaldeviaServerConfig.RipperdocTriggerSlot slot, boolean selected) {
        // Rebuilds the working slot set with one slot added or removed, then stores a copy made by
        // copyTriggerSlots.
        if (slot == null) {
            return;
        }
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so an empty or null
        // set starts from noneOf instead.
        EnumSet<ZaldeviaServerConfig.RipperdocTriggerSlot> slots = this.workingRipperdocSequenceTriggerSlots == null || this.workingRipperdocSequenceTriggerSlots.isEmpty()
                ? EnumSet.noneOf(ZaldeviaServerConfig.RipperdocTriggerSlot.class)
                : EnumSet.copyOf(this.workingRipperdocSequenceTriggerSlots);
        if (selected) {
            slots.add(slot);
        } else {
            slots.remove(slot);
        }
        this.workingRipperdocSequenceTriggerSlots = ZaldeviaServerConfig.copyTriggerSlots(slots);
    }

    /**
     * Pushes the working slot set back into each toggle, used after a reset.
     */
    private void syncRipperdocTriggerSlotButtonValues() {
        for (Map.Entry<ZaldeviaServerConfig.RipperdocTriggerSlot, CycleButton<Boolean>> entry : this.ripperdocTriggerSlotButtons.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().m_168892_(this.workingRipperdocSequenceTriggerSlots.contains(entry.getKey()));
            }
        }
    }

    /**
     * Returns the option closest to the value, keeping the earliest entry on a tie: 30 with the
     * rendered list gives 28, not 32. With no options, the value is returned, at least 1.
     */
    private static int normalizeOption(int value, Integer[] options) {
        if (options == null || options.length == 0) {
            return Math.max(1, value);
        }
        int best = options[0];
        int bestDelta = Math.abs(value - best);
        for (int i = 1; i < options.length; i++) {
            int candidate = options[i];
            int delta = Math.abs(value - candidate);
            if (delta < bestDelta) {
                best = candidate;
                bestDelta = delta;
            }
        }
        return best;
    }

    /**
     * Nearest float option with the same tie rule: 0.12 with the sample list gives 0.1, since 0.02
     * is smaller than 0.03. With no options, the value is returned, at least 0.
     */
    private static float normalizeFloatOption(float value, Float[] options) {
        if (options == null || options.length == 0) {
            return Math.max(0.0F, value);
        }
        float best = options[0];
        float bestDelta = Math.abs(value - best);
        for (int i = 1; i < options.length; i++) {
            float candidate = options[i];
            float delta = Math.abs(value - candidate);
            if (delta < bestDelta) {
                best = candidate;
                bestDelta = delta;
            }
        }
        return best;
    }

    /**
     * Short display names for the slot toggles and the summary line.
     */
    private static Component labelForRipperdocTriggerSlot(ZaldeviaServerConfig.RipperdocTriggerSlot slot) {
        return switch (slot) {
            case OS -> Component.m_237113_("OS");
            case FRONTAL_CORTEX -> Component.m_237113_("Frontal Cortex");
            case FACE -> Component.m_237113_("Face");
            case ARMS -> Component.m_237113_("Arms");
            case HANDS -> Component.m_237113_("Hands");
            case SKELETON -> Component.m_237113_("Skeleton");
            case CIRCULATORY_SYSTEM -> Component.m_237113_("Circulatory");
            case NERVOUS_SYSTEM -> Component.m_237113_("Nervous System");
            case INTEGUMENTARY_SYSTEM -> Component.m_237113_("Integumentary");
            case LEGS -> Component.m_237113_("Legs");
            case SUPPRESSORS -> Component.m_237113_("Suppressors");
        };
    }

    /**
     * Returns "None" for an empty set, "All cyberware" when the set matches what
     * parseRipperdocTriggerSlots returns for "all_cyberware", and otherwise a comma list in enum
     * order, such as "OS, Face".
     */
    private static String labelForRipperdocTriggerSlots(Set<ZaldeviaServerConfig.RipperdocTriggerSlot> slots) {
        if (slots == null || slots.isEmpty()) {
            return "None";
        }
        if (slots.containsAll(ZaldeviaServerConfig.parseRipperdocTriggerSlots("all_cyberware"))
                && slots.size() == ZaldeviaServerConfig.parseRipperdocTriggerSlots("all_cyberware").size()) {
            return "All cyberware";
        }
        StringBuilder builder = new StringBuilder();
        for (ZaldeviaServerConfig.RipperdocTriggerSlot slot : RIPPERDOC_TRIGGER_SLOT_OPTIONS) {
            if (!slots.contains(slot)) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(labelForRipperdocTriggerSlot(slot).getString());
        }
        return builder.toString();
    }

    /**
     * Declaration order is the order of the tab buttons, and buildLayout loops over all constants
     * to size the description area.
     */
    private enum ConfigTab {
        FACE_OVERLAY(TAB_FACE_OVERLAY, OVERLAY_DESCRIPTION),
        RIPPERDOC(TAB_RIPPERDOC, RIPPERDOC_DESCRIPTION),
        AFTERIMAGE_SERVER(TAB_AFTERIMAGE, AFTERIMAGE_DESCRIPTION),
        GAMEPLAY(TAB_GAMEPLAY, GAMEPLAY_DESCRIPTION),
        OPTICS_HUD(TAB_OPTICS_HUD, OPTICS_HUD_DESCRIPTION),
        HUD_LAYOUT(TAB_HUD_LAYOUT, HUD_LAYOUT_DESCRIPTION),
        CYBERPSYCHOSIS_HUD(TAB_CYBERPSYCHOSIS, CYBERPSYCHOSIS_DESCRIPTION);

        private final Component title;
        private final Component description;

        ConfigTab(Component title, Component description) {
            this.title = title;
            this.description = description;
        }

        private Component title() {
            return this.title;
        }

        private Component description() {
            return this.description;
        }
    }

    /**
     * State of a face-grid drag; NONE means presses and drags do not paint.
     */
    private enum PaintMode {
        NONE,
        DRAW,
        ERASE
    }

    private Component labelForSpecialHeldItemRenderMode(AfterImageConfig.SpecialHeldItemRenderMode mode) {
        return switch (mode) {
            case PERFORMANCE -> Component.m_237113_("Performance");
            case HYBRID -> Component.m_237113_("Hybrid");
            case FIDELITY -> Component.m_237113_("Fidelity");
        };
    }

    /**
     * Whole metres, so 16.0F shows as "16m"; zero or below means no limit.
     */
    private Component labelForSpecialHeldItemDistance(float value) {
        if (value <= 0.0F) {
            return Component.m_237113_("No limit");
        }
        return Component.m_237113_(String.format(Locale.ROOT, "%.0fm", value));
    }

    /**
     * Two decimals, so 1.5F shows as "1.50m"; zero or below shows "off".
     */
    private Component labelForFirstPersonAfterimageDistance(float value) {
        if (value <= 0.0F) {
            return Component.m_237113_("off");
        }
        return Component.m_237113_(String.format(Locale.ROOT, "%.2fm", value));
    }

    /**
     * The fraction is shown as a percentage with three decimals: 0.0015F becomes 0.15, shown as
     * "0.150%".
     */
    private Component labelForSpecialHeldItemMinArea(float value) {
        if (value <= 0.0F) {
            return Component.m_237113_("No filter");
        }
        float percent = value * 100.0F;
        return Component.m_237113_(String.format(Locale.ROOT, "%.3f%%", percent));
    }

    private Component labelForOpticsHudActivationMode(OpticsHudConfig.ActivationMode mode) {
        return switch (mode) {
            case TOGGLE -> Component.m_237113_("Toggle");
            case HOLD -> Component.m_237113_("Hold");
            case OFF -> Component.m_237113_("Off");
        };
    }

    private Component labelForOpticsHudAnimationSpeed(OpticsHudConfig.AnimationSpeed speed) {
        return switch (speed) {
            case SLOW -> Component.m_237113_("Slow");
            case NORMAL -> Component.m_237113_("Normal");
            case FAST -> Component.m_237113_("Fast");
        };
    }

    private Component labelForOpticsHudFrameAnimationStyle(OpticsHudConfig.FrameAnimationStyle style) {
        return switch (style) {
            case DOWNWARD -> Component.m_237113_("Close downward");
            case UPWARD -> Component.m_237113_("Close upward");
            case CENTER -> Component.m_237113_("Close to center");
        };
    }

    /**
     * Editor box of one HUD element in screen pixels, shared by drawing and hit-testing so both
     * use the same rectangle.
     */
    private record HudLayoutEditorBounds(int x, int y, int width, int height) {
    }
}
