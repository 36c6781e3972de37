// Stand-in for the host's com.mojang.blaze3d.platform.InputConstants, not the real class.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        /**
         * Returns a new Key on each call; the host reuses a cached one per code.
         */
        public Key m_84895_(int value) { return new Key(this, value); }
    }

    public static final Key f_84822_ = new Key(Type.KEYSYM, -1);

    public static final class Key {
        private final Type type;
        private final int value;
        Key(Type type, int value) { this.type = type; this.value = value; }
        public Type m_84868_() { return type; }
        public int m_84873_() { return value; }
        @Override public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }
        @Override public int hashCode() { return type.hashCode() * 31 + value; }
    }
}
