// Stand-in for the host's start (FML, the server and one player), not the real loader.
package net.minecraftforge.standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.zaldevia.ZaldeviaConstants;
import com.zaldevia.cyberpsychosis.BloodPumpChargeRuntime;
import com.zaldevia.cyberware.CyberwareScriptBridge;
import com.zaldevia.network.CyberpunkNetwork;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerManager;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

// Does the host's part of a run and no more: loads the mod as FML does, starts a server with two
// levels, logs one player in and then reads lines (commands and a few verbs) from stdin. Tests use
// the same through start, runLine, player() and server().
public final class Launcher {
    private static final String CLIENT_HOOK = "net.minecraftforge.client.StandinClient";
    private static final Vec3 SPAWN = new Vec3(0.5, 64.0, 0.5);
    private static final Tee TEE = new Tee(System.out);
    private static Dist loadedDist;
    private static Launcher current;

    public final boolean client;
    public final String playerName;
    public final boolean op;
    private final Map<UUID, CompoundTag> savedPlayers = new HashMap<>();
    private final Map<UUID, ResourceKey<Level>> savedDims = new HashMap<>();
    private MinecraftServer server;
    private ServerPlayer player;
    private boolean stopped;
    public Throwable lastError;

    private Launcher(boolean client, String playerName, boolean op) {
        this.client = client;
        this.playerName = playerName;
        this.op = op;
    }

