// Stand-in for the host's net.minecraftforge.registries.ForgeRegistry, not the real class.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoadingContext;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceLocation name;
    private final MappedRegistry<V> store;
    boolean fired;

    public ForgeRegistry(ResourceLocation name, MappedRegistry<V> store) {
        this.name = name;
        this.store = store;
    }

    @Override public ResourceLocation getRegistryName() { return name; }

    @Override
    public void register(ResourceLocation key, V value) {
        // No lock check: Forge refuses registration to a frozen registry outside RegisterEvent,
        // while this accepts entries at any time.
        if (store.m_7804_(key)) throw new IllegalStateException("Duplicate registration " + key + " in " + name);
        store.register(key, value);
    }

    @Override
    public void register(String key, V value) {
        register(key.contains(":") ? new ResourceLocation(key) : new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), key), value);
    }

    @Override public V getValue(ResourceLocation key) { return key == null ? null : store.m_7745_(key); }

    @Override public ResourceLocation getKey(V value) { return value == null ? null : store.m_7981_(value); }

    @Override
    public Collection<V> getValues() {
        List<V> out = new ArrayList<>();
        for (V v : store) out.add(v);
        return out;
    }

    @Override public Iterator<V> iterator() { return getValues().iterator(); }

    @Override public String toString() { return "ForgeRegistry[" + name + "]"; }
}
