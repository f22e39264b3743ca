interface ColorUtil {

    /**
     * Colours of the slanted gauge bar. Each of the three tables has one colour for each of the
     * bar's 9 pixel rows.
     * [0]: from colCount to the right end.
     * [1]: from cellPad to colCount.
     * [2]: from cellSize to colCount.
     * Placeholder values: one flat colour per table.
     */
    static final int[][] gaugeColors = {
        {0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080},
        {0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000},
        {0x00C800, 0x00C800, 0x00C800, 0x00C800, 0x00C800, 0x00C800, 0x00C800, 0x00C800, 0x00C800}};
}