    public static void main(String[] args) throws IOException {
        Launcher launcher = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !launcher.stopped && (line = in.readLine()) != null; ) {
            launcher.runLine(line);
        }
        launcher.stop();
    }

    // Loads the mod (once per JVM), starts a fresh server and logs the player in. Stops the previous run.
    public static synchronized Launcher start(String... args) {
        List<String> a = Arrays.asList(args);
        boolean client = a.contains("--client");
        int i = a.indexOf("--player");
        String name = i >= 0 && i + 1 < a.size() ? a.get(i + 1) : "Dev";
        int g = a.indexOf("--gamedir");
        if (g >= 0 && g + 1 < a.size()) FMLPaths.setGameDir(Paths.get(a.get(g + 1)));
        // Restarting in the same JVM keeps the mod, its registries and static state from the
        // earlier run, since loadMod runs only once and only for the first dist, where a real
        // restart starts a fresh game.
        if (current != null) current.stop();
        if (!(System.out instanceof TeePrint)) System.setOut(new TeePrint(TEE));
        Dist dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        if (loadedDist != null && loadedDist != dist) throw new IllegalStateException("The mod is already loaded for " + loadedDist);
        FMLEnvironment.dist = dist;
        Launcher launcher = new Launcher(client, name, !a.contains("--no-op"));
        current = launcher;
        if (loadedDist == null) {
            loadMod();
            loadedDist = dist;
        }
        launcher.startServer();
        launcher.login();
        return launcher;
    }

    public static Launcher current() { return current; }

    public ServerPlayer player() { return player; }

    public MinecraftServer server() { return server; }

    // ---------------------------------------------------------------- mod loading

    private static void loadMod() {
        Map<String, Scanned> classes = scan();
        // Takes the first @Mod class in name order (the TreeMap sorts by class name), so only one
        // mod is loaded, unlike FML, which constructs every mod found.
        Scanned mod = classes.values().stream().filter(s -> s.modId != null).findFirst()
                .orElseThrow(() -> new IllegalStateException("No @Mod class found on " + codeSources()));
        ModLoadingContext.get().setActiveNamespace(mod.modId);
        callStatic("net.threetag.palladium.Palladium", "init", new Class<?>[0]);
        construct(mod.name);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        int subscribers = 0;
        for (Scanned s : classes.values()) {
            if (!s.subscriber || !(s.subModId.isEmpty() || s.subModId.equals(mod.modId))) continue;
            if (!s.dists.isEmpty() && !s.dists.contains(FMLEnvironment.dist.name())) continue;
            Class<?> cls = load(s.name);
            (s.modBus ? modBus : MinecraftForge.EVENT_BUS).register(cls);
            subscribers++;
        }
        // Fires RegisterEvent only for the eight registries ForgeRegistries.all() lists, one after
        // another, whereas Forge fires it for every registry; entries a mod adds to any other
        // registry are never registered here.
        for (IForgeRegistry<?> registry : ForgeRegistries.all()) {
            RegisterEvent event = new RegisterEvent(registry);
            modBus.post(event);
            // Marking the registry fired after its listeners ran is what lets a DeferredRegister
            // put on the bus later still add its entries at once, which Forge does not do.
            event.markFired();
        }
        // The setup events are posted in turn on the calling thread, whereas FML dispatches common
        // and side setup to mods in parallel.
        modBus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
            callStatic(CLIENT_HOOK, "setup", new Class<?>[] {IEventBus.class}, modBus);
        } else {
            modBus.post(new FMLDedicatedServerSetupEvent());
        }
        modBus.post(new FMLLoadCompleteEvent());
        System.out.println("[launcher] loaded " + mod.modId + " (" + mod.name + ") for " + FMLEnvironment.dist + ", " + subscribers + " event subscriber classes");
    }

    private static void construct(String name) {
        try {
            load(name).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + name, e.getCause() != null ? e.getCause() : e);
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, Launcher.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object callStatic(String cls, String method, Class<?>[] types, Object... args) {
        Class<?> c;
        try {
            c = Class.forName(cls, true, Launcher.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            return c.getMethod(method, types).invoke(null, args);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // What FML's scan data holds for one class: @Mod, @Mod.EventBusSubscriber, @GameTestHolder.
    private static final class Scanned {
        String name;
        String modId;
        boolean subscriber;
        String subModId = "";
        boolean modBus;
        final Set<String> dists = new LinkedHashSet<>();
        boolean gameTests;
    }

    private static Set<Path> codeSources() {
        Set<Path> roots = new LinkedHashSet<>();
        try {
            roots.add(Paths.get(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
            // fall back on the class path
        }
        for (String e : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            if (!e.isEmpty() && Files.isDirectory(Paths.get(e))) roots.add(Paths.get(e));
        }
        return roots;
    }

    private static Map<String, Scanned> scan() {
        Map<String, Scanned> out = new TreeMap<>();
        for (Path root : codeSources()) {
            try {
                if (Files.isDirectory(root)) {
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                            try (InputStream in = Files.newInputStream(f)) {
                                scanClass(in, out);
                            }
                        }
                    }
                } else if (root.toString().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (var e : (Iterable<java.util.jar.JarEntry>) jar.stream().filter(x -> x.getName().endsWith(".class"))::iterator) {
                            try (InputStream in = jar.getInputStream(e)) {
                                scanClass(in, out);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot scan " + root, e);
            }
        }
        return out;
    }

    private static void scanClass(InputStream in, Map<String, Scanned> out) throws IOException {
        Scanned s = new Scanned();
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                s.name = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                switch (desc) {
                    case "Lnet/minecraftforge/fml/common/Mod;":
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                if ("value".equals(name)) s.modId = (String) value;
                            }
                        };
                    case "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;":
                        s.subscriber = true;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String name, Object value) {
                                if ("modid".equals(name)) s.subModId = (String) value;
                            }

                            @Override
                            public void visitEnum(String name, String descriptor, String value) {
                                if ("bus".equals(name)) s.modBus = "MOD".equals(value);
                            }

                            @Override
                            public AnnotationVisitor visitArray(String name) {
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visitEnum(String n, String descriptor, String value) {
                                        s.dists.add(value);
                                    }
                                };
                            }
                        };
                    case "Lnet/minecraftforge/gametest/GameTestHolder;":
                        s.gameTests = true;
                        return null;
                    default:
                        return null;
                }
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (s.modId != null || s.subscriber || s.gameTests) out.put(s.name, s);
    }

    // ---------------------------------------------------------------- server

    private void startServer() {
        // The host bootstraps its vanilla blocks and sounds before any world exists, so `place minecraft:stone` finds them.
        net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        net.minecraft.sounds.SoundEvents.f_12001_.m_11660_();
        server = new MinecraftServer();
        ServerLifecycleHooks.handleServerAboutToStart(server);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        server.standinReload(reload.getListeners());
        ServerLifecycleHooks.handleServerStarting(server);
        ServerLifecycleHooks.handleServerStarted(server);
        runLoadFunctions();
    }

    // Runs the functions the data tags as minecraft:load, each line as a server command.
    private void runLoadFunctions() {
        // Like the host's function runner: permission 2, output suppressed.
        CommandSourceStack functionSource = server.m_129893_().m_81325_(2).m_81324_();
        Set<String> functions = new LinkedHashSet<>();
        collectFunctionTag("minecraft:load", functions, new LinkedHashSet<>());
        for (String id : functions) {
            ResourceLocation rl = new ResourceLocation(id);
            String text = readAll("data/" + rl.m_135827_() + "/functions/" + rl.m_135815_() + ".mcfunction");
            if (text == null) {
                System.out.println("[launcher] load function " + id + " not found");
                continue;
            }
            int n = 0;
            // Each non-blank, non-comment line runs as its own command and a failing one does not
            // stop the rest; the game instead parses the whole function before running it,
            // refusing a function with a bad line.
            for (String line : text.split("\\R")) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                server.m_129892_().m_230957_(functionSource, line);
                n++;
            }
            System.out.println("[launcher] load function " + id + ": " + n + " commands");
        }
    }

    /**
     * Every resource with this path on the class path is merged and the tag's replace flag is
     * ignored, unlike the game's tag loader, which drops earlier values when replace is true;
     * nested tags are followed once each through seen, so a cycle ends.
     */
    private static void collectFunctionTag(String tag, Set<String> out, Set<String> seen) {
        if (!seen.add(tag)) return;
        ResourceLocation rl = new ResourceLocation(tag);
        try {
            Enumeration<URL> urls = Launcher.class.getClassLoader().getResources("data/" + rl.m_135827_() + "/tags/functions/" + rl.m_135815_() + ".json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    for (JsonElement e : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("values")) {
                        String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                        if (id.startsWith("#")) collectFunctionTag(id.substring(1), out, seen);
                        else out.add(id);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(String resource) {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(resource)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        ServerLifecycleHooks.handleServerStopping(server);
        if (player != null) logout();
        ServerLifecycleHooks.handleServerStopped(server);
        if (current == this) current = null;
        System.out.println("[launcher] server stopped");
    }

    // ---------------------------------------------------------------- players

    private void login() {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, playerName);
        ResourceKey<Level> dim = savedDims.getOrDefault(id, Level.f_46428_);
        ServerLevel level = server.m_129880_(dim);
        ServerPlayer p = new ServerPlayer(server, level, profile);
        new ServerGamePacketListenerImpl(server, new Connection(PacketFlow.SERVERBOUND), p);
        CompoundTag saved = savedPlayers.get(id);
        // A new player is placed at the fixed SPAWN point rather than at the world spawn the game
        // would search for; a player logged in before gets back the tag and level saved by logout.
        if (saved != null) p.m_20258_(saved);
        else p.m_6027_(SPAWN.f_82479_, SPAWN.f_82480_, SPAWN.f_82481_);
        if (op) server.m_6846_().m_5749_(profile);
        else server.m_6846_().m_5750_(profile);
        player = p;
        SimpleChannel.localPlayer = () -> player;
        SimpleChannel.clientHere = sp -> client && sp == player;
        // As in the game, the client handles its login (LoggingIn) before the messages the server sends meanwhile.
        if (client) SimpleChannel.holdClientBound();
        server.m_6846_().standinAdd(p);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), p));
        joinLevel(p, level);
        ForgeEventFactory.firePlayerLoggedIn(p);
        if (client) {
            callStatic(CLIENT_HOOK, "login", new Class<?>[] {ServerPlayer.class}, p);
            SimpleChannel.releaseClientBound();
        }
        System.out.println("[launcher] " + playerName + " logged in (op " + op + ") in " + where(p));
    }

    private void logout() {
        ServerPlayer p = player;
        ForgeEventFactory.firePlayerLoggedOut(p);
        CompoundTag tag = new CompoundTag();
        p.m_20240_(tag);
        savedPlayers.put(p.m_20148_(), tag);
        savedDims.put(p.m_20148_(), p.m_9236_().m_46472_());
        leaveLevel(p, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        server.m_6846_().standinRemove(p);
        if (client) callStatic(CLIENT_HOOK, "logout", new Class<?>[0]);
        player = null;
        System.out.println("[launcher] " + playerName + " logged out");
    }

    private static void joinLevel(ServerPlayer p, ServerLevel level) {
        if (!MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(p, level))) level.m_8834_(p);
    }

    private static void leaveLevel(ServerPlayer p, Entity.RemovalReason reason) {
        ServerLevel level = p.m_284548_();
        level.m_143261_(p, reason);
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(p, level));
    }

    // After death, or (endExit) on leaving the End through its exit portal, where the game also
    // makes a new player entity that keeps everything: the one clone that is not a death.
    private void respawn(boolean endExit) {
        ServerPlayer old = player;
        leaveLevel(old, Entity.RemovalReason.DISCARDED);
        ServerLevel level = server.m_129783_();
        ServerPlayer p = new ServerPlayer(server, level, old.m_36316_());
        // Like the host, the respawned player keeps the entity id its client knows.
        p.m_20234_(old.m_19879_());
        p.f_8906_ = old.f_8906_;
        p.f_8906_.f_9743_ = p;
        p.m_9015_(old, endExit);
        ForgeEventFactory.onPlayerClone(p, old, !endExit);
        // The new player is always put at the fixed SPAWN in the level server.m_129783_ returns,
        // even after an End exit, where the game would use the player's respawn point such as a
        // bed.
        p.m_6027_(SPAWN.f_82479_, SPAWN.f_82480_, SPAWN.f_82481_);
        server.m_6846_().standinRemove(old);
        server.m_6846_().standinAdd(p);
        player = p;
        joinLevel(p, level);
        ForgeEventFactory.firePlayerRespawnEvent(p, endExit);
        System.out.println("[launcher] " + playerName + (endExit ? " left the End to " : " respawned in ") + where(p));
    }

    private void changeDimension(String id) {
        ServerPlayer p = player;
        ResourceKey<Level> to = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(id));
        ServerLevel target = server.m_129880_(to);
        if (target == null) {
            System.out.println("[launcher] no dimension " + id);
            return;
        }
        ResourceKey<Level> from = p.m_9236_().m_46472_();
        if (from.equals(to)) {
            System.out.println("[launcher] already in " + id);
            return;
        }
        if (from.equals(Level.f_46430_) && to.equals(Level.f_46428_)) {
            respawn(true);
            return;
        }
        // Only the leave and join events are posted and the position is kept as it is, with no
        // portal search or coordinate scaling between dimensions as portal travel in the game
        // does.
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(p, p.m_284548_()));
        p.m_8999_(target, p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_());
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(p, target));
        ForgeEventFactory.firePlayerChangedDimensionEvent(p, from, to);
        System.out.println("[launcher] " + playerName + " moved to " + where(p));
    }

    private static String where(ServerPlayer p) {
        return p.m_9236_().m_46472_().m_135782_() + " at " + p.m_20185_() + " " + p.m_20186_() + " " + p.m_20189_();
    }

    // ---------------------------------------------------------------- lines

    // Runs one line as typed on stdin and returns the lines printed meanwhile.
    public List<String> runLine(String line) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        synchronized (TEE) {
            TEE.capture = buf;
        }
        try {
            System.out.println("> " + line);
            lastError = null;
            try {
                dispatch(line.strip());
            } catch (Throwable t) {
                lastError = t;
                System.out.println("[launcher] error: " + t);
                t.printStackTrace();
            }
        } finally {
            System.out.flush();
            synchronized (TEE) {
                TEE.capture = null;
            }
        }
        List<String> lines = new ArrayList<>(Arrays.asList(buf.toString(StandardCharsets.UTF_8).split("\\R")));
        lines.remove(0);
        return lines;
    }

    private void dispatch(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] w = line.split("\\s+");
        if (line.startsWith("/")) {
            requirePlayer();
            String command = line.substring(1);
            Object clientResult = client ? callStatic(CLIENT_HOOK, "runClientCommand", new Class<?>[] {String.class}, command) : null;
            int result = clientResult instanceof Integer r ? r : server.m_129892_().m_230957_(player.m_20203_(), command);
            System.out.println("=> " + result);
            return;
        }
        switch (w[0]) {
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "place" -> place(w[1], pos(w, 2));
            case "use" -> use(pos(w, 1), w.length > 4 ? Direction.valueOf(w[4].toUpperCase()) : Direction.UP);
            case "click" -> click(Integer.parseInt(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 0,
                    w.length > 3 ? ClickType.valueOf(w[3].toUpperCase()) : ClickType.PICKUP);
            case "close" -> {
                requirePlayer().m_6915_();
                System.out.println("[launcher] menu closed");
            }
            case "menu" -> printMenu();
            case "useitem" -> useItem();
            case "give" -> give(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1);
            case "die" -> {
                requirePlayer().m_6074_();
                System.out.println("[launcher] " + playerName + (player.m_21224_() ? " died" : " is alive, health " + player.m_21223_()));
            }
            case "respawn" -> {
                if (!requirePlayer().m_21224_()) System.out.println("[launcher] " + playerName + " is not dead");
                else respawn(false);
            }
            case "dim" -> changeDimension(w[1]);
            case "logout" -> {
                requirePlayer();
                logout();
            }
            case "login" -> {
                if (player != null) System.out.println("[launcher] " + playerName + " is already logged in");
                else login();
            }
            case "attack" -> attack(w[1]);
            case "powerkey" -> powerKey(w[1]);
            case "gametest" -> runGameTests();
            case "quit", "exit", "stop" -> stop();
            case "look" -> look(new Vec3(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])));
            case "block" -> System.out.println("[launcher] block " + str(pos(w, 1)) + ": " + blockId(requirePlayer().m_9236_().m_8055_(pos(w, 1))));
            case "break" -> breakBlock(pos(w, 1));
            case "select" -> {
                requirePlayer().m_150109_().f_35977_ = Integer.parseInt(w[1]);
                System.out.println("[launcher] holding " + stack(player.m_21120_(InteractionHand.MAIN_HAND)));
            }
            case "help" -> System.out.println("[launcher] /<command> | tick N | place <block> x y z | break x y z | block x y z | look x y z | use x y z [face] | click <slot> [button] [pickup|quick_move|swap|throw]"
                    + " | close | menu | useitem | give <item> [count] | select <hotbar 0-8> | attack <entity type> | powerkey <power id> | die | respawn | dim <id> | logout | login | gametest | quit"
                    + (client ? " | client: key <name|letter|code> [tap|down|up], scroll <delta>, screen, button <label>, type <text>, keyscreen <code>,"
                    + " closescreen, configscreen, frame [partialTick], tooltip [slot], registered" : ""));
            default -> {
                if (!(client && Boolean.TRUE.equals(callStatic(CLIENT_HOOK, "verb", new Class<?>[] {String.class}, line)))) {
                    System.out.println("[launcher] unknown verb '" + w[0] + "' (try help)");
                }
            }
        }
    }

    private ServerPlayer requirePlayer() {
        if (player == null) throw new IllegalStateException("no player logged in (use login)");
        return player;
    }

    private static BlockPos pos(String[] w, int at) {
        return new BlockPos(Integer.parseInt(w[at]), Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]));
    }

    public void tick(int n) {
        BooleanSupplier haveTime = () -> true;
        float health = player == null ? 0.0F : player.m_21223_();
        // The ticks run back to back with no wait between them, unlike the game's 20-per-second
        // loop, and the client hook, when present, ticks after each server tick.
        for (int i = 0; i < n; i++) {
            server.m_5705_(haveTime);
            if (client) callStatic(CLIENT_HOOK, "tick", new Class<?>[0]);
        }
        boolean changed = player != null && player.m_21223_() != health;
        System.out.println("[launcher] ticked " + n + " (tick " + server.m_129921_() + ")" + (changed ? ", " + playerName + " health " + health + " -> " + player.m_21223_() : ""));
    }

    // Turns the player's eyes toward the point, as the game's look-at does.
    private void look(Vec3 at) {
        ServerPlayer p = requirePlayer();
        Vec3 d = at.m_82546_(p.m_146892_());
        p.m_146922_((float) Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0F);
        p.m_146926_((float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_))));
        p.m_5616_(p.m_146908_());
        System.out.println("[launcher] " + playerName + " looks toward " + at.f_82479_ + " " + at.f_82480_ + " " + at.f_82481_ + " (yaw " + p.m_146908_() + ", pitch " + p.m_146909_() + ")");
    }

    private void place(String blockId, BlockPos pos) {
        ServerPlayer p = requirePlayer();
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(blockId));
        if (block == null) {
            System.out.println("[launcher] unknown block " + blockId);
            return;
        }
        Level level = p.m_9236_();
        Item item = block.m_5456_();
        if (item instanceof BlockItem blockItem) {
            // The block is placed from a fresh one-item stack aimed at the top face of pos, so the
            // player's own inventory is neither needed nor used up, unlike placing a block in the
            // game.
            BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5), Direction.UP, pos, false);
            InteractionResult r = blockItem.m_40576_(new BlockPlaceContext(p, InteractionHand.MAIN_HAND, new ItemStack(item), hit));
            System.out.println("[launcher] place " + blockId + " at " + str(pos) + ": " + r);
        } else {
            level.m_46597_(pos, block.m_49966_());
            System.out.println("[launcher] set " + blockId + " at " + str(pos));
        }
    }

    // What the game does when a player breaks a block: the block's own hook first, then removal.
    private void breakBlock(BlockPos pos) {
        ServerPlayer p = requirePlayer();
        Level level = p.m_9236_();
        BlockState state = level.m_8055_(pos);
        // No BlockEvent.BreakEvent is posted and no tool, game mode or reach is checked before
        // removal, whereas Forge's server-side block breaking posts that event first and lets it
        // cancel.
        state.m_60734_().m_5707_(level, pos, state, p);
        boolean removed = level.m_7471_(pos, false);
        System.out.println("[launcher] break " + str(pos) + " " + blockId(state) + ": " + (removed ? "removed" : "nothing removed"));
    }

    private static String blockId(BlockState state) {
        return String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
    }

    private void use(BlockPos pos, Direction face) {
        ServerPlayer p = requirePlayer();
        Level level = p.m_9236_();
        InteractionHand hand = InteractionHand.MAIN_HAND;
        // No reach or line-of-sight check is made before the interaction, unlike the game's
        // server-side handling of a block use.
        Vec3 at = new Vec3(pos.m_123341_() + 0.5 + face.m_122429_() * 0.5, pos.m_123342_() + 0.5 + face.m_122430_() * 0.5, pos.m_123343_() + 0.5 + face.m_122431_() * 0.5);
        BlockHitResult hit = new BlockHitResult(at, face, pos, false);
        AbstractContainerMenu before = p.f_36096_;
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(p, hand, pos, hit);
        InteractionResult r = null;
        // A cancelled event skips both steps, but the event's useBlock and useItem results are not
        // read and Forge's onItemUseFirst step is not run, so those settings have no effect here.
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            BlockState state = level.m_8055_(pos);
            r = state.m_60664_(level, p, hand, hit);
            if (!r.m_19077_()) {
                ItemStack stack = p.m_21120_(hand);
                if (!stack.m_41619_()) r = stack.m_41661_(new UseOnContext(p, hand, hit));
            }
        }
        System.out.println("[launcher] use " + str(pos) + " " + face + ": " + (r == null ? "cancelled" : r));
        if (p.f_36096_ != before) printMenu();
    }

    private void click(int slot, int button, ClickType type) {
        ServerPlayer p = requirePlayer();
        AbstractContainerMenu menu = p.f_36096_;
        menu.m_150399_(slot, button, type, p);
        String inSlot = slot >= 0 && slot < menu.f_38839_.size() ? stack(menu.f_38839_.get(slot).m_7993_()) : "-";
        System.out.println("[launcher] click " + slot + " " + button + " " + type + ": slot=" + inSlot + " carried=" + stack(menu.m_142621_()));
    }

    private void printMenu() {
        AbstractContainerMenu menu = requirePlayer().f_36096_;
        StringBuilder sb = new StringBuilder("[launcher] menu " + menu.getClass().getSimpleName() + " id " + menu.f_38840_ + ", " + menu.f_38839_.size() + " slots:");
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            ItemStack s = menu.f_38839_.get(i).m_7993_();
            if (!s.m_41619_()) sb.append(' ').append(i).append('=').append(stack(s));
        }
        System.out.println(sb);
    }

    private void useItem() {
        ServerPlayer p = requirePlayer();
        if (client) callStatic(CLIENT_HOOK, "useItem", new Class<?>[0]);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = p.m_21120_(hand);
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(p, hand);
        InteractionResult r = null;
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            InteractionResultHolder<ItemStack> holder = stack.m_41682_(p.m_9236_(), p, hand);
            p.m_21008_(hand, holder.m_19095_());
            r = holder.m_19089_();
        }
        System.out.println("[launcher] useitem " + stack(stack) + ": " + (r == null ? "cancelled" : r));
        // Held right-click: the game keeps ticking until the use completes (eating, drinking).
        int limit = p.m_6117_() ? p.m_21212_() + 1 : 0;
        if (limit > 0) tick(limit);
        if (p.m_6117_()) System.out.println("[launcher] still using " + stack(p.m_21120_(hand)));
        System.out.println("[launcher] holding " + stack(p.m_21120_(hand)));
    }

    // What the game does when the player hits an entity: the nearest living one of the type, within 6 blocks.
    private void attack(String typeId) {
        ServerPlayer p = requirePlayer();
        String id = typeId.contains(":") ? typeId : "minecraft:" + typeId;
        LivingEntity target = null;
        for (Entity e : p.m_9236_().standinEntities()) {
            if (e instanceof LivingEntity l && e != p && l.m_6084_() && id.equals(String.valueOf(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_())))
                    && (target == null || p.m_20280_(e) < p.m_20280_(target))) target = l;
        }
        if (target == null || p.m_20280_(target) > 36.0D) {
            System.out.println("[launcher] no living " + id + (target == null ? " in " + p.m_9236_().m_46472_().m_135782_() : " within reach"));
            return;
        }
        float before = target.m_21223_();
        p.m_5706_(target);
        p.m_21011_(InteractionHand.MAIN_HAND, true);
        System.out.println("[launcher] attack " + id + " (id " + target.m_19879_() + "): health " + before + " -> " + target.m_21223_() + (target.m_21224_() ? ", dead" : ""));
    }

    // What the power pack's key abilities call in the mod, for a power the player holds.
    private void powerKey(String powerId) {
        ServerPlayer p = requirePlayer();
        Power power = PowerManager.getInstance(p.m_9236_()).getPower(ResourceLocation.m_135820_(powerId));
        if (power == null || PowerManager.getPowerHandler(p).get().getPowerHolder(power) == null) {
            System.out.println("[launcher] " + playerName + " does not hold the power " + powerId);
        } else if (powerId.startsWith("project_zaldevia:sandevistan_")) {
            if (client) CyberpunkNetwork.sendSandevistanToggleRequest();
            System.out.println("[launcher] powerkey " + powerId + (client ? ": toggle request sent" : ": the key is the client's (start with --client)"));
        } else if (powerId.equals(BloodPumpChargeRuntime.POWER_ID)) {
            boolean used = BloodPumpChargeRuntime.tryActivate(p, BloodPumpChargeRuntime.POWER_ID, BloodPumpChargeRuntime.MAIN_ABILITY_ID);
            System.out.println("[launcher] powerkey " + powerId + ": " + (used ? "used a charge, health " + p.m_21223_() : "no charge ready"));
        } else if (powerId.equals("project_zaldevia:gorilla_arms")) {
            CyberwareScriptBridge.putPersistentInt(p, ZaldeviaConstants.NBT_GORILLA_TOGGLE_REQUEST, 1);
            System.out.println("[launcher] powerkey " + powerId + ": toggle requested");
        } else {
            System.out.println("[launcher] the power " + powerId + " has no key ability here");
        }
    }

    private void give(String itemId, int count) {
        ServerPlayer p = requirePlayer();
        // Uses the give command when one is registered, so its permission and output apply;
        // without it the stack is put in the inventory directly and a failure is only printed.
        if (server.m_129892_().m_82094_().getRoot().getChild("give") != null) {
            System.out.println("=> " + server.m_129892_().m_230957_(p.m_20203_(), "give @s " + itemId + " " + count));
            return;
        }
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(itemId));
        if (item == null) {
            System.out.println("[launcher] unknown item " + itemId);
            return;
        }
        ItemStack s = new ItemStack(item, count);
        boolean added = p.m_150109_().m_36054_(s);
        System.out.println("[launcher] give " + count + " " + itemId + (added ? "" : " (inventory full)"));
    }

    private void runGameTests() {
        int pass = 0;
        int total = 0;
        for (Scanned s : scan().values()) {
            if (!s.gameTests) continue;
            for (Method m : load(s.name).getDeclaredMethods()) {
                if (!m.isAnnotationPresent(GameTest.class) || !Modifier.isStatic(m.getModifiers())) continue;
                total++;
                GameTestHelper helper = new GameTestHelper(server.m_129783_());
                String verdict;
                try {
                    m.setAccessible(true);
                    m.invoke(null, helper);
                    verdict = helper.standinSucceeded() ? "PASS" : "FAIL (never succeeded)";
                } catch (java.lang.reflect.InvocationTargetException e) {
                    verdict = "FAIL " + e.getCause().getMessage();
                } catch (IllegalAccessException e) {
                    verdict = "FAIL " + e;
                }
                if (verdict.equals("PASS")) pass++;
                System.out.println("[gametest] " + s.name + "." + m.getName() + ": " + verdict);
            }
        }
        System.out.println("[gametest] " + pass + "/" + total + " passed");
    }

    private static String str(BlockPos p) {
        return p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_();
    }

    private static String stack(ItemStack s) {
        if (s == null || s.m_41619_()) return "empty";
        CompoundTag tag = s.m_41783_();
        return s.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(s.m_41720_()) + (tag == null ? "" : tag.toString());
    }

    // Copies stdout to the real stream and, while a line runs, into its capture buffer.
    private static final class Tee extends OutputStream {
        private final PrintStream real;
        ByteArrayOutputStream capture;

        Tee(PrintStream real) { this.real = real; }

        @Override
        public synchronized void write(int b) {
            real.write(b);
            if (capture != null) capture.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            real.write(b, off, len);
            if (capture != null) capture.write(b, off, len);
        }

        @Override
        public void flush() { real.flush(); }
    }

    private static final class TeePrint extends PrintStream {
        TeePrint(Tee tee) { super(tee, true, StandardCharsets.UTF_8); }
    }
}
