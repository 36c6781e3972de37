/*
 * Acts as the mod's entry point: the constructor registers content, networking and the Forge event
 * listeners, and the static handlers then manage each player's cyberware lifecycle on the server.
 * Login, level join, clone, respawn, dimension change, death and logout handlers reset scoreboard
 * objectives, resync cyberware state to the client and store per-player deadline ticks in seven
 * UUID-keyed maps. onServerTick, at the END phase, walks each map, removes entries whose deadline
 * has passed and runs the delayed action for the player if still online: clearing lock tags,
 * resyncing the HUD, applying effects, playing a sound or reapplying saved powers. The maps are
 * static, so both server start and server stop clear them along with the overlay, paint and
 * Sandevistan state.
 */
package com.zaldevia;

import com.zaldevia.client.ZaldeviaClientSetup;
import com.zaldevia.config.ZaldeviaServerConfig;
import com.zaldevia.content.ripperdoc.SuppressorSlotService;
import com.zaldevia.content.ripperdoc.gui.RipperdocMenu;
import com.zaldevia.cyberpsychosis.BloodPumpChargeRuntime;
import com.zaldevia.cyberware.AxolotlRuntime;
import com.zaldevia.cyberware.CyberwareSyncService;
import com.zaldevia.face.FaceCyberwareRuntime;
import com.zaldevia.face.overlay.FaceOverlayServerState;
import com.zaldevia.gorilla.GorillaArmsRuntime;
import com.zaldevia.network.CyberpunkNetwork;
import com.zaldevia.paint.CyberwarePaintServerState;
import com.zaldevia.registry.CyberpunkBlockEntities;
import com.zaldevia.registry.CyberpunkBlocks;
import com.zaldevia.registry.CyberpunkEffects;
import com.zaldevia.registry.CyberpunkItems;
import com.zaldevia.registry.CyberpunkMenus;
import com.zaldevia.registry.CyberpunkPaintingVariants;
import com.zaldevia.registry.CyberpunkSounds;
import com.zaldevia.sandevistan.SandevistanController;
import com.zaldevia.sandevistan.SandevistanDescriptors;
import com.zaldevia.sandevistan.SandevistanRuntime;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.bernie.geckolib.GeckoLib;

/**
 * Main Mod Class - Entry Point for Zaldevia cyberware
 *
 * Registers the mod's content, network and server-side event listeners.
 */
@Mod(ZaldeviaMod.MODID)
public final class ZaldeviaMod {
    public static final String MODID = "project_zaldevia";
    public static final Logger LOGGER = LogManager.getLogger();
    /**
     * Boolean.getBoolean is true only when the JVM system property is set to "true", ignoring
     * case, and it is read once at class initialisation, so setting it later has no effect.
     */
    private static final boolean LOAD_DEBUG = Boolean.getBoolean("project_zaldevia.loadDebug");

    private static final boolean AXOLOTL_CHAT_DEBUG = false;

    /**
     * Chooses between drop mode (installed cyberware becomes item drops on death) and keep mode
     * (data survives and powers are reapplied after a delay); read by the death, clone and respawn
     * handlers. It is volatile, so a write from another thread is visible to the server thread.
     */
    public static volatile boolean cyberwareDropOnDeath = false;

    // ---- Temporal runtime state ----
    private static final int CYBERWARE_RESPAWN_DELAY_TICKS = 160;
    /**
     * The login sync runs at once, then a second HUD sync follows this many ticks later.
     */
    private static final int CYBERWARE_LOGIN_ICON_RESYNC_DELAY_TICKS = 2;
    /**
     * Delay for the extra HUD sync after a non-death clone or a dimension change.
     */
    private static final int CYBERWARE_DIMENSION_RESYNC_DELAY_TICKS = 20;
    /**
     * Used as the duration of both post-ripperdoc effect instances; at 20 ticks per second, 120
     * ticks give the 6 seconds noted.
     */
    private static final int RIPPERDOC_POSTFX_EFFECT_DURATION_TICKS = 120; // 6s
    /**
     * Amplifier 0 is the effect's first level.
     */
    private static final int RIPPERDOC_POSTFX_EFFECT_AMPLIFIER = 0;

    /**
     * Holds the last tick the join guard is active: isSandevistanJoinGuardActive tests now <=
     * until, while the tick loop removes the entry only once now > until.
     */
    private static final Map<UUID, Long> loginGuardUntilTick = new ConcurrentHashMap<>();
    /**
     * Each of the following maps keeps at most one pending deadline per player, so scheduling
     * again replaces the earlier tick rather than queueing a second action.
     */
    private static final Map<UUID, Long> cyberwareLoginIconResyncAtTick = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> cyberwareDimensionResyncAtTick = new ConcurrentHashMap<>();
    /**
     * Paired with the "zaldevia_ripperdoc_lock" string and the "ripperdoc_postfx_lock_until" tag;
     * when due, the tick loop clears both.
     */
    private static final Map<UUID, Long> ripperdocUnlockAtTick = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> ripperdocSoundAtTick = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> ripperdocEffectsAtTick = new ConcurrentHashMap<>();
    /**
     * A key exists only in keep mode, from respawn until the tick loop reapplies powers; presence
     * alone is what isDeathRespawnProtected reports.
     */
    private static final Map<UUID, Long> cyberwareRespawnApplyAtTick = new ConcurrentHashMap<>();

