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

    /**
     * Robolectric's host has no logcat, so the reader's lines are its one line telling so; they still
     * take the whole way to the numbered view and the clipboard.
     */
    @Test
    public void logLinesAreShownNumberedAndCopiedByTheButton() throws InterruptedException {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "nextapp.atlas.ui.LogActivity");
        LogActivity log = Robolectric.buildActivity(LogActivity.class, intent).setup().get();
        View content = log.findViewById(R.id.content);
        waitFor(() -> !find(content, TextDocumentView.class).isEmpty());

        TextDocumentView view = find(content, TextDocumentView.class).get(0);
        assertEquals(1, view.getAdapter().getCount());
        List<TextView> row = find(view.getAdapter().getView(0, null, view), TextView.class);
        assertEquals("1", row.get(0).getText().toString());
        String line = row.get(1).getText().toString();
        assertTrue(line, line.startsWith("The system log could not be read: Cannot run program \"logcat\""));

        log.findViewById(R.id.fab).performClick();
        ClipboardManager clipboard = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(line + "\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
