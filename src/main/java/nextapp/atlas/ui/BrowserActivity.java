/*
 * Runs a multi-window web browser. Every open window is a WindowModel in windowModelList. A
 * WindowView is built for a model only when needed and kept in windowViewMap. One or two views at
 * a time sit in a WindowManagerView, in single or dual view, and one of them is the primary window
 * that drives the action bar, the menu and the control panel. The left drawer (WindowPanel) lists
 * the windows, and the right drawer (ControlPanel) edits per-site SiteData. View callbacks, drawer
 * listeners and local broadcasts feed back into the same window-activation and state-saving
 * helpers. Subclasses choose private mode through isPrivateBrowser, which changes how history,
 * cookies, shutdown and closed-window restore behave.
 */
package nextapp.atlas.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nextapp.atlas.AppSettings;
import nextapp.atlas.Atlas;
import nextapp.atlas.IAB;
import nextapp.atlas.LocationBarSearchMode;
import nextapp.atlas.R;
import nextapp.atlas.Settings;
import nextapp.atlas.data.history.HistoryStore;
import nextapp.atlas.data.site.SiteData;
import nextapp.atlas.data.site.SiteDataStore;
import nextapp.atlas.filter.content.ContentFilterFactory;
import nextapp.atlas.model.PageDetail;
import nextapp.atlas.model.WindowModel;
import nextapp.atlas.recovery.CrashSaveState;
import nextapp.atlas.search.SearchProvider;
import nextapp.atlas.search.SearchProviders;
import nextapp.atlas.support.UrlUtil;
import nextapp.atlas.ui.util.PermissionRequest;
import nextapp.atlas.ui.widget.FileChooserDialog;
import nextapp.atlas.util.HostUtil;
import nextapp.maui.AndroidEnvironment;
import nextapp.maui.Coordinate;
import nextapp.maui.ui.KeyboardUtil;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

/**
 * Subclasses supply only isPrivateBrowser. That one flag is read throughout the lifecycle methods
 * to switch history, cookie handling, the shutdown alarm and the closed-window queue on or off.
 */
