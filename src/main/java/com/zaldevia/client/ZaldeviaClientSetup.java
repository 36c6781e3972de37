/*
 * Attaches client-only setup to Forge's mod event bus and registers a config screen factory. The
 * registered handlers set up block entity renderers, render layers on player skins and other
 * living-entity renderers, menu screens, and a reload listener for Bedrock animations. They also
 * add an optional recipe-book category for Palladium tailoring recipes. register must receive the
 * mod bus before those events are posted. registerFromModLoadingContext supplies the bus of the
 * mod currently loading.
 */
package com.zaldevia.client;

import com.zaldevia.ZaldeviaMod;
import com.zaldevia.animation.bedrock.BedrockAnimationManager;
import com.zaldevia.client.cyberpsychosis.CyberpsychosisEyeRenderLayer;
import com.zaldevia.client.cyberpsychosis.CyberpsychosisHeadGlitchRenderLayer;
import com.zaldevia.client.effect.CyberwareStatusEffectRenderLayer;
import com.zaldevia.client.effect.GorillaArmsElectricSparksRenderLayer;
import com.zaldevia.client.painting.CyberwarePaintingStationBlockRenderer;
import com.zaldevia.client.ripperdoc.RipperDocBlockRenderer;
import com.zaldevia.content.painting.gui.CyberwarePaintingStationScreen;
import com.zaldevia.content.ripperdoc.gui.RipperdocScreen;
import com.zaldevia.registry.CyberpunkBlockEntities;
import com.zaldevia.registry.CyberpunkMenus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.RecipeBookCategories;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterRecipeBookCategoriesEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers client-only listeners: config screen, block entity renderers, player and entity render layers,
 * menu screens, recipe book categories and reload listeners.
 */
public final class ZaldeviaClientSetup {

    private ZaldeviaClientSetup() {
    }

    public static void registerFromModLoadingContext() {
        register(FMLJavaModLoadingContext.get().getModEventBus());
    }

    public static void register(IEventBus modEventBus) {
        // The factory ignores the game instance and opens FaceOverlayConfigScreen on top of the
        // given parent screen.
        ModLoadingContext.get().registerExtensionPoint(
            ConfigScreenHandler.ConfigScreenFactory.class,
            () -> new ConfigScreenHandler.ConfigScreenFactory(
                (mc, parent) -> new FaceOverlayConfigScreen(parent)
            )
        );
        modEventBus.addListener(ZaldeviaClientSetup::onRegisterRenderers);
        modEventBus.addListener(ZaldeviaClientSetup::onAddLayers);
        modEventBus.addListener(ZaldeviaClientSetup::onClientSetup);
        modEventBus.addListener(ZaldeviaClientSetup::onRegisterRecipeBookCategories);
        modEventBus.addListener(ZaldeviaClientSetup::onRegisterClientReloadListeners);
        // FaceCyberwareClient owns the key-mapping handler; attaching it here puts it on the same
        // mod bus as the others.
        modEventBus.addListener(FaceCyberwareClient::onRegisterKeyMappings);
    }

