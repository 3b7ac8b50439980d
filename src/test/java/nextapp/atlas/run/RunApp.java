/*
 * Runs StartApp through JUnit from a plain main, prints each failure's stack trace to standard
 * error, and exits with status 0 if it passed, otherwise 1.
 */
package nextapp.atlas.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Test-scope main: runs {@link StartApp} under Robolectric outside surefire. */
public final class RunApp {

    private RunApp() {}

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
