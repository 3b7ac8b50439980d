/*
 * Builds the basic site controls: a content-filter toggle, a desktop/mobile pair and a row of
 * three experience buttons, each a StateView with its own deactivated and activated fill colors.
 * Each click handler writes into the current SiteData, refreshes its own group's highlight, then
 * calls setUpdated to mark the data modified, raise the updated flag and notify the listener. The
 * constructor calls no invalidate method, so highlights follow the data only after setSiteData.
 * clearState resets only the updated flag.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.atlas.Experience;
import nextapp.atlas.R;
import nextapp.atlas.data.site.SiteData;
import nextapp.maui.ui.LayoutUtil;

public class SiteControlsBasic extends LinearLayout {
    /**
     * The cast relies on this listener being attached only to ExperienceButton instances, which
     * register it in their own constructor.
     */
    private final View.OnClickListener onExperienceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ExperienceButton button = (ExperienceButton) view;
            siteData.setExperience(button.experience);
            invalidateExperience();
            setUpdated();
        }
    };
    private final View.OnClickListener onModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A boolean, not a pair of values: the desktop button stores true and the mobile
            // button, or any other view, stores false.
            siteData.setDesktopMode(view == desktopButton);
            invalidateDesktopMode();
            setUpdated();
        }
    };
    private final View.OnClickListener onFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Flips the current value rather than setting one, so each click toggles the filter.
            siteData.setContentFilter(!siteData.isContentFilter());
            invalidateFilter();
            setUpdated();
        }
    };
    private final Resources res;
    private final int sp10;
    private final boolean backgroundLight;
    private final StateView filterButton;
    private final StateView desktopButton;
    private final StateView mobileButton;
    /**
     * Array order sets the left-to-right order of the row, and invalidateExperience walks the same
     * array.
     */
    private final ExperienceButton[] experienceButtons;
    private ControlPanel.OnSiteDataChangedListener onSiteDataChangedListener;
    private boolean updated = false;
    private SiteData siteData;

    public SiteControlsBasic(Context context) {
        this(context, true);
    }

    public SiteControlsBasic(Context context, boolean backgroundLight) {
        super(context);

        this.res = context.getResources();
        this.sp10 = LayoutUtil.spToPx(context, 10);
        this.backgroundLight = backgroundLight;

        siteData = new SiteData();

        LayoutParams layoutParams;

        // Main layout
        setOrientation(VERTICAL);

        // Content filter
        filterButton = new ControlButton(R.string.site_view_filter, res.getColor(R.color.md_red_800), res.getColor(R.color.md_red_a100));
        filterButton.setTextSize(15);
        filterButton.setOnClickListener(onFilterClickListener);
        addView(filterButton);

        // Desktop/Mobile
        addView(createHeader(R.string.controlpanel_header_site_type));
        // Both mode buttons get equal weight, so they split the row evenly.
        LinearLayout modeLayout = new LinearLayout(context);
        layoutParams = LayoutUtil.linearWithTopMargin(true, 0);
        modeLayout.setLayoutParams(layoutParams);

        desktopButton = new ControlButton(R.string.site_view_mode_desktop, res.getColor(R.color.md_indigo_800),
                res.getColor(R.color.md_indigo_a200));
        layoutParams = LayoutUtil.linear(true, false, 1);
        desktopButton.setLayoutParams(layoutParams);
        desktopButton.setOnClickListener(onModeClickListener);
        modeLayout.addView(desktopButton);

        mobileButton = new ControlButton(R.string.site_view_mode_mobile, res.getColor(R.color.md_deep_purple_800),
                res.getColor(R.color.md_deep_purple_a200));
        layoutParams = LayoutUtil.linear(true, false, 1);
        mobileButton.setLayoutParams(layoutParams);
        mobileButton.setOnClickListener(onModeClickListener);
        modeLayout.addView(mobileButton);

        addView(modeLayout);

        // Experience
        addView(createHeader(R.string.controlpanel_header_profile));
        experienceButtons = new ExperienceButton[3];
        experienceButtons[0] = new ExperienceButton(Experience.HIFI, res.getColor(R.color.md_teal_800), res.getColor(R.color.md_teal_a700));
        experienceButtons[1] = new ExperienceButton(Experience.LOFI, res.getColor(R.color.md_green_800), res.getColor(R.color.md_green_a700));
        experienceButtons[2] = new ExperienceButton(Experience.MINIMUM, res.getColor(R.color.md_amber_800), res.getColor(R.color.md_amber_a200));

        LinearLayout experienceLayout = new LinearLayout(context);
        layoutParams = LayoutUtil.linearWithTopMargin(true, 0);
        experienceLayout.setLayoutParams(layoutParams);
        addView(experienceLayout);
        // Every experience button gets weight 1, giving three equal columns.
        for (int i = 0; i < experienceButtons.length; i++) {
            layoutParams = LayoutUtil.linear(true, false, 1);
            experienceButtons[i].setLayoutParams(layoutParams);
            experienceLayout.addView(experienceButtons[i]);
        }
    }

    public void clearState() {
        updated = false;
    }

    @SuppressLint("DefaultLocale")
    private TextView createHeader(int stringResource) {
        Context context = getContext();
        TextView textView = new TextView(context);
        textView.setText(context.getString(stringResource).toUpperCase());
        textView.setTextColor(backgroundLight ? 0xff000000 : 0xffffffff);
        textView.setTextSize(10);
        textView.setTypeface(null, Typeface.BOLD);
        LayoutParams layoutParams = LayoutUtil.linearWithTopMargin(true, sp10 / 2);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    private void invalidateFilter() {
        filterButton.setActive(siteData.isContentFilter());
    }

    private void invalidateDesktopMode() {
        // Because desktop mode is a boolean, exactly one of the two buttons is active at any time.
        desktopButton.setActive(siteData.isDesktopMode());
        mobileButton.setActive(!siteData.isDesktopMode());
    }

    private void invalidateExperience() {
        for (ExperienceButton experienceButton : experienceButtons) {
            // Each button is active only if its experience equals the stored one; a stored value
            // matching none leaves all three inactive.
            experienceButton.setActive(experienceButton.experience == siteData.getExperience());
        }
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setOnSiteDataChangedListener(ControlPanel.OnSiteDataChangedListener onSiteDataChangedListener) {
        this.onSiteDataChangedListener = onSiteDataChangedListener;
    }

    /**
     * Loads data without calling setUpdated, so showing settings does not mark them modified.
     */
    public void setSiteData(SiteData siteData) {
        this.siteData = siteData;
        invalidateFilter();
        invalidateDesktopMode();
        invalidateExperience();
    }

    private void setUpdated() {
        updated = true;
        siteData.setModified(true);
        if (onSiteDataChangedListener != null) {
            onSiteDataChangedListener.onSiteDataChanged();
        }
    }

    /**
     * Reads the outer view's context, backgroundLight and sp10, so it must be created after the
     * constructor assigns those fields, which it does before building any button. Padding is half
     * sp10 at the sides and sp10 top and bottom, for example 15px and 30px when sp10 is 30px.
     */
    private class ControlButton extends StateView {
        private ControlButton(int text, int fillColorDeactivated, int fillColorActivated) {
            super(SiteControlsBasic.this.getContext(), text, fillColorDeactivated, fillColorActivated,
                    SiteControlsBasic.this.backgroundLight);
            setTextSize(15);
            setPadding(sp10 / 2, sp10, sp10 / 2, sp10);
        }
    }

    /**
     * Takes its label from the experience's resId, doubles the vertical padding (60px when sp10 is
     * 30px), and registers the shared experience listener itself; that listener is a field
     * initializer, so it already exists when this constructor runs.
     */
    private class ExperienceButton extends ControlButton {
        private final Experience experience;

        private ExperienceButton(Experience experience, int color, int highlightColor) {
            super(experience.resId, color, highlightColor);
            this.experience = experience;
            setPadding(sp10 / 2, sp10 * 2, sp10 / 2, sp10 * 2);
            setOnClickListener(onExperienceClickListener);
        }
    }
}
