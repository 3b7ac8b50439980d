/*
 * Robolectric tests for the browser's exit menu item under each "exitMode" preference value: "1"
 * finishes the activity, "3" asks with a dialog first, and "2" ends the process. Each test stores
 * the mode, starts the browser and clicks the exit item. The terminate test installs ExitTrap as
 * the security manager for the length of the click, so that System.exit becomes a catchable
 * exception. It then restores the previous manager.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.idle;
import static nextapp.atlas.testing.AppTesting.preferences;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import java.security.Permission;
import nextapp.atlas.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitModeTest {

    @Before
    public void setUp() {
        completeSetup();
    }

    @Test
    public void finishModeClosesTheBrowser() {
        // Stored before the browser starts, so the first click already sees this mode.
        setExitMode("1");
        MainBrowserActivity browser = startBrowser(null).get();

        shadowOf(browser).clickMenuItem(R.id.action_exit);

        assertTrue(browser.isFinishing());
    }

    @Test
    public void dialogModeAsksFirstAndCancelKeepsTheBrowser() {
        setExitMode("3");
        MainBrowserActivity browser = startBrowser(null).get();

        shadowOf(browser).clickMenuItem(R.id.action_exit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(browser.getString(R.string.exit_dialog_title), shadowOf(dialog).getTitle().toString());
        // Cancel closes the dialog and keeps the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(browser.isFinishing());

        // A second click opens a new dialog, and getLatestAlertDialog returns that one, whose
        // positive button finishes the activity.
        shadowOf(browser).clickMenuItem(R.id.action_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(browser.isFinishing());
    }

    /**
     * Terminate ends the process with System.exit(0). A security manager turns that call into an
     * exception for the length of the click, so the test sees the request and the JVM lives on.
     */
    @Test
    public void terminateModeEndsTheProcess() {
        setExitMode("2");
        MainBrowserActivity browser = startBrowser(null).get();

        ExitTrap trap = new ExitTrap();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(trap);
        try {
            shadowOf(browser).clickMenuItem(R.id.action_exit);
            fail("System.exit was not called");
        } catch (ExitTrap.ExitRequest expected) {
            // The process would end here.
        } finally {
            // Restored in finally, so tests that run later in this JVM never run under the trap.
            System.setSecurityManager(previous);
        }
        // The status recorded by checkExit shows the browser asked to exit with 0.
        assertEquals(Integer.valueOf(0), trap.status);
    }

    private static void setExitMode(String mode) {
        // commit writes at once, so the value is stored before startBrowser runs.
        preferences().edit()
                .putString("exitMode", mode).commit();
    }

    private static final class ExitTrap extends SecurityManager {
        static final class ExitRequest extends SecurityException {
            ExitRequest(int status) {
                super("System.exit(" + status + ")");
            }
        }

        Integer status;

        /**
         * Both checkPermission overrides allow everything. Only checkExit refuses, which lets the
         * test put the previous manager back.
         */
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // The status is stored before the throw, so the test can read it after catching
            // ExitRequest.
            this.status = status;
            throw new ExitRequest(status);
        }
    }
}
