/*
 * A WebView subclass that passes scroll and touch events to one optional listener, and picks out a
 * quick downward drag that starts near the top of the view. The touch fields are set on
 * ACTION_DOWN and read on ACTION_MOVE, so the drag callback fires at most once per gesture. It can
 * also reload a stored initial URL once, after a fixed delay on the UI handler.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Map;

import nextapp.atlas.Atlas;
import nextapp.maui.ui.LayoutUtil;

public class WebBrowserView extends WebView {
    private static final long WORKAROUND_URL_LOAD_DELAY = 2000L;

    private OnInteractionListener onInteractionListener;

    /**
     * Gesture state used only while a listener is set. It is reset on each ACTION_DOWN and cleared
     * on up or cancel.
     */
    private boolean singleTouchDown = false;
    private long singleTouchStartTime = -1L;
    private float singleTouchOriginY = 0;
    private int dragDownMaxOriginY = 0;
    private boolean singleTouchDragDownFired = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this view, so delayed
     * reloads run on that thread.
     */
    private final Handler uiHandler = new Handler();

    private final int dragDownRateThreshold;
    private final float dragDownOriginRatio;
    private final int dragDownMinimumHeight;

    private String workaroundInitialUrl;

    public WebBrowserView(Context context) {
        this(context, false);
    }

    public WebBrowserView(Context context, boolean privateBrowsing) {
        // The private-browsing flag reaches the four-argument WebView constructor only when
        // Atlas.WEBVIEW_PRIVATE_BROWSING_SUPPORT is true; otherwise false is passed.
        super(context, null, android.R.attr.webViewStyle, privateBrowsing && Atlas.WEBVIEW_PRIVATE_BROWSING_SUPPORT);

        // Drag-down fires above 500 px/s, and only for touches that start in the top 15% of the
        // height or the top 60dp, whichever is larger.
        dragDownRateThreshold = 500;
        dragDownOriginRatio = 0.15f;
        dragDownMinimumHeight = LayoutUtil.dpToPx(context, 60);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(onInteractionListener == null) {
            return;
        }
        onInteractionListener.onScrollChanged(l, t, oldl, oldt);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gesture tracking is skipped without a listener. super.onTouchEvent is still called in
        // every case, so the WebView's own scrolling and clicks keep working.
        if(onInteractionListener != null) {
            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    singleTouchDragDownFired = false;
                    if(event.getPointerCount() == 1) {
                        singleTouchDown = true;
                        singleTouchStartTime = System.currentTimeMillis();
                        singleTouchOriginY = event.getY();
                        // The limit is worked out at touch time from the current measured height.
                        // For example, a height of 1600 gives 240px, which is used unless 60dp is
                        // more in pixels.
                        dragDownMaxOriginY = (int) Math.max(getMeasuredHeight() * dragDownOriginRatio, dragDownMinimumHeight);
                    } else {
                        singleTouchDown = false;
                    }
                    onInteractionListener.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    singleTouchDown = false;
                    onInteractionListener.onUpOrCancelMotionEvent();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(singleTouchDown && !singleTouchDragDownFired && singleTouchOriginY < dragDownMaxOriginY) {
                        long time = System.currentTimeMillis() - singleTouchStartTime;
                        // The rate is in pixels per second. A finger starting at y=100 that is at
                        // y=160 after 100 ms gives 1000*60/100 = 600, which is above 500 and fires
                        // onDragDown.
                        int dragRate = (int) (1000.0f * (event.getY() - singleTouchOriginY) / time);
                        if(dragRate > dragDownRateThreshold) {
                            singleTouchDragDownFired = true;
                            onInteractionListener.onDragDown();
                        }
                    }
                    break;
            }

        }

        return super.onTouchEvent(event);
    }

    public void setOnInteractionListener(OnInteractionListener onInteractionListener) {
        this.onInteractionListener = onInteractionListener;
    }

    /**
     * The runnable reads the field when it runs, not when it is posted. Setting null within the
     * delay stops the reload, and a newer URL replaces the older one. Each non-null call posts its
     * own runnable.
     */
    public void setWorkaroundInitialUrl(String newValue) {
        workaroundInitialUrl = newValue;
        if(newValue != null) {
            // Load the initial URL again after a delay to work around a Chromium window creation bug.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(workaroundInitialUrl != null) {
                        Log.d("nextapp.atlas", "Executing Chromium window creation bug workaround.");
                        loadUrl(workaroundInitialUrl);
                    }
                }
            }, WORKAROUND_URL_LOAD_DELAY);
        }
    }

    public interface OnInteractionListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onDownMotionEvent();

        void onUpOrCancelMotionEvent();

        void onDragDown();
    }
}
