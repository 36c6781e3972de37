// Stand-in for the host's net.minecraft.core.MappedRegistry, not the real class.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** One shared map per registry: id to value and back. Forge's registries register into these. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Registering an id a second time replaces its value and drops its cached holder; the game's
     * registry rejects a duplicate key and refuses registration once frozen.
     */
    @Override public synchronized T register(ResourceLocation id, T value) {
        T old = byId.put(id, value);
        if (old != null) byValue.remove(old);
        holders.remove(id);
        byValue.put(value, id);
        return value;
    }

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }
    @Override public ResourceLocation m_7981_(T value) { return value == null ? null : byValue.get(value); }
    @Override public T m_7745_(ResourceLocation id) { return id == null ? null : byId.get(id); }
    @Override public boolean m_7804_(ResourceLocation id) { return byId.containsKey(id); }
    @Override public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public Optional<ResourceKey<T>> m_7854_(T value) {
        ResourceLocation id = m_7981_(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.m_135785_(key, id));
    }
    @Override public T m_6246_(ResourceKey<T> k) { return k == null ? null : byId.get(k.m_135782_()); }
    @Override public synchronized Holder.Reference<T> m_246971_(ResourceKey<T> k) {
        return m_203636_(k).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + k));
    }
    /**
     * Holders are made on first lookup, and missing ids go through loadMissing; the game's
     * registry creates holders when values are registered.
     */
    @Override public synchronized Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> k) {
        Holder.Reference<T> h = holders.get(k.m_135782_());
        if (h != null) return Optional.of(h);
        T value = byId.get(k.m_135782_());
        if (value == null) value = loadMissing(k.m_135782_());
        if (value == null) return Optional.empty();
        h = new Holder.Reference<>(k, value);
        holders.put(k.m_135782_(), h);
        return Optional.of(h);
    }
    /** Data-driven registries read a missing entry from the classpath here. */
    protected T loadMissing(ResourceLocation id) { return null; }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }
    public Set<Map.Entry<ResourceLocation, T>> entries() { return Collections.unmodifiableSet(byId.entrySet()); }
}
