/*
 * Keeps process-wide static totals of received and transmitted bytes read from /proc/net/dev,
 * derives per-second rates and logs them into circular histories. Callers poll getNetUsage, which
 * throttles itself, calls updateNet to re-read the totals and compares them with the previous
 * sample. The history getters then read back from the newest entry. Any read error sets a flag
 * that stops all later file reads for the life of the process.
 */
package nextapp.maui.device;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Measures network transfer rates by reading /proc/net/dev.
 */
@SuppressLint("DefaultLocale")
public class Network {
    
    public static final int HISTORY_BUFFER_SIZE = 60;
    /**
     * 60 * 4 / 3 gives 80 slots, so offsets 0 through 79 each address a distinct stored sample.
     */
    private static final int HISTORY_BUFFER_SIZE_REAL = HISTORY_BUFFER_SIZE * 4 / 3;
    
    /**
     * Samples are taken at least 500 ms apart, and every 2000 ms that passes between samples adds
     * one history entry.
     */
    private static final int INTERVAL = 500;
    private static final int LOG_INTERVAL = INTERVAL * 4;
    
    /**
     * Group 1 is the interface name and group 2 the first numeric column (received bytes). Group 3
     * is the ninth column (transmitted bytes), with the seven columns between them skipped.
     */
    private static final Pattern NET_IF_DATA = Pattern.compile("^\\s*([a-z0-9_]*)\\s*:\\s*(\\d+)\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final File procNetDev = new File("/proc/net/dev");
    
    private static boolean netReadFailed = false;
    
    private static long netTime = 0;
    public static long netReceiveBytes = 0;
    public static long netTransmitBytes = 0;
    public static int netReceiveRate = 0;
    public static int netTransmitRate = 0;
    private static int[] netReceiveHistory = new int[HISTORY_BUFFER_SIZE_REAL];
    private static int[] netTransmitHistory = new int[HISTORY_BUFFER_SIZE_REAL];
    private static int netHistoryCursor = 0;

    static {
        try {
            // Disables reads at class load if the file is missing or unreadable, so updateNet
            // never opens it.
            if (!procNetDev.canRead() || !procNetDev.exists()) failNetRead(null);
        } catch (RuntimeException e) {
            failNetRead(null);
        }
    }
    
    private static void failNetRead(Exception ex) {
        netReadFailed = true;
        if (ex == null) {
            Log.w("nextapp.atlas", "Network transfer rate read failed, canceling future reads.");
        } else {
            Log.w("nextapp.atlas", "Network transfer rate read failed, canceling future reads.", ex);
        }
    }
    
    public static void getNetUsage() {
        try {
            if (System.currentTimeMillis() < (netTime + INTERVAL)) return;
            // The previous values are captured here because updateNet overwrites the shared
            // fields.
            long lastNetTime = netTime;
            long lastReceiveBytes = netReceiveBytes;
            long lastTransmitBytes = netTransmitBytes;
            
            updateNet();
            
            // The first successful sample only sets a baseline, since lastNetTime is still zero.
            if (lastNetTime != 0) {
                int receiveByteDif = (int) (netReceiveBytes - lastReceiveBytes);
                int transmitByteDif = (int) (netTransmitBytes - lastTransmitBytes);
                int timeDif = (int) (netTime - lastNetTime);
                // For example, 250000 bytes over 500 ms gives 1000 * 250000 / 500 = 500000 bytes
                // per second. Once reads are disabled, netTime stops moving, so the float division
                // becomes 0/0, which is NaN, and the cast turns it into 0.
                netReceiveRate = (int) (1000f * receiveByteDif / timeDif);
                netTransmitRate = (int) (1000f * transmitByteDif / timeDif);
                // For example, a 7000 ms gap gives 7000 / 2000 = 3 entries, while a 600 ms gap
                // gives 0, which is raised to 1. Long gaps are capped at the buffer size.
                int historyCount = Math.max(1, (int) Math.min(HISTORY_BUFFER_SIZE_REAL, (netTime - lastNetTime) / LOG_INTERVAL));
                
                for (int i = 0; i < historyCount; i++) {
                    // The cursor advances before the write, so it always points at the newest
                    // entry.
                    netHistoryCursor++;
                    netReceiveHistory[netHistoryCursor % HISTORY_BUFFER_SIZE_REAL] = netReceiveRate;
                    netTransmitHistory[netHistoryCursor % HISTORY_BUFFER_SIZE_REAL] = netTransmitRate;
                }
            }                
        } catch (RuntimeException ex) {
            failNetRead(ex);
        }
    }
    
    public static int getNetReceiveHistory(int offset) {
        // Offset 0 is the newest sample and offset 1 the one before it. Adding the buffer size
        // keeps the index non-negative for offsets up to 80.
        return netReceiveHistory[(netHistoryCursor + HISTORY_BUFFER_SIZE_REAL - offset) % HISTORY_BUFFER_SIZE_REAL];
    }
    
    public static int getNetTransmitHistory(int offset) {
        return netTransmitHistory[(netHistoryCursor + HISTORY_BUFFER_SIZE_REAL - offset) % HISTORY_BUFFER_SIZE_REAL];
    }

    /**
     * Sums the received and transmitted byte counts of all interfaces except loopback.
     */
    private static void updateNet() {
        if (netReadFailed) return;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(procNetDev), 132);
            // The timestamp is taken when the file is opened, before any line is parsed.
            netTime = System.currentTimeMillis();
            long netReceiveBytesTemp = 0;
            long netTransmitBytesTemp = 0;
            
            while (true) {
                String line = in.readLine();
                
                if (line == null) break;
                Matcher matcher = NET_IF_DATA.matcher(line);
                // Header lines don't match the pattern and are skipped.
                if (!matcher.find()) continue;
                String netIf = matcher.group(1).toLowerCase();
                // The loopback interface is excluded so that local traffic does not count toward
                // the totals.
                if ("lo".equals(netIf)) continue;
                
                netReceiveBytesTemp += Long.parseLong(matcher.group(2));
                netTransmitBytesTemp += Long.parseLong(matcher.group(3));
            }
            // Totals are published only after the whole file has been parsed, so a failure partway
            // through leaves the previous totals in place.
            netReceiveBytes = netReceiveBytesTemp;
            netTransmitBytes = netTransmitBytesTemp;
        } catch (RuntimeException ex) {
            failNetRead(ex);
        } catch (IOException ex) {
            failNetRead(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // Even a failure on close disables future reads.
                    failNetRead(ex);
                }
            }
        }
    }
}
