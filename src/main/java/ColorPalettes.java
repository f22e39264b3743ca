/**
 * Holds four palettes of 24-bit colour values with no alpha byte; each row of foregroundColors has
 * the same length as the matching row of backgroundColors (6, 5, 3 and 4), so one index pair picks
 * matching colours.
 */
interface ColorPalettes {

    static final int foregroundColors[][] = { {
            0x73919A, 0xFFFFFF, 0xFFFF00, 0x00FF00, 0xFF0000, 0x73919A
        }, {
            0x73919A, 0xFFFFFF, 0xFF0000, 0xFF0000, 0x00FF00
        }, {
            0xFF0000, 0xFFFFFF, 0x0000FF
        }, {
            0xFFFFFF, 0xFFD800, 0xFF0000, 0x0000FF
        }
    };
    static final int backgroundColors[][] = { {
            0x8DB0B9, 0x000000, 0x000000, 0x400000, 0x00460E, 0x824201
        }, {
            0x8DB0B9, 0x000000, 0x000000, 0x400000, 0x00460E
        }, {
            0x000000, 0x000000, 0x000000
        }, {
            0x426671, 0x426671, 0xA7060C, 0x07569C
        }
    };
}