public abstract class BrowserActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult. When fine location is granted, the user
     * is asked whether to reload the primary window.
     */
    static final int REQUEST_LOCATION = 1;

    /**
     * Request code for the storage permission check in onDownloadRequest. When the result arrives,
     * pendingDownloadRequest is started if the permission was granted.
     */
    static final int REQUEST_WRITE_EXTERNAL_STORAGE_PENDING_DOWNLOAD = 2;

    /**
     * Scroll thresholds are in tenths of dp10, so 80 means 8 × dp10, or 80 dp. For example, with
     * dp10 = 30 px, the bar hides once the page scrolls past 240 px.
     */
    private static final int SCROLL_THRESHOLD_HIDE_ACTION_BAR = 80;

    /**
     * Kept below the hide threshold so there is a dead band between showing and hiding. With dp10
     * = 30 px, the bar reappears only when the scroll offset falls under 60 px, and a page sitting
     * between 60 and 240 px keeps whichever state it has.
     */
    private static final int SCROLL_THRESHOLD_SHOW_ACTION_BAR = 20;

    /**
     * ObjectAnimator finds its setter by this name, so it must keep matching
     * setToolbarAnimationState.
     */
    private static final String PROPERTY_TOOLBAR_ANIMATION_STATE = "toolbarAnimationState";

    /**
     * Same rule for setToolbarAnimationState21, the variant that also tints the status bar.
     */
    private static final String PROPERTY_TOOLBAR_ANIMATION_STATE_21 = "toolbarAnimationState21";

    /**
     * Chosen once per process. On SDK 21 and later, the animation also drives the status bar
     * colour, which older platforms cannot set.
     */
    private static final String TARGET_PROPERTY_TOOLBAR_ANIMATION_STATE =
               (AndroidEnvironment.SDK >= 21 ? PROPERTY_TOOLBAR_ANIMATION_STATE_21 : PROPERTY_TOOLBAR_ANIMATION_STATE);

    /**
     * Custom view placed in the support action bar. It shows the primary window's title (or URL)
     * and its load percentage.
     */
    private ActionBarView actionBarView;

    /**
     * The location-entry or history action mode currently open, if any. Every path that finishes
     * the mode resets this to null, so a non-null value means a mode is still on screen.
     */
    private ActionMode actionMode;

    private AlarmManager alarmManager;

    private LocalBroadcastManager broadcastManager;

    private FrameLayout contentFrame;

    private ControlPanel controlPanel;

    private DrawerLayout controlPanelDrawerLayout;

    /**
     * Pixel size of 10 dp, computed once in onCreate. It is the base unit for the splitter (15
     * dp), the drawer widths (280 and 300 dp), the scroll thresholds and the action bar padding.
     */
    private int dp10;

    private FloatingActionButton fab;

    private View fabLayoutContainer;

    private HistoryStore historyStore;

    private IAB iab;

    /**
     * Wall-clock milliseconds when the primary window last finished loading. doRefreshOrStop
     * compares against it to drop refresh taps that arrive within 500 ms.
     */
    private long loadCompletionTime;

    private FrameLayout masterFrame;

    /**
     * Mirrors the Plus module state read in updateLicenseState. It gates the window limit, dual
     * view, the site manager and the visibility of the upgrade menu item.
     */
    private boolean plusEnabled = false;

    /**
     * Download held back while the storage permission request is outstanding. A new download
     * request or any permission result clears it.
     */
    private DownloadHandler.Request pendingDownloadRequest;

    /**
     * Logical toolbar state. It changes at the moment an animation starts, not when it ends, so
     * repeated show calls during a running hide start only one animation.
     */
    private boolean actionBarVisible = true;

    /**
     * True when two windows are shown side by side or stacked. It decides whether fillViewSlots
     * keeps one or two windows in the WindowManagerView.
     */
    private boolean dualView = false;

    /**
     * Uptime in milliseconds of the first back press in double-press mode. It is reset to 0 after
     * a successful second press, so a third press starts over.
     */
    private long lastBackPressTime = 0;

    /**
     * Saved state of recently closed windows, oldest at index 0. closeWindow appends and trims
     * from the front, and a long press on the FAB restores from the end.
     */
    private List<ClosedWindowData> closedWindowQueue = new ArrayList<>();

    /**
     * The window that receives menu commands and whose model state is PRIMARY. It is null only
     * briefly, when the primary view has been passivated and before another is activated.
     */
    private WindowView primaryWindowView;

    private Resources res;

    /**
     * View bundles loaded in restoreState, keyed by model. getWindowView reads them when it first
     * builds a view for that model, so windows restored but never shown keep their state until
     * opened.
     */
    private Map<WindowModel, Bundle> savedWindowStateMap;

    private Settings settings;

    /**
     * Non-null only in private mode. onPause arms it as an alarm and onResume cancels it.
     */
    private PendingIntent shutdownBroadcastIntent;

    private Toolbar toolbar;

    private Handler uiHandler;

    private ValueCallback<Uri> uploadMessage;

    private WindowPanel windowPanel;

    private DrawerLayout windowPanelDrawerLayout;

    /**
     * LinkedHashMap, so iteration follows the order in which views were created. saveState numbers
     * its bundles in that order. Only models that have been shown, or created through
     * getWindowView, have an entry.
     */
    private Map<WindowModel, WindowView> windowViewMap;

    /**
     * Every open window, in the order shown by the window panel. The list is handed to windowPanel
     * by reference and passed again after each change so the panel can refresh.
     */
    private List<WindowModel> windowModelList = new ArrayList<>();

    private WindowManagerView wm;

    /**
     * Animation setter: state 0 means fully shown and 1 means fully hidden. The toolbar slides up
     * by state × height while the content's top padding shrinks by the same amount, so the page
     * stays flush under the visible part. For example, with a 56 px toolbar at state 0.5, the
     * toolbar moves up 28 px and the padding is 28 px.
     */
    public void setToolbarAnimationState(float state) {
        int toolbarHeight = toolbar.getHeight();

        toolbar.setTranslationY(-state * toolbarHeight);
        contentFrame.setPadding(0, (int) ((1-state) * toolbarHeight), 0, 0);
    }

    /**
     * Same slide as setToolbarAnimationState, plus a status bar colour blended from fully
     * transparent to opaque black as the toolbar hides. At state 0.5 the status bar is roughly
     * half-transparent black.
     */
    @TargetApi(21)
    public void setToolbarAnimationState21(float state) {
    int overlayColor = ColorUtils.blendARGB(0, 0xFF000000, state);

        getWindow().setStatusBarColor(overlayColor);

        int toolbarHeight = toolbar.getHeight();

        toolbar.setTranslationY(-state * toolbarHeight);
        contentFrame.setPadding(0, (int) ((1-state) * toolbarHeight), 0, 0);
    }

    /**
     * Saves the window list to CrashSaveState before the forced close. The next onCreate finds
     * that state and rebuilds the windows as recovery pages.
     */
    private final BroadcastReceiver forceRestartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CrashSaveState.write(BrowserActivity.this, windowModelList);
            Atlas.forceCloseWebViewFailure(BrowserActivity.this, true);
        }
    };

    /**
     * Fired by the alarm that onPause sets in private mode. Finishing here runs onDestroy, which
     * clears the private-active flag and destroys every WebView.
     */
    private final BroadcastReceiver shutdownTimeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Registered on the local broadcast manager in onCreate for exactly these three actions.
     * UPGRADE_PURCHASED refreshes the license state before showing the welcome dialog, so the
     * panels already reflect Plus when it appears.
     */
    private final BroadcastReceiver licenseUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("nextapp.atlas.ACTION.LICENSE_STATE_UPDATE".equals(intent.getAction())) {
                updateLicenseState();

            } else if ("nextapp.atlas.ACTION.INITIATE_UPGRADE".equals(intent.getAction())) {
                doUpgrade();

            } else if ("nextapp.atlas.ACTION.UPGRADE_PURCHASED".equals(intent.getAction())) {
                updateLicenseState();
                doUpgradeWelcome();

            }
        }
    };

    private final ControlPanel.OnActionListener controlPanelActionListener = new ControlPanel.OnActionListener() {
        // A null site means the data becomes the default for all sites. On both success and
        // failure the modified flag is cleared and the data is pushed back to the panel, but the
        // drawer closes only on success so a failed save stays visible.
        private void save(String site, SiteData siteData) {
            if (siteData == null) {
                Toast.makeText(BrowserActivity.this, R.string.controlpanel_toast_save_fail_no_site, Toast.LENGTH_SHORT).show();
            } else {
                boolean saved;
                String message;
                if (site == null) {
                    saved = SiteDataStore.saveDefault(BrowserActivity.this, siteData);
                    message = getString(saved ? R.string.controlpanel_toast_save_complete_default :
                            R.string.controlpanel_toast_save_fail_default);
                } else {
                    saved = SiteDataStore.save(BrowserActivity.this, site, siteData);
                    message = getString(saved ? R.string.controlpanel_toast_save_complete_format :
                            R.string.controlpanel_toast_save_fail_format, site);
                }
                Toast.makeText(BrowserActivity.this, message, Toast.LENGTH_SHORT).show();
                if (saved) {
                    controlPanelDrawerLayout.closeDrawer(controlPanel);
                }
                siteData.setModified(false);
                controlPanel.setSiteData(siteData);
            }
        }

        @Override
        public void onSaveDefaults(SiteData siteData) {
            save(null, siteData);
        }

        @Override
        public void onSaveSiteDefaults(SiteData siteData) {
            // The site is the trimmed host of the primary window's URL. Pages with no host, such
            // as opaque atlas: URIs, or no primary window, produce the no-site toast instead of a
            // save.
            String site = getActiveSite();
            if (site == null) {
                Toast.makeText(BrowserActivity.this, R.string.controlpanel_toast_save_fail_no_site, Toast.LENGTH_SHORT).show();
            } else {
                save(site, siteData);
            }
        }
    };

    /**
     * Fades and scales the FAB with the left drawer. The open flag makes the FAB container visible
     * once per opening, and onDrawerClosed hides it again. Alpha and scale follow slideOffset from
     * 0 to 1, so at a half-open drawer the FAB is at half size and half opacity.
     */
    private final DrawerLayout.DrawerListener windowPanelDrawerListener = new DrawerLayout.SimpleDrawerListener() {
        private boolean open = false;

        @Override
        public void onDrawerStateChanged(int newState) {
            // Dragging the window panel closes the control panel, so the right drawer does not
            // stay open while the left one is pulled out.
            if (newState == DrawerLayout.STATE_DRAGGING) {
                controlPanelDrawerLayout.closeDrawers();
            }
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            if (slideOffset != 0 && !open) {
                open = true;
                fabLayoutContainer.setVisibility(View.VISIBLE);
            }
            fab.setAlpha(slideOffset);
            fab.setScaleX(slideOffset);
            fab.setScaleY(slideOffset);
            actionBarShow();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            fabLayoutContainer.setVisibility(View.GONE);
            open = false;
        }
    };

    /**
     * Attached to both drawer layouts. Opening either drawer ends any location or history action
     * mode, because that mode acts on the primary window behind the drawer.
     */
    private final DrawerLayout.DrawerListener actionModeDrawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }
    };

    private final DrawerLayout.DrawerListener controlPanelDrawerListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerClosed(View drawerView) {
            // Panel edits are applied to the primary window only when the drawer closes, and only
            // if the panel reports a change. This avoids reloading the page's settings on every
            // toggle.
            if (controlPanel.isUpdated()) {
                updateMode();
            }

            // Let the controlPanel know it is now hidden, so it can clear data that is not needed
            // anymore.
            controlPanel.clearState();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            actionBarShow();
        }
    };

    /**
     * One listener shared by all WindowViews. Most callbacks compare the source with
     * primaryWindowView, so background windows loading in the other slot or off-screen never
     * overwrite the action bar, menu or control panel.
     */
    private final WindowView.OnUpdateListener onUpdateListener = new WindowView.OnUpdateListener() {
        @Override
        public void onCloseRequest(WindowView source) {
            closeWindow(source.getModel());
        }

        @Override
        public void onDownloadRequest(WindowView source, String url, String userAgent, String contentDisposition, String mimetype) {
            // Any earlier pending request is dropped first. A true result from doPermissionCheck
            // is treated as "permission still being requested": the request is parked until
            // onRequestPermissionsResult. Otherwise the download starts at once.
            pendingDownloadRequest = null;
            DownloadHandler.Request request = new DownloadHandler.Request(url, userAgent, contentDisposition, mimetype);
            if (PermissionRequest.doPermissionCheck(BrowserActivity.this, REQUEST_WRITE_EXTERNAL_STORAGE_PENDING_DOWNLOAD,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                pendingDownloadRequest = request;
            } else {
                DownloadHandler.download(BrowserActivity.this, request);
            }
        }

        @Override
        public void onFocus(WindowView source) {
            setPrimaryWindowView(source);
        }

        @Override
        public void onLoadAbort(WindowView source) {
            if (primaryWindowView == source) {
                invalidateOptionsMenu();
                actionBarView.setData(source.getUrl(), source.getTitle());
            }
        }

        @Override
        public void onLoadComplete(WindowView source) {
            // History is recorded for every window, not just the primary one. It needs a
            // HistoryStore (created only outside private mode) and a positive expiration setting.
            if (historyStore != null && settings.getHistoryExpiration() > 0) {
                historyStore.addEntry(source.getUrl(), source.getTitle(), source.id);
            }

            if (primaryWindowView == source) {
                // Timestamp read by doRefreshOrStop to ignore a refresh tap that lands right after
                // the page finished.
                loadCompletionTime = System.currentTimeMillis();
                invalidateOptionsMenu();
                actionBarView.setData(source.getUrl(), source.getTitle());
            }
        }

        @Override
        public void onLoadStart(WindowView source) {
            if (primaryWindowView == source) {
                invalidateOptionsMenu();
                actionBarView.setData(source.getUrl(), source.getTitle());

                WindowModel windowModel = source.getModel();
                // A new load in the primary window may change site, so the control panel is given
                // that window's SiteData, and the toolbar is brought back into view.
                controlPanel.setSiteData(windowModel.getSiteData());
                actionBarShow();
            }
        }

        @Override
        public WindowView onOpenNewWindow(WindowView source, String url, boolean focus) {
            // Returns null when the window limit refuses the new window, letting the caller know
            // no window was opened.
            return doNewWindow(url, focus);
        }

        @Override
        public void onProgress(WindowView source, int progress) {
            if (primaryWindowView == source) {
                actionBarView.setProgress(progress);
            }
        }

        @Override
        public void onSiteDataUpdate(WindowView source) {
            if (primaryWindowView == source) {
                controlPanel.setSiteData(source.getModel().getSiteData());
            }
        }

        @Override
        public void onTitleAvailable(WindowView source) {
            if (primaryWindowView == source) {
                actionBarView.setData(source.getUrl(), source.getTitle());
            }
        }

        @Override
        public void onUploadRequest(final WindowView source, final ValueCallback<Uri> uploadMessage,
                                    final String acceptType, final String capture) {
            // The page's file request is answered exactly once: with null on cancel or when the
            // chosen file is missing or unreadable, otherwise with a file: Uri.
            FileChooserDialog dialog = new FileChooserDialog(BrowserActivity.this);
            dialog.setTitle(R.string.upload_chooser_dialog_title);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    uploadMessage.onReceiveValue(null);
                }
            });
            dialog.setOnFileSelectListener(new FileChooserDialog.OnFileSelectListener() {
                @Override
                public boolean isFileValid(File file) {
                    return true;
                }

                @Override
                public void onFileSelect(File file) {
                    BrowserActivity.this.uploadMessage = null;
                    if (file == null || !file.canRead() || !file.exists()) {
                        uploadMessage.onReceiveValue(null);
                    } else {
                        uploadMessage.onReceiveValue(Uri.fromFile(file));
                    }
                }
            });
            dialog.show();
        }
    };

    /**
     * Brings the number of shown windows to the target: 1, or 2 in dual view. Excess views are
     * removed, keeping the primary. If the leading window is primary, the trailing one goes,
     * otherwise the leading one. Empty slots are filled from getNextCandidateWindowModel, guided
     * by closedWindowIndex, or with a new home-page window when every model is already shown. New
     * views always go in the trailing slot.
     */
    private void fillViewSlots(int closedWindowIndex) {
        int targetChildCount = dualView ? 2 : 1;

        while (wm.getWindowCount() > targetChildCount) {
            if (primaryWindowView == wm.getWindow(false)) {
                WindowView windowView = wm.getWindow(true);
                passivateWindowView(windowView);
                wm.removeWindow(windowView);
            } else {
                WindowView windowView = wm.getWindow(false);
                passivateWindowView(windowView);
                wm.removeWindow(windowView);
            }
        }

        if (wm.getWindowCount() < targetChildCount) {
            wm.resetSplitterIfRequired();

            while (wm.getWindowCount() < targetChildCount) {
                WindowModel windowModel = getNextCandidateWindowModel(closedWindowIndex);
                if (windowModel == null) {
                    windowModel = addWindow(settings.getHomeUrl());
                }
                WindowView windowView = getWindowView(windowModel);
                activateWindowView(windowView, TargetPosition.TRAILING);
            }
        }
    }

    /**
     * Returns the trimmed host of the primary window's URL. It returns null when there is no
     * primary window, no URL, or a URI without a host.
     */
    private String getActiveSite() {
        String url = getActiveUrl();
        String site;
        if (url == null) {
            site = null;
        } else {
            Uri uri = Uri.parse(url);
            if (uri == null) {
                site = null;
            } else {
                String host = uri.getHost();
                site = (host == null ? null : HostUtil.trimHostName(host));
            }
        }
        return site;
    }

    private String getActiveUrl() {
        return primaryWindowView == null ? null : primaryWindowView.getUrl();
    }

    private String getActiveTitle() {
        return primaryWindowView == null ? null : primaryWindowView.getTitle();
    }

    /**
     * Picks which hidden window should fill an empty slot. With a negative index it scans from the
     * start of the list. Otherwise it starts just before the closed window's old position and
     * walks backward with wraparound. For example, with 4 remaining models and index 2, the order
     * is 1, 0, 3, 2. The first model whose view exists and is INACTIVE wins. If none qualifies,
     * the first model without a view is used, and null means every model is on screen.
     */
    private WindowModel getNextCandidateWindowModel(int closedWindowIndex) {
        WindowModel candidateInactiveWindowModel = null;
        int length = windowModelList.size();

        for (int i = 0; i < length; ++i) {
            WindowModel model;
            if (closedWindowIndex < 0) {
                model = windowModelList.get(i);
            } else {
                model = windowModelList.get((length + closedWindowIndex - 1 - i) % length);
            }
            WindowView windowView = windowViewMap.get(model);
            if (windowView == null) {
                if (candidateInactiveWindowModel == null) {
                    candidateInactiveWindowModel = model;
                }
            } else {
                WindowModel.State state = windowView.getModel().getState();
                if (state == WindowModel.State.INACTIVE) {
                    return model;
                }
            }
        }

        return candidateInactiveWindowModel;
    }

    protected Settings getSettings() {
        return settings;
    }

    private WindowView getWindowView(WindowModel windowModel) {
        return getWindowView(windowModel, null);
    }

    /**
     * Builds the view lazily and caches it under its model. An explicit state, such as a
     * closed-window snapshot, takes precedence over the bundle saved by restoreState. The
     * listeners and timers are set before any state is restored, so callbacks from the restore
     * reach this activity.
     */
    private WindowView getWindowView(WindowModel windowModel, Bundle state) {
        WindowView windowView = windowViewMap.get(windowModel);
        if (windowView == null) {
            windowView = new WindowView(this, isPrivateBrowser());
            windowView.resumeTimers();
            windowView.setModel(windowModel);
            windowView.setOnInteractionListener(webViewOnInteractionListener);
            windowView.setOnUpdateListener(onUpdateListener);

            windowViewMap.put(windowModel, windowView);
            if (state != null) {
                windowView.restoreState(state);
            } else {
                state = savedWindowStateMap.get(windowModel);
                if (state != null) {
                    windowView.restoreState(state);
                }
            }
        }
        return windowView;
    }

    /**
     * Called in onCreate before the layout exists and again in many later callbacks, so it must
     * give a fixed answer for the life of the activity.
     */
    abstract boolean isPrivateBrowser();

    /**
     * Back is consumed in this order: close the control panel, close the window panel, go back in
     * page history, and only then close the window. When only one window remains, the exit
     * behaviour setting is used instead of the close behaviour, and closing the last window
     * finishes the activity. super.onBackPressed is never called.
     */
    @Override
    public void onBackPressed() {
        if (controlPanelDrawerLayout.isDrawerOpen(controlPanel)) {
            controlPanelDrawerLayout.closeDrawers();

        } else if (windowPanelDrawerLayout.isDrawerOpen(windowPanel)) {
            windowPanelDrawerLayout.closeDrawers();

        } else if (primaryWindowView != null) {
            boolean navigationSuccessful = primaryWindowView.historyNavigateBack();
            if (!navigationSuccessful && doBackClose(windowModelList.size() <= 1)) {
                closeWindow(primaryWindowView.getModel());
                return;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape lays the two windows side by side and portrait stacks them.
        wm.setOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    /**
     * Setup order matters. Settings and the private flag come before receivers and cookie
     * handling, CookieSyncManager is created before its instance is used, and the launch URL is
     * read before restore so restoreState knows whether to reopen saved windows. The first window
     * is then opened from saved instance state, from a crash snapshot, or from the launch URL or
     * the home page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiHandler = new Handler();
        res = getResources();
        dp10 = LayoutUtil.dpToPx(this, 10);

        iab = new IAB(this);

        settings = new Settings(this);

        windowViewMap = new LinkedHashMap<>();
        savedWindowStateMap = new HashMap<>();

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // Marking private mode active lets the normal browser's menu offer "open" instead of
        // "start" for private browsing while this instance lives. onDestroy clears the mark.
        boolean privateBrowser = this.isPrivateBrowser();
        if (privateBrowser) {
            settings.setPrivateBrowserActive(true);
            Intent intent = new Intent("nextapp.atlas.ACTION.SHUTDOWN_TIMEOUT");

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so
            // only one shutdown alarm can be pending.
            shutdownBroadcastIntent = PendingIntent.getBroadcast(this, Atlas.REQUEST_ID_PRIVATE_BROWSER_TIMEOUT, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter licenseFilter = new IntentFilter();
        licenseFilter.addAction("nextapp.atlas.ACTION.LICENSE_STATE_UPDATE");
        licenseFilter.addAction("nextapp.atlas.ACTION.INITIATE_UPGRADE");
        licenseFilter.addAction("nextapp.atlas.ACTION.UPGRADE_PURCHASED");
        broadcastManager.registerReceiver(licenseUpdateReceiver, licenseFilter);

        broadcastManager.registerReceiver(forceRestartReceiver, new IntentFilter("nextapp.atlas.ACTION.FORCE_RESTART"));

        if (privateBrowser) {
            registerReceiver(shutdownTimeoutReceiver, new IntentFilter("nextapp.atlas.ACTION.SHUTDOWN_TIMEOUT"));
        }

        CookieSyncManager.createInstance(this);

        if (!privateBrowser) {
            historyStore = new HistoryStore(this);
            historyStore.purgeOld();
        }

        if (privateBrowser) {
            // FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps
            // preview. Cookie storage is stopped, and cookies are refused entirely when the
            // WebView lacks its own private browsing support.
            getWindow().addFlags(LayoutParams.FLAG_SECURE);
            CookieSyncManager.getInstance().stopSync();
            if (!Atlas.WEBVIEW_PRIVATE_BROWSING_SUPPORT) {
                CookieManager.getInstance().setAcceptCookie(false);
            }
        }

        String initialUrl = null;
        Intent launchIntent = getIntent();

        // A VIEW intent's data becomes the first page. Without one, initialUrl stays null, which
        // lets restoreState reopen the saved windows.
        if (launchIntent.getData() != null) {
            initialUrl = launchIntent.getDataString();
        }

        setContentView(R.layout.activity_browser);

        masterFrame = (FrameLayout) findViewById(R.id.master_frame);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        setSupportActionBar(toolbar);

        fabLayoutContainer = findViewById(R.id.fab_layout_container);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Opens a home-page window and passes the FAB centre so the new window animates out of the
        // button.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                windowPanelDrawerLayout.closeDrawers();
                doNewWindow(settings.getHomeUrl(), true, getFabPosition());
            }
        });
        // Reopens the most recently closed window from the end of the queue. Private mode never
        // fills the queue, so it shows a dedicated toast instead. Returning false on the toast
        // paths leaves the long press unconsumed.
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isPrivateBrowser()) {
                    Toast.makeText(BrowserActivity.this, R.string.toast_restore_closed_window_private, Toast.LENGTH_SHORT).show();
                    return false;
                }

                windowPanelDrawerLayout.closeDrawers();
                if (closedWindowQueue.size() == 0) {
                    Toast.makeText(BrowserActivity.this, R.string.toast_no_closed_windows, Toast.LENGTH_SHORT).show();
                    return false;
                }

                Toast.makeText(BrowserActivity.this, R.string.toast_restore_closed_window, Toast.LENGTH_SHORT).show();

                ClosedWindowData data = closedWindowQueue.remove(closedWindowQueue.size() - 1);
                doNewWindow(data, true, getFabPosition());
                return true;
            }
        });

        windowPanelDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Puts the drawer toggle on the toolbar for the window panel. syncState sets its icon to
        // match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, windowPanelDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        windowPanelDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        windowPanelDrawerLayout.addDrawerListener(actionModeDrawerListener);
        windowPanelDrawerLayout.addDrawerListener(windowPanelDrawerListener);

        controlPanelDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_control_panel);
        controlPanelDrawerLayout.addDrawerListener(controlPanelDrawerListener);
        controlPanelDrawerLayout.addDrawerListener(actionModeDrawerListener);

        wm = (WindowManagerView) findViewById(R.id.window_view_container);
        // A window closed from its own control in dual view leaves a single window. leading tells
        // setDualView which side went away.
        wm.setOnActivityListener(new WindowManagerView.OnActivityListener() {
            @Override
            public void onActivity() {
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
            }

            @Override
            public void onClose(boolean leading) {
                setDualView(false, leading);
            }
        });
        wm.setOrientation(res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // Splitter is 15 dp (dp10 × 3 / 2).
        wm.setSplitterSize(dp10 * 3 / 2);
        wm.setSplitterDrawable(new ColorDrawable(0xFF3f3f3f));
        wm.setSplitterDraggingDrawable(new ColorDrawable(0xFF5f5f5f));

        windowPanel = (WindowPanel) findViewById(R.id.window_panel);
        windowPanel.setModelList(windowModelList);
        windowPanel.setOnActionListener(windowPanelActionListener);

        if (privateBrowser) {
            windowPanel.setPrivateBrowser(true);
        }

        // Window panel is 280 dp wide on the start edge, and the control panel below is 300 dp on
        // the end edge.
        DrawerLayout.LayoutParams windowPanelParams = new DrawerLayout.LayoutParams(dp10 * 28, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START);
        windowPanel.setLayoutParams(windowPanelParams);

        controlPanel = (ControlPanel) findViewById(R.id.control_panel);
        if (privateBrowser) {
            controlPanel.setPrivateBrowser(privateBrowser);
        }
        controlPanel.setOnActionListener(controlPanelActionListener);

        DrawerLayout.LayoutParams controlPanelParams = new DrawerLayout.LayoutParams(dp10 * 30, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.END);
        controlPanel.setLayoutParams(controlPanelParams);
        // Applies the saved fullscreen setting without immersive mode on start.
        updateFullscreenMode(false);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBarView = new ActionBarView();
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // A crash snapshot takes precedence over instance state. Each saved web page is reopened
        // as an atlas:recovery page whose query carries the original URL and title: url u with
        // title t becomes atlas:recovery?url=u&title=t. The page itself is therefore not reloaded
        // automatically. Internal atlas: pages are reopened directly. Only the first window
        // recorded as PRIMARY gets a view here.
        CrashSaveState crashState = CrashSaveState.read(this);
        if (crashState == null) {
            // The second argument is true only without a launch URL. With a launch URL, saved
            // windows are still added to the list with their view bundles, but a fresh window for
            // that URL becomes the visible one.
            boolean windowActivated = restoreState(savedInstanceState, initialUrl == null);
            if (!windowActivated) {
                if (initialUrl == null) {
                    initialUrl = settings.getHomeUrl();
                }
                WindowModel windowModel = addWindow(initialUrl);
                WindowView windowView = getWindowView(windowModel);
                activateWindowView(windowView, TargetPosition.PRIMARY);
            }
        } else {
            List<CrashSaveState.WindowState> windowStates = crashState.getWindowStates();

            boolean activeSet = false;
            for (CrashSaveState.WindowState windowState: windowStates) {
                String url;
                if (isAtlasUrl(windowState.url)) {
                    url = windowState.url;
                } else {
                    Uri.Builder uriBuilder = new Uri.Builder();
                    uriBuilder.appendQueryParameter("url", windowState.url);
                    if (windowState.title != null) {
                        uriBuilder.appendQueryParameter("title", windowState.title);
                    }
                    url = "atlas:recovery" + uriBuilder;
                }
                WindowModel windowModel = addWindow(url);
                windowModel.setTitle(res.getString(R.string.crash_recovery_page_title_format,
                        windowState.title == null ? windowState.url : windowState.title));

                windowModel.setSiteData(windowState.siteData);

                if (!activeSet) {
                    if (windowState.state == WindowModel.State.PRIMARY) {
                        activeSet = true;
                        WindowView windowView = getWindowView(windowModel);
                        activateWindowView(windowView, TargetPosition.PRIMARY);
                    }
                }
            }
        }
    }

    /**
     * Rebuilt on every invalidateOptionsMenu, which load callbacks call, so the refresh item shows
     * stop while the primary window loads. Of the three private-browsing items exactly one is
     * visible: stop inside private mode, open when a private session is active elsewhere, and
     * start otherwise.
     */
    @SuppressLint("AlwaysShowAction")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        boolean privateBrowser = isPrivateBrowser();
        boolean privateBrowserActive = settings.isPrivateBrowserActive();

        MenuItem controlPanelItem = menu.findItem(R.id.action_controlpanel);
        if (settings.isActionBarControlPanelOptionEnabled()) {
            controlPanelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            controlPanelItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        menu.findItem(R.id.action_private_browsing_start).setVisible(!privateBrowserActive && !privateBrowser);
        menu.findItem(R.id.action_private_browsing_open).setVisible(privateBrowserActive && !privateBrowser);
        menu.findItem(R.id.action_private_browsing_stop).setVisible(privateBrowser);

        menu.findItem(R.id.action_upgrade).setVisible(!plusEnabled);

        if (primaryWindowView != null) {
            menu.findItem(R.id.action_refresh).setIcon(primaryWindowView.isLoading() ?
                    R.drawable.ic_stop_white_24dp : R.drawable.ic_refresh_white_24dp);
        }

        if (!plusEnabled) {
            MenuItem siteManagerItem = menu.findItem(R.id.action_site_manager);
            if (siteManagerItem != null) {
                siteManagerItem.setEnabled(false);
            }
        }

        Settings.ExitMode exitMode = settings.getExitMode();
        if (exitMode == Settings.ExitMode.DISABLED) {
            MenuItem exitItem = menu.findItem(R.id.action_exit);
            exitItem.setVisible(false);
        }

        return true;
    }

    /**
     * Undoes onCreate under the same conditions. It clears the private-active flag, unregisters
     * the receivers that were registered, and destroys every created WebView.
     */
    @Override
    protected void onDestroy() {
        iab.dispose();

        if (isPrivateBrowser()) {
            settings.setPrivateBrowserActive(false);
        }

        broadcastManager.unregisterReceiver(forceRestartReceiver);
        broadcastManager.unregisterReceiver(licenseUpdateReceiver);
        if (isPrivateBrowser()) {
            unregisterReceiver(shutdownTimeoutReceiver);
        }

        for (WindowView windowView : windowViewMap.values()) {
            windowView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home button is the drawer toggle, so it opens or closes the window panel.
        case android.R.id.home:
            openCloseWindowPanel();
            return true;

        case R.id.action_site_manager:
            doSiteManager();
            return true;

        case R.id.action_settings:
            doSettings();
            return true;

        case R.id.action_history_open:
            doOpenHistory();
            return true;

        case R.id.action_history_navigate:
            doHistory();
            return true;

        case R.id.action_refresh:
            windowPanelDrawerLayout.closeDrawers();
            controlPanelDrawerLayout.closeDrawers();
            doRefreshOrStop();
            return true;

        case R.id.action_find_in_page:
            windowPanelDrawerLayout.closeDrawers();
            controlPanelDrawerLayout.closeDrawers();
            doFind();
            return true;

        case R.id.action_share:
            windowPanelDrawerLayout.closeDrawers();
            controlPanelDrawerLayout.closeDrawers();
            doShare();
            return true;

        case R.id.action_upgrade:
            // The upgrade item loads the internal Plus page into the primary window.
            primaryWindowView.loadUrl("atlas:plus");
            return true;

        case R.id.action_private_browsing_start:
        case R.id.action_private_browsing_open:
            privateBrowsingStart();
            return true;

        case R.id.action_private_browsing_stop:
            privateBrowsingStop();
            return true;

        case R.id.action_exit:
            doExit();
            return true;

        case R.id.action_bookmarks:
            primaryWindowView.loadUrl("atlas:bookmarks");
            return true;

        case R.id.action_bookmark_add:
            doBookmarkAdd();
            return true;

        case R.id.action_page_detail:
            doPageDetail();
            return true;

        case R.id.action_controlpanel:
            openCloseControlPanel();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes item state such as the refresh/stop icon and closes both drawers so the menu is
     * not shown over an open panel.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        invalidateOptionsMenu();
        windowPanelDrawerLayout.closeDrawers();
        controlPanelDrawerLayout.closeDrawers();
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * A new URL replaces the primary window's page only when that page is disposable: null, blank
     * or an atlas: page. A primary window showing a real web page is kept, and the URL opens in a
     * new window, subject to the window limit.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            String newUrl = intent.getDataString();

            boolean replaceExisting = false;
            if (primaryWindowView != null) {
                String url = primaryWindowView.getModel().getUrl();
                if (!isImportantUrl(url)) {
                    replaceExisting = true;
                    primaryWindowView.loadUrl(newUrl);
                }
            }

            if (!replaceExisting) {
                doNewWindow(newUrl, true);
            }
        }
    }

    /**
     * In private mode the shutdown alarm is armed when the activity leaves the foreground.
     * Example: a 300 s timeout fires 300000 ms later on the elapsed-realtime clock, waking the
     * device if needed. Zero or a negative value disables it. Views are then disposed and their
     * timers paused, and onResume reverses both.
     */
    @Override
    protected void onPause() {
        if (isPrivateBrowser() && shutdownBroadcastIntent != null) {
            int timeout = settings.getPrivateBrowserShutdownTimeout();
            if (timeout > 0) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (timeout * 1000L), shutdownBroadcastIntent);
            }
        }

        for (WindowView windowView : windowViewMap.values()) {
            windowView.dispose();
            windowView.pauseTimers();
        }
        windowPanel.dispose();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_LOCATION:
            if (PermissionRequest.isGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.geolocation_reload_dialog_title)
                        .setMessage(R.string.geolocation_reload_dialog_message)
                        .setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (primaryWindowView != null) {
                                    primaryWindowView.reload();
                                }
                            }
                        })
                        .setNegativeButton(R.string.generic_no, null)
                        .create()
                        .show();
            }
            break;

        case REQUEST_WRITE_EXTERNAL_STORAGE_PENDING_DOWNLOAD:
            if (PermissionRequest.isGranted(permissions, grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (pendingDownloadRequest != null) {
                    DownloadHandler.download(this, pendingDownloadRequest);
                }
            }
            // Cleared whether or not permission was granted, so a denied request never starts
            // later.
            pendingDownloadRequest = null;
            break;
        }
    }

    /**
     * Reverses onPause. Cancelling the alarm keeps a returning private session alive, and the
     * license state is re-read in case a purchase completed while away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (shutdownBroadcastIntent != null) {
            alarmManager.cancel(shutdownBroadcastIntent);
        }
        windowPanel.init();
        updateLicenseState();

        for (WindowView windowView : windowViewMap.values()) {
            windowView.init();
            windowView.resumeTimers();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        doFind();
        return true;
    }

    /**
     * closeDrawers runs before opening so any other drawer in this layout is shut first. The same
     * pattern is used for the window panel.
     */
    private void openCloseControlPanel() {
        if (controlPanelDrawerLayout.isDrawerOpen(controlPanel)) {
            controlPanelDrawerLayout.closeDrawers();
        } else {
            controlPanelDrawerLayout.closeDrawers();
            controlPanelDrawerLayout.openDrawer(controlPanel);
        }
    }

    private void openCloseWindowPanel() {
        if (windowPanelDrawerLayout.isDrawerOpen(windowPanel)) {
            windowPanelDrawerLayout.closeDrawers();
        } else {
            windowPanelDrawerLayout.closeDrawers();
            windowPanelDrawerLayout.openDrawer(windowPanel);
        }
    }

    private void openWindow(WindowView windowView) {
        activateWindowView(windowView, TargetPosition.PRIMARY);
    }

    /**
     * Marks a window as off-screen. If it was primary, the primary slot is cleared so
     * setPrimaryWindowView does not later demote a window that is no longer shown. Indicators are
     * refreshed for whatever remains.
     */
    private void passivateWindowView(WindowView windowView) {
        windowView.getModel().setState(WindowModel.State.INACTIVE);
        windowView.setOnFocusChangeListener(null);
        if (windowView == primaryWindowView) {
            setPrimaryWindowView(null);
        }
        windowView.getModel().completeUpdate();
        updateIndicatorState();
    }

    /**
     * Private browsing runs as a separate activity in a new task. Inside private mode this does
     * nothing.
     */
    private void privateBrowsingStart() {
        if (!isPrivateBrowser()) {
            Intent intent = new Intent(this, PrivateBrowserActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void privateBrowsingStop() {
        if (isPrivateBrowser()) {
            finish();
        }
    }

    /**
     * Reads the keys written by saveState: windowCount, windowModel_i and windowView_i. For
     * example, a count of 3 reads indices 0 to 2. Every saved window becomes a model with its view
     * bundle stashed. When activateLastWindow is set, model state is restored and only the first
     * window gets a view, which becomes primary. The result is true only when a window was
     * activated, so onCreate knows whether it must open one itself.
     */
    private boolean restoreState(Bundle inState, boolean activateLastWindow) {
        if (inState != null) {
            int windowCount = inState.getInt("windowCount", 0);
            if (windowCount != 0) {
                WindowView initialWindowView = null;

                for (int i = 0; i < windowCount; ++i) {
                    Bundle windowModelBundle = inState.getBundle("windowModel_" + i);
                    if (windowModelBundle != null) {
                        WindowModel windowModel = addWindow(null);

                        Bundle windowViewBundle = inState.getBundle("windowView_" + i);
                        if (windowViewBundle != null) {
                            savedWindowStateMap.put(windowModel, windowViewBundle);
                        }

                        if (activateLastWindow) {
                            windowModel.restoreState(windowModelBundle);
                            if (initialWindowView == null) {
                                initialWindowView = getWindowView(windowModel);
                            }
                        }
                    }
                }

                if (initialWindowView != null) {
                    activateWindowView(initialWindowView, TargetPosition.PRIMARY);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only windows that have a view (those in windowViewMap) are saved. The counter advances only
     * for written entries, so indices stay contiguous from 0 and windowCount equals the number of
     * pairs.
     */
    private void saveState(Bundle out) {
        int i = 0;
        for (WindowView windowView : windowViewMap.values()) {
            if (windowView != null) {
                WindowModel windowModel = windowView.getModel();

                Bundle modelBundle = new Bundle();
                windowModel.saveState(modelBundle);
                out.putBundle("windowModel_" + i, modelBundle);

                Bundle windowViewBundle = new Bundle();
                windowView.saveState(windowViewBundle);
                out.putBundle("windowView_" + i, windowViewBundle);

                ++i;
            }
        }
        out.putInt("windowCount", i);
    }

    /**
     * Does nothing when the mode is unchanged. Before switching, it makes the window that should
     * survive primary so fillViewSlots removes the other one. With closeLeading the trailing
     * window is kept, otherwise the leading one. fillViewSlots(-1) then adds or removes views to
     * reach the new count.
     */
    private void setDualView(boolean dualView, boolean closeLeading) {
        if (this.dualView != dualView) {
            if (closeLeading) {
                if (wm.getWindowCount() > 1) {
                    WindowView windowView = wm.getWindow(true);
                    setPrimaryWindowView(windowView);
                }
            } else {
                if (wm.getChildCount() > 0) {
                    WindowView windowView = wm.getWindow(false);
                    setPrimaryWindowView(windowView);
                }
            }

            this.dualView = dualView;
            fillViewSlots(-1);

            windowPanel.setDualView(dualView);
        }
    }

    /**
     * Persists the setting, tells the panel, then reapplies window flags. immersive only matters
     * on SDK 19 and later.
     */
    private void setFullscreen(boolean fullscreen, boolean immersive) {
        settings.setFullscreenEnabled(fullscreen);
        windowPanel.setFullscreen(fullscreen);
        updateFullscreenMode(immersive);
    }

    /**
     * Moves the PRIMARY state from the old window to the new one. The old window is demoted to
     * ACTIVE only if it is still PRIMARY, since passivateWindowView may already have set it
     * INACTIVE. A null argument blanks the action bar. The action bar progress and text are copied
     * from the new window so they match at once.
     */
    private void setPrimaryWindowView(WindowView windowView) {
        if (primaryWindowView != windowView) {
            if (primaryWindowView != null && primaryWindowView.getModel().getState() == WindowModel.State.PRIMARY) {
                primaryWindowView.getModel().setState(WindowModel.State.ACTIVE);
                primaryWindowView.getModel().completeUpdate();
            }
            primaryWindowView = windowView;
            if (windowView == null) {
                actionBarView.setData(null, null);
            } else {
                actionBarView.setProgress(windowView.getProgress());
                actionBarView.setData(windowView.getUrl(), windowView.getTitle());

                WindowModel model = windowView.getModel();
                model.setState(WindowModel.State.PRIMARY);
                model.completeUpdate();
            }

            updateIndicatorState();
        }
    }

    /**
     * SDK 19 and later also set system UI visibility flags on the master frame. Immersive mode
     * hides the navigation bar as well as the status bar.
     */
    private void updateFullscreenMode(boolean immersive) {
        if (AndroidEnvironment.SDK >= 19) {
            updateFullscreenMode19(immersive);
        } else {
            updateFullscreenMode15();
        }
    }

    private void updateFullscreenMode15() {
        if (settings.isFullscreenEnabled()) {
            getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @TargetApi(19)
    private void updateFullscreenMode19(boolean immersive) {
        if (settings.isFullscreenEnabled()) {
            getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);

            if (immersive && AndroidEnvironment.SDK >= 19) {
                masterFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                masterFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
            masterFrame.setSystemUiVisibility(0);
        }
    }

    /**
     * Index 0 is the leading window and any other index is the trailing one. With two windows the
     * primary one is marked ACTIVE and the other INACTIVE. A lone window uses SINGLE.
     */
    private void updateIndicatorState() {
        int windowCount = wm.getWindowCount();

        for (int i = 0; i < windowCount; ++i) {
            boolean trailing = i != 0;
            WindowView windowView = wm.getWindow(trailing);
            if (windowCount > 1) {
                windowView.setIndicatorMode(windowView == primaryWindowView ?
                        WindowView.IndicatorMode.ACTIVE : WindowView.IndicatorMode.INACTIVE);
            } else {
                windowView.setIndicatorMode(WindowView.IndicatorMode.SINGLE);
            }
        }
    }

    /**
     * Copies the control panel's SiteData into the primary model and asks the view to apply it.
     */
    private void updateMode() {
        if (primaryWindowView != null) {
            WindowModel windowModel = primaryWindowView.getModel();

            SiteData siteData = controlPanel.getSiteData();
            windowModel.setSiteData(siteData);
            primaryWindowView.updateModel(true);
        }
    }

    /**
     * Returns true only when an animation was actually started (state 1 to 0 over 200 ms).
     * onDragDown uses that to timestamp the request.
     */
    private boolean actionBarShow() {
        boolean shown = false;

        if (!actionBarVisible) {
            actionBarVisible = true;
            ObjectAnimator anim = ObjectAnimator.ofFloat(this, TARGET_PROPERTY_TOOLBAR_ANIMATION_STATE, 1f, 0f);
            anim.setDuration(200);
            anim.start();
            shown = true;
        }

        return shown;
    }

    /**
     * Hiding never happens in dual view or when the hide setting is off. Callers check
     * actionBarVisible first, so this does not re-run while already hidden.
     */
    private void actionBarHide() {
        if (!dualView && settings.isActionBarHideEnabled()) {
            actionBarVisible = false;
            ObjectAnimator anim = ObjectAnimator.ofFloat(this, TARGET_PROPERTY_TOOLBAR_ANIMATION_STATE, 0f, 1f);
            anim.setDuration(200);
            anim.start();
        }
    }

    /**
     * FAB centre in the drawer layout's coordinates. For example, a layout at (0, 80) and a 112 px
     * FAB at (900, 1600) give (956, 1576).
     */
    private Coordinate getFabPosition() {
        // Coordinate that is to be subtracted.
        Coordinate cFrame = LayoutUtil.getScreenRelativePosition(windowPanelDrawerLayout);
        Coordinate cFab = LayoutUtil.getScreenRelativePosition(fab);

        return new Coordinate(cFab.x - cFrame.x + (fab.getWidth() / 2),
                cFab.y - cFrame.y + (fab.getHeight() / 2));
    }

    private boolean isAtlasUrl(String url) {
        return url != null && url.startsWith("atlas:");
    }

    /**
     * True for a non-blank page that is not internal. onNewIntent keeps such a page rather than
     * replacing it.
     */
    private boolean isImportantUrl(String url) {
        return url != null && url.trim().length() != 0 && !isAtlasUrl(url);
    }

    private void activateWindowView(WindowView windowView, TargetPosition position) {
        activateWindowView(windowView, position, null);
    }

    /**
     * Works in two stages. First, a window not yet on screen is placed: PRIMARY resolves to the
     * side the current primary occupies (LEADING if it is at index 0, otherwise TRAILING, and
     * TRAILING when there is none), and the window on that side is replaced if the slots are full.
     * Second, the window becomes primary if asked, if there was no primary, or if it displaced the
     * primary. For example, in dual view with the primary window leading, a new PRIMARY window
     * replaces the leading window and takes focus.
     */
    private void activateWindowView(WindowView windowView, TargetPosition position, Coordinate animationOrigin) {
        boolean makePrimary = position == TargetPosition.PRIMARY || primaryWindowView == null;

        boolean replacedWindowIsPrimary = false;
        WindowModel windowModel = windowView.getModel();

        if (wm.indexOfWindow(windowView) == -1) {
            if (position == TargetPosition.PRIMARY) {
                if (primaryWindowView == null) {
                    position = TargetPosition.TRAILING;
                } else  if (wm.indexOfWindow(primaryWindowView) == 0) {
                    position = TargetPosition.LEADING;
                } else {
                    position = TargetPosition.TRAILING;
                }
            }

            int activeWindowCount = wm.getWindowCount();
            // Slots are full at one window in single view and at two in dual view. In single view
            // the only shown window is always the one replaced.
            boolean replacing = activeWindowCount > (dualView ? 1 : 0);
            WindowView oldView = null;
            if (replacing) {
                if (activeWindowCount == 1) {
                    oldView = wm.getWindow(false);
                } else {
                    boolean trailing = position == TargetPosition.TRAILING;
                    oldView = wm.getWindow(trailing);
                }
                if (primaryWindowView == oldView) {
                    replacedWindowIsPrimary = true;
                }
                passivateWindowView(oldView);
            }

            // The model is marked ACTIVE before it is added. setPrimaryWindowView raises it to
            // PRIMARY afterwards if needed.
            windowModel.setState(WindowModel.State.ACTIVE);
            windowModel.completeUpdate();

            controlPanel.setSiteData(windowModel.getSiteData());

            if (oldView == null) {
                boolean trailing = position == TargetPosition.TRAILING;
                wm.addWindow(windowView, trailing);
            } else {
                wm.replaceWindow(oldView, windowView, animationOrigin);
            }
        }

        if (replacedWindowIsPrimary || makePrimary) {
            setPrimaryWindowView(windowView);
            windowView.focus();
        }
        updateIndicatorState();
    }
    
    /**
     * Every new window starts with the stored default SiteData and is appended to the end of the
     * list. A null URL leaves the model without a page, as used when a view bundle will supply
     * one.
     */
    private WindowModel addWindow(String url) {
        WindowModel windowModel = new WindowModel(this);
        windowModel.setSiteData(SiteDataStore.loadDefault(this));

        if (url == null) {
            windowModel.setUrl(null);
        } else {
            windowModel.setUrl(url);
        }

        windowModelList.add(windowModel);
        windowPanel.setModelList(windowModelList);

        return windowModel;
    }

    /**
     * Refreshes both panels after the settings screen returns, and starts a filter update when
     * filtering is on and the factory reports its data out of date.
     */
    private void applySettingsUpdate() {
        windowPanel.update();
        controlPanel.update();

        if (settings.isFilterEnabled()) {
            if (ContentFilterFactory.isUpdateRequired(this, settings)) {
                FilterUpdateUI.update(this, true);
            }
        }
    }

    /**
     * The index is captured before removal so fillViewSlots can pick the neighbouring window. A
     * window that had a view is snapshotted into the closed queue (outside private mode),
     * passivated, removed from the screen and destroyed. A model that was never shown is only
     * dropped from the list. Closing the last window finishes the activity.
     */
    private void closeWindow(WindowModel windowModel) {
        int closedWindowIndex = windowModelList.indexOf(windowModel);

        windowModelList.remove(windowModel);
        WindowView windowView = windowViewMap.remove(windowModel);
        if (windowView != null) {
            // Only non-private browser windows are queued for restoring closed windows.
            if (!this.isPrivateBrowser()) {
                // Push the view onto the stack
                ClosedWindowData closedWindowData = new ClosedWindowData(windowView);
                // The queue is capped at Atlas.CLOSED_WINDOW_QUEUE_SIZE. Adding one past the cap
                // drops the oldest entry at index 0.
                closedWindowQueue.add(closedWindowData);
                if (closedWindowQueue.size() > Atlas.CLOSED_WINDOW_QUEUE_SIZE) {
                    closedWindowQueue.remove(0);
                }
            }

            passivateWindowView(windowView);
            wm.removeWindow(windowView);
            windowView.dispose();
            windowView.destroy();
        }
        windowPanel.setModelList(windowModelList);

        switch(windowModelList.size()) { 
        case 0: 
            // Close the application; no window slot is filled again.
            finish(); 
            return;

        case 1: 
            // With one window left, dual view cannot be kept, so the mode falls back to single
            // before slots are refilled.
            setDualView(false,false); 
            break; 
    
        default: 
            break; 
        }

        fillViewSlots(closedWindowIndex);
    }

    private void doBookmarkAdd() {
        if (primaryWindowView != null) {
            String url = primaryWindowView.getUrl();
            String title = primaryWindowView.getTitle();
            BookmarkEditDialog dialog = new BookmarkEditDialog(this);
            dialog.setBookmarkUrl(url);
            dialog.setBookmarkTitle(title);
            dialog.show();
        }
    }

    /**
     * exit picks the setting for closing the last window rather than an ordinary one. In double
     * mode the first press records the time and shows a toast, and a second press within the
     * allowed interval returns true. For example, presses at t and t + d close only when d is
     * below Atlas.DOUBLE_BACK_BUTTON_PRESS_MAXIMUM_INTERVAL. SINGLE always closes, and any other
     * value never does.
     */
    private boolean doBackClose(boolean exit) {
    int backBehavior;

        if (exit) {
            backBehavior = getSettings().getBackBehaviorExit();
        } else {
            backBehavior = getSettings().getBackBehaviorClose();
        }

        switch(backBehavior)
        {
        case Settings.BACK_BEHAVIOR_DOUBLE:

            // Require a second press within the maximum interval.
            long now = SystemClock.uptimeMillis();
            boolean close = false;

            if ((now - lastBackPressTime) <  Atlas.DOUBLE_BACK_BUTTON_PRESS_MAXIMUM_INTERVAL) {
                    close = true;
                    lastBackPressTime = 0; 
            } else {
                lastBackPressTime = now;
                Toast.makeText(this, exit ? R.string.toast_back_press_again_exit : R.string.toast_back_press_again_close, Toast.LENGTH_SHORT).show();
            }

            return close;

        case Settings.BACK_BEHAVIOR_SINGLE:
            return true;

        default:
            return false;
        }
    }

    /**
     * DIALOG offers finish, which only ends this activity, or System.exit(0), which ends the whole
     * process. Cancel does nothing.
     */
    private void doExit() {
    Settings.ExitMode exitMode = settings.getExitMode();

        switch(exitMode) {
        case DISABLED:
            return;

        case DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.exit_dialog_title);
            builder.setMessage(R.string.exit_dialog_message);
            builder.setPositiveButton(R.string.exit_dialog_option_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setNeutralButton(R.string.exit_dialog_option_terminate, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
            break;

        case FINISH:
            finish();
            return;

        case TERMINATE:
            System.exit(0);
            return;

        }

    }

    private void doFind() {
        if (primaryWindowView != null) {
            primaryWindowView.doFind(this);
        }
    }

    /**
     * Opens an action mode listing the primary window's back/forward history. Arrow navigation
     * keeps the mode open and refreshes the list. A jump by count or opening the history screen
     * finishes it. actionMode is nulled on every exit path so other code sees the mode as gone.
     */
    private void doHistory() {
        windowPanelDrawerLayout.closeDrawers();
        controlPanelDrawerLayout.closeDrawers();

        final HistoryActionModeCallback callback = new HistoryActionModeCallback(new ContextThemeWrapper(this, R.style.AppTheme_PopupOverlay));
        actionMode = startSupportActionMode(callback);
        if (actionMode != null) {
            if (primaryWindowView == null) {
                callback.setHistory(null);
            } else {
                WebBackForwardList history = primaryWindowView.getHistory();
                callback.setHistory(history);
            }
            callback.setOnActionListener(new HistoryActionModeCallback.OnActionListener() {
                @Override
                public void onNavigate(boolean back) {
                    if (primaryWindowView != null) {
                        if (back) {
                            primaryWindowView.historyNavigateBack();
                        } else {
                            primaryWindowView.historyNavigateForward();
                        }
                        WebBackForwardList history = primaryWindowView.getHistory();
                        callback.setHistory(history);
                    }
                }

                @Override
                public void onNavigate(int count) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    if (primaryWindowView != null) {
                        primaryWindowView.historyNavigate(count);
                    }
                    actionMode = null;
                }

                @Override
                public void onOpenHistory() {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    doOpenHistory();
                    actionMode = null;
                }

                @Override
                public void onDismiss() {
                    actionMode = null;
                }
            });
        }
    }

    private void doLoad(String url) {
        if (primaryWindowView != null && url != null && url.trim().length() != 0) {
            String targetUrl;

            if (url.startsWith("atlas:") || url.startsWith("about:")) {
                targetUrl = url;
            } else {
                LocationBarSearchMode searchMode = settings.getLocationBarSearchMode();

                boolean canBeSearch;
                switch (searchMode) {
                case OFF:
                    canBeSearch = false;
                    break;

                case SLASH:
                    if (url.length() > 1 && url.charAt(0) == '/') {
                        canBeSearch = true;
                        url = url.substring(1);
                    } else {
                        canBeSearch = false;
                    }
                    break;

                default:
                    canBeSearch = true;
                }


                String searchProviderId = settings.getSearchProviderId();
                SearchProvider searchProvider = SearchProviders.get(searchProviderId, true);
                targetUrl = UrlUtil.smartUrlFilter(url, searchProvider.getQueryUrl(), canBeSearch);
                if (targetUrl == null) {
                    targetUrl = "http://" + url;
                }
            }

            primaryWindowView.loadUrl(targetUrl);
            actionBarView.setData(targetUrl, null);
        }
    }

    /**
     * Opens the location-entry action mode on the current URL. Entered text goes through doLoad.
     * Dismissal hides the soft keyboard and clears actionMode.
     */
    private void doLocationEntry() {
        windowPanelDrawerLayout.closeDrawers();
        controlPanelDrawerLayout.closeDrawers();

        LocationActionModeCallback callback = new LocationActionModeCallback(this);
        actionMode = startSupportActionMode(callback);
        if (actionMode != null) {
            callback.setPrivateBrowser(isPrivateBrowser());
            callback.setCurrentUrl(primaryWindowView == null ? null : primaryWindowView.getUrl());
            callback.setOnActionListener(new LocationActionModeCallback.OnActionListener() {
                @Override
                public void onLocationEntered(String url) {
                    doLoad(url);
                    actionMode.finish();
                    actionMode = null;
                }

                @Override
                public void onDismiss() {
                    KeyboardUtil.hideKeyboard(BrowserActivity.this);
                    actionMode = null;
                }
            });
        }
    }

    /**
     * A Plus limit of 0 or less means no limit. When refused, an error dialog is shown and the
     * window panel opens so the user can close a window. For example, without Plus and with 4
     * windows open, a fifth is refused.
     */
    private boolean validateWindowLimit() {
        // Without Plus the window count is limited to 4.
        int windowLimit = plusEnabled ? settings.getWindowLimit() : 4;

        boolean allowed;
        if (windowLimit > 0 && windowModelList.size() >= windowLimit) {
            AlertDialogUtil.showSimpleOk(this, R.string.error_too_many_windows_title,
                    R.string.error_too_many_windows_message);
            windowPanelDrawerLayout.openDrawer(windowPanel);
            allowed = false;
        } else {
            allowed = true;
        }

        return allowed;
    }

    private WindowView doNewWindow(String url, boolean focus) {
        return doNewWindow(url, focus, null);
    }

    /**
     * Returns null when the limit refuses the window. With focus false the model and view are
     * created but not shown, leaving the window in the background for the panel to open later.
     */
    private WindowView doNewWindow(String url, boolean focus, Coordinate animationOrigin) {
        WindowView windowView;

        if (!validateWindowLimit()) {
            windowView = null;
        } else {
            WindowModel windowModel = addWindow(url);
            windowView = getWindowView(windowModel);

            if (focus) {
                activateWindowView(windowView, TargetPosition.PRIMARY, animationOrigin);
            }
        }
        return windowView;
    }

    /**
     * Restores a closed window as a new model with no URL. Its view is rebuilt from the snapshot
     * bundle, which takes the place of any saved state.
     */
    private WindowView doNewWindow(ClosedWindowData data, boolean focus, Coordinate animationOrigin) {
        WindowView windowView = null;

        if (validateWindowLimit()) {
            WindowModel windowModel = addWindow(null);
            windowView = getWindowView(windowModel, data.state);
            if (focus) {
                activateWindowView(windowView, TargetPosition.PRIMARY, animationOrigin);
            }
        }

        return windowView;
    }

    private void doOpenHistory() {
        Intent intent = new Intent();
        intent.setClassName(this, "nextapp.atlas.ui.HistoryActivity");
        startActivityForResult(intent, Atlas.REQUEST_ID_STANDARD);
    }

    /**
     * Copies the field so the null check and use see the same window. PageDetail bundles the
     * model, view metrics and private flag for the detail screen.
     */
    private void doPageDetail() {
        WindowView primaryWindowView = this.primaryWindowView;

        if (primaryWindowView != null) {
            Intent intent = new Intent();
            intent.setClassName(this, "nextapp.atlas.ui.PageDetailActivity");
            intent.putExtra("nextapp.atlas.EXTRA.PAGE_DETAIL", new PageDetail(primaryWindowView.getModel(), primaryWindowView.getMetrics(), isPrivateBrowser()));
            startActivityForResult(intent, Atlas.REQUEST_ID_STANDARD);
        }

    }

    /**
     * Acts as stop while loading and reload otherwise.
     */
    private void doRefreshOrStop() {

        if (primaryWindowView != null) {
            if (primaryWindowView.isLoading()) {
                primaryWindowView.stopLoading();
            } else {
                if (System.currentTimeMillis() - loadCompletionTime >= 500) {
                    // Ignore refresh requests arriving shortly after a load completes.
                    primaryWindowView.reload();
                }
            }
        }
    }

    private void doSettings() {
        Intent intent = new Intent();
        intent.setClassName(this, "nextapp.atlas.ui.preference.SettingsActivity");
        startActivityForResult(intent, Atlas.REQUEST_ID_STANDARD);
    }

    /**
     * Shares the primary URL as plain text through the system chooser, with the title as subject
     * when known. If no app can receive it, a toast is shown instead.
     */
    private void doShare() {
        String url = getActiveUrl();
        String title = getActiveTitle();

        if (url == null) {
            Toast.makeText(this, R.string.share_error_no_page, Toast.LENGTH_SHORT).show();

        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            if (title != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }

            try {
                startActivity(Intent.createChooser(intent, res.getString(R.string.share_chooser_title)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.share_error_no_apps, Toast.LENGTH_SHORT).show();
            }


        }
    }

    /**
     * Without Plus this does nothing. The menu also disables the item in that case.
     */
    private void doSiteManager() {
        if (plusEnabled) {
            Intent intent = new Intent();
            intent.setClassName(this, "nextapp.atlas.ui.SiteManagerActivity");
            startActivity(intent);
        }
    }

    // Starts the Plus upgrade purchase, falling back to the store listing if billing has failed.
    private void doUpgrade() {
        try {
            if (iab.isFailed()) {
                // When billing has failed, the store page is opened instead of a purchase flow.
                UIAction.openStorePackage(this, "nextapp.atlas.rk");
            } else {
                iab.launchPlusPurchase();
            }
        } catch (IllegalStateException e) {
            AlertDialogUtil.showSimpleOk(this, R.string.message_dialog_title_error, R.string.iab_error_generic_fail);
        }
    }

    /**
     * Any dismissal, not only the OK button, records that the Plus welcome has been shown.
     */
    void doUpgradeWelcome() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.plus_welcome_title)
                .setMessage(R.string.plus_welcome_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                settings.setPlusWelcomeComplete();
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Billing results are offered to iab first, and a result it handles stops here.
        if (iab.handleActivityResult(requestCode, resultCode, intent)) {
            return;
        }

        switch (requestCode) {
        // The standard request is shared by the history, settings and page detail activities. Its
        // results carry a URL to load, report changed settings or request the upgrade page.
        case Atlas.REQUEST_ID_STANDARD:
            switch (resultCode) {
            case Atlas.RESULT_ID_OPEN_URL:
                // Load a URL, optionally in a new window.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String url = extras.getString("nextapp.atlas.EXTRA.URL");
                    boolean newWindow = extras.getBoolean("nextapp.atlas.EXTRA.NEW_WINDOW");
                    if (url != null) {
                        // The URL goes into the primary window unless a new window was asked for
                        // or no primary exists.
                        if (!newWindow && primaryWindowView != null) {
                            primaryWindowView.loadUrl(url);
                        } else {
                            doNewWindow(url, true);
                        }
                    }
                }
                break;

            case Atlas.RESULT_ID_SETTINGS_UPDATE:
                applySettingsUpdate();
                break;

            case Atlas.RESULT_ID_OPEN_UPGRADE:
                // Posted to the UI handler so the load runs after this callback returns.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        primaryWindowView.loadUrl("atlas:plus");
                    }
                });
                break;
            }
            break;

        case Atlas.REQUEST_ID_FILE_CHOOSER:
            // The callback is taken and the field cleared before delivery, so it is answered only
            // once. A cancelled or empty result delivers null.
            if (uploadMessage != null) {
                ValueCallback<Uri> uploadMessage = this.uploadMessage;
                this.uploadMessage = null;
                uploadMessage.onReceiveValue(intent == null || resultCode != RESULT_OK ? null : intent.getData());
            }
            break;
        }
    }

    /**
     * Re-reads Plus availability and pushes it to both panels only when it changed.
     */
    private void updateLicenseState() {
        boolean plusEnabled = AppSettings.getModuleStatePlus(this).available;

        if (this.plusEnabled != plusEnabled) {
            this.plusEnabled = plusEnabled;
            windowPanel.setPlusEnabled(plusEnabled);
            controlPanel.setPlusEnabled(plusEnabled);
        }
    }

    /**
     * Shows or hides the toolbar from the page's vertical scroll offset t, using the two
     * thresholds. After a drag-down has shown the bar, hiding is held off for 1000 ms, so the
     * scroll that accompanied the drag does not hide it again at once.
     */
    private WebBrowserView.OnInteractionListener webViewOnInteractionListener = new WebBrowserView.OnInteractionListener() {
        private long lastShowRequestTime = 0;

        @Override
        public void onDownMotionEvent() {
        }

        @Override
        public void onDragDown() {
            if (actionBarShow()) {
                lastShowRequestTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            if (actionBarVisible) {
                if (t > dp10 * SCROLL_THRESHOLD_HIDE_ACTION_BAR / 10 && System.currentTimeMillis() - lastShowRequestTime > 1000) {
                    actionBarHide();
                }
            } else {
                if (t < dp10 * SCROLL_THRESHOLD_SHOW_ACTION_BAR / 10) {
                    actionBarShow();
                }
            }
        }

        @Override
        public void onUpOrCancelMotionEvent() {
        }
    };

    /**
     * Window panel actions. Selecting a window always makes it primary. Dual view can only be
     * turned on with Plus, but turning it off always works.
     */
    private final WindowPanel.OnActionListener windowPanelActionListener = new WindowPanel.OnActionListener() {
        @Override
        public void onClose(WindowModel windowModel) {
            closeWindow(windowModel);
        }

        @Override
        public void onFullscreenModeChange(boolean fullscreen, boolean immersive) {
            windowPanelDrawerLayout.closeDrawers();
            setFullscreen(fullscreen, immersive);
        }

        @Override
        public void onSelect(WindowModel windowModel) {
            windowPanelDrawerLayout.closeDrawers();
            WindowView windowView = getWindowView(windowModel);
            openWindow(windowView);
        }

        @Override
        public void onViewModeChange(boolean dualView) {
            windowPanelDrawerLayout.closeDrawers();
            setDualView(plusEnabled && dualView, false);
        }
    };

    /**
     * PRIMARY is a request, not a slot. activateWindowView turns it into LEADING or TRAILING
     * before placing the window.
     */
    private enum TargetPosition {
        LEADING, PRIMARY, TRAILING
    }

    /**
     * Two text views in a row: a progress percentage hidden when idle, and the title. Tapping the
     * title starts location entry.
     */
    private class ActionBarView extends LinearLayout {

        private String title;

        private String url;

        private TextView loadStateView;

        private TextView titleView;

        public ActionBarView() {
            super(BrowserActivity.this);

            loadStateView = new TextView(BrowserActivity.this);
            loadStateView.setTypeface(Typefaces.LIGHT);
            loadStateView.setTextSize(20f);
            loadStateView.setTextColor(0xafffffff);
            loadStateView.setVisibility(View.GONE);
            loadStateView.setPadding(0, 0, dp10, 0);
            addView(loadStateView);

            titleView = new TextView(BrowserActivity.this);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setSingleLine();
            titleView.setTextColor(0xffFFFFFF);
            titleView.setText(R.string.location_default);
            titleView.setTextSize(18f);
            titleView.setTypeface(Typefaces.LIGHT);
            titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doLocationEntry();
                }
            });
            addView(titleView);
        }

        /**
         * The title is shown in preference to the URL. Both are kept so setProgress can redraw the
         * text.
         */
        public void setData(String url, String title) {
            this.url = url;
            this.title = title;
            titleView.setText(title != null ? title : url);
        }

        /**
         * The percentage appears only strictly between 0 and 100. For example, 45 shows "45%",
         * while 0 or 100 hides it. The title text falls back to the URL, then to the default
         * location string when both are null.
         */
        public void setProgress(int progress) {

            if (progress > 0 && progress < 100) {
                loadStateView.setVisibility(View.VISIBLE);
                loadStateView.setText(progress + "%");
            } else {
                loadStateView.setVisibility(View.GONE);
            }
            String text = (title != null) ? title : (url != null) ? url : BrowserActivity.this.getString(R.string.location_default);

            titleView.setText(text);
        }
    }

    /**
     * Snapshot of a window's view state taken at close time, before the view is destroyed.
     * doNewWindow later rebuilds a view from it.
     */
    private class ClosedWindowData {
        private final Bundle state;

        private ClosedWindowData(WindowView windowView) {
            Bundle state = new Bundle();
            windowView.saveState(state);
            this.state = state;
        }
    }
}
