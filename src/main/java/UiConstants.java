final class UiConstants {

    static int[] iconIds = {192, 193, 194, 189, 190};

    static int[] badgeIds = {220, 221, 223, 225};

    /**
     * The static initializer runs initialize() once when the class is first used; it builds
     * local tables and always returns true.
     */
    static boolean initialized = initialize();

    static boolean initialize() {
        String[] units = {" KM/H", " MPH", " HP", " S", " L"};
        int[] limits = {500, 1200, 100, 250};
        int[][] colortable = new int[][]{{16316664, 15790320, 15790320, 13164776, 13164776, 10531000, 0xa8a8c0}, {16711680, 16711680, 16711680, 16711680, 16711680, 16711680, 16711680}, {51200, 51200, 51200, 51200, 51200, 57360, 57360}};
        int[] defaults = {5, 3, 2, 0, 0, 0, 0, 0};
        String titles[] =
        {
            "RANKING",
            "TAKEDOWNS",
            "DISTRUCTION",
            "SPEED XL",
            "SPEED XXL",
            "DRIFTS",
            "JUMPS",
            "BUSTED",
            "SPECIAL"
        };
        return true;
    }
}
