/*
 * Global registry of arm attachment renderers; renderAll calls each one in registration order with
 * the same context.
 */
package com.zaldevia.client.animation.bedrock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirstPersonArmAttachmentRenderers {

    /**
     * Copy-on-write list: a register call made during renderAll does not affect that pass, which
     * iterates the list as it was when the loop began. Duplicates are kept and render twice.
     */
    private static final List<FirstPersonArmAttachmentRenderer> RENDERERS = new CopyOnWriteArrayList<>();

    private FirstPersonArmAttachmentRenderers() {
    }

    public static void register(FirstPersonArmAttachmentRenderer renderer) {
        if (renderer != null) {
            RENDERERS.add(renderer);
        }
    }

    public static void renderAll(FirstPersonArmAttachmentRenderContext context) {
        for (FirstPersonArmAttachmentRenderer renderer : RENDERERS) {
            renderer.render(context);
        }
    }
}
