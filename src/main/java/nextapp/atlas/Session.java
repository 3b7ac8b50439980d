/*
 * Keeps a process-wide, in-memory set of hosts marked for JavaScript dialog prevention, with a
 * lookup and a toggle.
 */
package nextapp.atlas;

import android.annotation.SuppressLint;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class Session {
    private static final Set<String> jsDialogPreventSet;

    static {
        jsDialogPreventSet = new HashSet<String>();
    }

    public static boolean isJSDialogPrevent(String host) {
        if (host == null) {
            return false;
        }
        // Hosts are lowercased on both read and write, so "Example.COM" and "example.com" share
        // one entry; a null host is never stored.
        host = host.toLowerCase();
        return jsDialogPreventSet.contains(host);
    }

    public static void setJSDialogPrevent(String host, boolean value) {
        if (host == null) {
            return;
        }
        host = host.toLowerCase();
        if (value) {
            jsDialogPreventSet.add(host);
        } else {
            jsDialogPreventSet.remove(host);
        }
    }

}
