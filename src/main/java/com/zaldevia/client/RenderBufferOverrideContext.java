/*
 * Holds one per-thread override buffer source for render code to look up. A helper returns it only
 * when it is a TintedMultiBufferSource.
 */
package com.zaldevia.client;

import com.zaldevia.client.afterimage.TintedMultiBufferSource;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.MultiBufferSource;

public final class RenderBufferOverrideContext {
    private static final ThreadLocal<MultiBufferSource> OVERRIDE = new ThreadLocal<>();

    private RenderBufferOverrideContext() {
    }

    /**
     * Not a stack: a second push replaces the first, and one pop clears it. Pushing null also
     * clears it.
     */
    public static void push(@Nullable MultiBufferSource bufferSource) {
        if (bufferSource == null) {
            OVERRIDE.remove();
            return;
        }
        OVERRIDE.set(bufferSource);
    }

    public static void pop() {
        OVERRIDE.remove();
    }

    @Nullable
    public static MultiBufferSource resolveActiveBufferSource() {
        return OVERRIDE.get();
    }

    @Nullable
    public static TintedMultiBufferSource resolveActiveTintedBufferSource() {
        MultiBufferSource bufferSource = OVERRIDE.get();
        return bufferSource instanceof TintedMultiBufferSource tinted ? tinted : null;
    }
}
