/*
 * Describes one model drawn in a paint preview, with its paint texture key and yaw, pitch and roll
 * offsets; the short constructors default the key to base and all offsets to zero.
 */
package com.zaldevia.paint;

import net.minecraft.resources.ResourceLocation;

public record CyberwarePaintPreviewPart(
        ResourceLocation model,
        String textureKey,
        float yawOffset,
        float pitchOffset,
        float rollOffset
) {
    public CyberwarePaintPreviewPart(ResourceLocation model) {
        this(model, "base", 0.0F, 0.0F, 0.0F);
    }

    public CyberwarePaintPreviewPart(ResourceLocation model, String textureKey) {
        this(model, textureKey, 0.0F, 0.0F, 0.0F);
    }

    public CyberwarePaintPreviewPart {
        // Keys from every constructor pass through sanitizeTextureKey, matching how
        // CyberwarePaintAsset sanitizes its lookups.
        textureKey = CyberwarePaintProfile.sanitizeTextureKey(textureKey);
    }

    public boolean hasRotationOffset() {
        // Offsets up to 0.0001 in magnitude count as no offset; for example, a yaw of 0.00005 with
        // the other offsets zero returns false.
        return Math.abs(yawOffset) > 0.0001F
                || Math.abs(pitchOffset) > 0.0001F
                || Math.abs(rollOffset) > 0.0001F;
    }
}
