// Stand-in for the host's net.minecraft.client.Minecraft, not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.UUID;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public final File f_91069_;
    public final Options f_91066_;
    public final Font f_91062_ = new Font();
    public final Font font = f_91062_;
    public final Gui f_91065_ = new Gui(this);
    public final LevelRenderer f_91060_ = new LevelRenderer();
    public LocalPlayer f_91074_, player;
    public ClientLevel f_91073_, level;
    public Screen f_91080_;
    public HitResult f_91077_;
    private ClientPacketListener connection;
    private boolean paused;
    private float frameTime;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
    /**
     * The user is fixed as an offline player named Player until standinSetUser replaces it,
     * whereas the host takes the user from its launch arguments.
     */
    private User user = new User("Player", UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    /**
     * The size is fixed at 854 by 480, whereas the host sizes the main target to the window.
     */
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, false);

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        this.f_91066_ = new Options(this, gameDirectory);
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }
    public static Minecraft getInstance() { return instance; }
    public static boolean m_91085_() { return false; }
    public static boolean m_91405_() { return true; }

    /** The stand-in's way in for the launcher: the client's level and player, both names kept in step. */
    public void standinSetLevelAndPlayer(ClientLevel level, LocalPlayer player, ClientPacketListener connection) {
        this.f_91073_ = this.level = level;
        this.f_91074_ = this.player = player;
        this.connection = connection;
    }

    /**
     * A null screen stays null here, and opening a screen leaves keys held. The host shows the
     * title screen when there is no level and releases every key mapping when a screen opens.
     */
    public void m_91152_(Screen screen) {
        Screen old = this.f_91080_;
        if (old != null && old != screen) old.m_7861_();
        this.f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    public Window m_91268_() { return window; }
    public boolean m_91104_() { return paused; }
    public void standinSetPaused(boolean paused) { this.paused = paused; }
    public float m_91296_() { return frameTime; }
    public void standinSetFrameTime(float partialTick) { this.frameTime = partialTick; }
    public ClientPacketListener m_91403_() { return connection; }
    public TextureManager m_91097_() { return textureManager; }
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public MobEffectTextureManager m_91306_() { return mobEffectTextures; }
    public User m_91094_() { return user; }
    public void standinSetUser(User user) { this.user = user; }
    public SkinManager m_91109_() { return skinManager; }
    public ResourceManager m_91098_() { return resourceManager; }
    public boolean m_91091_() { return true; }
    public RenderTarget m_91385_() { return mainRenderTarget; }
}
