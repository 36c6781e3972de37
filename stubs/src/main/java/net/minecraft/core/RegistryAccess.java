// Stand-in for the host's net.minecraft.core.RegistryAccess, not the real class.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The built-in registries plus data-driven ones (damage types) created on demand. */
public interface RegistryAccess {
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    static RegistryAccess standin() { return Standin.INSTANCE; }

    final class Standin implements RegistryAccess {
        static final Standin INSTANCE = new Standin();
        private final Map<ResourceLocation, Registry<?>> registries = new HashMap<>();

        private Standin() {
            // Only these nine built-in registries and the damage type registry are held, so any
            // other key gives an empty Optional; the game's server registry access holds every
            // registry.
            for (Registry<?> r : new Registry<?>[] {BuiltInRegistries.f_256975_, BuiltInRegistries.f_257033_, BuiltInRegistries.f_256780_,
                    BuiltInRegistries.f_256974_, BuiltInRegistries.f_256894_, BuiltInRegistries.f_257049_, BuiltInRegistries.f_256818_,
                    BuiltInRegistries.f_257051_, BuiltInRegistries.f_257034_}) registries.put(r.m_123023_().m_135782_(), r);
            registries.put(Registries.f_268580_.m_135782_(), new DamageTypeRegistry());
        }

        @Override @SuppressWarnings("unchecked")
        public synchronized <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key.m_135782_()));
        }
    }

    /** Damage types: the vanilla ones (DamageTypes) and data/<ns>/damage_type/<path>.json read from the classpath. */
    final class DamageTypeRegistry extends MappedRegistry<net.minecraft.world.damagesource.DamageType> {
        DamageTypeRegistry() { super(Registries.f_268580_); }

        @Override protected net.minecraft.world.damagesource.DamageType loadMissing(ResourceLocation id) {
            ResourceKey<net.minecraft.world.damagesource.DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, id);
            Holder<net.minecraft.world.damagesource.DamageType> vanilla = net.minecraft.world.damagesource.DamageTypes.standinHolder(key);
            if (vanilla != null) return register(id, vanilla.m_203334_());
            String path = "data/" + id.m_135827_() + "/damage_type/" + id.m_135815_() + ".json";
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) cl = RegistryAccess.class.getClassLoader();
            try (java.io.InputStream in = cl.getResourceAsStream(path)) {
                if (in == null) return null;
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
                // Reads only message_id and exhaustion, with exhaustion defaulting to 0; the
                // game's damage type also reads scaling, effects and death message type, and
                // requires exhaustion.
                net.minecraft.world.damagesource.DamageType type = new net.minecraft.world.damagesource.DamageType(json.get("message_id").getAsString(), json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F);
                register(id, type);
                return type;
            } catch (java.io.IOException | RuntimeException e) {
                throw new IllegalStateException("Couldn't read damage type " + id + " from " + path, e);
            }
        }
    }
}
