/*
 * Starts LogActivity under Robolectric, waits for its content to show a TextDocumentView, and
 * checks the row count, the first and last rows, and the copy made by the floating button. The
 * expected texts come from the logcat described in the test's comment. Its last line holds the
 * arguments the reader passed, so the final row assertion pins the exact logcat filter the
 * activity requests.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.find;
import static nextapp.atlas.testing.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import java.util.List;
import nextapp.atlas.R;
import nextapp.atlas.ui.widget.TextDocumentView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /** The reader's logcat (src/test/tools/logcat) prints 1000 lines, then the arguments it got. */
    @Test
    public void logLinesAreShownNumberedAndCopiedByTheButton() throws InterruptedException {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "nextapp.atlas.ui.LogActivity");
        LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        View content = log.findViewById(R.id.content);
        // The document view is added only after the log has been read, so the test polls for it
        // instead of checking right after setup.
        waitFor(() -> !find(content, TextDocumentView.class).isEmpty());

        TextDocumentView view = find(content, TextDocumentView.class).get(0);
        assertEquals(1000, view.getAdapter().getCount());
        // A row view holds at least two TextViews: index 0 is the line number and index 1 is the
        // line text.
        List<TextView> first = find(view.getAdapter().getView(0, null, view), TextView.class);
        assertEquals("1", first.get(0).getText().toString().trim());
        assertTrue(first.get(1).getText().toString().endsWith("line 2"));
        // Row 999 is the last of the 1000 rows, the line that echoes the reader's arguments.
        List<TextView> last = find(view.getAdapter().getView(999, null, view), TextView.class);
        assertEquals("-d -v time nextapp.atlas:V AndroidRuntime:V dalvikvm:V *:S", last.get(1).getText().toString());

        log.findViewById(R.id.fab).performClick();
        ClipboardManager clipboard = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text ends every line with a newline. It therefore starts with the first log
        // line plus "\n" and ends with the last argument plus "\n".
        assertTrue(copied.startsWith("12-17 18:00:00.000 I/nextapp.atlas( 4242): line 2\n"));
        assertTrue(copied.endsWith("*:S\n"));
    }
}
