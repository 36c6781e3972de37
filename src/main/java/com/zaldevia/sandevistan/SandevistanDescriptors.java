/*
 * Loads Sandevistan descriptors from datapack JSON on every resource reload, overlays the server
 * config's slow percentage, duration and cooldown values, and publishes the result as an immutable
 * View in serverView. On datapack sync, the server view's descriptor list is sent to the joining
 * player or to each player in the list. The client stores received lists in clientView through
 * applyClientSync. Both views are volatile and only ever replaced whole, so a reader gets one
 * complete snapshot, old or new. Client lookups fall back to the server view, and stopping the
 * server resets the server view to empty.
 */
package com.zaldevia.sandevistan;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.config.ZaldeviaServerConfig;
import com.zaldevia.network.CyberpunkNetwork;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "project_zaldevia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SandevistanDescriptors {
    private static final Gson GSON = new GsonBuilder().create();
    private static final String DIRECTORY = "sandevistan";
    /**
     * SimpleJsonResourceReloadListener keys files under the "sandevistan" directory by namespace
     * and path, so only data/project_zaldevia/sandevistan/runtime_descriptors.json is read.
     */
    private static final ResourceLocation DESCRIPTOR_ID = ResourceLocation.fromNamespaceAndPath(
            "project_zaldevia",
            "runtime_descriptors"
    );

    /**
     * Shared empty snapshot, used as the starting and reset value and returned by buildView for
     * null, empty or fully filtered input.
     */
    private static final View EMPTY = new View(List.of(), Map.of(), Map.of());
    private static volatile View serverView = EMPTY;
    private static volatile View clientView = EMPTY;

    private SandevistanDescriptors() {
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        event.addListener(new ReloadListener());
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A non-null player means a single player is being synced; otherwise the sync follows a
        // reload and every listed player receives the same list.
        if (event.getPlayer() != null) {
            CyberpunkNetwork.sendSandevistanDescriptors(event.getPlayer(), serverView.descriptors());
            return;
        }

        for (ServerPlayer player : event.getPlayerList().m_11314_()) {
            CyberpunkNetwork.sendSandevistanDescriptors(player, serverView.descriptors());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        serverView = EMPTY;
    }

    public static List<SandevistanDescriptor> serverDescriptors() {
        return serverView.descriptors();
    }

    public static List<SandevistanDescriptor> clientDescriptors() {
        // Fallback triggers on an empty client view, so a sync that carried no valid descriptors
        // also yields the server list.
        if (!clientView.descriptors().isEmpty()) {
            return clientView.descriptors();
        }
        return serverView.descriptors();
    }

    @Nullable
    public static SandevistanDescriptor serverByPowerId(String powerId) {
        return serverView.byPowerId().get(powerId);
    }

    @Nullable
    public static SandevistanDescriptor clientByItemId(String itemId) {
        // The fallback is per key: an item id missing from a non-empty client view is still looked
        // up in the server view.
        SandevistanDescriptor fromClient = clientView.byItemId().get(itemId);
        if (fromClient != null) {
            return fromClient;
        }
        return serverView.byItemId().get(itemId);
    }

    public static void applyClientSync(List<SandevistanDescriptor> descriptors) {
        clientView = buildView(descriptors);
    }

    public static void clearClientSync() {
        clientView = EMPTY;
    }

    private static void applyServerReload(List<SandevistanDescriptor> descriptors) {
        serverView = buildView(descriptors);
    }

    /**
     * Drops null entries and entries with a blank power or item id. On duplicate keys the later
     * descriptor wins in the maps, but both stay in the ordered list. Example: A(power p, item x)
     * then B(power p, item y) gives ordered [A, B], byPowerId p→B, byItemId x→A and y→B.
     */
    private static View buildView(List<SandevistanDescriptor> descriptors) {
        if (descriptors == null || descriptors.isEmpty()) {
            return EMPTY;
        }

        Map<String, SandevistanDescriptor> byPowerId = new LinkedHashMap<>();
        Map<String, SandevistanDescriptor> byItemId = new LinkedHashMap<>();
        List<SandevistanDescriptor> ordered = new ArrayList<>();
        for (SandevistanDescriptor descriptor : descriptors) {
            if (descriptor == null || descriptor.powerId().isBlank() || descriptor.itemId().isBlank()) {
                continue;
            }
            ordered.add(descriptor);
            byPowerId.put(descriptor.powerId(), descriptor);
            byItemId.put(descriptor.itemId(), descriptor);
        }
        if (ordered.isEmpty()) {
            return EMPTY;
        }
        // Immutable copies mean no caller can alter the published snapshot.
        return new View(List.copyOf(ordered), Map.copyOf(byPowerId), Map.copyOf(byItemId));
    }

    /**
     * A missing "variants" array parses as empty and non-object entries are skipped. For each
     * variant, the config getters receive the variant id and the JSON value as a default, and
     * their results replace the slow percentage and the duration and cooldown values.
     */
    private static List<SandevistanDescriptor> parseRoot(JsonObject root) {
        List<SandevistanDescriptor> descriptors = new ArrayList<>();
        JsonArray variants = GsonHelper.m_13832_(root, "variants", new JsonArray());
        for (JsonElement element : variants) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            SandevistanDescriptor descriptor = SandevistanDescriptor.fromJson(element.getAsJsonObject());
            descriptor = descriptor.withSlowPct(ZaldeviaServerConfig.getSandevistanSlowPct(
                    descriptor.variantId(),
                    descriptor.slowPct()
            ));
            descriptor = descriptor.withDurationAndCooldown(
                    descriptor.duration().withValues(ZaldeviaServerConfig.getSandevistanDurationSeconds(
                            descriptor.variantId(),
                            descriptor.duration().values()
                    )),
                    descriptor.cooldown().withValues(ZaldeviaServerConfig.getSandevistanCooldownSeconds(
                            descriptor.variantId(),
                            descriptor.cooldown().values()
                    ))
            );
            descriptors.add(descriptor);
        }
        return descriptors;
    }

    private static final class ReloadListener extends SimpleJsonResourceReloadListener {
        private ReloadListener() {
            super(GSON, DIRECTORY);
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
            // The config is reloaded first so that parseRoot reads current overrides.
            ZaldeviaServerConfig.reload();
            JsonElement element = prepared.get(DESCRIPTOR_ID);
            // A missing or non-object file clears the server view instead of keeping the previous
            // descriptors.
            if (element == null || !element.isJsonObject()) {
                applyServerReload(List.of());
                ZaldeviaMod.LOGGER.warn("[Cyberpunk/Sandevistan] Missing runtime descriptor JSON: {}", DESCRIPTOR_ID);
                return;
            }

            try {
                applyServerReload(parseRoot(element.getAsJsonObject()));
            } catch (Exception exception) {
                applyServerReload(List.of());
                ZaldeviaMod.LOGGER.error("[Cyberpunk/Sandevistan] Failed to parse runtime descriptors", exception);
            }
        }
    }

    private record View(
            List<SandevistanDescriptor> descriptors,
            Map<String, SandevistanDescriptor> byPowerId,
            Map<String, SandevistanDescriptor> byItemId
    ) {
    }
}
