/*
 * Builds a side panel that lists open windows as rows, each with a screen thumbnail, a one-line
 * label and a close button, under a header image, with a footer holding dual-view and fullscreen
 * switches. Callers pass models through setModelList, and renderWindowList either updates the
 * existing rows in place or rebuilds them. While init has registered the receiver, each
 * model-update broadcast that carries extras re-renders the list on the UI handler; dispose
 * unregisters it. Row taps, close taps and switch changes all go to the single OnActionListener.
 * Dual view is reported as on only while plusEnabled is true, and update keeps the dual-view
 * switch disabled and unchecked otherwise.
 */
package nextapp.atlas.ui;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nextapp.atlas.R;
import nextapp.atlas.Settings;
import nextapp.atlas.model.WindowModel;
import nextapp.atlas.ui.util.ColorFilterGenerator;
import nextapp.atlas.ui.util.ScreenUtil;
import nextapp.atlas.ui.widget.CloseButton;
import nextapp.atlas.ui.widget.MaterialShadow;
import nextapp.atlas.ui.widget.ScrimInsetsFrameLayout;
import nextapp.maui.AndroidEnvironment;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

@SuppressLint("UseSparseArrays")
public class WindowPanel extends ScrimInsetsFrameLayout {

    /**
     * 16dp in pixels, computed once in the constructor and used for the list margins and the row
     * padding.
     */
    private final int dp16;
    /**
     * True only between init and dispose, so the receiver is registered at most once and is
     * unregistered only after a registration.
     */
    private boolean initialized = false;
    /**
     * Drawn centered in a thumbnail that has no usable bitmap while its state is LOADING;
     * finalNotRenderedImage plays the same role for FINAL.
     */
    private final Drawable loadingImage;
    private final Drawable finalNotRenderedImage;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Broadcasts without extras are ignored. The re-render is posted to uiHandler, so the view
     * changes run on the thread that built the panel rather than inside onReceive.
     */
    private final BroadcastReceiver modelUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        renderWindowList();
                    }
                });
            }
        }
    };

    /**
     * The row's tag holds its WindowModel, set by setWindowModel. Clicks are dropped while no
     * listener is set.
     */
    private final View.OnClickListener windowSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WindowModel model = (WindowModel) v.getTag();
            if (onActionListener != null) {
                onActionListener.onSelect(model);
            }
        }
    };

    /**
     * The close button carries the same model tag as its row, so closing reports the row's model.
     */
    private final View.OnClickListener windowCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WindowModel model = (WindowModel) v.getTag();
            if (onActionListener != null) {
                onActionListener.onClose(model);
            }
        }
    };

    /**
     * Thumbnail that draws the window bitmap unscaled from its top-left corner, or a centered
     * placeholder icon for LOADING and FINAL, or only its white background otherwise. In every
     * case it then draws a blurred dark frame at its edges.
     */
    private class ScreenView extends View {
        private final Paint paint = new Paint();
        private final Rect rect = new Rect();

        private Bitmap bitmap;
        private WindowModel.ScreenImageState screenImageState;
        private final int lineDimension;
        private final int blurDimension;

        public ScreenView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            // A software layer is used so the BlurMaskFilter on the frame paint is applied,
            // because mask filters are not drawn under hardware acceleration.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            lineDimension = LayoutUtil.dpToPx(context, 5);
            blurDimension = LayoutUtil.dpToPx(context, 5);
            // Half-transparent black stroke. The OUTER blur draws only the fuzzy halo outside the
            // stroke shape, not the stroke itself.
            paint.setColor(0x7f000000);
            paint.setStrokeWidth(lineDimension);
            paint.setStyle(Paint.Style.STROKE);
            paint.setMaskFilter(new BlurMaskFilter(blurDimension, BlurMaskFilter.Blur.OUTER));
        }

        /**
         * A bitmap takes priority over the state when drawing; invalidate schedules a redraw with
         * the new values.
         */
        public void setImage(WindowModel.ScreenImageState screenImageState, Bitmap bitmap) {
            this.bitmap = bitmap;
            this.screenImageState = screenImageState;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();

            // A recycled bitmap is skipped, since drawing it would throw, and the placeholder
            // logic runs instead.
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, 0, 0, null);
            } else if (screenImageState == WindowModel.ScreenImageState.LOADING) {
                int drawWidth = loadingImage.getIntrinsicWidth();
                int drawHeight = loadingImage.getIntrinsicHeight();
                // Centers the icon. For example, a 300px wide view with a 72px icon gives xOffset
                // (300 - 72) / 2 = 114.
                int xOffset = (width - drawWidth) / 2;
                int yOffset = (height - drawHeight) / 2;
                loadingImage.setBounds(xOffset, yOffset, xOffset + drawWidth, yOffset + drawHeight);
                loadingImage.draw(canvas);
            } else if (screenImageState == WindowModel.ScreenImageState.FINAL) {
                int drawWidth = finalNotRenderedImage.getIntrinsicWidth();
                int drawHeight = finalNotRenderedImage.getIntrinsicHeight();
                int xOffset = (width - drawWidth) / 2;
                int yOffset = (height - drawHeight) / 2;
                finalNotRenderedImage.setBounds(xOffset, yOffset, xOffset + drawWidth, yOffset + drawHeight);
                finalNotRenderedImage.draw(canvas);
            }

            // The rectangle is pushed out by half the stroke width on every side, so the stroke
            // runs just outside the view's edges. What shows inside is the blur spreading inward,
            // a soft dark rim. With lineDimension 13, for example, the offset is 6.
            rect.set(-lineDimension / 2, -lineDimension / 2, width + lineDimension / 2, height + lineDimension / 2);
            canvas.drawRect(rect, paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is always fixed at 100dp. Width takes the full spec size for both AT_MOST and
            // EXACTLY, and 100dp only when the spec is unspecified.
            int prefWidth = LayoutUtil.dpToPx(getContext(), 100);
            int prefHeight = prefWidth;
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int actualWidth;
            switch (widthMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                actualWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
            default:
                actualWidth = prefWidth;
            }

            setMeasuredDimension(actualWidth, prefHeight);
        }
    }

    /**
     * A switch stacked above a small upper-case caption, both centered horizontally.
     */
    private class LabeledSwitch extends LinearLayout {
        public final SwitchCompat toggle;
        public final TextView label;

        public LabeledSwitch(Context context) {
            super(context);
            setOrientation(LinearLayout.VERTICAL);

            toggle = new SwitchCompat(context);
            LinearLayout.LayoutParams toggleParams = LayoutUtil.linear(false, false);
            toggleParams.gravity = Gravity.CENTER_HORIZONTAL;
            toggle.setLayoutParams(toggleParams);
            addView(toggle);

            label = new TextView(context);
            label.setTypeface(Typefaces.LIGHT);
            label.setTextSize(12);
            LinearLayout.LayoutParams labelParams = LayoutUtil.linear(false, false);
            // The negative top margin pulls the caption 3dp up, closer to the switch.
            labelParams.topMargin = LayoutUtil.dpToPx(context, -3);
            labelParams.gravity = Gravity.CENTER_HORIZONTAL;
            label.setLayoutParams(labelParams);
            addView(label);
        }

        /**
         * Passes the enabled state on to the switch, because enabling a LinearLayout does not
         * change its children.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            toggle.setEnabled(enabled);
        }

        public void setLabel(String text) {
            // Upper-cases the text with the configuration locale; null clears the caption.
            label.setText(text == null ? null : text.toUpperCase(getResources().getConfiguration().locale));
        }
    }

    /**
     * One row per WindowModel: a frame with the thumbnail and the close button pinned bottom-left,
     * then a strip holding the label. The model is kept as the tag of both the row and its close
     * button.
     */
    private class WindowListItemView extends LinearLayout {

        private final LinearLayout contentLayout;
        private final ScreenView screenImageView;
        private final TextView windowLabel;
        private final CloseButton closeView;

        /*
         * Layout:
         *
         *  FrameLayout
         *    ScreenView
         *    CloseButton
         *  LinearLayout
         *    windowLabel
         */

        private WindowListItemView() {
            super(WindowPanel.this.getContext());
            Context context = getContext();

            int dp25 = LayoutUtil.dpToPx(context, 25);
            setOrientation(LinearLayout.VERTICAL);

            FrameLayout frame = new FrameLayout(context);
            addView(frame);

            screenImageView = new ScreenView(context);
            FrameLayout.LayoutParams imageParams = LayoutUtil.frame(true, false);
            // The 25dp left inset leaves room at the left of the frame, where the close button
            // sits with its bottom-left gravity.
            imageParams.leftMargin = dp25;
            imageParams.rightMargin = dp25 / 2;
            screenImageView.setLayoutParams(imageParams);
            frame.addView(screenImageView);

            closeView = new CloseButton(context);
            closeView.setShadow(MaterialShadow.Z2);
            closeView.setPressedColor(Color.WHITE);
            closeView.setIcon(R.drawable.ic_window_panel_close_special_32dp);
            closeView.setOnClickListener(WindowPanel.this.windowCloseListener);

            FrameLayout.LayoutParams closeParams = LayoutUtil.frame(false, false);
            closeParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            closeParams.bottomMargin = LayoutUtil.dpToPx(context, 5);
            closeView.setLayoutParams(closeParams);
            frame.addView(closeView);

            contentLayout = new LinearLayout(context);
            addView(contentLayout);

            windowLabel = new TextView(context);
            windowLabel.setLayoutParams(LayoutUtil.linear(true, true, 1));
            windowLabel.setTextSize(15f);
            windowLabel.setPadding(dp25, 0, dp25, 0);
            windowLabel.setTypeface(Typefaces.LIGHT);
            windowLabel.setMaxLines(1);
            windowLabel.setEllipsize(TextUtils.TruncateAt.END);
            windowLabel.setGravity(Gravity.CENTER_VERTICAL);
            contentLayout.addView(windowLabel);
            // A tap anywhere on the row selects the window. The close button has its own listener,
            // so taps on it go to onClose instead.
            setOnClickListener(windowSelectListener);
        }

        private WindowModel getWindowModel() {
            return (WindowModel) getTag();
        }

        /**
         * Tags both views so each click listener can recover the model, then refreshes the row's
         * look.
         */
        private void setWindowModel(WindowModel model) {
            setTag(model);
            closeView.setTag(model);
            update();
        }

        /**
         * With no model, the label is cleared, the label strip turns translucent black and the
         * thumbnail shows only its frame. Otherwise ACTIVE and PRIMARY rows get a blue-grey
         * background, with ACTIVE using the darker label color (600 against 500). Every other
         * state gets a transparent background and black text.
         */
        private void update() {
            WindowModel model = getWindowModel();
            if (model == null) {
                windowLabel.setText(null);
                contentLayout.setBackgroundColor(0x7f000000);
                screenImageView.setImage(WindowModel.ScreenImageState.NOT_AVAILABLE, null);
            } else {
                windowLabel.setText(model.getDisplayName());
                int backgroundColor;
                int labelColor;
                switch (model.getState()) {
                case ACTIVE:
                    backgroundColor = res.getColor(R.color.md_blue_grey_100);
                    labelColor = res.getColor(R.color.md_blue_grey_600);
                    break;
                case PRIMARY:
                    backgroundColor = res.getColor(R.color.md_blue_grey_100);
                    labelColor = res.getColor(R.color.md_blue_grey_500);
                    break;
                default:
                    backgroundColor = 0x00000000;
                    labelColor = 0xff000000;
                }

                Bitmap screenImage = model.getScreenImage();
                screenImageView.setImage(model.getScreenImageState(), screenImage);
                windowLabel.setTextColor(labelColor);
                setBackgroundColor(backgroundColor);
            }
        }
    }

    /**
     * Current models in display order. The list starts empty and is replaced as a whole by
     * setModelList.
     */
    private List<WindowModel> windowModels = Collections.emptyList();

    private OnActionListener onActionListener;
    /**
     * Gates dual view: while false, the dual-view switch is disabled, forced off and reported as
     * off.
     */
    private boolean plusEnabled;

    private final ImageView cornerBackgroundView;
    private final LinearLayout windowList;
    private final Settings settings;

    private final Handler uiHandler;
    private final LabeledSwitch dualViewToggle;
    private final LabeledSwitch fullscreenToggle;
    private final Resources res;
    /**
     * Header height is the action bar height, plus the status bar height on API 21 and above. For
     * example, 168px plus 72px gives a 240px header.
     */
    private int actionBarHeight;

    public WindowPanel(Context context) {
        this(context, null);
    }

    public WindowPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        Context wpContext = getContext();

        res = getResources();

        int actionBarSize = ScreenUtil.getActionBarHeight(wpContext);
        int statusBarHeight = AndroidEnvironment.SDK >= 21 ? ScreenUtil.getStatusBarHeight(wpContext) : 0;
        actionBarHeight = actionBarSize + statusBarHeight;

        // Bound to the constructing thread's looper; broadcast-driven re-renders are posted here.
        uiHandler = new Handler();

        settings = new Settings(wpContext);
        dp16 = LayoutUtil.dpToPx(wpContext, 16);

        setColor(0x7f000000);

        loadingImage = wpContext.getResources().getDrawable(R.drawable.ic_clock_black_dim_24dp);
        finalNotRenderedImage = wpContext.getResources().getDrawable(R.drawable.ic_file_black_24dp);

        broadcastManager = LocalBroadcastManager.getInstance(wpContext);

        // The scroll view holds the header and the window list. The footer is added to this frame
        // directly with bottom gravity, so it stays fixed over the scrolling content.
        ScrollView panelScroll = new ScrollView(wpContext);
        panelScroll.setBackgroundColor(0xffefefef);
        addView(panelScroll);

        LinearLayout panel = new LinearLayout(wpContext);
        panel.setOrientation(LinearLayout.VERTICAL);
        panelScroll.addView(panel);

        FrameLayout panelHeader = new FrameLayout(wpContext);
        LinearLayout.LayoutParams headerParams = LayoutUtil.linear(true, false);
        headerParams.height = actionBarHeight;
        headerParams.gravity = Gravity.END;
        panelHeader.setLayoutParams(headerParams);
        panel.addView(panelHeader);

        cornerBackgroundView = new ImageView(wpContext);
        cornerBackgroundView.setLayoutParams(LayoutUtil.frame(true, true));
        cornerBackgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cornerBackgroundView.setImageResource(R.drawable.map);
        panelHeader.addView(cornerBackgroundView);

        ImageView logoView = new ImageView(wpContext);
        FrameLayout.LayoutParams logoParams = LayoutUtil.frame(false, false);
        logoParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        logoView.setLayoutParams(logoParams);
        logoView.setImageResource(R.drawable.logo_atlas);
        panelHeader.addView(logoView);

        windowList = new LinearLayout(wpContext);
        windowList.setOrientation(LinearLayout.VERTICAL);
        // Animates rows as they are added or removed when the list changes in place.
        LayoutTransition transition = new LayoutTransition();
        windowList.setLayoutTransition(transition);
        LinearLayout.LayoutParams windowListParams = LayoutUtil.linear(true, true, 1);
        windowListParams.topMargin = dp16;
        windowListParams.bottomMargin = dp16 * 2;
        windowList.setLayoutParams(windowListParams);
        panel.addView(windowList);

        LinearLayout footer = new LinearLayout(wpContext);
        footer.setBackgroundColor(0xcfefefef);
        FrameLayout.LayoutParams footerParams = LayoutUtil.frame(true, false);
        footerParams.gravity = Gravity.BOTTOM;
        footer.setLayoutParams(footerParams);
        addView(footer);

        dualViewToggle = new LabeledSwitch(wpContext);
        // Starts disabled. The update call at the end of the constructor keeps it disabled,
        // because plusEnabled is still false.
        dualViewToggle.setEnabled(false);
        dualViewToggle.setLabel(res.getString(R.string.windowpanel_toggle_dual_view));
        LinearLayout.LayoutParams dualViewParams = LayoutUtil.linear(true, false, 1);
        dualViewParams.gravity = Gravity.CENTER;
        dualViewToggle.setLayoutParams(dualViewParams);
        dualViewToggle.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (onActionListener != null) {
                    // A checked switch is reported as dual view only while plusEnabled is true;
                    // otherwise false is sent.
                    onActionListener.onViewModeChange(isChecked && plusEnabled);
                }
            }
        });
        footer.addView(dualViewToggle);

        fullscreenToggle = new LabeledSwitch(wpContext);
        fullscreenToggle.setLabel(res.getString(R.string.windowpanel_toggle_fullscreen));
        fullscreenToggle.setLayoutParams(LayoutUtil.linear(true, false, 1));
        LinearLayout.LayoutParams fullscreenParams = LayoutUtil.linear(true, false, 1);
        fullscreenParams.gravity = Gravity.CENTER;
        fullscreenToggle.setLayoutParams(fullscreenParams);
        // The initial state is read from settings before any listener is attached, so this does
        // not trigger a callback.
        fullscreenToggle.toggle.setChecked(settings.isFullscreenEnabled());
        // On API 19 and above, a long press forces the switch on and reports fullscreen with
        // longPressInvoked true. If the switch was off, setChecked first fires the checked
        // listener, so the listener hears (true, false) and then (true, true). The press is
        // consumed on every API level.
        fullscreenToggle.toggle.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (AndroidEnvironment.SDK >= 19) {
                    if (!fullscreenToggle.toggle.isChecked()) {
                        fullscreenToggle.toggle.setChecked(true);
                    }
                    if (onActionListener != null) {
                        onActionListener.onFullscreenModeChange(true, true);
                    }
                }
                return true;
            }
        });
        fullscreenToggle.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (onActionListener != null) {
                    onActionListener.onFullscreenModeChange(isChecked, false);
                }
            }
        });
        footer.addView(fullscreenToggle);

        // Syncs the dual-view switch with plusEnabled before the panel is shown.
        update();
    }

    /**
     * Unregisters only if init registered; repeated calls do nothing.
     */
    public void dispose() {
        if (initialized) {
            initialized = false;
            broadcastManager.unregisterReceiver(modelUpdateReceiver);
        }
    }

    /**
     * Registers once. The listener stays live until dispose, so dispose must be called to pair
     * with this.
     */
    public void init() {
        if (!initialized) {
            initialized = true;
            broadcastManager.registerReceiver(modelUpdateReceiver, new IntentFilter("nextapp.atlas.ACTION.MODEL_UPDATE"));
        }
    }

    /**
     * Tries an in-place update. It succeeds only when rows exist and every new model (compared
     * with equals) is already shown. Rows whose models remain are refreshed and the rest removed,
     * iterating backwards so a removal does not shift indices still to be visited. For example,
     * with rows A, B, C and new models A, C, row B is removed; with new models A, D it returns
     * false. An empty new list passes containsAll and removes every row. The order of the new list
     * is not applied in place.
     */
    private boolean updateWindowList() {
        boolean success = false;
        int currentChildCount = windowList.getChildCount();
        if (currentChildCount != 0) {
            List<WindowModel> existingModels = new ArrayList<WindowModel>(currentChildCount);
            for (int i = 0; i < currentChildCount; i++) {
                WindowListItemView item = (WindowListItemView) windowList.getChildAt(i);
                WindowModel model = item.getWindowModel();
                existingModels.add(model);
            }

            if (existingModels.containsAll(windowModels)) {
                success = true;

                for (int i = currentChildCount - 1; i >= 0; i--) {
                    WindowListItemView item = (WindowListItemView) windowList.getChildAt(i);
                    WindowModel model = item.getWindowModel();
                    if (windowModels.contains(model)) {
                        item.update();
                    } else {
                        windowList.removeView(item);
                    }
                }
            }
        }
        return success;
    }

    /**
     * When the in-place update fails, every row is dropped and a fresh row is built per model in
     * list order. Padding is half of 16dp on the top, right and bottom, and none on the left.
     */
    private void renderWindowList() {
        if (!updateWindowList()) {
            windowList.removeAllViews();

            for (WindowModel windowModel : windowModels) {
                WindowListItemView windowListItemView = new WindowListItemView();
                windowListItemView.setPadding(0, dp16 / 2, dp16 / 2, dp16 / 2);
                windowListItemView.setWindowModel(windowModel);
                windowList.addView(windowListItemView);
            }
        }
    }

    /**
     * setChecked notifies only on an actual change, which then reports
     * onFullscreenModeChange(fullscreen, false).
     */
    public void setFullscreen(boolean fullscreen) {
        fullscreenToggle.toggle.setChecked(fullscreen);
    }

    /**
     * Forced off while plus is not enabled. A change fires onViewModeChange through the switch
     * listener.
     */
    public void setDualView(boolean dualView) {
        dualViewToggle.toggle.setChecked(plusEnabled && dualView);
    }

    /**
     * Copies the collection, so later changes by the caller do not affect the panel, then renders
     * at once.
     */
    public void setModelList(Collection<WindowModel> models) {
        this.windowModels = new ArrayList<>(models);
        renderWindowList();
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Acts only on a change. Turning plus off makes update uncheck and disable the dual-view
     * switch.
     */
    public void setPlusEnabled(boolean plusEnabled) {
        if (this.plusEnabled != plusEnabled) {
            this.plusEnabled = plusEnabled;
            update();
        }
    }

    /**
     * mutate gives this drawable its own state, so the color filter does not tint other users of
     * the same resource. Turning private mode off reloads the plain image.
     */
    public void setPrivateBrowser(boolean privateBrowser) {
        if (privateBrowser) {
            Drawable mapDrawable = res.getDrawable(R.drawable.map).mutate();
            mapDrawable.setColorFilter(ColorFilterGenerator.adjustColor(0, 0, 0, 150));
            cornerBackgroundView.setImageDrawable(mapDrawable);
        } else {
            cornerBackgroundView.setImageResource(R.drawable.map);
        }
    }

    /**
     * Unchecks dual view if it is on without plus, which reports onViewModeChange(false), then
     * enables the switch exactly when plus is enabled.
     */
    public void update() {
        boolean dualView = dualViewToggle.toggle.isChecked();
        if (dualView && !plusEnabled) {
            setDualView(false);
        }
        dualViewToggle.setEnabled(plusEnabled);
    }

    /**
     * Callbacks from the panel. The second argument of onFullscreenModeChange is true only on the
     * long-press path.
     */
    public interface OnActionListener {
        public void onClose(WindowModel windowModel);
        public void onFullscreenModeChange(boolean enabled, boolean longPressInvoked);
        public void onSelect(WindowModel windowModel);
        public void onViewModeChange(boolean dualView);
    }
}
