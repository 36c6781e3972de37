// Stand-in for the host's net.minecraft.core.Holder, not the real class.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

public interface Holder<T> {
    T m_203334_();

    default T get() { return m_203334_(); }
    default java.util.Optional<ResourceKey<T>> m_203543_() { return java.util.Optional.empty(); }
    default boolean m_203656_(TagKey<T> tag) { return false; }
    default boolean m_203565_(ResourceKey<T> key) { return false; }
    default boolean m_203373_(ResourceLocation id) { return false; }

    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public T m_203334_() { return value; }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

        public ResourceKey<T> m_205785_() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry");
            return key;
        }
        /**
         * Returns the value even when it is null; the game's reference throws
         * IllegalStateException when it is read before a value is bound.
         */
        @Override public T m_203334_() { return value; }
        @Override public java.util.Optional<ResourceKey<T>> m_203543_() { return java.util.Optional.ofNullable(key); }
        @Override public boolean m_203656_(TagKey<T> tag) { return key != null && TagLoader.contains(tag, key.m_135782_()); }
        @Override public boolean m_203565_(ResourceKey<T> k) { return key != null && key.equals(k); }
        @Override public boolean m_203373_(ResourceLocation id) { return key != null && key.m_135782_().equals(id); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
