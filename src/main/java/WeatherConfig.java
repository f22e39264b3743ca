interface WeatherConfig {

    /**
     * Number of rain drops for weather intensities 0 to 4. The particle arrays hold at most 150.
     * Intensity 0 draws nothing.
     * Placeholder values: intensity * 150 / 4, in the same proportion that the snow code uses
     * (intensity * 15 / 4).
     */
    static final int[] particleCounts = {0, 37, 75, 112, 150};

    /**
     * Number of drops that also carry a splash, for intensities 0 to 4. Each value is at most 15,
     * the size of the splash arrays, and at most the particle count.
     * Placeholder values: intensity * 15 / 4.
     */
    static final int[] splashCounts = {0, 3, 7, 11, 15};
}
