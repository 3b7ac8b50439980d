/*
 * A browser window that puts a WebView-based browser inside a FrameLayout and ties it to a
 * WindowModel, which holds the URL, title, screen image and per-site settings. A load starts
 * through setModel, loadUrl, reload or history navigation. The WebViewClient and WebChromeClient
 * callbacks then refresh the model, apply site data, run content filters on each request, and show
 * JavaScript, geolocation, HTTP auth and app-chooser dialogs. Progress, titles, downloads, uploads
 * and new-window requests go to an OnUpdateListener. A load-timeout monitor, a content-filter wait
 * dialog driven by local broadcasts and a three-finger text-zoom gesture keep their own state.
 * setModel has to run before any load, and destroy unregisters the broadcast receiver and tears
 * down the web view.
 */
package nextapp.atlas.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nextapp.atlas.Atlas;
import nextapp.atlas.CookiePolicy;
import nextapp.atlas.ExternalApps;
import nextapp.atlas.GeolocationState;
import nextapp.atlas.NewWindowPolicy;
import nextapp.atlas.R;
import nextapp.atlas.Session;
import nextapp.atlas.Settings;
import nextapp.atlas.ViewMode;
import nextapp.atlas.data.geolocation.GeolocationStore;
import nextapp.atlas.data.site.SiteData;
import nextapp.atlas.data.site.SiteDataStore;
import nextapp.atlas.filter.content.ContentFilter;
import nextapp.atlas.filter.content.ContentFilterFactory;
import nextapp.atlas.filter.content.js.JSFilter;
import nextapp.atlas.model.Metrics;
import nextapp.atlas.model.WindowModel;
import nextapp.atlas.ui.animation.CircularRevealSupport;
import nextapp.atlas.ui.util.PermissionRequest;
import nextapp.atlas.util.HostUtil;
import nextapp.atlas.util.UserAgentBuilder;
import nextapp.maui.AndroidEnvironment;
import nextapp.maui.Util;
import nextapp.maui.ui.LayoutUtil;

/**
 * Child 0 of this FrameLayout is browserContainer, which holds the web view and an optional
 * indicator strip. Overlay views and the timeout overlay are added as further children, and
 * setOverlay removes every child after index 0, so those extra views last only until the next page
 * start.
 */
public class WindowView extends FrameLayout implements CircularRevealSupport {
    /**
     * Phase of a text-zoom gesture passed to textZoom: INITIAL on the first qualifying move,
     * INTERMEDIATE on later moves, FINAL on release.
     */
    public enum GestureState {FINAL, INITIAL, INTERMEDIATE}

    /**
     * Each mode carries the color resource of the strip that setIndicatorMode adds below the
     * browser; a value of 0, as in SINGLE, means no strip is added.
     */
    public enum IndicatorMode {
        ACTIVE(R.color.indicator_active),
        INACTIVE(R.color.indicator_inactive),
        SINGLE(0);

        private final int color;

        IndicatorMode(int color) {
            this.color = color;
        }
    }

    public interface OnUpdateListener {
        void onCloseRequest(WindowView view);

        void onDownloadRequest(WindowView view, String url, String userAgent, String contentDisposition, String mimetype);

        void onFocus(WindowView view);

        void onLoadAbort(WindowView view);

        void onLoadComplete(WindowView view);

        void onLoadStart(WindowView view);

        /**
         * Returns the window that was opened, or null when none was. onCreateWindow hands the
         * returned view's web view to WebView and returns false on null.
         */
        WindowView onOpenNewWindow(WindowView sourceView, String url, boolean focus);

        void onProgress(WindowView view, int progress);

        void onSiteDataUpdate(WindowView view);

        void onTitleAvailable(WindowView view);

        /**
         * The listener must eventually call filePathCallback; with no listener set,
         * openFileChooser answers it with null itself.
         */
        void onUploadRequest(WindowView view, ValueCallback<Uri> filePathCallback, String acceptType, String captureMode);
    }

    /**
     * Builds a native view shown in place of the web page for an internal URL. setOverlay looks
     * the factory up through OverlayFactoryRegistry and also takes the window title from getTitle.
     */
    public interface OverlayFactory {
        String getBaseUrl();

        String getTitle(Context context, String url);

        View newInstance(Context context, WindowView windowView);
    }

    /**
     * hasCancel decides whether the dialog gets a Cancel button and what doCancel reports;
     * hasTextField adds the text entry whose contents answer a prompt.
     */
    private enum JsDialogType {
        ALERT(false, false),
        CONFIRM(true, false),
        PROMPT(true, true);

        private final boolean hasCancel;
        private final boolean hasTextField;

        JsDialogType(boolean hasCancel, boolean hasTextField) {
            this.hasCancel = hasCancel;
            this.hasTextField = hasTextField;
        }

        /**
         * An ALERT has no cancel, so dismissing it still confirms the result and the page's script
         * continues; CONFIRM and PROMPT report a cancel.
         */
        private void doCancel(JsResult result) {
            if (hasCancel) {
                result.cancel();
            } else {
                result.confirm();
            }
        }
    }

    /**
     * Holds the window only weakly, so a message still queued after the window is dropped does not
     * keep it alive; once the window is collected, messages are ignored.
     */
    private static class HandlerImpl extends Handler {
        private final WeakReference<WindowView> windowViewRef;

        private HandlerImpl(WindowView windowView) {
            windowViewRef = new WeakReference<>(windowView);
        }

        @Override
        public void handleMessage(Message msg) {
            WindowView windowView = windowViewRef.get();
            if (windowView != null) {
                switch (msg.what) {
                    // Reply to requestFocusNodeHref. WebView fills the message data with the link
                    // under the touch point under the key "url", and arg1 carries the context-menu
                    // action id that was posted with the request.
                    case MESSAGE_ID_FOCUS_NODE_HREF:
                        String url = (String) msg.getData().get("url");
                        switch (msg.arg1) {
                            case R.id.browser_context_action_open:
                                windowView.loadUrl(url);
                                break;
                            case R.id.browser_context_action_open_new_window:
                                windowView.doOpenNewWindow(url, true);
                                break;
                            case R.id.browser_context_action_open_new_window_background:
                                windowView.doOpenNewWindow(url, false);
                                break;
                            case R.id.browser_context_action_open_app:
                                windowView.doOpenApp(url);
                                break;
                            case R.id.browser_context_action_link_save:
                                windowView.doDownloadUrl(url);
                                break;
                            case R.id.browser_context_action_link_copy:
                                windowView.doCopyUrl(url);
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Body of a JavaScript alert, confirm or prompt dialog: the message, an optional text field
     * and, after a burst of dialogs, a checkbox to block further dialogs from the host.
     */
    private class JavaScriptMessageDisplay extends LinearLayout {
        private final EditText textEntry;
        private boolean preventFurtherDialogs = false;

        private JavaScriptMessageDisplay(Context context, JsDialogType type, String message, String defaultValue, boolean canPrevent) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);

            // Counts dialogs that follow each other within 20 seconds, using the outer window's
            // fields so the count spans all dialogs of this window. Trace: the first dialog resets
            // the count to 0, then the second to fifth within 20 s of their predecessor give 1, 2,
            // 3 and 4; at 4 the count is above 3, so the fifth dialog offers the checkbox.
            long now = System.currentTimeMillis();
            if (now - lastJavaScriptDialogTime < JAVASCRIPT_DIALOG_COUNT_INTERVAL) {
                recentJavaScriptDialogCount++;
            } else {
                recentJavaScriptDialogCount = 0;
            }
            // Stamped on every dialog, so the 20-second window is measured from the previous
            // dialog and not from the first of the burst.
            lastJavaScriptDialogTime = now;

            boolean showPrevent = recentJavaScriptDialogCount > 3;

            TextView messageDisplay = new TextView(context);
            messageDisplay.setTextSize(18);
            messageDisplay.setText(message);
            addView(messageDisplay);

            if (type.hasTextField) {
                textEntry = new EditText(context);
                textEntry.setSingleLine();
                textEntry.setLayoutParams(LayoutUtil.linearWithTopMargin(true, sp10));
                if (defaultValue != null) {
                    textEntry.setText(defaultValue);
                }
                addView(textEntry);
            } else {
                textEntry = null;
            }

            // canPrevent is false when the host is null, because the choice is stored per host in
            // Session and needs a key.
            if (canPrevent && showPrevent) {
                CheckBox preventBox = new CheckBox(context);
                preventBox.setText(R.string.jsdialog_check_prevent_further_dialogs);
                preventBox.setLayoutParams(LayoutUtil.linearWithTopMargin(true, sp10));
                preventBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        preventFurtherDialogs = isChecked;
                    }
                });
                addView(preventBox);
            }
        }

        /**
         * Returns an empty string, never null, when there is no text field or no text, so a prompt
         * is always answered with a string.
         */
        String getEnteredText() {
            if (textEntry == null) {
                return "";
            } else {
                CharSequence text = textEntry.getText();
                return text == null ? "" : text.toString();
            }
        }

        boolean isPreventEnabled() {
            return preventFurtherDialogs;
        }
    }

