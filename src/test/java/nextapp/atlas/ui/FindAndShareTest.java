/*
 * Robolectric tests for find in page with its match count, and for the share action. The Page
 * shadow stands in for WebView's find methods by counting the query in `text` and reporting each
 * step to the registered FindListener. The browser turns those reports into the "n of m" label.
 * setUp opens a URL through a VIEW intent and gives the page a title and text before playing it.
 * The find tests type into the find field and step with the action items. The share test checks
 * the chooser and the send intent it wraps.
 */
package nextapp.atlas.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import nextapp.atlas.R;
import nextapp.atlas.testing.AppTesting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Find in page with its match count (JOBS A6) and Share (A7). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FindAndShareTest.Page.class)
public class FindAndShareTest {
    private static final String URL = "http://example.org/fruit";

    private MainBrowserActivity activity;

    @Before
    public void setUp() {
        AppTesting.completeSetup();
        activity = AppTesting.startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).get();
        // Set before playPage, so the browser reads "Fruit" as the title when the page plays.
        page().title = "Fruit";
        page().text = "one apple, two apples, three apples";
        AppTesting.playPage(webView(), "Fruit");
    }

    @Test
    public void findCountsMatchesAndStepsThroughThem() {
        find("apple");
        // The shadow reports active index 0 with count 3, which the label shows as "1 of 3".
        assertEquals("1 of 3", matches().getText().toString());

        AppTesting.tapActionItem(activity, R.id.action_find_next);
        assertEquals("2 of 3", matches().getText().toString());
        AppTesting.tapActionItem(activity, R.id.action_find_previous);
        // From index 1, each backward step adds count - 1 modulo count: (1 + 2) % 3 = 0, then (0 +
        // 2) % 3 = 2. The label shows that as "3 of 3".
        AppTesting.tapActionItem(activity, R.id.action_find_previous);
        assertEquals("3 of 3", matches().getText().toString());
    }

    @Test
    public void findWithNoMatchesSaysSoAndDoesNotStep() {
        find("pear");
        assertEquals("No matches", matches().getText().toString());

        AppTesting.tapActionItem(activity, R.id.action_find_next);
        // With no matches the browser does not call findNext, so the step counter stays 0.
        assertEquals(0, page().steps);

        // Clearing the field clears the highlights and hides the count.
        ((EditText) activity.findViewById(R.id.edit)).setText("");
        assertEquals(View.GONE, matches().getVisibility());
        // Emptying the field hides the label and clears the highlights exactly once.
        assertEquals(1, page().clears);
    }

    @Test
    public void shareSendsUrlAndTitle() {
        // Drains every activity start left from startup, so the next start read is the share
        // chooser.
        while (AppTesting.nextStarted(activity) != null) {
            // Drops what the start opened.
        }

        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent chooser = AppTesting.nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share page", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(URL, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Fruit", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Share starts only the chooser.
        assertNull(AppTesting.nextStarted(activity));
    }

    private WebView webView() {
        return AppTesting.webViews(activity).get(0);
    }

    private Page page() {
        return (Page) shadowOf(webView());
    }

    private TextView matches() {
        return (TextView) activity.findViewById(R.id.matches);
    }

    private void find(String text) {
        shadowOf(activity).clickMenuItem(R.id.action_find_in_page);
        AppTesting.idle();
        ((EditText) activity.findViewById(R.id.edit)).setText(text);
        AppTesting.idle();
    }

    /** The page's part in a find: counts the query in its text and reports each step, as a WebView does. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        String title;
        /**
         * Starts empty, so a find before setUp sets the text counts 0 matches.
         */
        String text = "";
        int steps;
        int clears;
        private WebView.FindListener findListener;
        private int count;
        private int active;

        @Implementation
        protected String getTitle() {
            return title;
        }

        @Implementation
        protected void setFindListener(WebView.FindListener listener) {
            findListener = listener;
        }

        @Implementation
        protected void findAllAsync(String query) {
            count = 0;
            // The search resumes at i + 1, so overlapping matches are also counted. "apple" occurs
            // 3 times in the setUp text, because "apples" contains it.
            for (int i = text.indexOf(query); i != -1; i = text.indexOf(query, i + 1)) {
                count++;
            }
            active = 0;
            report();
        }

        @Implementation
        protected void findNext(boolean forward) {
            steps++;
            // Going backward adds count - 1 rather than subtracting 1, which keeps the index
            // non-negative. For example, count 3 and active 0 give (0 + 2) % 3 = 2, the last
            // match.
            active = (active + (forward ? 1 : count - 1)) % count;
            report();
        }

        @Implementation
        protected void clearMatches() {
            clears++;
        }

        private void report() {
            if (findListener != null) {
                // true tells the listener the count is final, as WebView reports once it has
                // finished counting.
                findListener.onFindResultReceived(active, count, true);
            }
        }
    }
}
