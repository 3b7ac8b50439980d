/*
 * Static helpers that turn raw values into display text: hex byte strings, sizes, rates,
 * temperatures, decimals, dates and durations, plus a few path and list utilities. Most byte-size
 * methods pick a unit and pass a float to formatDecimal1 or formatDecimal0, so their rounding
 * matches. The date methods read the user's date and 24-hour settings through the Context.
 * Duration text comes from formatHMS, which formatDHMS extends with a day count. None of the
 * methods keeps state.
 */
package nextapp.maui.text;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import nextapp.atlas.R;

public class StringUtil {

    public static String bytesToString(byte[] value, Character separator) {
        String result;
        if (value == null) {
            result = null;
        } else {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < value.length; i++) {
                if (separator != null) {
                    if (i > 0) {
                        out.append(separator);
                    }
                }
                // Masking with 0xFF stops negative bytes from sign-extending, so 0xFF gives "ff"
                // rather than "ffffffff"; with ':' as separator, {0x0A, 0xFF} becomes "0a:ff".
                String hex = Integer.toHexString(value[i] & 0xFF);
                if (hex.length() == 1) {
                    out.append('0');
                }
                out.append(hex);
            }
            result = out.toString();
        }
        return result;
    }    
    
    public static final byte[] stringToBytes(String value, char separator) {
        byte[] result;
        if (value == null) {
            // Null input gives an empty array, not null, as a bad token does below, so callers
            // can't tell null input from bad input.
            result = new byte[0];
        } else {
            List<Byte> bytes = new ArrayList<Byte>();
            // StringTokenizer skips empty tokens, so "0a::ff" still yields two bytes.
            StringTokenizer st = new StringTokenizer(value, String.valueOf(separator));
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                try {
                    // The cast keeps only the low eight bits, so "ff" becomes (byte) -1 and "1ff"
                    // also becomes 0xFF.
                    bytes.add((byte) Integer.parseInt(s, 16));
                } catch (NumberFormatException e) {
                    return new byte[0];
                }
            }
            result = new byte[bytes.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = bytes.get(i);
            }
        }
        return result;
    }

    public static final String separateString(String value, char separator, int spacing) {
        String result;
        if (value == null) {
            result = null;
        } else {
            int length = value.length();
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < length; i++) {
                if (i != 0) {
                    // spacing must be positive, since i % 0 throws; "abcdef" with ':' and 2 gives
                    // "ab:cd:ef", with no separator at the start or end.
                    if (i % spacing == 0 ) {
                        out.append(separator);
                    }
                }
                out.append(value.charAt(i));
            }
            result = out.toString();
        }
        return result;
    }
    
    public static CharSequence formatQuantity(Context context, int quantity, int singular, int plural) {
        String suffix = context.getResources().getString(quantity == 1 ? singular: plural);
        // The non-breaking space keeps the number and its word together when text wraps.
        return quantity + "\u00A0" + suffix;
    }

    public static CharSequence formatTemperature1(float tempCelsius, boolean convertFahrenheit) {
        
        float temp;
        if (convertFahrenheit) {
            // 20°C gives 9 * 20 / 5 + 32 = 68, shown as "68.0°F".
            temp = 9f * tempCelsius / 5f + 32f;
        } else {
            temp = tempCelsius;
        }
        
        return formatDecimal1(temp).toString() + (convertFahrenheit ? "\u00B0F" : "\u00B0C");
    }
    
    public static CharSequence formatDecimal0(float value) {
        return Long.toString(Math.round(value));
    }
    
    public static CharSequence formatDecimal1(float value) {
        long value10 = Math.round(10 * value);
        // The sign is added separately because both the quotient and the remainder are taken as
        // absolute values; -1.25f rounds to -13 and gives "-1.3", and 0.04f rounds to 0 and gives
        // "0.0".
        return (value10 < 0 ? "-" : "") + Math.abs(value10 / 10) + "." + Math.abs(value10 % 10);
    }
    
    public static CharSequence formatDecimal2(float value) {
        long value100 = Math.round(100 * value);
        long fraction = Math.abs(value100 % 100);
        // The fraction is padded to two digits, so 0.07f gives 7 hundredths and "0.07", and 2.5f
        // gives "2.50".
        return (value100 < 0 ? "-" : "") + Math.abs(value100 / 100) + "." + (fraction < 10 ? "0" + fraction : fraction);
    }

    /** Helper method to get short format date time text.  
     * 
     * @param context the Context from which to extract resources
     * @param time the time to format as text
     * @return a string that contains short text representation of passed-in time 
     */
    public static CharSequence formatDateTime(Context context, long time) {
        String result;
        // Long.MIN_VALUE marks a missing time and shows as "--".
        if (time == Long.MIN_VALUE) {
            result = "--";
        } else {
            Date date = new Date(time);
            String dateString = DateFormat.getMediumDateFormat(context).format(date);
            String timeString = DateFormat.getTimeFormat(context).format(date);
            // Spaces inside the date and the time become non-breaking, so a line can break only
            // between the date and the time.
            result = dateString.replace(' ', '\u00A0') + " " + timeString.replace(' ', '\u00A0');
        }
        return result;
    }

    public static CharSequence formatDateTimeAbsoluteAndRelative(Context context, long time, boolean newlineSeparator) {
        long currentTime = System.currentTimeMillis();

        String result;
        if (time == Long.MIN_VALUE) {
            result = "--";
        } else {
            Date date = new Date(time);
            String absolute = DateFormat.getMediumDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
            
            CharSequence relative;
            if (time > currentTime) {
                // A time in the future has no elapsed duration, so it shows "???" in place of the
                // relative part.
                relative = "???";
            } else {
                // Elapsed milliseconds become whole seconds and are cast to int before formatting.
                relative = formatDHMS((int) ((currentTime - time) / 1000), false);
            }
            result = context.getString((newlineSeparator ? R.string.format_time_relative_and_absolute_newline : R.string.format_time_relative_and_absolute), absolute, relative);
        }
        return result;
    }

    public static CharSequence formatDate(Context context, long time) {
        String result;
        if (time == Long.MIN_VALUE) {
            result = "--";
        } else {
            Date date = new Date(time);
            result = DateFormat.getMediumDateFormat(context).format(date);
        }
        return result;
    }
    
    public static CharSequence formatBytes(long bytes, boolean shortUnits) {
        // The thresholds are powers of 1024, with one decimal above bytes; 1536 gives "1.5 KiB"
        // (non-breaking space) or "1.5K" with short units.
        return bytes >= (1024 * 1024 * 1024) ? formatDecimal1(bytes / 1024f / 1024f / 1024f) + (shortUnits ? "G" : "\u00A0GiB") :
               bytes >= (1024 * 1024) ? formatDecimal1(bytes / 1024f / 1024f) + (shortUnits ? "M" : "\u00A0MiB") :
               bytes >= 1024 ? formatDecimal1(bytes / 1024f) + (shortUnits ? "K" : "\u00A0KiB") :
                   formatDecimal0(bytes) + (shortUnits ? "B" : "\u00A0Bytes");
    }
    
    /** Returns a quantity string for a byte count using decimal units.
     * 
     * @param context the Context from which to extract resources
     * @param bytes the number of bytes
     * @return the text to show
     */
    public static CharSequence formatDecimalBytes(Context context, long bytes) {
        CharSequence result;
        
        // Decimal thresholds with integer division truncate: 1,500,000 bytes counts as 1 megabyte,
        // and that truncated value picks the plural form and fills the string.
        if (bytes >= 1000000000) {
            int value = (int) (bytes / 1000 / 1000 / 1000);
            result = context.getResources().getQuantityString(R.plurals.size_gigabytes, value, value);
        } else if (bytes >= 1000000) {
            int value = (int) (bytes / 1000 / 1000);
            result = context.getResources().getQuantityString(R.plurals.size_megabytes, value, value);
        } else if (bytes >= 1000) {
            int value = (int) (bytes / 1000);
            result = context.getResources().getQuantityString(R.plurals.size_kilobytes, value, value);
        } else {
            int value = (int) bytes;
            result = context.getResources().getQuantityString(R.plurals.size_bytes, value, value);
        }
        
        return result;
    }
    
    public static CharSequence formatFilesystemAvailable(Context context, long size, long available) {
        StringBuilder out = new StringBuilder();
        out.append(formatBytes(size, false));
        out.append(", ");
        out.append(formatBytes(available, false));
        out.append(' ');
        // The result reads as total size, then available size followed by the localized free
        // suffix.
        out.append(context.getString(R.string.storage_suffix_free));
        return out;
    }
    
    public static CharSequence formatByteRate(Context context, long bytes, boolean shortUnits) {
        StringBuilder out = new StringBuilder();
        out.append(formatBytes(bytes, shortUnits));
        out.append("/s");
        return out;
    }
    
    public static CharSequence formatByteFraction(long bytes, long totalBytes, boolean shortUnits) {
        StringBuilder out = new StringBuilder();
        // The unit is chosen from totalBytes alone, so both numbers share it; 512 of 2048 bytes
        // gives "0.5/2.0 KiB".
        if (totalBytes >= (1024 * 1024 * 1024)) {
            out.append(formatDecimal1(bytes / 1024f / 1024f / 1024f));
            out.append('/');
            out.append(formatDecimal1(totalBytes / 1024f / 1024f / 1024f));
            out.append(shortUnits ? "G" : "\u00A0GiB");
        } else if (totalBytes >= (1024 * 1024)) {
            out.append(formatDecimal1(bytes / 1024f / 1024f));
            out.append('/');
            out.append(formatDecimal1(totalBytes / 1024f / 1024f));
            out.append(shortUnits ? "M" : "\u00A0MiB");
        } else if (totalBytes >= 1024) {
            out.append(formatDecimal1(bytes / 1024f));
            out.append('/');
            out.append(formatDecimal1(totalBytes / 1024f));
            out.append(shortUnits ? "K" : "\u00A0KiB");
        } else {
            out.append(formatDecimal0(bytes));
            out.append('/');
            out.append(formatDecimal0(totalBytes));
            out.append(shortUnits ? "B" : "\u00A0Bytes");
        }
        return out;
    }
    
    public static String formatIntegerError16(int code) {
        // For a negative code, masking with Integer.MAX_VALUE clears the sign and OR-ing
        // 0x80000000 sets bit 31 again in a long, which prints the 32-bit pattern as unsigned hex:
        // -1 gives "ffffffff".
        return code < 0 ?
            Long.toString(((long) Integer.MAX_VALUE) & code | 0x80000000l, 16) :
            Integer.toString(code, 16);
    }
    
    public static CharSequence formatTimeH(Context context, long time) {
        Date date = new Date(time);
        boolean format24hr = DateFormat.is24HourFormat(context);
        // The pattern follows the user's 24-hour setting and shows only the hour, with minutes
        // fixed at "00" in 24-hour form.
        return format24hr ? DateFormat.format("k:00", date) : DateFormat.format("haa", date);
    }
    
    public static CharSequence formatTimeHM(Context context, long time) {
        Date date = new Date(time);
        boolean format24hr = DateFormat.is24HourFormat(context);
        return format24hr ? DateFormat.format("k:mm", date) : DateFormat.format("h:mmaa", date);
    }
    
    public static CharSequence formatDateTimeDH(Context context, long time) {
        Date date = new Date(time);
        boolean format24hr = DateFormat.is24HourFormat(context);
        return format24hr ? DateFormat.format("E k:00", date) : DateFormat.format("E haa", date);
    }
    
    public static CharSequence formatDateD(Context context, long time) {
        Date date = new Date(time);
        return DateFormat.format("E", date);
    }
    
    public static CharSequence formatFuzzyDHM(int seconds) {
        // Only the largest whole unit is shown, truncated: 59 gives "<1m", 7200 gives "2h" and
        // 90000 gives "1d".
        return seconds < 60 ? "<1m" : 
               seconds < 60 * 60 ? (seconds / 60) + "m" :
               seconds < 24 * 60 * 60 ? (seconds / 3600) + "h" :
               (seconds / 86400) + "d";
    }
    
    public static CharSequence formatDHMS(int seconds, boolean showNone) {
        // Whole days come first and formatHMS formats the rest: 90061 seconds gives "1d 1h 1m 1s".
        return (seconds == 0 && showNone) ? "0s" :
               seconds >= 24 * 60 * 60 ? (seconds / 86400) + "d " + formatHMS(seconds % 86400, false) : 
               formatHMS(seconds, false);
    }
    
    public static CharSequence formatHMS(int seconds, boolean showNone) {
        String result;
        
        // With showNone false, zero seconds yields an empty string.
        if (seconds == 0 && showNone) {
            result = "0s";
        } else {
            StringBuffer out = new StringBuffer();
            // Minutes appear whenever an hour part does, even at zero, so 3600 gives "1h 0m " with
            // a trailing space, because seconds are dropped when zero.
            if (seconds >= 60) {
                if (seconds >= 60 * 60) {
                    out.append(seconds / 60 / 60);
                    out.append("h ");
                }
                out.append((seconds / 60) % 60);
                out.append("m ");
            }
            
            if (seconds % 60 > 0) {
                out.append(seconds % 60);
                out.append('s');
            }
            
            result = out.toString();
        }
        
        return result; 
    }
    
    public static String getFileName(String file) {
        if (file == null) {
            file = null;
        } else {
            // Only '/' counts as a separator: "/a/b.txt" gives "b.txt", a name without a slash is
            // returned as is, and a trailing slash gives "".
            int lastSlash = file.lastIndexOf("/");
            if (lastSlash != -1) {
                file = file.substring(lastSlash + 1);
            }
        }
        return file;
    }
    
    public static String getContainingPath(String file) {
        String result = null;
        if (file != null) {
            int lastSlash = file.lastIndexOf("/");
            if (lastSlash != -1) {
                // "/a/b" gives "/a", "/b" gives an empty string, and a path with no slash gives
                // null.
                result = file.substring(0, lastSlash);
            }
        }
        return result;
    }
      
    public static CharSequence join(Collection<?> col, String separator) {
        StringBuffer out = new StringBuffer();

        boolean first = true;
        for (Object item : col) {
            if (first) {
                first = false;
            } else {
                out.append(separator);
            }

            // Items are appended via their string form, so a null item appears as "null"; an empty
            // collection gives "".
            out.append(item);
        }
        
        return out.toString();
    }
    
    public static final String toAscii(final String name) {
        StringBuffer out = new StringBuffer();
        int length = name.length();
        for (int i = 0; i < length; i++) {
            char ch = name.charAt(i);
            
            //  Control and non-ASCII characters are percent-encoded.
            if (ch < 0x20 || ch > 0x7f) {
                // A char above 0xFF is written as two escapes, high byte first, in lowercase hex:
                // 0xE9 gives "%e9" and 0x4E2D gives "%4e%2d".
                int low = ch & 0xff;
                int high = ch >>> 8;
                if (high != 0) {
                    out.append('%');
                    if (high < 16) {
                        out.append('0');
                    }
                    out.append(Integer.toString(high, 16));
                }
                out.append('%');
                if (low < 16) {
                    out.append('0');
                }
                out.append(Integer.toString(low, 16));
            } else {
                // Printable ASCII from 0x20 up to 0x7F is copied as is, '%' included.
                out.append(ch);
            }
        }
        
        return out.toString();
    }
}
