/*
 * Queries the Iris shader API through reflection, so the mod runs whether or not Iris is present.
 * ensureInitialized looks up the API class and three methods once, using double-checked locking on
 * a volatile flag. The public queries return false when that lookup failed, when getInstance
 * returns null, or when a reflective call throws.
 */
package com.zaldevia.client;

import java.lang.reflect.Method;

public final class ShaderCompat {
    /**
     * Written last inside the synchronized block. Because it is volatile, a thread that reads true
     * also sees the method fields set before it.
     */
    private static volatile boolean initialized;
    private static boolean irisAvailable;
    private static Method irisGetInstanceMethod;
    private static Method irisIsShaderPackInUseMethod;
    private static Method irisIsRenderingShadowPassMethod;

    private ShaderCompat() {
    }

    public static boolean isShaderPackInUse() {
        if (!ensureInitialized()) {
            return false;
        }
        try {
            Object irisApi = irisGetInstanceMethod.invoke(null);
            // Boolean.TRUE.equals treats a null or non-Boolean result as false.
            return irisApi != null && Boolean.TRUE.equals(irisIsShaderPackInUseMethod.invoke(irisApi));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static boolean isRenderingShadowPass() {
        if (!ensureInitialized()) {
            return false;
        }
        try {
            Object irisApi = irisGetInstanceMethod.invoke(null);
            return irisApi != null && Boolean.TRUE.equals(irisIsRenderingShadowPassMethod.invoke(irisApi));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * @return true if the Iris API was found via reflection.
     *         When this returns false, the other queries return false.
     */
    public static boolean isIrisAvailable() {
        return ensureInitialized();
    }

    private static boolean ensureInitialized() {
        if (initialized) {
            return irisAvailable;
        }
        synchronized (ShaderCompat.class) {
            if (initialized) {
                return irisAvailable;
            }
            try {
                // If the class or any one of the methods is missing, Iris is marked unavailable
                // for the rest of the run; the lookup is not retried.
                Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisGetInstanceMethod = irisApiClass.getMethod("getInstance");
                irisIsShaderPackInUseMethod = irisApiClass.getMethod("isShaderPackInUse");
                irisIsRenderingShadowPassMethod = irisApiClass.getMethod("isRenderingShadowPass");
                irisAvailable = true;
            } catch (ReflectiveOperationException ignored) {
                irisAvailable = false;
            }
            initialized = true;
            return irisAvailable;
        }
    }
}
