package com.zaldevia.client.animation.bedrock;

/**
 * Extension point for first-person arm mesh attachments.
 */
@FunctionalInterface
public interface FirstPersonArmAttachmentRenderer {
    /**
     * Called once per registered renderer each time the arm attachments are drawn.
     */
    void render(FirstPersonArmAttachmentRenderContext context);
}
