// Stand-in for the host's net.minecraft.server.MinecraftServer, not the real class.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

// One in-process server: an overworld, minecraft:the_nether and minecraft:the_end, the player list, the scoreboard,
// the command dispatcher, the tick counter and the classpath data (data/<ns>/...).
// It fires no Forge lifecycle events itself; the launcher does.
public class MinecraftServer implements CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final ServerScoreboard scoreboard;
    private final Commands commands = new Commands();
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA);
    private final ServerFunctionManager functions = new ServerFunctionManager(this);
    private int tickCount;
    private boolean running = true;

    public MinecraftServer() {
        this.scoreboard = new ServerScoreboard(this);
        this.playerList = new PlayerList(this);
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_));
    }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }

    public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }

    /**
     * Returns a snapshot list, where the game returns the live view of its level map.
     */
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }

    public Set<ResourceKey<Level>> m_129784_() { return levels.keySet(); }

    public PlayerList m_6846_() { return playerList; }

    public ServerScoreboard m_129896_() { return scoreboard; }

    public Commands m_129892_() { return commands; }

    public ResourceManager m_177941_() { return resourceManager; }

    public int m_129921_() { return tickCount; }

    public boolean m_129918_() { return running; }

    public void standinHalt() { running = false; }

    public boolean m_6982_() { return true; }

    public boolean m_129792_() { return false; }

    public int m_7022_() { return 4; }

    public int m_129944_(GameProfile profile) { return playerList.standinOpLevel(profile); }

    // The server's own command source: permission 4, at the overworld's origin.
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        // The game places its server source at the overworld's shared spawn position instead of
        // the origin.
        return new CommandSourceStack(this, new Vec3(0.0, 0.0, 0.0), new Vec2(0.0F, 0.0F), overworld, 4, "Server",
            Component.m_237113_("Server"), this, null);
    }

    public void m_5705_(BooleanSupplier haveTime) {
        ForgeEventFactory.onPreServerTick(haveTime, this);
        ++tickCount;
        m_5703_(haveTime);
        ForgeEventFactory.onPostServerTick(haveTime, this);
    }

    public void m_5703_(BooleanSupplier haveTime) {
        functions.standinRunTag(ServerFunctionManager.TICK_TAG);
        for (ServerLevel level : m_129785_()) {
            ForgeEventFactory.onPreLevelTick(level, haveTime);
            level.m_8793_(haveTime);
            ForgeEventFactory.onPostLevelTick(level, haveTime);
        }
    }

    /**
     * Runs the task at once on the calling thread, where the game queues it for the server thread
     * when called from another thread.
     */
    public void m_18707_(Runnable task) { task.run(); }

    public ServerFunctionManager m_129890_() { return functions; }

    // Runs each reload listener (prepare, then apply) to completion against the classpath data, then
    // loads the functions and runs the #minecraft:load tag (call it after RegisterCommandsEvent).
    public void standinReload(List<? extends PreparableReloadListener> listeners) {
        for (PreparableReloadListener listener : listeners) PreparableReloadListener.reloadNow(listener, resourceManager);
        functions.standinLoad(resourceManager);
        functions.standinRunTag(ServerFunctionManager.LOAD_TAG);
    }

    /**
     * Prints to standard output, where the game writes the message to its log.
     */
    public void m_213846_(Component message) { System.out.println("[server] " + message.getString()); }

    public boolean m_6999_() { return true; }

    public boolean m_7028_() { return true; }

    public boolean m_6102_() { return true; }
}
