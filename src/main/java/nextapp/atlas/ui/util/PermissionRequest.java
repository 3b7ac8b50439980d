/*
 * Asks for a runtime permission only when it is denied, and reads one permission's outcome from
 * the parallel arrays passed to the result callback.
 */
package nextapp.atlas.ui.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionRequest {

    /**
     * True means a request was started and the answer arrives later in the activity's result
     * callback; false means the permission is already held.
     */
    public static boolean doPermissionCheck(Activity activity, int requestCode, String permission) {
        boolean requested;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            requested = true;
        } else {
            requested = false;
        }
        return requested;
    }

    /**
     * Only the first matching entry counts; a permission absent from the array yields false.
     */
    public static boolean isGranted(String[] permissions, int[] grantResults, String testPermission) {
        boolean granted = false;
        for (int i = 0; i < permissions.length; i++) {
            if (testPermission.equals(permissions[i])) {
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                break;
            }
        }
        return granted;
    }
}
