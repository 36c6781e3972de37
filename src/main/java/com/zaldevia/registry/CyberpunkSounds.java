/*
 * Registers the mod's sound events under project_zaldevia, one per field, through a private helper
 * that gives each event the same path for its registry name and its sound location. The public
 * register attaches the deferred register to the mod event bus. resolveSandevistanToggle maps the
 * two sandevistan paths back to their registered events.
 */
package com.zaldevia.registry;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CyberpunkSounds {
    /**
     * This must stay above the sound fields. Static fields initialize in textual order and each
     * field's initializer calls the helper that uses this register, so moving it lower would leave
     * it null at that point.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "project_zaldevia");

    public static final RegistryObject<SoundEvent> SANDEVISTAN_ACTIVATION = register("sandevistan_activation");
    public static final RegistryObject<SoundEvent> SANDEVISTAN_EXIT = register("sandevistan_exit");
    /**
     * The registry path is postripperdoc with no underscore, unlike the field name, so any lookup
     * by path must use that exact string.
     */
    public static final RegistryObject<SoundEvent> POST_RIPPERDOC = register("postripperdoc");
    public static final RegistryObject<SoundEvent> GORILLA_ARMS_THROW = register("gorilla_arms_throw");
    public static final RegistryObject<SoundEvent> GROUND_SLAM_WEAK = register("ground_slam_weak");
    public static final RegistryObject<SoundEvent> GROUND_SLAM_STRONG = register("ground_slam_strong");
    public static final RegistryObject<SoundEvent> IMMUNOSUPRESORS_INJECT = register("immunosupresors_inject");
    public static final RegistryObject<SoundEvent> HEAL_BLOODPUMP = register("heal_bloodpump");
    public static final RegistryObject<SoundEvent> ACTIVATE_OPTICS = register("activate_optics");
    public static final RegistryObject<SoundEvent> DEACTIVATE_OPTICS = register("deactivate_optics");
    public static final RegistryObject<SoundEvent> EXTEND_SHRINK_GORILLA_ARMS = register("extend_shrink_gorilla_arms");
    public static final RegistryObject<SoundEvent> CYBERPSYCHOSIS_STINGER_PHASE = register("cyberpsychosis_stinger_phase");
    public static final RegistryObject<SoundEvent> CYBERPSYCHOSIS_STINGER_CRITICAL = register("cyberpsychosis_stinger_critical");
    public static final RegistryObject<SoundEvent> CYBERPSYCHOSIS_STINGER_WATCHER = register("cyberpsychosis_stinger_watcher");
    public static final RegistryObject<SoundEvent> CYBERPSYCHOSIS_STINGER_HALLUCINATION = register("cyberpsychosis_stinger_hallucination");
    public static final RegistryObject<SoundEvent> CYBERPSYCHOSIS_STINGER_EPISODE = register("cyberpsychosis_stinger_episode");
    public static final RegistryObject<SoundEvent> CYBERPSYCHOSIS_CHANNEL_VISOR = register("cyberpsychosis_channel_visor");
    public static final RegistryObject<SoundEvent> CYBERPSYCHOSIS_CHANNEL_SYSTEM = register("cyberpsychosis_channel_system");
    public static final RegistryObject<SoundEvent> CYBERPSYCHOSIS_CHANNEL_MOTOR = register("cyberpsychosis_channel_motor");
    public static final RegistryObject<SoundEvent> CYBERPSYCHOSIS_CHANNEL_SYNC = register("cyberpsychosis_channel_sync");
    public static final RegistryObject<SoundEvent> CYBERPSYCHOSIS_HEARTBEAT = register("cyberpsychosis_heartbeat");
    public static final RegistryObject<SoundEvent> CYBERPSYCHOSIS_WHISPER = register("cyberpsychosis_whisper");

    private CyberpunkSounds() {
    }

    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }

    /**
     * Matches on the exact path string: sandevistan_activation and sandevistan_exit return their
     * registered events, and any other string returns null. A null path throws
     * NullPointerException from the switch. Calling this before the registry event has run fails
     * inside get, because the RegistryObject is not yet filled.
     */
    @Nullable
    public static SoundEvent resolveSandevistanToggle(String path) {
        return switch (path) {
            case "sandevistan_activation" -> SANDEVISTAN_ACTIVATION.get();
            case "sandevistan_exit" -> SANDEVISTAN_EXIT.get();
            default -> null;
        };
    }

    /**
     * This overloads the public register. The ResourceLocation is built once and captured, and the
     * supplier turns it into a SoundEvent only when the registry fires. Example:
     * cyberpsychosis_heartbeat becomes both the registry name and the location
     * project_zaldevia:cyberpsychosis_heartbeat.
     */
    private static RegistryObject<SoundEvent> register(String id) {
        ResourceLocation soundId = ResourceLocation.fromNamespaceAndPath("project_zaldevia", id);
        return SOUND_EVENTS.register(id, () -> SoundEvent.m_262824_(soundId));
    }
}
