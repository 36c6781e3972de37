/*
 * Carries per-thread state for one afterimage draw. push stores a Context with the snapshot, the
 * tint, flags and an optional tinted buffer source; code later on the same thread reads it through
 * the static getters, and pop clears it. push does not stack: it replaces any context already set.
 * pop removes the value outright rather than restoring an earlier one, so pushes and pops must be
 * paired around a single pass.
 */
package com.zaldevia.client.afterimage;

import javax.annotation.Nullable;

public final class AfterImageRenderContext {

    /**
     * Values fixed at push time; tintedBufferSource may be null.
     */
    public static final class Context {
        private final AfterImageSnapshot snapshot;
        private final float r;
        private final float g;
        private final float b;
        private final float a;
        private final boolean forceTranslucent;
        private final boolean suppressHeldItemLayer;
        private final boolean heldItemLayerOnly;
        @Nullable
        private final TintedMultiBufferSource tintedBufferSource;

        private Context(
                AfterImageSnapshot snapshot,
                float r,
                float g,
                float b,
                float a,
                boolean forceTranslucent,
                boolean suppressHeldItemLayer,
                boolean heldItemLayerOnly,
                @Nullable TintedMultiBufferSource tintedBufferSource) {
            this.snapshot = snapshot;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            this.forceTranslucent = forceTranslucent;
            this.suppressHeldItemLayer = suppressHeldItemLayer;
            this.heldItemLayerOnly = heldItemLayerOnly;
            this.tintedBufferSource = tintedBufferSource;
        }

        public AfterImageSnapshot snapshot() {
            return snapshot;
        }

        public float r() {
            return r;
        }

        public float g() {
            return g;
        }

        public float b() {
            return b;
        }

        public float a() {
            return a;
        }

        public boolean forceTranslucent() {
            return forceTranslucent;
        }

        public boolean suppressHeldItemLayer() {
            return suppressHeldItemLayer;
        }

        public boolean heldItemLayerOnly() {
            return heldItemLayerOnly;
        }

        @Nullable
        public TintedMultiBufferSource tintedBufferSource() {
            return tintedBufferSource;
        }
    }

    /**
     * A ThreadLocal, so a pass pushed on one thread is invisible to other threads and must be
     * popped on the thread that pushed it.
     */
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    private AfterImageRenderContext() {
    }

    /**
     * Returns null when no pass is active on this thread.
     */
    public static Context get() {
        return CONTEXT.get();
    }

    public static AfterImageSnapshot getSnapshot() {
        Context context = CONTEXT.get();
        return context == null ? null : context.snapshot();
    }

    /**
     * Any pushed context counts as an afterimage pass, whatever its flags.
     */
    public static boolean isAfterimagePass() {
        return CONTEXT.get() != null;
    }

    /**
     * False outside a pass.
     */
    public static boolean isHeldItemLayerOnlyPass() {
        Context context = CONTEXT.get();
        return context != null && context.heldItemLayerOnly();
    }

    /**
     * Shorter form that always passes false for heldItemLayerOnly.
     */
    public static void push(
            AfterImageSnapshot snapshot,
            float r,
            float g,
            float b,
            float a,
            boolean forceTranslucent,
            boolean suppressHeldItemLayer,
            @Nullable TintedMultiBufferSource tintedBufferSource) {
        push(snapshot, r, g, b, a, forceTranslucent, suppressHeldItemLayer, false, tintedBufferSource);
    }

    public static void push(
            AfterImageSnapshot snapshot,
            float r,
            float g,
            float b,
            float a,
            boolean forceTranslucent,
            boolean suppressHeldItemLayer,
            boolean heldItemLayerOnly,
            @Nullable TintedMultiBufferSource tintedBufferSource) {
        // Overwrites any context already set on this thread.
        CONTEXT.set(new Context(snapshot, r, g, b, a, forceTranslucent, suppressHeldItemLayer, heldItemLayerOnly,
                tintedBufferSource));
    }

    /**
     * Removes the thread's value entirely; calling it with nothing pushed has no effect.
     */
    public static void pop() {
        CONTEXT.remove();
    }
}