    /** Returns true while the player is in the death → respawn gap (powers must not be re-run). */
    public static boolean isDeathRespawnProtected(java.util.UUID uuid) {
        // Stays false in drop mode, since onPlayerRespawn only adds entries when
        // cyberwareDropOnDeath is false; it turns false again at the deadline, at logout, or when
        // the server starts or stops.
        return cyberwareRespawnApplyAtTick.containsKey(uuid);
    }

    public static boolean isLoadDebugEnabled() {
        return LOAD_DEBUG;
    }

    public static void logLoadDebug(String message, Object... args) {
        // Arguments are still evaluated by callers when debugging is off; only the log call is
        // skipped.
        if (LOAD_DEBUG) LOGGER.info(message, args);
    }

    /**
     * Runs once when Forge builds the mod: content registries attach to the mod event bus, while
     * gameplay handlers are added to the global Forge bus at the end.
     */
    public ZaldeviaMod() {
        // Baseline for the elapsed times printed by every load-debug line below.
        long startMillis = System.currentTimeMillis();
        logLoadDebug("[CYBERPUNK-LOAD] Constructor START  t={}", startMillis);

        // Each registry call below receives this same bus.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        // ── GeckoLib ───────────────────────────────────────────────────────────
        logLoadDebug("[CYBERPUNK-LOAD] GeckoLib.initialize...");
        GeckoLib.initialize();
        logLoadDebug("[CYBERPUNK-LOAD] GeckoLib.initialize DONE  elapsed={}ms", System.currentTimeMillis() - startMillis);

        // ── Blocks ─────────────────────────────────────────────────────────────
        logLoadDebug("[CYBERPUNK-LOAD] Registering Blocks...");
        CyberpunkBlocks.register(modEventBus);
        logLoadDebug("[CYBERPUNK-LOAD] Blocks DONE  elapsed={}ms", System.currentTimeMillis() - startMillis);

        // ── Items ───────────────────────────────────────────────────────────────
        logLoadDebug("[CYBERPUNK-LOAD] Registering Items...");
        CyberpunkItems.register(modEventBus);
        logLoadDebug("[CYBERPUNK-LOAD] Items DONE  elapsed={}ms", System.currentTimeMillis() - startMillis);

        // ── Mob Effects ────────────────────────────────────────────────────────
        logLoadDebug("[CYBERPUNK-LOAD] Registering Effects...");
        CyberpunkEffects.register(modEventBus);
        logLoadDebug("[CYBERPUNK-LOAD] Effects DONE  elapsed={}ms", System.currentTimeMillis() - startMillis);

        // ── Block entities + Menus ────────────────────────────────────────────
        logLoadDebug("[CYBERPUNK-LOAD] Registering BlockEntities...");
        CyberpunkBlockEntities.register(modEventBus);
        logLoadDebug("[CYBERPUNK-LOAD] BlockEntities DONE  elapsed={}ms", System.currentTimeMillis() - startMillis);
        logLoadDebug("[CYBERPUNK-LOAD] Registering Menus...");
        CyberpunkMenus.register(modEventBus);
        logLoadDebug("[CYBERPUNK-LOAD] Menus DONE  elapsed={}ms", System.currentTimeMillis() - startMillis);

        // ── Sounds ─────────────────────────────────────────────────────────────
        logLoadDebug("[CYBERPUNK-LOAD] Registering Sounds...");
        CyberpunkSounds.register(modEventBus);
        logLoadDebug("[CYBERPUNK-LOAD] Sounds DONE  elapsed={}ms", System.currentTimeMillis() - startMillis);

        // ── Paintings (reads JSON + textures) ─────────────────────────────────
        logLoadDebug("[CYBERPUNK-LOAD] Registering PaintingVariants (reads JSON + textures)...");
        CyberpunkPaintingVariants.register(modEventBus);
        logLoadDebug("[CYBERPUNK-LOAD] PaintingVariants DONE  elapsed={}ms", System.currentTimeMillis() - startMillis);

        // ── Client setup ───────────────────────────────────────────────────────
        logLoadDebug("[CYBERPUNK-LOAD] DistExecutor CLIENT setup...");
        // The double lambda means the client setup class is only referenced and loaded on the
        // physical client, never on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ZaldeviaClientSetup::registerFromModLoadingContext);
        logLoadDebug("[CYBERPUNK-LOAD] DistExecutor CLIENT setup DONE  elapsed={}ms", System.currentTimeMillis() - startMillis);

        // Loaded here so config values exist before the network and handlers use them;
        // onServerStarting reloads it again for each server run.
        ZaldeviaServerConfig.reload();
        // The second lambda returns true for any remote version string and side flag, so this
        // display test never rejects a peer because of this mod's version.
        ModLoadingContext.get().registerExtensionPoint(IExtensionPoint.DisplayTest.class,
                () -> new IExtensionPoint.DisplayTest(() -> "OHNOES\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31\uD83D\uDE31",
                        (s, b) -> true));

        logLoadDebug("[CYBERPUNK-LOAD] CyberpunkNetwork.register...");
        // Must be done before any handler below sends packets through CyberpunkNetwork.
        CyberpunkNetwork.register();
        logLoadDebug("[CYBERPUNK-LOAD] CyberpunkNetwork.register DONE  elapsed={}ms", System.currentTimeMillis() - startMillis);

        MinecraftForge.EVENT_BUS.addListener(ZaldeviaCommands::onRegisterCommands);

        // Method references are registered without a type argument; Forge derives the event type
        // from each method's parameter.
        MinecraftForge.EVENT_BUS.addListener(ZaldeviaMod::onLivingDeath);
        MinecraftForge.EVENT_BUS.addListener(ZaldeviaMod::onPlayerLogin);
        MinecraftForge.EVENT_BUS.addListener(ZaldeviaMod::onPlayerLogout);
        MinecraftForge.EVENT_BUS.addListener(ZaldeviaMod::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(ZaldeviaMod::onServerStarting);
        MinecraftForge.EVENT_BUS.addListener(ZaldeviaMod::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(ZaldeviaMod::onEntityJoinLevel);
        MinecraftForge.EVENT_BUS.addListener(ZaldeviaMod::onPlayerRespawn);
        MinecraftForge.EVENT_BUS.addListener(ZaldeviaMod::onPlayerClone);
        MinecraftForge.EVENT_BUS.addListener(ZaldeviaMod::onPlayerChangedDimension);

        logLoadDebug("[CYBERPUNK-LOAD] Constructor COMPLETE  total={}ms", System.currentTimeMillis() - startMillis);
        LOGGER.info("Cyberpunk Mod initialized - temporal Sandevistan runtime ready!");
    }

    /**
     * Order matters: Sandevistan state and scoreboard values are reset first, then the 80-tick
     * guard is set, and only then is client state pushed, so the client starts from a clean,
     * locked state.
     */
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Same guard as in the other handlers: when this flag is set nothing below runs.
        if (player.m_9236_().f_46443_) return;

        SandevistanController.onPlayerLogin(player);
        // forcePlayerScore silently does nothing for an objective missing from the scoreboard, so
        // these resets only affect objectives that exist.
        forcePlayerScore(player, "er_sandy_active", 0);
        forcePlayerScore(player, "er_sandy_exhaust", 0);
        forcePlayerScore(player, "er_face_scan_mode", 0);
        forcePlayerScore(player, "er_face_active_ticks", 0);
        forcePlayerScore(player, "er_face_active_max", 0);
        forcePlayerScore(player, "er_cw_runtime_ready", 0);

        // Example: login at tick 1000 gives lockUntil 1080; the guard reports active through 1080,
        // and the tick loop clears it and resyncs the HUD at tick 1081.
        long now = player.m_284548_().m_46467_();
        long lockUntil = now + 80L;
        loginGuardUntilTick.put(player.m_20148_(), lockUntil);
        // The same deadline is mirrored into persistent data under two keys; the tick loop,
        // releaseSandevistanJoinGuard and logout remove both together.
        player.getPersistentData().m_128356_("cyberware_join_lock_until", lockUntil);
        player.getPersistentData().m_128356_("cyberware_os_lock_until", lockUntil);
        com.zaldevia.cyberware.CyberwareSyncService.syncInstalledStateAndHud(player);
        // With the example above, the follow-up HUD sync runs at tick 1002, well inside the
        // 80-tick guard.
        cyberwareLoginIconResyncAtTick.put(player.m_20148_(), now + CYBERWARE_LOGIN_ICON_RESYNC_DELAY_TICKS);
        // Pushes the current server config to this one client; the values are read at send time,
        // so a later reload does not reach players already online through this call.
        com.zaldevia.network.CyberpunkNetwork.sendServerConfigSync(
                player,
                ZaldeviaServerConfig.isRipperdocCinematicEnabled(),
                ZaldeviaServerConfig.getRipperdocSequenceTriggerSlots(),
                ZaldeviaServerConfig.getAfterimageMaxRenderedSnapshots(),
                ZaldeviaServerConfig.getAfterimageMaxHistorySnapshots(),
                ZaldeviaServerConfig.getAfterimageMinSampleIntervalSeconds(),
                ZaldeviaServerConfig.isTemporalDebugOverlayDefault(),
                ZaldeviaServerConfig.isCyberwareNaturalRegenerationAllowed()
        );
        // Overlay and paint state are sent in full to the joining player only.
        FaceOverlayServerState.syncAllTo(player);
        com.zaldevia.paint.CyberwarePaintServerState.syncAllTo(player);
        com.zaldevia.network.CyberpunkNetwork.sendSandevistanDescriptors(
                player,
                SandevistanDescriptors.serverDescriptors()
        );
    }

    /**
     * Fires again whenever the player entity is added to a level, so it re-arms the 80-tick guard
     * and overwrites any deadline already set, for example the one from onPlayerLogin.
     */
    private static void onEntityJoinLevel(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        long lockUntil = player.m_284548_().m_46467_() + 80L;
        loginGuardUntilTick.put(player.m_20148_(), lockUntil);
        player.getPersistentData().m_128356_("cyberware_join_lock_until", lockUntil);
        player.getPersistentData().m_128356_("cyberware_os_lock_until", lockUntil);
        // Only syncInstalledState here; the HUD update comes from the scheduled resyncs or from
        // the guard expiring in the tick loop.
        com.zaldevia.cyberware.CyberwareSyncService.syncInstalledState(player);
        CompoundTag pd = player.getPersistentData();
        // Debug-only dump of the two persistent compounds, printing <ABSENT> for any missing key.
        LOGGER.debug("[Zaldevia] EntityJoinLevel for {} — GUI={} cyberware={} protected={}",
                player.m_36316_().getName(),
                pd.m_128441_("CyberpunkRipperdocGui") ? pd.m_128469_("CyberpunkRipperdocGui").m_128431_() : "<ABSENT>",
                pd.m_128441_("cyberware") ? pd.m_128469_("cyberware") : "<ABSENT>",
                isDeathRespawnProtected(player.m_20148_()));
    }

    /**
     * Runs for every clone, death or not, and copies data from the old player entity to the new
     * one, since persistent data starts empty on the new entity.
     */
    private static void onPlayerClone(PlayerEvent.Clone event) {
        CompoundTag oldData = event.getOriginal().getPersistentData();
        CompoundTag newData = event.getEntity().getPersistentData();
        // The capacity profile base is copied before the drop-mode early return, so it survives
        // even deaths that clear cyberware.
        if (oldData.m_128425_("cyberware_capacity_profile_base", 99)) {
            newData.m_128405_(
                    "cyberware_capacity_profile_base",
                    oldData.m_128451_("cyberware_capacity_profile_base")
            );
        }

        // When cyberware drops on death, the respawned player starts without cyberware data
        if (event.isWasDeath() && cyberwareDropOnDeath) {
            // In drop mode onLivingDeath has already turned the installed cyberware into drops, so
            // the GUI and cyberware compounds are left behind and the new player starts without
            // them.
            return;
        }

        // Each compound is copied only when present under its key; a missing key leaves the new
        // player without that entry.
        if (oldData.m_128425_("CyberpunkRipperdocGui", 10)) {
            newData.m_128365_("CyberpunkRipperdocGui", oldData.m_128469_("CyberpunkRipperdocGui").m_6426_());
        }
        if (oldData.m_128425_("cyberware", 10)) {
            newData.m_128365_("cyberware", oldData.m_128469_("cyberware").m_6426_());
        }
        // Any clone that is not a death is labelled "dimension" in this log.
        LOGGER.debug("[Zaldevia] PlayerClone: copied cyberware data for {} reason={} — GUI={} cyberware={}",
                event.getEntity().m_6302_(),
                event.isWasDeath() ? "death" : "dimension",
                newData.m_128441_("CyberpunkRipperdocGui") ? newData.m_128469_("CyberpunkRipperdocGui").m_128431_() : "<ABSENT>",
                newData.m_128441_("cyberware") ? newData.m_128469_("cyberware") : "<ABSENT>");

        // For non-death clones, schedule a delayed cyberware resync.
        if (!event.isWasDeath() && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer srvPlayer
                && !srvPlayer.m_9236_().f_46443_) {
            // Death clones are skipped here because, in keep mode, onPlayerRespawn schedules the
            // delayed power reapply instead.
            scheduleCyberwareDimensionResync(srvPlayer);
        }
    }

    /**
     * Starts a respawn protection window when cyberware is kept on death;
     * saved powers are reapplied once it ends.
     */
    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        // Drop mode schedules nothing: there is no saved cyberware left to reapply.
        if (!cyberwareDropOnDeath) {
            // Example: respawn at tick 5000 gives applyAt 5160; isDeathRespawnProtected is true
            // until the first END tick with now >= 5160, which is 8 seconds at 20 ticks per
            // second.
            long applyAt = player.m_284548_().m_46467_() + CYBERWARE_RESPAWN_DELAY_TICKS;
            cyberwareRespawnApplyAtTick.put(player.m_20148_(), applyAt);
            CompoundTag pd = player.getPersistentData();
            LOGGER.debug("[Zaldevia] Respawn protection ACTIVATED for {} until tick {} — GUI={} cyberware={}",
                    player.m_36316_().getName(),
                    applyAt,
                    pd.m_128441_("CyberpunkRipperdocGui") ? pd.m_128469_("CyberpunkRipperdocGui").m_128431_() : "<ABSENT>",
                    pd.m_128441_("cyberware") ? pd.m_128469_("cyberware") : "<ABSENT>");
        }
    }

