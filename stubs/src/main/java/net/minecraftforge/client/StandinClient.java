// Stand-in for the host's client start-up (Minecraft's main loop and Forge's client hooks), not the real classes.
package net.minecraftforge.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterRecipeBookCategoriesEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkHooks;
import org.joml.Matrix4f;

/**
 * The client half of the single-player game, called by the launcher: builds the Minecraft singleton and
 * fires the client events, mirrors the server player as the LocalPlayer, opens menu screens, runs client
 * commands and the client verbs (keys, scroll, screens and their buttons, a rendered frame).
 */
public final class StandinClient {
    private static Minecraft mc;
    private static ServerPlayer serverPlayer;
    private static CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private static int renderTick;
    private static int carriedSlot;
    private static final RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
    private static final EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
    private static final RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
    private static final RegisterRecipeBookCategoriesEvent recipeBook = new RegisterRecipeBookCategoriesEvent();

    private StandinClient() { }

    public static void setup(IEventBus modBus) {
        mc = new Minecraft(FMLPaths.GAMEDIR.get().toFile());
        modBus.post(keys);
        modBus.post(renderers);
        modBus.post(new EntityRenderersEvent.AddLayers(mc.m_91290_()));
        modBus.post(reload);
        MultiPackResourceManager assets = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
        // Each listener runs once, right away, over the client resources; the game reruns them on
        // every resource reload, splitting prepare and apply across threads.
        for (PreparableReloadListener listener : reload.listeners) PreparableReloadListener.reloadNow(listener, assets);
        modBus.post(recipeBook);
        NetworkHooks.clientOpen = StandinClient::openMenu;
        LocalPlayer.standinServerClose = () -> {
            if (serverPlayer != null && serverPlayer.f_36096_ != serverPlayer.f_36095_) serverPlayer.m_6915_();
        };
    }

    public static Minecraft minecraft() { return mc; }

