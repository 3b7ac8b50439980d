/*
 * Robolectric tests of the three-finger pinch that sets text zoom on a browser window. Synthetic
 * touch events go to the WindowView that holds the first WebView, and a recording Canvas captures
 * the text the window draws so the zoom banner can be seen. One test checks that the banner shows
 * while pinching and that on release the zoom reaches both the site data and the WebView settings.
 * The other turns the pinch preference off and checks that nothing shows or changes. open() must
 * run before touch, help or drawnText, since they all use the window field it sets.
 */
package nextapp.atlas.ui;

import static nextapp.atlas.testing.AppTesting.completeSetup;
import static nextapp.atlas.testing.AppTesting.preferences;
import static nextapp.atlas.testing.AppTesting.startBrowser;
import static nextapp.atlas.testing.AppTesting.webViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import nextapp.atlas.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextZoomTest {

    /**
     * Set by open(): the first WebView of a new browser, and the WindowView two levels above it.
     */
    private WebView webView;
    private WindowView window;

    @Before
    public void setUp() {
        completeSetup();
    }

    @Test
    public void threeFingerPinchShowsTheBannerAndSavesTheZoomToTheSiteData() {
        open();
        // 60 dp converted to pixels: how far the outer fingers move apart between the two moves.
        int widening = (int) (60 * window.getResources().getDisplayMetrics().density);

        // The down has one finger; the first move at spread 200 puts three fingers down, and the
        // second widens them by 60 dp.
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 200);
        touch(MotionEvent.ACTION_MOVE, 200 + widening);
        // The raw value starts at 108 and gains 60; past the dead zone it shows as 152%.
        assertTrue(drawnText().containsAll(Arrays.asList(help(),
                window.getResources().getString(R.string.zoom_text_format, 152))));

        // Lifting ends the gesture: the help text is gone, and 152 is stored in the site data and
        // set on the WebView.
        touch(MotionEvent.ACTION_UP, 200 + widening);
        assertFalse(drawnText().contains(help()));
        assertEquals(152, window.getModel().getSiteData().getTextZoom());
        assertEquals(152, webView.getSettings().getTextZoom());
    }

    @Test
    public void pinchDoesNothingWhenTheGestureIsTurnedOff() {
        // commit() writes the preference synchronously, before open() starts the browser.
        preferences().edit()
                .putBoolean("textZoomPinchGesture", false).commit();
        open();

        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 200);
        // Even a 200-pixel widening shows no banner, and the zoom stays at 100 after the finger
        // lifts.
        touch(MotionEvent.ACTION_MOVE, 400);
        assertFalse(drawnText().contains(help()));
        touch(MotionEvent.ACTION_UP, 400);
        assertEquals(100, window.getModel().getSiteData().getTextZoom());
    }

    private void open() {
        webView = webViews(startBrowser(null).get()).get(0);
        window = (WindowView) webView.getParent().getParent();
    }

    /** Three fingers in a row, the outer two spread apart; a down or up has one finger. */
    private void touch(int action, float spread) {
        // Only moves carry three pointers; down and up carry one, which matches their plain action
        // codes.
        int pointers = action == MotionEvent.ACTION_MOVE ? 3 : 1;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers sit at x = 20, 20 + spread/2 and 20 + spread; with spread 200 that is 20,
            // 120 and 220, so the outer two are exactly spread apart.
            coords[i].x = 20 + i * spread / 2;
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; after dispatch the event is recycled back to the
        // pool obtain() draws from.
        MotionEvent event = MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    private String help() {
        return window.getResources().getString(R.string.zoom_text_help);
    }

    /** The text drawing the window now gives, the zoom banner's among it. */
    private List<String> drawnText() {
        List<String> texts = new ArrayList<>();
        // A Canvas over a 100×100 bitmap whose four-argument drawText records each string instead
        // of drawing it, so draw() yields the window's text in drawing order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        window.draw(canvas);
        return texts;
    }
}