    /**
     * Syncs at once and again 20 ticks later. A clone for the same move may schedule the same
     * resync, but the map holds one entry per player, so the later put only moves the deadline.
     */
    private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        SandevistanController.onPlayerChangedDimension(player);
        com.zaldevia.cyberware.CyberwareSyncService.syncInstalledStateAndHud(player);
        scheduleCyberwareDimensionResync(player);
    }

    /**
     * Handles every living entity: player victims get their runtimes reset, then kill credit is
     * resolved for any victim, player or not.
     */
    private static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim == null) return;
        if (victim.m_9236_().f_46443_) return;
        if (victim instanceof ServerPlayer player) {
            SandevistanController.onPlayerDeath(player);
            BloodPumpChargeRuntime.forceReset(player);
            GorillaArmsRuntime.forceReset(player);
            FaceCyberwareRuntime.resetPlayer(player);
            // Only the active flag is zeroed here; the exhaust and face objectives are left for
            // login and logout.
            forcePlayerScore(player, "er_sandy_active", 0);

            if (cyberwareDropOnDeath) {
                // Collection also clears the player's cyberware, which is why onPlayerClone copies
                // nothing back in drop mode. Each returned stack is then passed to
                // player.m_36176_.
                List<ItemStack> drops = RipperdocMenu.collectAndClearCyberwareForDeath(player);
                for (ItemStack drop : drops) {
                    player.m_36176_(drop, false);
                }
            } else {
                // Keep mode changes nothing here; the data is carried over by onPlayerClone and
                // reapplied after the respawn delay.
                CompoundTag pd = player.getPersistentData();
                LOGGER.debug("[Zaldevia] KEEP mode death for {} — GUI={} cyberware={}",
                        player.m_36316_().getName(),
                        pd.m_128441_("CyberpunkRipperdocGui") ? pd.m_128469_("CyberpunkRipperdocGui").m_128431_() : "<ABSENT>",
                        pd.m_128441_("cyberware") ? pd.m_128469_("cyberware") : "<ABSENT>");
            }
        }

        // A null result (no player responsible) ends the handler before any kill procs.
        ServerPlayer killer = resolveKillerPlayer(event);
        if (killer == null || killer.m_9236_().f_46443_) return;
        // Dying by one's own hand gives no kill trigger or procs.
        if (killer.m_20148_().equals(victim.m_20148_())) return;

        // Type 3 is a player victim, 1 a victim implementing Enemy, 2 anything else.
        int killType = classifyKillType(victim);
        emitAxolotlKillTrigger(killer, killType);
        AxolotlRuntime.applyKillProc(killer);
        AxolotlRuntime.applySandevistanCooldownReduction(killer);
        SandevistanRuntime.applyNeutralizeProc(killer);
        String victimId = String.valueOf(victim.m_6095_().m_204041_().m_205785_().m_135782_());
        debugAxolotlJava(killer, "kill detected | type=" + killType + " | victim=" + victimId + " | trigger=1");
    }

    /**
     * Sets the trigger objective to 1 and records the last type, then adds one to exactly one
     * counter. Example: killing a zombie gives type 1, so er_axo_kills_hostile goes up by one. The
     * trigger is not reset to 0 in this method.
     */
    private static void emitAxolotlKillTrigger(ServerPlayer killer, int killType) {
        forcePlayerScore(killer, "er_axo_kill_trigger", 1);
        forcePlayerScore(killer, "er_axo_last_type", killType);

        if (killType == 3) {
            incrementPlayerScore(killer, "er_axo_kills_player", 1);
        } else if (killType == 1) {
            incrementPlayerScore(killer, "er_axo_kills_hostile", 1);
        } else {
            incrementPlayerScore(killer, "er_axo_kills_neutral", 1);
        }
    }

    private static void debugAxolotlJava(ServerPlayer player, String text) {
    }

    /**
     * The ServerPlayer test comes first, so a player victim is always type 3; a mob that does not
     * implement Enemy, such as a cow, falls through to 2.
     */
    private static int classifyKillType(LivingEntity victim) {
        if (victim instanceof ServerPlayer) return 3;
        if (victim instanceof Enemy) return 1;
        return 2;
    }

    /**
     * Tries four sources in order and returns the first that is a ServerPlayer: the victim's
     * m_21232_(), the source's m_7639_(), the source's m_7640_(), and finally m_19749_() on
     * m_7640_() when that is a Projectile. Returns null if the event or its source is null, or if
     * none match.
     */
    private static ServerPlayer resolveKillerPlayer(LivingDeathEvent event) {
        if (event == null || event.getSource() == null) return null;
        LivingEntity victim = event.getEntity();
        if (victim != null && victim.m_21232_() instanceof ServerPlayer credited) {
            return credited;
        }
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) return attacker;
        if (event.getSource().m_7640_() instanceof ServerPlayer direct) return direct;
        if (event.getSource().m_7640_() instanceof Projectile projectile
                && projectile.m_19749_() instanceof ServerPlayer ownerPlayer) {
            return ownerPlayer;
        }
        return null;
    }

    /**
     * Clears Sandevistan state, scoreboard values, pending timers and lock tags so nothing from
     * this session carries into the next login.
     */
    private static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        SandevistanController.onPlayerLogout(player);
        forcePlayerScore(player, "er_sandy_active", 0);
        forcePlayerScore(player, "er_sandy_exhaust", 0);
        forcePlayerScore(player, "er_face_scan_mode", 0);
        forcePlayerScore(player, "er_face_active_ticks", 0);
        forcePlayerScore(player, "er_face_active_max", 0);
        // Six of the seven maps are cleared here. A pending dimension resync stays until its tick;
        // the tick loop then removes it, and its player lookup yields null, so nothing is sent.
        loginGuardUntilTick.remove(player.m_20148_());
        cyberwareLoginIconResyncAtTick.remove(player.m_20148_());
        ripperdocUnlockAtTick.remove(player.m_20148_());
        ripperdocSoundAtTick.remove(player.m_20148_());
        ripperdocEffectsAtTick.remove(player.m_20148_());
        cyberwareRespawnApplyAtTick.remove(player.m_20148_());
        // Removes the persistent lock tags so a lock set in this session is not left in the
        // player's data.
        player.getPersistentData().m_128473_("cyberware_join_lock_until");
        player.getPersistentData().m_128473_("cyberware_os_lock_until");
        player.getPersistentData().m_128473_("ripperdoc_postfx_lock_until");
        // Undoes the player.m_20049_ call made with the same string in triggerRipperdocPostFx.
        player.m_20137_("zaldevia_ripperdoc_lock");
    }

    /**
     * Overwrites the player's score in the named objective, keyed by player.m_6302_(); a null
     * scoreboard or missing objective makes the call a silent no-op.
     */
    private static void forcePlayerScore(ServerPlayer player, String objectiveName, int value) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) return;
        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective == null) return;
        scoreboard.m_83471_(player.m_6302_(), objective).m_83402_(value);
    }

    /**
     * Read-modify-write on the current score, e.g. 4 becomes 5. This is plain int addition, so a
     * score at Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    private static void incrementPlayerScore(ServerPlayer player, String objectiveName, int increment) {
        ServerScoreboard scoreboard = player.m_284548_().m_6188_();
        if (scoreboard == null) return;
        Objective objective = scoreboard.m_83477_(objectiveName);
        if (objective == null) return;
        Score score = scoreboard.m_83471_(player.m_6302_(), objective);
        score.m_83402_(score.m_83400_() + increment);
    }

    /**
     * Static maps live as long as the JVM, so a second world started in the same process would
     * otherwise inherit deadlines from the previous server.
     */
    private static void onServerStarting(ServerStartingEvent event) {
        ZaldeviaServerConfig.reload();
        loginGuardUntilTick.clear();
        cyberwareLoginIconResyncAtTick.clear();
        cyberwareDimensionResyncAtTick.clear();
        ripperdocUnlockAtTick.clear();
        ripperdocSoundAtTick.clear();
        ripperdocEffectsAtTick.clear();
        cyberwareRespawnApplyAtTick.clear();
        FaceOverlayServerState.clear();
        com.zaldevia.paint.CyberwarePaintServerState.clear();
        // Reuses the stopping hook as the reset routine.
        SandevistanController.onServerStopping(); // reset Sandevistan state left from a previous run
    }

    /**
     * Same cleanup as at startup, except the config is not reloaded.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        loginGuardUntilTick.clear();
        cyberwareLoginIconResyncAtTick.clear();
        cyberwareDimensionResyncAtTick.clear();
        ripperdocUnlockAtTick.clear();
        ripperdocSoundAtTick.clear();
        ripperdocEffectsAtTick.clear();
        cyberwareRespawnApplyAtTick.clear();
        FaceOverlayServerState.clear();
        com.zaldevia.paint.CyberwarePaintServerState.clear();
        SandevistanController.onServerStopping();
    }

    /**
     * With the cinematic on, effects are due 414 ticks later, e.g. now 2000 gives 2414; otherwise
     * 1 tick later. Scheduling again replaces any pending due tick for the player.
     */
    public static void scheduleRipperdocPostEffects(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) return;
        long now = player.m_284548_().m_46467_();
        long dueTick = now + (ZaldeviaServerConfig.isRipperdocCinematicEnabled() ? 414L : 1L);
        ripperdocEffectsAtTick.put(player.m_20148_(), dueTick);
    }

    /**
     * Example, with the cinematic on and now at 2000: sound at 2020, effects at 2414 and unlock at
     * 2434, so the lock outlasts the effects by 20 ticks. Calling again restarts all three timers,
     * since each map keeps one entry per player.
     */
    public static void triggerRipperdocPostFx(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) return;
        // With the cinematic off this returns before setting locks, sound or the client packet.
        if (!ZaldeviaServerConfig.isRipperdocCinematicEnabled()) {
            // Cinematic disabled: drop any pending post effects.
            ripperdocEffectsAtTick.remove(player.m_20148_());
            return;
        }
        scheduleRipperdocPostEffects(player);
        long now = player.m_284548_().m_46467_();
        long lockUntil = now + 434L;
        player.getPersistentData().m_128356_("ripperdoc_postfx_lock_until", lockUntil);
        player.m_20049_("zaldevia_ripperdoc_lock");
        ripperdocUnlockAtTick.put(player.m_20148_(), lockUntil);
        ripperdocSoundAtTick.put(player.m_20148_(), now + 20L);   // sound after 1s
        com.zaldevia.network.CyberpunkNetwork.sendRipperdocPostFx(player);
    }

    /**
     * Expects a non-null player; there is no null check. With until at 1080 it returns true at
     * 1080 and false from 1081, or at once after the entry is removed.
     */
    public static boolean isSandevistanJoinGuardActive(ServerPlayer player) {
        Long until = loginGuardUntilTick.get(player.m_20148_());
        if (until == null) return false;
        long now = player.m_284548_().m_46467_();
        return now <= until;
    }

    /**
     * Clears the server-side login guard and its lock tags immediately,
     * instead of waiting for the guard to expire.
     */
    public static void releaseSandevistanJoinGuard(ServerPlayer player) {
        // Unlike expiry in the tick loop, this release does not resync cyberware state or the HUD.
        if (player == null || player.m_9236_().f_46443_) return;
        loginGuardUntilTick.remove(player.m_20148_());
        player.getPersistentData().m_128473_("cyberware_join_lock_until");
        player.getPersistentData().m_128473_("cyberware_os_lock_until");
    }

    private static void scheduleCyberwareDimensionResync(ServerPlayer player) {
        if (player == null || player.m_9236_().f_46443_) return;
        // Overwrites any resync already pending for this player.
        cyberwareDimensionResyncAtTick.put(player.m_20148_(), player.m_284548_().m_46467_() + CYBERWARE_DIMENSION_RESYNC_DELAY_TICKS);
    }

    private static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only once per server tick, in the END phase; the START phase is ignored.
        if (event.phase != TickEvent.Phase.END) return;
        SandevistanController.onServerTick(event.getServer());
        SuppressorSlotService.tickCooldowns(event.getServer());

        // One now value is read per tick and compared with every map below.
        long now = event.getServer().m_129783_().m_46467_();

        // ConcurrentHashMap supports removal through its iterator during the walk, so no
        // ConcurrentModificationException is thrown.
        Iterator<Map.Entry<UUID, Long>> it = loginGuardUntilTick.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            UUID id = e.getKey();
            long until = e.getValue();
            // The strict comparison matches isSandevistanJoinGuardActive: the guard ends one tick
            // after until, while the loops below fire as soon as now reaches their stored tick.
            if (now > until) {
                it.remove();
                // If the player is offline the entry is still removed and nothing else happens;
                // the same holds in every loop below.
                ServerPlayer p = event.getServer().m_6846_().m_11259_(id);
                if (p != null && !p.m_9236_().f_46443_) {
                    p.getPersistentData().m_128473_("cyberware_join_lock_until");
                    p.getPersistentData().m_128473_("cyberware_os_lock_until");
                    // The HUD is resynced once the guard drops, so the client sees the unlocked
                    // state.
                    com.zaldevia.cyberware.CyberwareSyncService.syncInstalledStateAndHud(p);
                }
            }
        }
        // Follow-up HUD sync scheduled by onPlayerLogin.
        Iterator<Map.Entry<UUID, Long>> itCwIcon = cyberwareLoginIconResyncAtTick.entrySet().iterator();
        while (itCwIcon.hasNext()) {
            Map.Entry<UUID, Long> e = itCwIcon.next();
            if (now < e.getValue()) continue;
            itCwIcon.remove();
            ServerPlayer p = event.getServer().m_6846_().m_11259_(e.getKey());
            if (p != null && !p.m_9236_().f_46443_) {
                com.zaldevia.cyberware.CyberwareSyncService.syncInstalledStateAndHud(p);
            }
        }

        // Follow-up HUD sync from onPlayerChangedDimension or a non-death clone.
        Iterator<Map.Entry<UUID, Long>> itCwDim = cyberwareDimensionResyncAtTick.entrySet().iterator();
        while (itCwDim.hasNext()) {
            Map.Entry<UUID, Long> e = itCwDim.next();
            if (now < e.getValue()) continue;
            itCwDim.remove();
            ServerPlayer p = event.getServer().m_6846_().m_11259_(e.getKey());
            if (p != null && !p.m_9236_().f_46443_) {
                com.zaldevia.cyberware.CyberwareSyncService.syncInstalledStateAndHud(p);
            }
        }

        // Clears both lock markers set by triggerRipperdocPostFx.
        Iterator<Map.Entry<UUID, Long>> itUnlock = ripperdocUnlockAtTick.entrySet().iterator();
        while (itUnlock.hasNext()) {
            Map.Entry<UUID, Long> e = itUnlock.next();
            if (now < e.getValue()) continue;
            itUnlock.remove();
            ServerPlayer p = event.getServer().m_6846_().m_11259_(e.getKey());
            if (p != null && !p.m_9236_().f_46443_) {
                p.getPersistentData().m_128473_("ripperdoc_postfx_lock_until");
                p.m_20137_("zaldevia_ripperdoc_lock");
            }
        }

        // Each instance is built with ambient false, particles hidden and the icon shown, 120
        // ticks long at amplifier 0.
        Iterator<Map.Entry<UUID, Long>> itFx = ripperdocEffectsAtTick.entrySet().iterator();
        while (itFx.hasNext()) {
            Map.Entry<UUID, Long> e = itFx.next();
            if (now < e.getValue()) continue;
            itFx.remove();
            ServerPlayer p = event.getServer().m_6846_().m_11259_(e.getKey());
            if (p != null && !p.m_9236_().f_46443_) {
                p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, RIPPERDOC_POSTFX_EFFECT_DURATION_TICKS, RIPPERDOC_POSTFX_EFFECT_AMPLIFIER, false, false, true));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19604_, RIPPERDOC_POSTFX_EFFECT_DURATION_TICKS, RIPPERDOC_POSTFX_EFFECT_AMPLIFIER, false, false, true));
            }
        }

        // Loops run in this fixed order, so if effects and sound fall due on the same tick the
        // effects are applied first.
        Iterator<Map.Entry<UUID, Long>> itSound = ripperdocSoundAtTick.entrySet().iterator();
        while (itSound.hasNext()) {
            Map.Entry<UUID, Long> e = itSound.next();
            if (now < e.getValue()) continue;
            itSound.remove();
            ServerPlayer p = event.getServer().m_6846_().m_11259_(e.getKey());
            if (p != null && !p.m_9236_().f_46443_) {
                playRipperdocPostSound(p);
            }
        }

        // Respawn protection ended: reapply the saved powers once.
        Iterator<Map.Entry<UUID, Long>> itRespawnCw = cyberwareRespawnApplyAtTick.entrySet().iterator();
        // The entry is removed before the reapply, so isDeathRespawnProtected already returns
        // false while reapplyPowersFromSavedData runs, and powers are reapplied only once per
        // respawn.
        while (itRespawnCw.hasNext()) {
            Map.Entry<UUID, Long> e = itRespawnCw.next();
            if (now < e.getValue()) continue;
            itRespawnCw.remove();
            ServerPlayer p = event.getServer().m_6846_().m_11259_(e.getKey());
            if (p != null && !p.m_9236_().f_46443_) {
                String name = p.m_36316_().getName();
                CompoundTag pd = p.getPersistentData();
                LOGGER.debug("[Zaldevia] Respawn protection ENDED for {} — GUI={} cyberware={}",
                        name,
                        pd.m_128441_("CyberpunkRipperdocGui") ? pd.m_128469_("CyberpunkRipperdocGui").m_128431_() : "<ABSENT>",
                        pd.m_128441_("cyberware") ? pd.m_128469_("cyberware") : "<ABSENT>");
                RipperdocMenu.reapplyPowersFromSavedData(p);
            }
        }
    }

    /**
     * Plays the sound by running a server command with a source built from the player.
     */
    private static void playRipperdocPostSound(ServerPlayer player) {
        if (player == null) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        // Only players within 6 blocks of the source hear the sound.
        String command = "playsound project_zaldevia:postripperdoc player @a[distance=..6] ~ ~ ~";
        // The ~ ~ ~ position and the distance=..6 selector are resolved against the command source
        // built from this player.
        server.m_129892_().m_230957_(
                player.m_20203_().m_81324_().m_81325_(2),
                command
        );
    }

}
