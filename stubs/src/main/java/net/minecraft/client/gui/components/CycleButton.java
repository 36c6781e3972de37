// Stand-in for the host's net.minecraft.client.gui.components.CycleButton, not the real class.
package net.minecraft.client.gui.components;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange, boolean displayOnlyValue) {
        super(x, y, width, height, name);
        this.name = name; this.values = values; this.index = index; this.value = value;
        this.valueStringifier = valueStringifier; this.onValueChange = onValueChange; this.displayOnlyValue = displayOnlyValue;
        m_93666_(createLabel(value));
    }

    private Component createLabel(T v) {
        Component text = valueStringifier.apply(v);
        return displayOnlyValue ? text : Component.m_237113_(name.getString() + ": " + text.getString());
    }

    public static <T> Builder<T> m_168894_(Function<T, Component> valueStringifier) { return new Builder<>(valueStringifier); }
    public static Builder<Boolean> m_168916_(boolean initial) {
        return new Builder<Boolean>(b -> Component.m_237113_(b ? "ON" : "OFF")).m_168961_(Boolean.TRUE, Boolean.FALSE).m_168948_(initial);
    }

    public void m_168892_(T v) {
        int i = values.indexOf(v);
        if (i != -1) index = i;
        this.value = v;
        m_93666_(createLabel(v));
    }

    @Override public void m_5691_() {
        if (values.isEmpty()) return;
        index = Math.floorMod(index + (net.minecraft.client.gui.screens.Screen.m_96638_() ? -1 : 1), values.size());
        T next = values.get(index);
        m_168892_(next);
        onValueChange.m_168965_(this, next);
    }

    @FunctionalInterface
    public interface OnValueChange<T> { void m_168965_(CycleButton<T> button, T value); }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private List<T> values = List.of();
        private T initialValue;
        private int initialIndex;
        /**
         * Nothing sets this, so every built button shows "name: value". The host's builder has a
         * call that shows the value alone.
         */
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> valueStringifier) { this.valueStringifier = valueStringifier; }

        /** The values fix the element type, so a builder made from an untyped stringifier lambda takes the values' type. */
        @SuppressWarnings("unchecked")
        public <U> Builder<U> m_232502_(Collection<U> values) {
            Builder<U> b = (Builder<U>) this;
            b.values = List.copyOf(values);
            return b;
        }
        @SafeVarargs public final <U> Builder<U> m_168961_(U... values) { return m_232502_(Arrays.asList(values)); }
        public Builder<T> m_168948_(T value) { this.initialValue = value; int i = values.indexOf(value); if (i >= 0) initialIndex = i; return this; }
        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component name) { return m_168930_(x, y, width, height, name, (b, v) -> { }); }
        public CycleButton<T> m_168930_(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            // An empty value list fails here only when no initial value is set, and then with
            // IndexOutOfBoundsException. The host throws IllegalStateException whenever the list
            // is empty.
            T v = initialValue != null ? initialValue : values.get(initialIndex);
            return new CycleButton<>(x, y, width, height, name, values, initialIndex, v, valueStringifier, onValueChange, displayOnlyValue);
        }
        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) { return m_168930_(x, y, width, height, name, onValueChange); }
    }
}
