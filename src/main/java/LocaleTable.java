/**
 * Pairs each locale suffix with the code at the same index.
 */
public interface LocaleTable {

    static final String localeSuffixes[] = {"_EN", "_FR", "_DE", "_IT", "_SP", "_RU", "_TR", "_AR", "_SC"};
    static final int localeCodes[] = {1, 2, 3, 5, 4, 9, 8, 11, 13};
}