    /**
     * Watches each load started by loadUrl, reload or historyNavigate. If no page start arrives
     * within MAX_LOAD_URL_DELAY, the timeout runnable adds a failure overlay; onPageStarted and
     * dispose cancel it.
     */
    private class LoadUrlMonitor {
        private final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // The counter is static, so it is shared by every window and rises with each
                // timeout until some window's stopWaiting sets it back to 0. Successive timeouts
                // therefore pass 1, 2, 3 and so on to the overlay.
                timeoutWindowCounter++;
                doTimeout(timeoutWindowCounter);
            }
        };

        /**
         * Removing any pending runnable first restarts the 5-second window instead of stacking a
         * second timeout.
         */
        private void startWaiting() {
            uiHandler.removeCallbacks(timeoutRunnable);
            uiHandler.postDelayed(timeoutRunnable, MAX_LOAD_URL_DELAY);
        }

        private void stopWaiting() {
            timeoutWindowCounter = 0;
            uiHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Handles page-level browser events: geolocation prompts, JavaScript dialogs, new-window
     * requests, titles, progress and file-upload requests.
     */
    private class WebChromeClientImpl extends WebChromeClient {
        private GeolocationStore geolocationStore;
        /**
         * Starts at 100, so the first progress value below 100 counts as a new page load starting.
         */
        private int lastProgress = 100;
        private long pageStartTime;

        /**
         * Creates the store on first use only; the method is synchronized so two concurrent first
         * calls do not build two stores.
         */
        private synchronized GeolocationStore getGeolocationStore() {
            if (geolocationStore == null) {
                geolocationStore = new GeolocationStore(getContext());
            }
            return geolocationStore;
        }

        /**
         * Each refusing path invokes the callback with allow false, and every shown invoke passes
         * retain as false, so WebView keeps no decision of its own. Stored and per-site state are
         * consulted on each request.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Private windows refuse location before any site data or store is read.
            if (isPrivateBrowsing()) {
                callback.invoke(origin, false, false);
                return;
            }

            SiteData siteData = windowModel.getSiteData();
            GeolocationState geolocationState = siteData.getGeolocationState();
            switch (geolocationState) {
                case DENY:
                    callback.invoke(origin, false, false);
                    return;
                default:
            }

            // With no site to key the stored decision on, the request is refused.
            final String site = HostUtil.getSite(origin);
            if (site == null) {
                callback.invoke(origin, false, false);
                return;
            }

            final GeolocationStore geolocationStore = getGeolocationStore();
            GeolocationStore.State storeState = geolocationStore.getState(site);
            if (storeState == GeolocationStore.State.DENY) {
                callback.invoke(origin, false, false);
                return;
            }

            switch (storeState) {
                case NO_DATA:
                    break;
                // A stored ALLOW still goes through the runtime permission check. The grant flag
                // passed to the callback is the inverse of what doPermissionCheck returns: a true
                // result refuses this request and a false result grants it.
                case ALLOW:
                    if (PermissionRequest.doPermissionCheck(activity, BrowserActivity.REQUEST_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        callback.invoke(origin, false, false);
                    } else {
                        callback.invoke(origin, true, false);
                    }
                    return;
                default:
                    return;
            }

            // Reached only for NO_DATA. The user's answer is written to the store with 0L before
            // the callback is invoked, so the next request from the same site takes the DENY or
            // ALLOW path without a prompt.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.geolocation_prompt_dialog_title)
                    .setMessage(res.getString(R.string.geolocation_prompt_dialog_message, origin))
                    .setNegativeButton(res.getString(R.string.geolocation_prompt_dialog_option_deny), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            geolocationStore.update(site, false, 0L);
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setPositiveButton(res.getString(R.string.geolocation_prompt_dialog_option_allow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            geolocationStore.update(site, true, 0L);
                            if (PermissionRequest.doPermissionCheck(activity, BrowserActivity.REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                callback.invoke(origin, false, false);
                            } else {
                                callback.invoke(origin, true, false);
                            }
                        }
                    }).create().show();
        }

        /**
         * Shared handler for alert, confirm and prompt. It tries three things in order: a per-host
         * block stored in Session, then the JavaScript message filter, then a dialog. It always
         * returns true, which tells WebView that the app will deliver the result later.
         */
        private boolean doJsDialog(WebView webView, String url, final JsDialogType type, final String message, String defaultValue, final JsResult result) {
            boolean filterMode = false;
            // The dialog title and the block key come from the window's current URL, not from the
            // url argument WebView passes in.
            final String host = getShortUrlName(getUrl());
            // A host the user blocked earlier in this session gets its dialogs answered at once,
            // using doCancel semantics.
            if (host != null && Session.isJSDialogPrevent(host)) {
                type.doCancel(result);
                return true;
            }

            // FILTER mode filters only when the current site has content filtering enabled, ALWAYS
            // filters every page, and any other mode leaves filterMode false.
            switch (settings.getJavaScriptFilterMode()) {
                case FILTER:
                    filterMode = windowModel != null && windowModel.getSiteData().isContentFilter();
                    break;
                case ALWAYS:
                    filterMode = true;
                    break;
            }

            if (filterMode) {
                // Any non-null result from JSFilter.filter answers the dialog through doCancel
                // without showing it; a null result lets the dialog through.
                Boolean allow = JSFilter.filter(message);
                if (allow != null) {
                    type.doCancel(result);
                    return true;
                }
            }

            final Context context = getContext();
            // Passing host != null as canPrevent keeps the block checkbox off when there is no
            // host to store it under.
            final JavaScriptMessageDisplay messageDisplay = new JavaScriptMessageDisplay(context, type, message, defaultValue, host != null);
            messageDisplay.setPadding(sp10, sp10, sp10, sp10);
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(host)
                    .setView(messageDisplay)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The block choice is recorded whichever way the dialog closes (OK,
                            // Cancel or back), so a ticked checkbox always takes effect.
                            if (messageDisplay.isPreventEnabled()) {
                                Session.setJSDialogPrevent(host, true);
                            }
                            // Only a prompt answers with the entered text; alert and confirm just
                            // confirm.
                            if (result instanceof JsPromptResult && type.hasTextField) {
                                ((JsPromptResult) result).confirm(messageDisplay.getEnteredText());
                            } else {
                                result.confirm();
                            }
                        }
                    });
            if (type.hasCancel) {
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (messageDisplay.isPreventEnabled()) {
                            Session.setJSDialogPrevent(host, true);
                        }
                        type.doCancel(result);
                    }
                });
            }

            AlertDialog dialog = builder.create();
            dialog.show();
            // Covers closing by back press or touch outside the dialog, which otherwise would
            // leave the JsResult unanswered and the page's script waiting.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (messageDisplay.isPreventEnabled()) {
                        Session.setJSDialogPrevent(host, true);
                    }
                    type.doCancel(result);
                }
            });
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The site's NewWindowPolicy decides from isUserGesture whether a popup may open at
            // all; a refused request returns false so WebView opens nothing.
            NewWindowPolicy newWindowPolicy = windowModel.getSiteData().getNewWindowPolicy();
            boolean shouldOpen = newWindowPolicy.shouldOpen(isUserGesture);

            if (shouldOpen) {
                // Opened in the foreground with a null URL, because WebView itself loads the new
                // window's content once the transport is sent.
                WindowView newWindow = doOpenNewWindow(null, true);
                if (newWindow != null) {
                    // On SDK 19 and later, the link under the last touch in this window is handed
                    // to the new window's browser as its initial URL; shouldInterceptRequest
                    // clears it on the next request.
                    if (AndroidEnvironment.SDK >= 19) {
                        WebView.HitTestResult hitTestResult = browserView.getHitTestResult();
                        if (hitTestResult != null) {
                            String url = hitTestResult.getExtra();
                            if (url != null) {
                                newWindow.browserView.setWorkaroundInitialUrl(url);
                            }
                        }
                    }
                    // Handing the new window's web view back through the transport and sending the
                    // message is how WebView attaches the popup to it.
                    WebView.WebViewTransport webViewTransport = (WebView.WebViewTransport) resultMsg.obj;
                    webViewTransport.setWebView(newWindow.browserView);
                    resultMsg.sendToTarget();
                    return true;
                }
                return false;
            }

            return false;
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
            return doJsDialog(webView, url, JsDialogType.ALERT, message, null, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return super.onJsBeforeUnload(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
            return doJsDialog(webView, url, JsDialogType.CONFIRM, message, null, result);
        }

        @Override
        public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
            return doJsDialog(webView, url, JsDialogType.PROMPT, message, defaultValue, result);
        }

        @Override
        public boolean onJsTimeout() {
            return false;
        }

        /**
         * Internal URLs keep the title their overlay set; other pages take the title WebView
         * reports. completeUpdate runs even when title is null, so listeners still see the update.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (windowModel == null) {
                return;
            }

            if (title != null && !Atlas.isUrlInternal(windowModel.getUrl())) {
                windowModel.setTitle(title);
            }

            if (onUpdateListener != null) {
                onUpdateListener.onTitleAvailable(WindowView.this);
            }
            windowModel.completeUpdate();
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Acts only when the value changes. Trace: 100 then 10 starts loading and stamps the
            // start time; 85 more than 4 s later, with the state still LOADING, stores a PREVIEW
            // image; 100 stores the FINAL image and ends loading.
            if (lastProgress != newProgress) {
                if (lastProgress == 100) {
                    setLoading(true, false);
                    pageStartTime = System.currentTimeMillis();
                }

                WindowModel.ScreenImageState screenImageState = windowModel.getScreenImageState();

                // Overlay pages end loading at once and take no screenshot here; onOverlayRendered
                // captures them instead.
                if (isOverlayUrl()) {
                    setLoading(false, false);
                } else if (newProgress == 100 && screenImageState != WindowModel.ScreenImageState.FINAL) {
                    storeImage(WindowModel.ScreenImageState.FINAL);
                    setLoading(false, false);
                } else if (newProgress >= PREVIEW_IMAGE_PROGRESS_MINIMUM
                        && screenImageState == WindowModel.ScreenImageState.LOADING
                        && System.currentTimeMillis() - pageStartTime > PREVIEW_IMAGE_DELAY_INTERVAL) {
                    storeImage(WindowModel.ScreenImageState.PREVIEW);
                }

                // progress is only recorded when a listener is set.
                if (onUpdateListener != null) {
                    progress = newProgress;
                    onUpdateListener.onProgress(WindowView.this, newProgress);
                }
            }
            lastProgress = newProgress;
        }

        /**
         * This overload and the three-argument one forward to the listener the same way, passing
         * no capture mode here. With no listener, the callback gets null so the upload request is
         * still answered.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType) {
            if (onUpdateListener == null) {
                uploadMessage.onReceiveValue(null);
            } else {
                onUpdateListener.onUploadRequest(WindowView.this, uploadMessage, acceptType, null);
            }
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType, String capture) {
            if (onUpdateListener == null) {
                uploadMessage.onReceiveValue(null);
            } else {
                onUpdateListener.onUploadRequest(WindowView.this, uploadMessage, acceptType, capture);
            }
        }
    }

    /**
     * Holds a page load back while content filters are still loading. It shows a wait dialog and
     * resumes the saved URL when a filter-update broadcast arrives or when the user skips. Static
     * so it holds no reference to the window; the subclass supplies loadUrl.
     */
    private static abstract class FilterWaitManager {
        private final BroadcastReceiver contentFilterUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive while nothing is waiting are ignored.
                final String url = filterWaitUrl;
                if (url == null) {
                    return;
                }

                // A failure broadcast also resumes the load, just with a toast first, so the page
                // is never left waiting.
                final boolean fail = "nextapp.atlas.ACTION.CONTENT_FILTER_UPDATE_FAIL".equals(intent.getAction());
                // Cleared before the post, so a second broadcast arriving before the runnable runs
                // does not load the URL twice.
                filterWaitUrl = null;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fail) {
                            displayFilterFailToast();
                        }
                        dismissFilterWaitLoad();
                        loadUrl(url);
                    }
                });
            }
        };
        private final LocalBroadcastManager broadcastManager;
        private final Context context;
        private final Handler uiHandler;
        private AlertDialog filterWaitDialog;
        /**
         * Time of the last skip; onPageStarted reads it and does not wait again within 10 seconds
         * of it.
         */
        private long overrideTime;
        /**
         * URL of the load being held, or null when nothing is waiting.
         */
        protected String filterWaitUrl;
        private long lastFailMessageTime;

        private FilterWaitManager(Context context, Handler uiHandler) {
            this.context = context;
            this.uiHandler = uiHandler;
            broadcastManager = LocalBroadcastManager.getInstance(context);
        }

        private void dismissFilterWaitLoad() {
            if (filterWaitDialog != null) {
                filterWaitDialog.dismiss();
                filterWaitDialog = null;
            }
        }

        /**
         * Shows the failure toast at most once per 10 seconds, however many pages fail in that
         * time.
         */
        private void displayFilterFailToast() {
            long time = System.currentTimeMillis();
            if (time - lastFailMessageTime >= CONTENT_FILTER_WAIT_INTERVAL) {
                lastFailMessageTime = time;
                Toast.makeText(context, R.string.toast_content_filter_failed, Toast.LENGTH_SHORT).show();
            }
        }

        private void dispose() {
            broadcastManager.unregisterReceiver(contentFilterUpdateReceiver);
        }

        /**
         * Must be matched by dispose, which destroy calls, or the receiver stays registered with
         * LocalBroadcastManager.
         */
        private void init() {
            // Both the success and the failure action go to the same receiver, which tells them
            // apart by the intent's action.
            IntentFilter filterUpdateFilter = new IntentFilter();
            filterUpdateFilter.addAction("nextapp.atlas.ACTION.CONTENT_FILTER_UPDATE");
            filterUpdateFilter.addAction("nextapp.atlas.ACTION.CONTENT_FILTER_UPDATE_FAIL");
            broadcastManager.registerReceiver(contentFilterUpdateReceiver, filterUpdateFilter);
        }

        /**
         * Skip or cancel: records the skip time and loads the saved URL right away, unfiltered if
         * the filters are still unavailable.
         */
        private void overrideFilterWaitLoad() {
            overrideTime = System.currentTimeMillis();
            String savedUrl = filterWaitUrl;
            filterWaitUrl = null;
            if (savedUrl != null) {
                loadUrl(savedUrl);
            }
        }

        /**
         * Any earlier wait dialog is dismissed first so only one is ever shown; the newest URL
         * replaces the waiting one.
         */
        private void startFilterWaitLoad(final String url) {
            dismissFilterWaitLoad();
            filterWaitUrl = url;
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.content_filter_loading_dialog_title)
                    .setMessage(R.string.content_filter_loading_dialog_message)
                    .setNegativeButton(R.string.content_filter_loading_dialog_skip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            overrideFilterWaitLoad();
                        }
                    })
                    .create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    overrideFilterWaitLoad();
                }
            });
            dialog.show();
            filterWaitDialog = dialog;
        }

        protected abstract void loadUrl(String url);
    }

    /**
     * Minimum gap between filter-failure toasts.
     */
    private static final long CONTENT_FILTER_WAIT_INTERVAL = 10 * DateUtils.SECOND_IN_MILLIS;
    /**
     * Time a started load may take to reach onPageStarted before the timeout overlay appears.
     */
    private static final int MAX_LOAD_URL_DELAY = 5 * (int) DateUtils.SECOND_IN_MILLIS;
    private static final int MESSAGE_ID_FOCUS_NODE_HREF = 1001;
    /**
     * A preview screenshot is taken only after the page has loaded for this long and reached
     * PREVIEW_IMAGE_PROGRESS_MINIMUM percent.
     */
    private static final long PREVIEW_IMAGE_DELAY_INTERVAL = 4 * DateUtils.SECOND_IN_MILLIS;
    private static final int PREVIEW_IMAGE_PROGRESS_MINIMUM = 80;
    /**
     * Raw zoom values from 100 to 116 all map to 100%, so a pinch must move past this band before
     * the text grows; see getActualZoomValue.
     */
    private static final int TEXT_ZOOM_DEAD_ZONE = 16;
    /**
     * The raw maximum of 416 maps to an applied maximum of 400 once the dead zone is taken off.
     */
    private static final int TEXT_ZOOM_MAX = 416;
    private static final int TEXT_ZOOM_MIN = 25;
    /**
     * Gap between JavaScript dialogs under which they count as one burst.
     */
    private static final long JAVASCRIPT_DIALOG_COUNT_INTERVAL = 20 * DateUtils.SECOND_IN_MILLIS;
    private static int timeoutWindowCounter = 0;
    /**
     * Seeded from the clock in the static block below; each window takes the next value as its id.
     */
    private static volatile long nextId = 0L;
    /**
     * WebView timers are process-wide, so one static flag tracks them for all windows and keeps
     * pause and resume calls balanced.
     */
    private static boolean timersPaused = false;

    static {
        long now = System.currentTimeMillis();
        // Rounds the clock down to a multiple of 10000 ms; for example, 1234567 becomes 1230000.
        nextId = now - (now % 10000L);
    }

    /**
     * Turns the raw gesture value into the applied percentage. Below 100 it is unchanged; 100 to
     * 116 give 100; above 116 the dead zone is subtracted. Examples: 90 gives 90, 108 gives 100,
     * 130 gives 114.
     */
    private static int getActualZoomValue(int textZoom) {
        if (textZoom >= 100) {
            if (textZoom > 100 + TEXT_ZOOM_DEAD_ZONE) {
                textZoom -= TEXT_ZOOM_DEAD_ZONE;
            } else {
                textZoom = 100;
            }
        }
        return textZoom;
    }

    private static float getDistanceSquared(float x1, float y1, float x2, float y2) {
        float x = x2 - x1;
        float y = y2 - y1;
        return x * x + y * y;
    }

    /**
     * Largest distance among three touch points, used as the spread of a three-finger gesture. The
     * comparison uses squared distances and takes a single square root of the largest one.
     */
    private static float getMaxDistance(float x1, float y1, float x2, float y2, float x3, float y3) {
        float d1 = getDistanceSquared(x1, y1, x2, y2);
        float d2 = getDistanceSquared(x2, y2, x3, y3);
        float d3 = getDistanceSquared(x1, y1, x3, y3);
        return (float) Math.sqrt(Math.max(d1, Math.max(d2, d3)));
    }

    /**
     * The site from HostUtil, or the URL itself when no site or only a blank one is found; used as
     * the JavaScript dialog title and block key.
     */
    private static String getShortUrlName(String url) {
        String site = HostUtil.getSite(url);
        if (site == null || site.trim().length() == 0) {
            site = url;
        }
        return site;
    }

    /**
     * Returns true when every pixel equals the centre pixel, so blank screenshots can be dropped.
     * The bitmap is read one row at a time into a width-sized buffer, and the scan stops at the
     * first differing pixel.
     */
    public static boolean isBitmapSolidColor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int testPixel = bitmap.getPixel(width / 2, height / 2);

        int[] pixels = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int pixel : pixels) {
                if (pixel != testPixel) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Static and synchronized because every window shares the same timer flag; pausing twice calls
     * pauseTimers only once.
     */
    private static synchronized void pauseTimersImpl(WebBrowserView webView) {
        if (!timersPaused) {
            webView.pauseTimers();
            timersPaused = true;
        }
    }

    private static synchronized void resumeTimersImpl(WebBrowserView webView) {
        if (timersPaused) {
            webView.resumeTimers();
            timersPaused = false;
        }
    }

    /**
     * Kept for runtime permission checks, which need an Activity rather than a plain Context.
     */
    private final Activity activity;
    private final WebBrowserView browserView;
    private final LocalBroadcastManager broadcastManager;
    private final Resources res;
    private final Settings settings;
    /**
     * Ten sp in pixels, the base unit for padding, margins and zoom overlay font sizes.
     */
    private final int sp10;
    private final Paint zoomPaint = new Paint();
    private final float displayDensity;
    private final Path clipPath = new Path();
    /**
     * Set from site data by applyModel; init re-enables JavaScript only when it is true, after
     * dispose turned it off.
     */
    private boolean javascriptEnabled;
    /**
     * Downloads are handed to the listener; with no listener they are dropped.
     */
    private final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            if (onUpdateListener != null) {
                onUpdateListener.onDownloadRequest(WindowView.this, url, userAgent, contentDisposition, mimetype);
            }
        }
    };
    private final FilterWaitManager filterWaitManager;
    private final Rect zoomRect = new Rect();
    /**
     * Handles navigation-level events: page start and finish, content filtering of each request,
     * HTTP auth, SSL errors and links that other apps can open.
     */
    private final WebViewClient viewClient = new WebViewClient() {
        /**
         * Whether content filtering was enabled when the current page load started.
         */
        private boolean filterEnabled = false;

        // Filters fetched at page start and read by shouldInterceptRequest for every request of
        // that page.
        private Collection<ContentFilter> filterCollection = null;

        @Override
        public void onLoadResource(WebView view, String url) {
            // Every resource is counted in metrics, and blocked ones are counted again from
            // shouldInterceptRequest.
            metrics.addResource(url, false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Title handling is skipped entirely when no listener is set, and internal URLs keep
            // their overlay title.
            metrics.finish();
            if (onUpdateListener != null) {
                String title = view.getTitle();
                if (title != null && !Atlas.isUrlInternal(url)) {
                    windowModel.setTitle(view.getTitle());
                }
                onUpdateListener.onTitleAvailable(WindowView.this);
                windowModel.completeUpdate();
            }
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            // A page start means the load got going, so the timeout is cancelled and metrics start
            // over for the new page.
            loadUrlMonitor.stopWaiting();
            metrics = new Metrics();

            // loadSiteData returns false only when the desktop-mode setting differs for the new
            // site. The load is then stopped and started again 200 ms later through loadUrl, which
            // applies the new site data, user agent included, before the page loads.
            boolean reloading = !loadSiteData(url, true);
            if (reloading) {
                browserView.stopLoading();

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadUrl(url);
                    }
                }, 200);
            } else {
                if (onUpdateListener != null) {
                    onUpdateListener.onLoadStart(WindowView.this);
                }

                // Latched here for the whole page, so changing the setting mid-load does not
                // change filtering until the next page start.
                filterEnabled = windowModel.getSiteData().isContentFilter();

                if (filterEnabled) {
                    try {
                        filterCollection = ContentFilterFactory.getFilters();
                    } catch (ContentFilterFactory.FilterLoadException e) {
                        // Internal atlas: and about: pages are never held back or warned about
                        // when filters are unavailable.
                        if (url == null || url.startsWith("atlas:") || url.startsWith("about:")) {
                            // Unfiltered.
                        } else {
                            switch (e.type) {
                                case FILTER_LOADING:
                                    // While filters are still loading, the page is held in the
                                    // wait dialog unless the user skipped within the last 10
                                    // seconds or wait is turned off in settings; then it loads
                                    // unfiltered with a toast.
                                    boolean recentOverride = System.currentTimeMillis() - filterWaitManager.overrideTime < 10 * DateUtils.SECOND_IN_MILLIS;
                                    if (recentOverride || !settings.isFilterWaitEnabled()) {
                                        Toast.makeText(getContext(), R.string.toast_content_filter_not_yet_available, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Returning here skips the model update below; the held
                                        // URL is loaded again later through FilterWaitManager.
                                        browserView.stopLoading();
                                        filterWaitManager.startFilterWaitLoad(url);
                                        return;
                                    }
                                    break;
                                case FILTER_LOAD_FAILED:
                                    filterWaitManager.displayFilterFailToast();
                                    break;
                            }
                        }
                    }
                }

                // Resets the screen image to LOADING with no bitmap, so onProgressChanged will
                // take fresh preview and final screenshots. setOverlay runs before completeUpdate
                // so an overlay title is in place when listeners are told.
                windowModel.setScreenImage(WindowModel.ScreenImageState.LOADING, null);
                windowModel.setUrl(url);
                windowModel.setTitle(null);
                setOverlay(url);
                windowModel.completeUpdate();
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            // The entered credentials or the cancel are passed straight to WebView's handler,
            // which waits until the dialog answers.
            HttpAuthDialog httpAuthDialog = new HttpAuthDialog(getContext());
            httpAuthDialog.setOnEntryListener(new HttpAuthDialog.OnEntryListener() {
                @Override
                public void onInput(String username, String password) {
                    handler.proceed(username, password);
                }

                @Override
                public void onCancel() {
                    handler.cancel();
                }
            });
            httpAuthDialog.setData(host, realm);
            httpAuthDialog.show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load errors are only logged; the page shows whatever WebView renders for the error.
            Log.d("nextapp.atlas", "ERROR:" + errorCode + "," + failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The dialog gets the handler, so the choice to proceed or cancel is made there.
            new SslErrorDialog(getContext(), view, handler, error).show();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Any intercepted request clears the initial URL workaround.
            browserView.setWorkaroundInitialUrl(null);

            // Internal URLs get an empty response.
            if (Atlas.isUrlInternal(url)) {
                // Internal URLs get an empty text/plain body instead of a network request.
                ByteArrayInputStream data = new ByteArrayInputStream(new byte[0]);
                return new WebResourceResponse("text/plain", "UTF-8", data);
            } else {
                if (filterEnabled) {
                    // WebView calls this method off the UI thread, so the field is read once into
                    // a local and the same collection is used for the whole loop.
                    Collection<ContentFilter> filterCollection = this.filterCollection;
                    if (filterCollection != null) {
                        long startTime = System.nanoTime();
                        boolean allow = true;
                        for (ContentFilter cf : filterCollection) {
                            // The first filter that refuses the URL ends the loop; the current
                            // page URL is passed as context for the check.
                            if (!cf.allow(url, windowModel.getUrl(), 0)) {
                                allow = false;
                                break;
                            }
                        }
                        // Filtering time is added to metrics for every checked request, allowed or
                        // not.
                        long elapsed = System.nanoTime() - startTime;
                        metrics.filterTime += elapsed;
                        if (!allow) {
                            metrics.addResource(url, true);
                            // A blocked resource gets a text/plain response with no data in its
                            // place and is counted as blocked in metrics.
                            return new WebResourceResponse("text/plain", "UTF-8", null);
                        }
                    }
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Load external URLs that match intents externally.
            boolean override = false;

            // Returning true keeps the URL out of the web view. That happens only when external
            // app support is on, some app can handle the URL and the chooser dialog is shown.
            if (settings.isExternalAppSupportEnabled()) {
                boolean priorityOnly = true;

                // When the scheme before the first colon is in Atlas.externalProtocols, every app
                // that handles the URL is offered. Otherwise, for example for http, only apps that
                // ExternalApps marks as priority are offered.
                int colonIndex = url.indexOf(":");
                if (colonIndex != -1) {
                    String scheme = url.substring(0, colonIndex);
                    if (Atlas.externalProtocols.contains(scheme)) {
                        priorityOnly = false;
                    }
                }

                List<ResolveInfo> resolveInfo = getHandlers(url, priorityOnly);
                if (resolveInfo != null) {
                    boolean chooserLaunched = displayAppChooser(url, resolveInfo);
                    if (chooserLaunched) {
                        override = true;
                    }
                }
            }

            return override;
        }
    };
    /**
     * Builds the long-press menu from WebView's hit test: link actions for anchors, image actions
     * for images, and both for an image inside a link.
     */
    private final View.OnCreateContextMenuListener webViewCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (v != browserView) {
                return;
            }

            WebView.HitTestResult hitTestResult = browserView.getHitTestResult();
            if (hitTestResult == null) {
                return;
            }

            // For an image inside a link, the hit-test extra is the image source rather than the
            // link target.
            final String extra = hitTestResult.getExtra();
            if (extra != null) {
                menu.setHeaderTitle(extra);
            }

            final int type = hitTestResult.getType();
            if (type == WebView.HitTestResult.UNKNOWN_TYPE || type == WebView.HitTestResult.EDIT_TEXT_TYPE) {
                // We don't have anything to display.
                return;
            }

            MenuInflater menuInflater = new MenuInflater(getContext());
            menuInflater.inflate(R.menu.browser_context, menu);

            // The link-action group is shown for both text links and image links; each item's
            // click handler is set up below.
            if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                menu.setGroupVisible(R.id.browser_context_menu_anchor, true);

                {
                    MenuItem itemOpen = menu.findItem(R.id.browser_context_action_open);
                    itemOpen.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // For an image link, extra is the image URL, so the link target is
                            // fetched asynchronously through requestFocusNodeHref and the action
                            // finishes in HandlerImpl. Text links use extra directly.
                            if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                requestFocusNodeHref(R.id.browser_context_action_open);
                            } else {
                                loadUrl(extra);
                            }
                            return true;
                        }
                    });
                }
                {
                    MenuItem itemOpenNewWindow = menu.findItem(R.id.browser_context_action_open_new_window);
                    itemOpenNewWindow.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                requestFocusNodeHref(R.id.browser_context_action_open_new_window);
                            } else {
                                doOpenNewWindow(extra, true);
                            }
                            return true;
                        }
                    });
                }
                {
                    MenuItem itemOpenApp = menu.findItem(R.id.browser_context_action_open_app);
                    itemOpenApp.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                requestFocusNodeHref(R.id.browser_context_action_open_app);
                            } else {
                                doOpenApp(extra);
                            }
                            return true;
                        }
                    });
                }
                {
                    MenuItem itemOpenNewWindowBackground = menu.findItem(R.id.browser_context_action_open_new_window_background);
                    itemOpenNewWindowBackground.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                requestFocusNodeHref(R.id.browser_context_action_open_new_window_background);
                            } else {
                                doOpenNewWindow(extra, false);
                            }
                            return true;
                        }
                    });
                }
                {
                    MenuItem itemLinkCopy = menu.findItem(R.id.browser_context_action_link_copy);
                    itemLinkCopy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                requestFocusNodeHref(R.id.browser_context_action_link_copy);
                            } else {
                                doCopyUrl(extra);
                            }
                            return true;
                        }
                    });
                }
                {
                    MenuItem itemLinkSave = menu.findItem(R.id.browser_context_action_link_save);
                    itemLinkSave.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                                requestFocusNodeHref(R.id.browser_context_action_link_save);
                            } else {
                                doDownloadUrl(extra);
                            }
                            return true;
                        }
                    });
                }
            } else {
                menu.setGroupVisible(R.id.browser_context_menu_anchor, false);
            }

            // Image actions always use extra, which for an image link is the image source, so
            // viewing or downloading gets the image and not the link target.
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                menu.setGroupVisible(R.id.browser_context_menu_image, true);

                {
                    MenuItem itemViewImage = menu.findItem(R.id.browser_context_action_view_image);
                    itemViewImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            loadUrl(extra);
                            return true;
                        }
                    });
                }
                {
                    MenuItem itemDownloadImage = menu.findItem(R.id.browser_context_action_download_image);
                    itemDownloadImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            doDownloadUrl(extra);
                            return true;
                        }
                    });
                }
            } else {
                menu.setGroupVisible(R.id.browser_context_menu_image, false);
            }
        }

        // Posts the chosen action id as arg1 on the UI handler; WebView fills in the URL and sends
        // the message to HandlerImpl.
        private void requestFocusNodeHref(int actionId) {
            Message m = uiHandler.obtainMessage(MESSAGE_ID_FOCUS_NODE_HREF, actionId, 0, null);
            browserView.requestFocusNodeHref(m);
        }
    };
    /**
     * Focus inside the web view is reported to the listener unless the model is INACTIVE.
     */
    private final View.OnFocusChangeListener webViewFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (windowModel.getState() != WindowModel.State.INACTIVE) {
                    if (onUpdateListener != null) {
                        onUpdateListener.onFocus(WindowView.this);
                    }
                }
            }
        }
    };
    private final int touchSlop;
    /**
     * Each window takes the next value from the clock-seeded counter, so ids rise in creation
     * order.
     */
    public final long id = nextId++;
    /**
     * Finger spread at the last applied zoom step; -1 means no gesture is in progress.
     */
    private float distancePrevious = -1;
    private OnUpdateListener onUpdateListener;
    /**
     * The view currently shown, either the web view or an overlay; focus and screenshots use it.
     */
    private View activeView;
    private WebBrowserView.OnInteractionListener browserOnInteractionListener;
    private final LoadUrlMonitor loadUrlMonitor = new LoadUrlMonitor();
    private int circularRevealX;
    private int circularRevealY;
    /**
     * Current clip radius of the circular reveal; -1 means no reveal and dispatchDraw does not
     * clip.
     */
    private int circularRevealRadius = -1;
    private boolean circularRevealInverse;
    /**
     * Zero means dispatchDraw paints no background fill.
     */
    private int backgroundColor = 0;
    private boolean initialized;
    private boolean loading;
    private final Paint paint = new Paint();
    private WindowModel windowModel;
    private LinearLayout browserContainer;
    private final Handler uiHandler;
    private IndicatorMode indicatorMode = IndicatorMode.SINGLE;
    private long lastJavaScriptDialogTime = 0;
    private final boolean privateBrowsing;
    private Metrics metrics = new Metrics();
    /**
     * Last page progress, 0 to 100, recorded only while a listener is set.
     */
    private int progress = 0;
    private int recentJavaScriptDialogCount = 0;
    /**
     * Starts at 108, the middle of the dead zone, so a new window shows 100% and the first pinch
     * needs about 8 units either way to change it.
     */
    private int textZoom = 100 + TEXT_ZOOM_DEAD_ZONE / 2;
    private boolean zoomEnabled = true;
    private boolean zoomInitialized = false;
    /**
     * Screenshots wider than this, 300 dp in pixels, are scaled down to it.
     */
    private final int maxScreenImageWidth;

    public WindowView(Activity context) {
        this(context, false);
    }

    /**
     * The order matters here. The UI handler must exist before the filter wait manager that posts
     * to it, and the manager's receiver is registered now and unregistered only by destroy. Filter
     * loading starts on a background thread before the web view is built.
     */
    public WindowView(Activity context, boolean privateBrowsing) {
        super(context);

        this.activity = context;
        this.privateBrowsing = privateBrowsing;

        res = getResources();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        sp10 = LayoutUtil.spToPx(context, 10);
        displayDensity = res.getDisplayMetrics().density;

        settings = new Settings(context);
        uiHandler = new HandlerImpl(this);

        broadcastManager = LocalBroadcastManager.getInstance(context);
        // The anonymous subclass routes the manager's resumed loads back through this window's
        // loadUrl, so site data and the timeout monitor apply to them too.
        filterWaitManager = new FilterWaitManager(context, uiHandler) {
            @Override
            protected void loadUrl(String url) {
                WindowView.this.loadUrl(url);
            }
        };
        filterWaitManager.init();
        maxScreenImageWidth = LayoutUtil.dpToPx(context, 300);

        zoomPaint.setTextSize(80);
        zoomPaint.setAntiAlias(true);

        loadFilter();

        browserView = new WebBrowserView(getContext(), privateBrowsing);
        browserView.setOnInteractionListener(browserOnInteractionListener);
        browserView.setOnFocusChangeListener(webViewFocusListener);
        browserView.setOnCreateContextMenuListener(webViewCreateContextMenuListener);
        WebSettings webViewSettings = browserView.getSettings();

        // Content-provider access is off; popups are allowed and go through onCreateWindow because
        // multiple windows are supported. Zoom uses pinch gestures with no on-screen zoom buttons.
        webViewSettings.setAllowContentAccess(false);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webViewSettings.setSupportZoom(true);
        webViewSettings.setSupportMultipleWindows(true);
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setDisplayZoomControls(false);
        webViewSettings.setLoadWithOverviewMode(true);
        webViewSettings.setDomStorageEnabled(true);

        // Private windows keep no database storage, form data, saved passwords or location access;
        // other windows allow location, but onGeolocationPermissionsShowPrompt still decides each
        // request.
        if (privateBrowsing) {
            webViewSettings.setDatabaseEnabled(false);
            webViewSettings.setSaveFormData(false);
            setDisableSavePassword(webViewSettings);
            webViewSettings.setGeolocationEnabled(false);
        } else {
            webViewSettings.setGeolocationEnabled(true);
        }

        browserView.setWebViewClient(viewClient);
        browserView.setWebChromeClient(new WebChromeClientImpl());
        browserView.setDownloadListener(downloadListener);

        // The web view takes all spare height in the container, leaving room for the indicator
        // strip below it.
        browserView.setLayoutParams(LayoutUtil.linear(true, true, 1));
        browserContainer = new LinearLayout(context);
        browserContainer.setOrientation(LinearLayout.VERTICAL);
        browserContainer.addView(browserView);
        addView(browserContainer);
    }

    @Override
    public void circularRevealInit(int x, int y, boolean inverse) {
        circularRevealInverse = inverse;
        circularRevealX = x;
        circularRevealY = y;
        circularRevealRadius = 0;

        invalidate();
    }

    @Override
    public void setCircularRevealStep(int radius) {
        this.circularRevealRadius = radius;
        invalidate();
    }

    /**
     * Setting the radius back to -1 turns clipping off in dispatchDraw.
     */
    @Override
    public void circularRevealComplete() {
        circularRevealRadius = -1;
        invalidate();
    }

    private void setDisableSavePassword(WebSettings webViewSettings) {
        webViewSettings.setSavePassword(false);
    }

    /**
     * Copies the model's site data into the web view's settings: JavaScript, wide viewport,
     * images, user agent, text zoom and, on SDK 21 and later, third-party cookies. It does nothing
     * until a model is set.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void applyModel() {
        if (windowModel == null) {
            return;
        }

        WebSettings webViewSettings = browserView.getSettings();
        SiteData siteData = windowModel.getSiteData();

        // Kept in a field as well, so init can restore JavaScript after dispose turned it off.
        javascriptEnabled = siteData.getExperience().javascript;
        webViewSettings.setUseWideViewPort(siteData.getViewMode() == ViewMode.WIDE);
        webViewSettings.setJavaScriptEnabled(javascriptEnabled);
        webViewSettings.setLoadsImagesAutomatically(siteData.getExperience().images);

        // The user agent is rebuilt from the web view's current string, the settings, the
        // desktop-mode flag and private browsing.
        String userAgentBase = webViewSettings.getUserAgentString();
        String userAgent = UserAgentBuilder.getUserAgent(userAgentBase, settings, siteData.isDesktopMode(), isPrivateBrowsing());
        webViewSettings.setUserAgentString(userAgent);

        // A stored zoom of 0 or less means none was saved, and 100% is used.
        int textZoom = siteData.getTextZoom();
        if (textZoom <= 0) {
            textZoom = 100;
        }
        webViewSettings.setTextZoom(textZoom);

        if (AndroidEnvironment.SDK >= 21) {
            applyModel21(siteData);
        }
    }

    /**
     * Third-party cookies are accepted only when the site's cookie policy is ALLOW_3RD_PARTY.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyModel21(SiteData siteData) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(browserView, siteData.getCookiePolicy() == CookiePolicy.ALLOW_3RD_PARTY);
    }

    /**
     * Final teardown. It unregisters the filter broadcast receiver, stops scripts and loading,
     * blanks the page, takes the web view out of its parent and destroys it. The window must not
     * be used afterwards.
     */
    void destroy() {
        filterWaitManager.dispose();

        WebSettings webViewSettings = browserView.getSettings();
        webViewSettings.setJavaScriptEnabled(false);

        browserView.stopLoading();
        // Loading "about:blank" unloads the current page.
        browserView.loadUrl("about:blank");

        if (browserView.getParent() != null) {
            ((ViewGroup) browserView.getParent()).removeView(browserView);
        }
        browserView.destroy();
    }

    /**
     * Draws with the circular-reveal clip when a reveal is running and the optional background
     * fill, then the children, then the text-zoom banner while a gesture is active. The banner is
     * drawn after restore so the clip does not cut it.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int circularRevealRadius = this.circularRevealRadius;
        if (circularRevealRadius >= 0) {
            canvas.save();
            clipPath.reset();
            clipPath.addCircle(circularRevealX, circularRevealY, circularRevealRadius, Path.Direction.CW);
            canvas.clipPath(clipPath, circularRevealInverse ? Region.Op.DIFFERENCE : Region.Op.INTERSECT);
        }

        if (backgroundColor != 0) {
            paint.setColor(backgroundColor);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }

        super.dispatchDraw(canvas);

        if (circularRevealRadius >= 0) {
            canvas.restore();
        }

        if (zoomInitialized) {
            // Banner height is 8 × sp10. Trace with sp10 = 30: main font 120 and sub font 60 give
            // a 240-pixel bar, the help line's baseline at 90 and the percentage's baseline at
            // 210.
            int zoomMainFontSize = sp10 * 4;
            int zoomSubFontSize = sp10 * 2;
            int actualTextZoom = getActualZoomValue(textZoom);
            zoomRect.set(0, 0, getWidth(), zoomMainFontSize + zoomSubFontSize + (sp10 * 2));
            // The bar is a semi-transparent black behind the text; the help line is
            // half-transparent white, and the value is opaque white.
            zoomPaint.setColor(0x6f000000);
            canvas.drawRect(zoomRect, zoomPaint);

            zoomPaint.setColor(0x7fffffff);
            zoomPaint.setTextSize(zoomSubFontSize);
            canvas.drawText(res.getString(R.string.zoom_text_help), sp10, zoomSubFontSize + sp10, zoomPaint);

            zoomPaint.setColor(0xffffffff);
            zoomPaint.setTextSize(zoomMainFontSize);
            String text = res.getString(R.string.zoom_text_format, actualTextZoom);
            canvas.drawText(text, sp10, zoomMainFontSize + zoomSubFontSize + sp10, zoomPaint);
        }
    }

    /**
     * Returns false only when the URL cannot be parsed, so the web view loads it normally.
     * Otherwise it shows a list of the given apps and returns true. Picking an app launches it;
     * Cancel loads the URL in this window.
     */
    private boolean displayAppChooser(final String url, final List<ResolveInfo> resolveInfo) {
        final Context context = getContext();
        final PackageManager pm = context.getPackageManager();

        Intent parsedIntent;
        try {
            parsedIntent = parseBrowsableIntent(url);
        } catch (URISyntaxException ex) {
            return false;
        }
        final Intent clickIntent = parsedIntent;

        ListView optionView = new ListView(getContext());
        optionView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return resolveInfo.size();
            }

            @Override
            public Object getItem(int position) {
                return resolveInfo.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Recycled rows are reused as TextViews, so only new rows get the padding, gravity and
            // icon spacing.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view;
                if (convertView == null) {
                    view = new TextView(context);
                    view.setCompoundDrawablePadding(sp10);
                    view.setPadding(sp10, sp10 / 2, sp10, sp10 / 2);
                    view.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    view = (TextView) convertView;
                }

                ResolveInfo info = resolveInfo.get(position);
                view.setCompoundDrawablesWithIntrinsicBounds(info.loadIcon(pm), null, null, null);
                view.setText(info.loadLabel(pm));
                return view;
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.open_with_app_dialog_title)
                .setNegativeButton(R.string.open_with_app_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadUrl(url);
                    }
                })
                .setView(optionView)
                .create();

        optionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The parsed intent is aimed at the chosen activity by setting its component, so
                // the system does not resolve it again.
                ResolveInfo info = resolveInfo.get(position);
                clickIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                context.startActivity(clickIntent);
                dialog.dismiss();
            }
        });
        dialog.show();

        return true;
    }

    /**
     * Used when the window leaves use, as opposed to destroy. It stops the load timeout and turns
     * off JavaScript; init turns JavaScript back on. It acts only after init, so repeated calls
     * are harmless.
     */
    public void dispose() {
        if (initialized) {
            loadUrlMonitor.stopWaiting();
            initialized = false;
            WebSettings webViewSettings = browserView.getSettings();
            webViewSettings.setJavaScriptEnabled(false);
        }
    }

    private void doCloseWindow() {
        if (onUpdateListener == null) {
            return;
        }
        onUpdateListener.onCloseRequest(this);
    }

    private void doCopyUrl(String url) {
        String label = getContext().getString(R.string.browser_clipboard_label_link);
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, url));
    }

    /**
     * The web view's current user agent goes with the request; content disposition and MIME type
     * are unknown here and passed as null.
     */
    private void doDownloadUrl(String url) {
        onUpdateListener.onDownloadRequest(this, url, browserView.getSettings().getUserAgentString(), null, null);
    }

    /**
     * Builds the find-in-page action mode for this web view, but starts it only while this window
     * is attached to a parent.
     */
    public void doFind(AppCompatActivity activity) {
        FindActionModeCallback findActionModeCallback = new FindActionModeCallback(getContext());
        findActionModeCallback.setWebView(browserView);
        if (getParent() != null) {
            activity.startSupportActionMode(findActionModeCallback);
        }
    }

    /**
     * Unparsable URLs are logged and ignored. Others always go through the system chooser, even
     * when only one app matches.
     */
    private void doOpenApp(String url) {
        Intent intent;
        try {
            intent = parseBrowsableIntent(url);
        } catch (URISyntaxException ex) {
            Log.w("nextapp.atlas", "Bad URI " + url, ex);
            return;
        }

        intent = Intent.createChooser(intent, res.getString(R.string.open_with_app_dialog_title));
        getContext().startActivity(intent);
    }

    private WindowView doOpenNewWindow(String url, boolean foreground) {
        if (onUpdateListener == null) {
            return null;
        } else {
            return onUpdateListener.onOpenNewWindow(this, url, foreground);
        }
    }

    /**
     * about: pages never show the timeout overlay. Otherwise an overlay is added over the window
     * with the shared timeout count. Its close action broadcasts a force-restart request, and
     * waiting does nothing, leaving the overlay until setOverlay clears it on the next page start.
     */
    private void doTimeout(int timeoutWindowCounter) {
        String url = getUrl();
        if (url != null && url.startsWith("about:")) {
            return;
        }

        WebViewFailOverlay webViewFailOverlay = new WebViewFailOverlay(getContext(), timeoutWindowCounter, new WebViewFailOverlay.OnResponseListener() {
            @Override
            public void onCloseApp() {
                Intent restartIntent = new Intent("nextapp.atlas.ACTION.FORCE_RESTART");
                broadcastManager.sendBroadcast(restartIntent);
            }

            @Override
            public void onWait() {
            }
        });
        webViewFailOverlay.setLayoutParams(LayoutUtil.frame(true, false));
        addView(webViewFailOverlay);
    }

    /**
     * Focus goes to the shown view. If the model says the final screenshot was taken but holds no
     * image, another one is taken after a second so the page has time to draw.
     */
    public void focus() {
        if (activeView != null) {
            activeView.requestFocus();
        }
        if (windowModel.getScreenImageState() == WindowModel.ScreenImageState.FINAL) {
            if (windowModel.getScreenImage() == null) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        storeImage(WindowModel.ScreenImageState.FINAL);
                    }
                }, DateUtils.SECOND_IN_MILLIS);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private static Intent parseBrowsableIntent(String url) throws URISyntaxException {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (AndroidEnvironment.SDK >= 15) {
            intent.setSelector(null);
        }
        return intent;
    }

    /**
     * Returns null, never an empty list, when the URL cannot be parsed, when no activity matches
     * or when priorityOnly leaves no match. Callers test for null only.
     */
    private List<ResolveInfo> getHandlers(String url, boolean priorityOnly) {
        Intent intent;
        try {
            intent = parseBrowsableIntent(url);
        } catch (URISyntaxException ex) {
            Log.w("nextapp.atlas", "Bad URI " + url, ex);
            return null;
        }

        List<ResolveInfo> handlers = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        if (handlers == null || handlers.size() == 0) {
            handlers = null;
        } else if (priorityOnly) {
            List<ResolveInfo> filtered = null;
            for (ResolveInfo resolve : handlers) {
                if (resolve.activityInfo != null && ExternalApps.isPriorityExternalApp(resolve.activityInfo.packageName)) {
                    if (filtered == null) {
                        filtered = new ArrayList<>();
                    }
                    filtered.add(resolve);
                }
            }
            handlers = filtered;
        }
        return handlers;
    }

    public WebBackForwardList getHistory() {
        return browserView.copyBackForwardList();
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public WindowModel getModel() {
        return windowModel;
    }

    public int getProgress() {
        return progress;
    }

    public String getTitle() {
        return windowModel.getTitle();
    }

    public String getUrl() {
        return windowModel.getUrl();
    }

    /**
     * Negative direction steps back and positive steps forward, by the given number of entries. It
     * starts the load timeout only when a step is possible.
     */
    public boolean historyNavigate(int direction) {
        boolean success = direction < 0 ? browserView.canGoBack() : browserView.canGoForward();
        if (success) {
            loadUrlMonitor.startWaiting();
            browserView.goBackOrForward(direction);
        }
        return success;
    }

    /**
     * Skips entries that have the same URL as the current one, such as repeated loads of one page.
     * Trace: at index 4, with entry 3 equal to the current URL and entry 2 different, it calls
     * goBackOrForward(2 - 4) = -2. It returns false when every earlier entry matches.
     */
    public boolean historyNavigateBack() {
        if (!browserView.canGoBack()) {
            return false;
        }

        // Get the back-forward list
        WebBackForwardList wbfList = browserView.copyBackForwardList();

        int currentIndex = wbfList.getCurrentIndex();
        if (currentIndex == 0) {
            return false;
        }

        WebHistoryItem currentItem = wbfList.getCurrentItem();
        if (currentItem == null) {
            return false;
        }

        String currentUrl = currentItem.getUrl();

        // Step back to the nearest entry with a different URL
        for (int i = currentIndex - 1; i >= 0; i--) {
            WebHistoryItem item = wbfList.getItemAtIndex(i);
            String url = item.getUrl();
            if (url != null && !url.equals(currentUrl)) {
                browserView.goBackOrForward(i - currentIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * Always a single step forward, without the same-URL skipping used for back.
     */
    public boolean historyNavigateForward() {
        boolean success = browserView.canGoForward();
        if (success) {
            browserView.goForward();
        }
        return success;
    }

    /**
     * Makes the window active after construction or dispose. JavaScript comes back only when site
     * data allows it, and internal atlas: pages are reloaded so they render again. Calls while
     * already initialized do nothing.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void init() {
        if (!initialized) {
            initialized = true;
            if (javascriptEnabled) {
                WebSettings webViewSettings = browserView.getSettings();
                webViewSettings.setJavaScriptEnabled(true);
            }

            // Internal 'atlas:' URLs are reloaded once the view is initialized.
            if (windowModel != null) {
                String url = windowModel.getUrl();
                if (url != null && url.startsWith("atlas:")) {
                    reload();
                }
            }
        }
    }

    public boolean isHistoryBackAvailable() {
        return browserView.canGoBack();
    }

    public boolean isHistoryForwardAvailable() {
        return browserView.canGoForward();
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * True only for internal URLs that have a registered overlay factory, the same test setOverlay
     * uses.
     */
    private boolean isOverlayUrl() {
        String url = windowModel.getUrl();
        return url != null && Atlas.isUrlInternal(url) && OverlayFactoryRegistry.get(url) != null;
    }

    public boolean isPrivateBrowsing() {
        return privateBrowsing;
    }

    /**
     * Loads content filters on a new thread so construction does not wait for them; onPageStarted
     * handles the case where they are not ready yet.
     */
    private void loadFilter() {
        Runnable loader = new Runnable() {
            @Override
            public void run() {
                ContentFilterFactory.loadFilters(getContext(), false, null);
            }
        };
        new Thread(loader).start();
    }

    private void loadSiteData(String url) {
        loadSiteData(url, false);
    }

    /**
     * Load settings for a given site.
     *
     * @param url         The URL for the site
     * @param canRestart  If true, this method returns false when the desktop mode changes, so the load can be
     *                    restarted with the new site settings
     * @return True to continue loading the URL, false if loading must be stopped and restarted.
     */
    private boolean loadSiteData(String url, boolean canRestart) {
        // Does nothing unless site-specific settings are on; then the current window keeps its
        // site data.
        String site = HostUtil.getSite(url);

        if (settings.isSiteSpecificSettingsEnabled()) {
            SiteData oldSiteData = windowModel.getSiteData();
            SiteData newSiteData;
            // URLs with no site, such as about: pages, get the default site data.
            if (site == null) {
                newSiteData = SiteDataStore.loadDefault(getContext());
            } else {
                newSiteData = SiteDataStore.load(getContext(), site);
            }

            if (oldSiteData.isModified() && Util.equal(oldSiteData.getDomain(), newSiteData.getDomain())) {
                // Keep the current window's modified site data for the same domain.
            } else if (!newSiteData.equals(oldSiteData)) {
                // Only a desktop-mode change can stop the load, because it changes the user agent
                // the page must be requested with; the restarting caller applies the data on its
                // second pass.
                boolean desktopModeChanged = oldSiteData.isDesktopMode() != newSiteData.isDesktopMode();

                if (desktopModeChanged && canRestart) {
                    // Stop to continue processing in a later pass
                    return false;
                }

                // The model gets its own copy, so later changes in the window do not touch the
                // loaded store object.
                windowModel.setSiteData(new SiteData(newSiteData));
                applyModel();
            }
        }

        return true;
    }

    /**
     * Site data is applied before the web view loads, so the settings and user agent are in place
     * for the request. The model is updated at once. The timeout starts for every URL except
     * about: pages.
     */
    public void loadUrl(String url) {
        loadSiteData(url);
        windowModel.setUrl(url);
        windowModel.setTitle(null);
        windowModel.completeUpdate();
        if (url != null && !url.startsWith("about:")) {
            loadUrlMonitor.startWaiting();
        }
        browserView.loadUrl(url);
    }

    /**
     * Any touch reports focus to the listener, even one a child handles. With zoom enabled, three
     * or more fingers are taken from the web view so onTouchEvent can run the text-zoom gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (onUpdateListener != null) {
            onUpdateListener.onFocus(this);
        }
        if (zoomEnabled && ev.getPointerCount() > 2) {
            // Intercept three or more fingers down, which is handled in onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Runs the three-finger text zoom. The starting spread is taken when a third finger appears.
     * After that, a change beyond the touch slop starts the gesture, each move adjusts the raw
     * zoom, and lifting the finger applies the result. The event is still passed on to
     * FrameLayout.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent ev) {
        float x0 = ev.getX(0);
        float y0 = ev.getY(0);
        int pointerCount = ev.getPointerCount();

        int action = ev.getActionMasked();

        // The first event with three fingers records the starting spread, so the first move
        // measures against it.
        if (distancePrevious == -1 && pointerCount > 2) {
            distancePrevious = getMaxDistance(x0, y0, ev.getX(1), ev.getY(1), ev.getX(2), ev.getY(2));
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                distancePrevious = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored unless the pinch setting is on or a gesture has already
                // started, so turning the setting off mid-gesture does not cut it short.
                if (pointerCount > 2 && (zoomInitialized || settings.isTextZoomPinchGestureEnabled())) {
                    float distance = getMaxDistance(x0, y0, ev.getX(1), ev.getY(1), ev.getX(2), ev.getY(2));
                    float deltaDistance = distancePrevious > -1 ? distance - distancePrevious : 0;
                    // Until the spread changes by more than the touch slop, no zoom is applied and
                    // the baseline stays fixed, so small finger movement does not start a gesture.
                    if (zoomInitialized || Math.abs(deltaDistance) > touchSlop) {
                        GestureState gestureState = zoomInitialized ? GestureState.INTERMEDIATE : GestureState.INITIAL;
                        zoomInitialized = true;

                        // Pixels become zoom units through the display density. Trace: density 2.0
                        // and fingers spreading 60 pixels further add 30 to the raw zoom, so 108
                        // becomes 138, shown as 122%.
                        int zoomDelta = (int) (deltaDistance / displayDensity);
                        textZoom(gestureState, zoomDelta);
                        distancePrevious = distance;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Applies and stores the result only when a gesture actually ran; every release
                // clears the baseline for the next gesture.
                if (zoomInitialized) {
                    textZoom(GestureState.FINAL, 0);
                    zoomInitialized = false;
                    textZoomApply();
                }
                distancePrevious = -1;
                invalidate();
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Pauses timers for every web view in the process, not just this one; the shared flag keeps
     * calls balanced between windows.
     */
    public void pauseTimers() {
        pauseTimersImpl(browserView);
    }

    public void reload() {
        loadUrlMonitor.startWaiting();

        browserView.reload();
    }

    /**
     * Restores only the web view's state saved under the "browserView" key; a null bundle or a
     * missing key is ignored.
     */
    public void restoreState(Bundle state) {
        if (state != null) {
            Bundle browserViewState = state.getBundle("browserView");
            if (browserViewState != null) {
                browserView.restoreState(browserViewState);
            }
        }
    }

    public void resumeTimers() {
        resumeTimersImpl(browserView);
    }

    /**
     * Saves the web view's back-forward state under the key that restoreState reads.
     */
    public void saveState(Bundle state) {
        Bundle browserViewState = new Bundle();
        browserView.saveState(browserViewState);
        state.putBundle("browserView", browserViewState);
    }

    /**
     * Everything after the web view in the container is removed, and a strip one third of sp10
     * tall is added for modes with a color. Setting the mode already in use does nothing.
     */
    public void setIndicatorMode(IndicatorMode indicatorMode) {
        if (this.indicatorMode == indicatorMode) {
            return;
        }

        this.indicatorMode = indicatorMode;
        while (browserContainer.getChildCount() > 1) {
            browserContainer.removeViewAt(1);
        }

        if (indicatorMode.color != 0) {
            View v = new View(getContext());
            v.setBackgroundColor(res.getColor(indicatorMode.color));
            v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, sp10 / 3));
            browserContainer.addView(v);
        }
    }

    /**
     * Listeners hear only real changes. Ending a load reports abort when stopLoading ended it and
     * completion otherwise.
     */
    private void setLoading(boolean loading, boolean abort) {
        if (this.loading == loading) {
            return;
        }
        this.loading = loading;
        if (onUpdateListener != null) {
            if (loading) {
                onUpdateListener.onLoadStart(WindowView.this);
            } else if (abort) {
                onUpdateListener.onLoadAbort(WindowView.this);
            } else {
                onUpdateListener.onLoadComplete(WindowView.this);
            }
        }
    }

    /**
     * Must be called before any load, since loading and most callbacks read the model without
     * checking for null. Site data is applied first, then the model's URL is loaded when it has
     * one.
     */
    public void setModel(WindowModel windowModel) {
        this.windowModel = windowModel;
        applyModel();
        if (windowModel.getUrl() != null) {
            loadUrl(windowModel.getUrl());
        }
    }

    public void setOnInteractionListener(WebBrowserView.OnInteractionListener onInteractionListener) {
        this.browserOnInteractionListener = onInteractionListener;
        this.browserView.setOnInteractionListener(this.browserOnInteractionListener);
    }

    public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
        this.onUpdateListener = onUpdateListener;
    }

    /**
     * Clears every child after index 0, which removes old overlays and any timeout overlay. If the
     * internal URL has a factory, its view is added and its title set; the web view is hidden
     * whenever an overlay is shown.
     */
    private void setOverlay(String url) {
        activeView = browserView;
        while (getChildCount() > 1) {
            removeViewAt(1);
        }

        if (url != null && Atlas.isUrlInternal(url)) {
            OverlayFactory overlayFactory = OverlayFactoryRegistry.get(url);
            if (overlayFactory != null) {
                Context context = getContext();
                View view = overlayFactory.newInstance(context, this);
                addView(view);
                activeView = view;
                windowModel.setTitle(overlayFactory.getTitle(context, url));

            }
        }
        browserView.setVisibility(activeView == browserView ? VISIBLE : GONE);
    }

    /**
     * Called once an overlay has drawn; the final screenshot is taken a second later so the
     * overlay's content is in it.
     */
    public void onOverlayRendered() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                storeImage(WindowModel.ScreenImageState.FINAL);
            }
        }, DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Reported to listeners as an abort, not a completion.
     */
    public void stopLoading() {
        browserView.stopLoading();
        setLoading(false, true);
    }

    /**
     * The bitmap may be null when no screenshot could be taken; the model is updated and listeners
     * told either way.
     */
    public void storeImage(WindowModel.ScreenImageState type) {
        Bitmap screenImage = takeScreenshot();
        windowModel.setScreenImage(type, screenImage);

        windowModel.completeUpdate();
    }

    /**
     * Captures the top of the shown view, at most a third as tall as it is wide, and shrinks it to
     * maxScreenImageWidth. Trace: a 1080 × 1920 view with a 900-pixel limit is drawn at 1080 ×
     * 360, then scaled by 0.833 to 900 × 300. It returns null for zero size, for a single-color
     * image or when memory runs out.
     */
    public Bitmap takeScreenshot() {
        Bitmap resizedBitmap = null;
        try {
            int bitmapWidth = getWidth();
            int bitmapHeight = Math.min(getHeight(), bitmapWidth / 3);
            if (activeView == null || bitmapWidth <= 0 || bitmapHeight <= 0) {
                return null;
            }
            resizedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(resizedBitmap);
            activeView.draw(c);

            if (bitmapWidth < maxScreenImageWidth) {
                if (isBitmapSolidColor(resizedBitmap)) {
                    resizedBitmap.recycle();
                    resizedBitmap = null;
                }
            } else {
                float ratio = (float) maxScreenImageWidth / bitmapWidth;
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(resizedBitmap, maxScreenImageWidth, (int) (bitmapHeight * ratio), true);
                resizedBitmap.recycle();
                resizedBitmap = scaledBitmap;
                if (isBitmapSolidColor(resizedBitmap)) {
                    resizedBitmap.recycle();
                    resizedBitmap = null;
                }
            }
        } catch (OutOfMemoryError m) {
            Log.w("nextapp.atlas", "Unable to generate screen image due to memory constraints.");
            return null;
        }
        return resizedBitmap;
    }

    @Override
    public String toString() {
        return "WindowView " + id + " model: " + windowModel;
    }

    /**
     * Re-applies the model's site data after it changes, and reloads the page only when asked, for
     * settings that take effect only on a new load.
     */
    public void updateModel(boolean reload) {
        applyModel();
        if (reload) {
            browserView.reload();
        }
    }

    /**
     * The raw value is clamped to 25 through 416; the dead zone is taken off only when it is
     * displayed or applied.
     */
    private void textZoom(GestureState state, int zoomDelta) {
        textZoom += zoomDelta;
        textZoom = Math.max(TEXT_ZOOM_MIN, Math.min(textZoom, TEXT_ZOOM_MAX));
    }

    private void textZoomApply() {
        WebSettings webViewSettings = browserView.getSettings();
        int actualTextZoom = getActualZoomValue(textZoom);
        if (actualTextZoom == 100) {
            // When the result lands on 100, moves the raw value to the middle of the dead zone so
            // the next gesture starts inside the zone. For example, raw 100 or 115 becomes 108.
            // The stored and applied value is still the 100 computed above.
            textZoom = 100 + TEXT_ZOOM_DEAD_ZONE / 2;
        }
        // The applied value is stored in the window's site data and set on the web view, and the
        // listener is told so it can save the site data.
        windowModel.getSiteData().setTextZoom(actualTextZoom);
        webViewSettings.setTextZoom(actualTextZoom);
        if (onUpdateListener != null) {
            onUpdateListener.onSiteDataUpdate(WindowView.this);
        }
    }
}
