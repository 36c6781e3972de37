/*
 * Writes paint-pick messages at debug level only when the JVM property
 * project_zaldevia.paintPickDebug is true; ENABLED is public and can be toggled at runtime.
 */
package com.zaldevia.client.painting;

import com.zaldevia.ZaldeviaMod;

public final class CyberwarePaintPickDebug {
    public static boolean ENABLED = Boolean.getBoolean("project_zaldevia.paintPickDebug");

    private CyberwarePaintPickDebug() {
    }

    public static void report(String message) {
        if (!ENABLED) {
            return;
        }

        ZaldeviaMod.LOGGER.debug("[CyberwarePaint] {}", message);
    }
}