    public static void login(ServerPlayer player) {
        serverPlayer = player;
        mc.standinSetUser(new User(player.m_36316_().getName(), player.m_20148_()));
        ClientLevel level = new ClientLevel(player.m_9236_().m_46472_(), player.m_9236_());
        LocalPlayer local = new LocalPlayer(mc, level, player.m_36316_());
        local.m_20234_(player.m_19879_());
        level.standinAddPlayer(local);
        mc.standinSetLevelAndPlayer(level, local, new ClientPacketListener(player.f_8906_ == null ? null : player.f_8906_.f_9742_));
        carriedSlot = -1;
        follow();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(local));
        // A fresh dispatcher is filled once per login; Forge refills it each time the server sends
        // its command tree.
        clientCommands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    public static void logout() {
        LocalPlayer local = mc.f_91074_;
        mc.m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(local));
        mc.standinSetLevelAndPlayer(null, null, null);
        serverPlayer = null;
    }

    /** The client state that the integrated server's packets would bring: level, position, rotation, health, age. */
    private static void follow() {
        LocalPlayer local = mc.f_91074_;
        if (local == null || serverPlayer == null) return;
        // A new client level and player come only when the server player's level changes; in the
        // game a respawn in the same dimension also brings a fresh LocalPlayer.
        if (serverPlayer.m_9236_() != mc.f_91073_.standinServerLevel()) {
            ClientLevel level = new ClientLevel(serverPlayer.m_9236_().m_46472_(), serverPlayer.m_9236_());
            LocalPlayer moved = new LocalPlayer(mc, level, serverPlayer.m_36316_());
            moved.m_20234_(serverPlayer.m_19879_());
            level.standinAddPlayer(moved);
            mc.standinSetLevelAndPlayer(level, moved, mc.m_91403_());
            local = moved;
            carriedSlot = -1;
        }
        local.m_20234_(serverPlayer.m_19879_());
        local.m_6034_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_());
        local.f_19854_ = serverPlayer.f_19854_; local.f_19855_ = serverPlayer.f_19855_; local.f_19856_ = serverPlayer.f_19856_;
        local.m_146922_(serverPlayer.m_146908_());
        local.m_146926_(serverPlayer.m_146909_());
        local.m_5616_(serverPlayer.m_6080_());
        local.m_21153_(serverPlayer.m_21223_());
        local.f_19797_ = serverPlayer.f_19797_;
        if (serverPlayer.m_150109_().f_35977_ != carriedSlot) local.m_150109_().f_35977_ = carriedSlot = serverPlayer.m_150109_().f_35977_;
        syncMenu(local.f_36095_, serverPlayer.f_36095_);
        if (local.f_36096_ != local.f_36095_ && local.f_36096_.f_38840_ == serverPlayer.f_36096_.f_38840_) syncMenu(local.f_36096_, serverPlayer.f_36096_);
        if (mc.f_91080_ instanceof AbstractContainerScreen<?> && serverPlayer.f_36096_ == serverPlayer.f_36095_) {
            local.f_36096_ = local.f_36095_;
            mc.m_91152_(null);
        }
    }

    /** What the container content and data packets do: every slot that differs takes the server's stack, the carried stack and data slots too. */
    private static void syncMenu(AbstractContainerMenu client, AbstractContainerMenu server) {
        if (client == server) return;
        int n = Math.min(client.f_38839_.size(), server.f_38839_.size());
        for (int i = 0; i < n; i++) {
            ItemStack theirs = server.m_38853_(i).m_7993_();
            if (!ItemStack.m_41728_(client.m_38853_(i).m_7993_(), theirs)) client.m_182410_(i, theirs.m_41777_());
        }
        if (!ItemStack.m_41728_(client.m_142621_(), server.m_142621_())) client.m_142503_(server.m_142621_().m_41777_());
        int[] ours = client.standinData(), theirs = server.standinData();
        for (int i = 0; i < Math.min(ours.length, theirs.length); i++) if (ours[i] != theirs[i]) client.m_7511_(i, theirs[i]);
    }

    public static void tick() {
        if (mc == null) return;
        if (serverPlayer != null && currentServerPlayer() != serverPlayer && currentServerPlayer() != null) serverPlayer = currentServerPlayer();
        follow();
        pick(1.0F);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        // handleKeybinds: a clicked hotbar key selects its slot
        for (int i = 0; i < 9; i++) if (mc.f_91066_.f_92056_[i].m_90859_() && mc.f_91074_ != null) mc.f_91074_.m_150109_().f_35977_ = i;
        if (mc.f_91074_ != null) {
            // The game posts these around the player's own tick inside the level tick; here
            // nothing runs between START and END.
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, mc.f_91074_));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, mc.f_91074_));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // the game mode's carried item packet: a slot the client selected reaches the server
        if (mc.f_91074_ != null && serverPlayer != null && mc.f_91074_.m_150109_().f_35977_ != carriedSlot) {
            serverPlayer.m_150109_().f_35977_ = carriedSlot = mc.f_91074_.m_150109_().f_35977_;
        }
    }

    /** The game renderer's pick: the block within the player's reach along its view, or a living entity on that line within 3 blocks and nearer. */
    private static void pick(float partialTick) {
        LocalPlayer p = mc.f_91074_;
        mc.f_91077_ = null;
        if (p == null || mc.f_91073_ == null) return;
        // Reach is fixed at 4.5 blocks; in the game creative's far pick range reaches 6 blocks for
        // both blocks and entities.
        double reach = 4.5D;
        Vec3 eye = p.m_20299_(partialTick), view = p.m_20252_(partialTick), end = eye.m_82549_(view.m_82490_(reach));
        HitResult hit = mc.f_91073_.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        double blockDistSqr = hit.m_6662_() == HitResult.Type.MISS ? reach * reach : eye.m_82557_(hit.m_82450_());
        AABB box = p.m_20191_().m_82369_(view.m_82490_(reach)).m_82377_(1.0D, 1.0D, 1.0D);
        // Only living entities that pass the filter count; the game takes any pickable entity that
        // is not a spectator, such as a boat or item frame.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(p, eye, end, box, e -> e instanceof LivingEntity && e.m_6084_() && !e.m_5833_(), blockDistSqr);
        if (entityHit != null) {
            Vec3 at = entityHit.m_82450_();
            hit = eye.m_82557_(at) > 9.0D ? BlockHitResult.m_82426_(at, Direction.m_122372_(view.f_82479_, view.f_82480_, view.f_82481_), BlockPos.m_274446_(at)) : entityHit;
        }
        mc.f_91077_ = hit;
    }

    /** The client side of a right click with the held item (MultiPlayerGameMode.useItem), before its packet reaches the server. */
    public static void useItem() {
        follow();
        LocalPlayer local = mc.f_91074_;
        if (local == null) return;
        net.minecraft.world.InteractionHand hand = net.minecraft.world.InteractionHand.MAIN_HAND;
        // Unlike the game, neither spectator mode nor an item cooldown stops the use before this
        // event.
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerInteractEvent.RightClickItem(local, hand))) return;
        var holder = local.m_21120_(hand).m_41682_(mc.f_91073_, local, hand);
        // The hand always takes the returned stack; the game replaces it only when use returned a
        // different stack.
        local.m_21008_(hand, holder.m_19095_());
        System.out.println("[client] useitem: " + holder.m_19089_());
    }

    private static ServerPlayer currentServerPlayer() {
        net.minecraftforge.standin.Launcher l = net.minecraftforge.standin.Launcher.current();
        return l == null ? null : l.player();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void openMenu(AbstractContainerMenu serverMenu, net.minecraft.network.FriendlyByteBuf data) {
        LocalPlayer local = mc.f_91074_;
        if (local == null || serverMenu == null) return;
        MenuType type = serverMenu.m_6772_();
        AbstractContainerMenu menu;
        try {
            menu = type.create(serverMenu.f_38840_, local.m_150109_(), data);
        } catch (RuntimeException e) {
            System.out.println("[client] client menu could not be built from its data (" + e + "), showing the server's");
            menu = serverMenu;
        }
        local.f_36096_ = menu;
        syncMenu(menu, serverMenu);
        // The title is always empty; the game shows the title the server sent with the menu.
        Screen screen = MenuScreens.standinOpen(type, menu, local.m_150109_(), Component.m_237119_());
        System.out.println("[client] screen " + (screen == null ? "none for " + type : screen.getClass().getSimpleName()));
    }

    /** As Forge's ClientCommandHandler: the client's dispatcher runs the line; an unknown command or argument is left to the server (null). */
    public static Integer runClientCommand(String command) {
        if (mc == null || mc.f_91074_ == null || serverPlayer == null) return null;
        ParseResults<CommandSourceStack> parse = clientCommands.parse(command, clientSource());
        try {
            return clientCommands.execute(parse);
        } catch (CommandSyntaxException e) {
            if (e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                    || e.getType() == CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument()) return null;
            mc.f_91074_.m_213846_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                mc.f_91074_.m_213846_(Component.m_237113_((at > 10 ? "..." : "") + e.getInput().substring(Math.max(0, at - 10)) + "<--[HERE]"));
            }
            return 0;
        }
    }

    private static CommandSourceStack clientSource() {
        LocalPlayer local = mc.f_91074_;
        CommandSource chat = new CommandSource() {
            public void m_213846_(Component message) { local.m_213846_(message); }
            public boolean m_6999_() { return true; }
            public boolean m_7028_() { return true; }
            public boolean m_6102_() { return true; }
        };
        // Permission level is fixed at 4; Forge's client command source takes the player's own
        // permission level.
        return new CommandSourceStack(chat, local.m_20182_(), new Vec2(local.m_146909_(), local.m_146908_()), (ServerLevel) serverPlayer.m_9236_(),
                4, local.m_6302_(), local.m_7755_(), serverPlayer.f_8924_, local);
    }

    /**
     * Client verbs: {@code key <name|letter|code> [tap|down|up]}, {@code scroll <delta>}, {@code screen},
     * {@code button <label>}, {@code type <text>}, {@code keyscreen <code>}, {@code closescreen},
     * {@code configscreen}, {@code mouse <x> <y> [button]}, {@code drag <x0> <y0> <x1> <y1> [button]}, {@code modifiers [shift] [ctrl]}, {@code frame}, {@code tooltip [slot]}, {@code registered}. Returns false for a line that is not a client verb.
     */
    public static boolean verb(String line) {
        if (mc == null) return false;
        String[] w = line.strip().split("\\s+");
        String rest = line.strip().length() > w[0].length() ? line.strip().substring(w[0].length()).strip() : "";
        switch (w[0]) {
            case "key" -> key(w[1], w.length > 2 ? w[2] : "tap");
            case "scroll" -> {
                double delta = Double.parseDouble(w[1]);
                Screen s = mc.f_91080_;
                // A screen is scrolled at its centre, where the game passes the cursor position.
                boolean taken = s != null ? s.m_6050_(s.f_96543_ / 2.0, s.f_96544_ / 2.0, delta)
                        : MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta, false, false, false, 0, 0));
                if (s == null && !taken && delta != 0 && mc.f_91074_ != null) {
                    var inv = mc.f_91074_.m_150109_(); // Inventory.swapPaint
                    inv.f_35977_ = Math.floorMod(inv.f_35977_ - (int) Math.signum(delta), 9);
                }
                System.out.println("[client] scroll " + w[1] + (taken ? " (taken)" : "") + (mc.f_91074_ == null ? "" : ", hotbar slot " + mc.f_91074_.m_150109_().f_35977_));
            }
            case "screen" -> printScreen();
            case "button" -> {
                Screen s = mc.f_91080_;
                boolean done = s != null && s.standinClick(rest);
                System.out.println("[client] button '" + rest + "': " + (done ? "clicked" : "not found"));
                if (done) printScreen();
            }
            case "type" -> {
                Screen s = mc.f_91080_;
                if (s != null) for (char c : rest.toCharArray()) s.m_5534_(c, 0);
                System.out.println("[client] typed '" + rest + "'");
            }
            case "keyscreen" -> {
                boolean done = mc.f_91080_ != null && mc.f_91080_.m_7933_(Integer.parseInt(w[1]), 0, w.length > 2 ? Integer.parseInt(w[2]) : 0);
                System.out.println("[client] key " + w[1] + " on screen: " + done);
            }
            case "closescreen" -> {
                if (mc.f_91080_ != null) mc.f_91080_.m_7379_();
                System.out.println("[client] screen closed");
            }
            case "configscreen" -> {
                ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class);
                if (factory == null) System.out.println("[client] no config screen");
                else {
                    // The parent is null here; the game passes the mods list screen the config was
                    // opened from.
                    mc.m_91152_(factory.screenFunction().apply(mc, null));
                    printScreen();
                }
            }
            case "mouse" -> {
                double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]);
                int button = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                Screen s = mc.f_91080_;
                // The game wraps press and release in Forge's screen mouse events and sends them
                // apart; here none are posted and release follows press at once.
                boolean done = s != null && s.m_6375_(x, y, button);
                if (s != null) s.m_6348_(x, y, button);
                System.out.println("[client] mouse " + x + " " + y + " button " + button + ": " + (done ? "handled" : "not handled"));
            }
            case "drag" -> {
                double x0 = Double.parseDouble(w[1]), y0 = Double.parseDouble(w[2]), x1 = Double.parseDouble(w[3]), y1 = Double.parseDouble(w[4]);
                int button = w.length > 5 ? Integer.parseInt(w[5]) : 0;
                Screen s = mc.f_91080_;
                if (s != null) {
                    s.m_6375_(x0, y0, button);
                    int steps = 8;
                    for (int i = 1; i <= steps; i++) {
                        double xa = x0 + (x1 - x0) * (i - 1) / steps, ya = y0 + (y1 - y0) * (i - 1) / steps;
                        double xb = x0 + (x1 - x0) * i / steps, yb = y0 + (y1 - y0) * i / steps;
                        s.m_7979_(xb, yb, button, xb - xa, yb - ya);
                    }
                    s.m_6348_(x1, y1, button);
                }
                System.out.println("[client] drag " + x0 + " " + y0 + " -> " + x1 + " " + y1);
            }
            case "modifiers" -> {
                Screen.standinSetModifiers(rest.contains("shift"), rest.contains("ctrl"));
                System.out.println("[client] modifiers " + (rest.isEmpty() ? "none" : rest));
            }
            case "frame" -> frame(w.length > 1 ? Float.parseFloat(w[1]) : 0.0F);
            case "registered" -> {
                // what the client setup events received
                System.out.println("[client] block entity renderers: " + renderers.blockEntityRenderers.keySet().stream().map(t -> String.valueOf(net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(t))).toList());
                mc.m_91290_().playerRenderers.forEach((skin, r) -> System.out.println("[client] player layers (" + skin + "): "
                        + ((net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?>) r).standinLayers().stream().map(l -> l.getClass().getSimpleName()).toList()));
                System.out.println("[client] mob layers: " + mc.m_91290_().renderers.entrySet().stream().filter(e -> e.getValue() instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?>)
                        .map(e -> e.getKey() + "=" + ((net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?>) e.getValue()).standinLayers().stream().map(l -> l.getClass().getSimpleName()).toList()).sorted().toList());
                System.out.println("[client] key mappings: " + keys.registered.stream().map(k -> k.m_90860_() + " (" + k.m_90863_().getString() + ")").toList());
                System.out.println("[client] reload listeners: " + reload.listeners.stream().map(l -> l.getClass().getSimpleName()).toList());
                System.out.println("[client] recipe book finders: " + recipeBook.finders.keySet());
                System.out.println("[client] menu screens: " + MenuScreens.standinRegistered().stream().map(t -> String.valueOf(net.minecraftforge.registries.ForgeRegistries.MENU_TYPES.getKey(t))).toList());
                System.out.println("[client] config screen: " + (ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class) != null));
            }
            case "tooltip" -> {
                // what hovering a stack shows: the held one, or inventory slot N
                ItemStack stack = w.length > 1 ? mc.f_91074_.m_150109_().m_8020_(Integer.parseInt(w[1])) : mc.f_91074_.m_21205_();
                System.out.println("[client] tooltip: " + String.join(" | ", stack.m_41651_(mc.f_91074_, net.minecraft.world.item.TooltipFlag.f_256752_).stream().map(Component::getString).toList()));
            }
            default -> { return false; }
        }
        return true;
    }

    private static void key(String name, String how) {
        KeyMapping mapping = null;
        for (KeyMapping k : mc.f_91066_.keyMappings) if (k.m_90860_().equals(name)) mapping = k;
        // A single letter or digit is its key, whose GLFW code is the character's.
        InputConstants.Key key = mapping != null ? mapping.getKey()
                : InputConstants.Type.KEYSYM.m_84895_(name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name));
        int code = key.m_84873_();
        boolean mouse = key.m_84868_() == InputConstants.Type.MOUSE;
        Screen screen = mc.f_91080_;
        if (!how.equals("up") && !(mouse && MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(code, 1, 0)))) {
            // With a screen open, a mouse key reaches neither the screen nor the mappings here;
            // the game passes the click to the screen.
            if (screen != null && !mouse) screen.m_7933_(code, 0, 0);
            else if (screen == null) {
                KeyMapping.m_90835_(key, true);
                KeyMapping.m_90837_(key);
            }
            MinecraftForge.EVENT_BUS.post(mouse ? new InputEvent.MouseButton.Post(code, 1, 0) : new InputEvent.Key(code, 0, 1, 0));
        }
        if (!how.equals("down") && !(mouse && MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(code, 0, 0)))) {
            // No screen key-release handler is called, though the game calls one when a screen is
            // open.
            KeyMapping.m_90835_(key, false);
            MinecraftForge.EVENT_BUS.post(mouse ? new InputEvent.MouseButton.Post(code, 0, 0) : new InputEvent.Key(code, 0, 0, 0));
        }
        System.out.println("[client] key " + name + " " + how);
    }

    private static void printScreen() {
        Screen s = mc.f_91080_;
        if (s == null) {
            System.out.println("[client] no screen");
            return;
        }
        StringBuilder b = new StringBuilder("[client] screen " + s.getClass().getSimpleName() + ":");
        for (GuiEventListener child : s.m_6702_()) {
            if (child instanceof AbstractWidget widget && widget.f_93624_ && widget.m_6035_() != null) {
                b.append(" [").append(widget.m_6035_().getString()).append(widget.f_93623_ ? "" : " (inactive)").append(']');
            }
        }
        System.out.println(b);
    }

    /** One frame: the level's entities through their renderers and layers, the world stage events, the HUD events and the current screen, drawn into the no-op graphics; the text each draws is printed. */
    private static void frame(float partialTick) {
        mc.standinSetFrameTime(partialTick);
        // Like the game's frame, the packets that arrived are handled first.
        follow();
        pick(partialTick);
        GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
        Camera camera = new Camera();
        if (mc.f_91074_ != null) camera.standinSetup(mc.f_91074_, mc.f_91074_.m_20182_().m_82520_(0, mc.f_91074_.m_20192_(), 0), mc.f_91074_.m_146908_(), mc.f_91074_.m_146909_());
        // This counts frames; the game passes the level renderer's tick count, which advances once
        // per game tick.
        renderTick++;
        float fov = 1.0F;
        if (mc.f_91074_ != null) {
            // The modifier starts at 1.0; the game first folds in flying, movement speed and a
            // drawn bow before posting this event.
            ComputeFovModifierEvent fovEvent = new ComputeFovModifierEvent(mc.f_91074_, 1.0F);
            MinecraftForge.EVENT_BUS.post(fovEvent);
            fov = fovEvent.getNewFovModifier();
        }
        if (mc.f_91073_ != null) {
            PoseStack pose = new PoseStack();
            // Every entity is drawn at the origin of one pose with its current yaw; the game culls
            // by frustum, offsets from the camera and interpolates yaw.
            for (Entity e : mc.f_91073_.standinEntities()) {
                mc.m_91290_().m_114382_(e).m_7392_(e, e.m_146908_(), partialTick, pose, mc.m_91269_().m_110104_(), mc.m_91290_().m_114394_(e, partialTick));
            }
        }
        // Only these six stages are posted, all after every entity is drawn; the game posts more,
        // such as the cutout and block-entity stages, between its own drawing.
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_SKY, RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_PARTICLES, RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, mc.f_91060_, new PoseStack(), new Matrix4f(), renderTick, partialTick, camera, new Frustum()));
        }
        graphics.standinTexts = new java.util.ArrayList<>();
        if (!MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(mc.m_91268_(), graphics, partialTick))) {
            // Only vanilla overlays are walked and none draws between its Pre and Post; the game's
            // gui also renders overlays that mods register.
            for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
                if (!MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(mc.m_91268_(), graphics, partialTick, overlay.type()))) {
                    MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(mc.m_91268_(), graphics, partialTick, overlay.type()));
                }
            }
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(mc.m_91268_(), graphics, partialTick));
        }
        if (!graphics.standinTexts.isEmpty()) System.out.println("[client] hud text: " + String.join(" | ", graphics.standinTexts));
        Screen s = mc.f_91080_;
        graphics.standinTexts = new java.util.ArrayList<>();
        if (s != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(s, graphics, 0, 0, partialTick))) {
            // The screen is drawn with the mouse at 0, 0; the game passes the cursor position.
            s.m_88315_(graphics, 0, 0, partialTick);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, graphics, 0, 0, partialTick));
        }
        if (!graphics.standinTexts.isEmpty()) System.out.println("[client] screen text: " + String.join(" | ", graphics.standinTexts));
        HitResult hit = mc.f_91077_;
        String target = hit instanceof EntityHitResult e ? ", target " + e.m_82443_().m_6095_() + " " + e.m_82443_().m_19879_()
                : hit instanceof BlockHitResult b && hit.m_6662_() != HitResult.Type.MISS ? ", target block " + b.m_82425_().m_123341_() + " " + b.m_82425_().m_123342_() + " " + b.m_82425_().m_123343_() + " " + b.m_82434_() : "";
        System.out.println("[client] frame " + renderTick + " drawn" + (s == null ? "" : " with " + s.getClass().getSimpleName()) + ", fov modifier " + fov + target);
    }
}