    private static void onRegisterClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // BedrockAnimationManager.INSTANCE is given to the client's resource reload process
        // through this listener.
        event.registerReloadListener(BedrockAnimationManager.INSTANCE);
    }

    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Wall-clock millis give a start stamp and an elapsed time for the two debug log lines
        // around the registrations.
        long startTime = System.currentTimeMillis();
        ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] onRegisterRenderers START  t={}", startTime);
        event.registerBlockEntityRenderer(
            CyberpunkBlockEntities.RIPPERDOC.get(),
            RipperDocBlockRenderer::new
        );
        event.registerBlockEntityRenderer(
            CyberpunkBlockEntities.CYBERWARE_PAINTING_STATION.get(),
            CyberwarePaintingStationBlockRenderer::new
        );
        ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] onRegisterRenderers DONE  elapsed={}ms", System.currentTimeMillis() - startTime);
    }

    private static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // Each player skin renderer gets the face, eye, head-glitch, gorilla-arms and status
        // layers; a null renderer for a skin is skipped.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer) event.getPlayerSkin(skin);
            if (renderer != null) {
                renderer.m_115326_(new FaceOverlayRenderLayer(renderer));
                renderer.m_115326_(new CyberpsychosisEyeRenderLayer(renderer));
                renderer.m_115326_(new CyberpsychosisHeadGlitchRenderLayer(renderer));
                renderer.m_115326_(new GorillaArmsElectricSparksRenderLayer<>(renderer));
                addCyberwareStatusLayer(renderer);
            }
        }
        // Walks every registered entity type, but only types whose renderer casts to
        // LivingEntityRenderer receive the status layer.
        var entityTypes = ForgeRegistries.ENTITY_TYPES.getValues();
        for (var entityType : entityTypes) {
            if (entityType == EntityType.f_20532_) {
                continue;
            }
            addCyberwareStatusLayer(event, entityType);
        }
    }

    /**
     * The raw LivingEntityRenderer lets the layer's generic parameters be left to inference, hence
     * the suppressed unchecked warning.
     */
    @SuppressWarnings("unchecked")
    private static void addCyberwareStatusLayer(LivingEntityRenderer rawRenderer) {
        rawRenderer.m_115326_(new CyberwareStatusEffectRenderLayer<>(rawRenderer));
    }

    @SuppressWarnings("unchecked")
    private static void addCyberwareStatusLayer(EntityRenderersEvent.AddLayers event, EntityType<?> entityType) {
        // A renderer that is not a LivingEntityRenderer throws ClassCastException on the cast and
        // is skipped silently. A null renderer is skipped as well.
        try {
            LivingEntityRenderer rawRenderer = (LivingEntityRenderer) event.getRenderer(entityType);
            if (rawRenderer != null) {
                rawRenderer.m_115326_(new CyberwareStatusEffectRenderLayer<>(rawRenderer));
            }
        } catch (ClassCastException ignored) {
        }
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        long startTime = System.currentTimeMillis();
        ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] onClientSetup START  t={}", startTime);
        // Screen binding is queued with enqueueWork. The "submitted" log line after it does not
        // wait for the queued work. The DONE line's elapsed time therefore also covers the time
        // spent waiting in the queue.
        event.enqueueWork(() -> {
            ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] onClientSetup enqueueWork: registering MenuScreen...");
            // Each menu type is bound to a screen constructor; the lambda passes menu, inventory
            // and title straight through.
            MenuScreens.m_96206_(
                CyberpunkMenus.RIPPERDOC.get(),
                (menu, inventory, title) -> new RipperdocScreen(menu, inventory, title)
            );
            MenuScreens.m_96206_(
                CyberpunkMenus.CYBERWARE_PAINTING_STATION.get(),
                (menu, inventory, title) -> new CyberwarePaintingStationScreen(menu, inventory, title)
            );
            ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] onClientSetup enqueueWork DONE  elapsed={}ms", System.currentTimeMillis() - startTime);
        });
        ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] onClientSetup (enqueue submitted)  elapsed={}ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Palladium is reached only by reflection, so this mod loads without it. The public static
     * TAILORING field is read, get() is called on it, and the result is used only if it is a
     * RecipeType. Every tailoring recipe then maps to the miscellaneous crafting category.
     */
    private static void onRegisterRecipeBookCategories(RegisterRecipeBookCategoriesEvent event) {
        try {
            Class<?> serializersClass = Class.forName("net.threetag.palladium.item.recipe.PalladiumRecipeSerializers");
            Field tailoringField = serializersClass.getField("TAILORING");
            Object registrySupplier = tailoringField.get(null);
            Method getMethod = registrySupplier.getClass().getMethod("get");
            Object recipeType = getMethod.invoke(registrySupplier);
            // A result that is not a RecipeType is ignored without any log line.
            if (recipeType instanceof RecipeType<?> resolvedRecipeType) {
                event.registerRecipeCategoryFinder(resolvedRecipeType, recipe -> RecipeBookCategories.CRAFTING_MISC);
                ZaldeviaMod.logLoadDebug("[CYBERPUNK-LOAD] Registered recipe category finder for Palladium tailoring");
            }
        } catch (ClassNotFoundException ex) {
            // Palladium not installed — skip
        } catch (ReflectiveOperationException ex) {
            // Other reflection failures, such as a missing field or get method, are logged as a
            // warning and registration simply continues without the category.
            ZaldeviaMod.LOGGER.warn("Failed to register recipe category finder for Palladium tailoring", ex);
        }
    }
}
