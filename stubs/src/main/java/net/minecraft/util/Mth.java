// Stand-in for net.minecraft.util.Mth (Minecraft 1.20.1): the maths helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /**
     * Exact Math.sin here; vanilla's Mth.sin reads a precomputed lookup table, so its results
     * differ slightly.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }

    /**
     * Exact Math.cos here, where vanilla also reads the sine lookup table.
     */
    public static float m_14089_(float a) { return (float) Math.cos(a); }

    public static double m_14008_(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }

    public static float m_14036_(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    public static int m_14045_(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }

    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static float m_14118_(float from, float to) { return m_14177_(to - from); }

    /** Moves an angle toward a target by at most maxStep degrees. */
    public static float m_14148_(float current, float target, float maxStep) {
        float delta = m_14118_(current, target);
        return current + m_14036_(delta, -maxStep, maxStep);
    }

    /** Keeps an angle within maxDelta degrees of a base angle. */
    public static float m_14094_(float angle, float base, float maxDelta) {
        float delta = m_14118_(angle, base);
        float clamped = m_14036_(delta, -maxDelta, maxDelta);
        return base - clamped;
    }

    public static int m_14107_(double v) { return (int) Math.floor(v); }

    public static int m_14143_(float v) { return (int) Math.floor(v); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    /**
     * Exact Math.atan2 here; vanilla's Mth.atan2 is a table-based approximation.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }
}
