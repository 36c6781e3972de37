// Stand-in for the host's net.minecraft.util.Mth, not the real class.
package net.minecraft.util;

public final class Mth {
    public static final float f_13994_ = (float) Math.PI;
    public static final float f_144830_ = (float) (Math.PI / 180.0);
    public static final float f_144831_ = (float) (180.0 / Math.PI);

    private Mth() {}

    /**
     * Calls Math.sin directly, whereas the real Mth reads a precomputed table, so results can
     * differ slightly; the cosine below differs in the same way.
     */
    public static float m_14031_(float v) { return (float) Math.sin(v); }

    public static float m_14089_(float v) { return (float) Math.cos(v); }

    public static float m_14116_(float v) { return (float) Math.sqrt(v); }

    public static float m_264536_(float v) { return 1.0F / (float) Math.sqrt(v); }

    public static int m_14143_(float v) { int i = (int) v; return v < i ? i - 1 : i; }

    public static int m_14107_(double v) { int i = (int) v; return v < i ? i - 1 : i; }

    public static long m_14134_(double v) { long i = (long) v; return v < i ? i - 1L : i; }

    public static int m_14167_(float v) { int i = (int) v; return v > i ? i + 1 : i; }

    public static int ceil(float v) { return m_14167_(v); }

    public static int m_14165_(double v) { int i = (int) v; return v > i ? i + 1 : i; }

    public static float m_14154_(float v) { return Math.abs(v); }

    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static float clamp(float v, float min, float max) { return m_14036_(v, min, max); }

    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static long m_14053_(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }

    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }

    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static double m_14175_(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static float m_14189_(float delta, float start, float end) { return start + delta * m_14177_(end - start); }

    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    public static float m_14187_(float v) { return v - (float) m_14143_(v); }

    public static double m_144952_(double v) { return v * v; }

    public static int m_14169_(float hue, float saturation, float value) {
        int h = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) ((int) (hue * 6.0F));
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        switch (h) {
            case 0: r = value; g = t; b = p; break;
            case 1: r = q; g = value; b = p; break;
            case 2: r = p; g = value; b = t; break;
            case 3: r = p; g = q; b = value; break;
            case 4: r = t; g = p; b = value; break;
            case 5: r = value; g = p; b = q; break;
            default: throw new RuntimeException("Something went wrong when converting from HSV to RGB. Input was " + hue + ", " + saturation + ", " + value);
        }
        return m_14045_((int) (r * 255.0F), 0, 255) << 16 | m_14045_((int) (g * 255.0F), 0, 255) << 8 | m_14045_((int) (b * 255.0F), 0, 255);
    }
}
