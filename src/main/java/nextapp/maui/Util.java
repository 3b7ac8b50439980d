package nextapp.maui;

/**
 * General-purpose static helpers.
 */
public class Util {

    /**
     * Offset between 1601-01-01 and 1970-01-01 UTC in milliseconds.
     */
    private static final long FILE_TIME_EPOCH_OFFSET_MS = 11644473600000L;

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equal(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * Converts a time in microseconds since 1601-01-01 UTC (the unit of the WebView cookie
     * database) to milliseconds since 1970-01-01 UTC.
     */
    public static long fileTimeToUnixTime(long fileTime) {
        return fileTime / 1000 - FILE_TIME_EPOCH_OFFSET_MS;
    }
}
