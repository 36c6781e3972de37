/*
 * Holds a static, insertion-ordered table of animation definitions keyed by id, filled by a static
 * initializer with the single pose-tuning entry. Callers look up by id through an Optional, fetch
 * the pose-tuning definition directly, or read all definitions as a read-only view.
 */
package com.zaldevia.animation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class CyberAnimationRegistry {
    public static final ResourceLocation POSE_TUNING_ID =
        ResourceLocation.fromNamespaceAndPath("project_zaldevia", "pose_tune");
    private static final ResourceLocation PLACEHOLDER_GECKO_LAYER =
        ResourceLocation.fromNamespaceAndPath("project_zaldevia", "pose_tune_unused_layer");

    /**
     * LinkedHashMap keeps allDefinitions in registration order; registering an id that is already
     * present replaces the earlier definition.
     */
    private static final Map<ResourceLocation, CyberAnimationDefinition> DEFINITIONS = new LinkedHashMap<>();

    static {
        // Very long phase duration keeps the pose tuning animation on a single phase.
        register(
            new CyberAnimationDefinition(
                POSE_TUNING_ID,
                AnimationTarget.ENTITY,
                1_000_000,
                PLACEHOLDER_GECKO_LAYER,
                "main",
                "idle_a",
                "idle_b",
                EnumSet.noneOf(AnimationChannel.class)
            )
        );
    }

    private CyberAnimationRegistry() {
    }

    private static void register(CyberAnimationDefinition definition) {
        DEFINITIONS.put(definition.id(), definition);
    }

    public static Optional<CyberAnimationDefinition> get(ResourceLocation id) {
        return Optional.ofNullable(DEFINITIONS.get(id));
    }

    /**
     * Not null in practice: register is private, its only call is the static block that adds this
     * id, and nothing removes entries.
     */
    public static CyberAnimationDefinition poseTuneDefinition() {
        return DEFINITIONS.get(POSE_TUNING_ID);
    }

    public static Collection<CyberAnimationDefinition> allDefinitions() {
        // A live read-only view of the map's values, so callers cannot add or remove definitions
        // through it.
        return Collections.unmodifiableCollection(DEFINITIONS.values());
    }
}
