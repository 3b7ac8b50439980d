/*
 * Builds a vertical panel of per-site settings: a text-zoom slider and groups of StateView buttons
 * for new-window policy, view mode, geolocation and third-party cookies. Each group's click
 * listener writes the chosen value into the current SiteData, re-highlights that group through its
 * invalidate method, then calls setUpdated, which marks the data modified, raises the updated flag
 * and notifies the listener. The constructor calls none of the invalidate methods, so the
 * highlights reflect real data only after setSiteData, which swaps in the object and refreshes
 * every group. Geolocation and cookie controls sit in one sub-layout that setPrivateBrowser can
 * hide.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import nextapp.atlas.CookiePolicy;
import nextapp.atlas.GeolocationState;
import nextapp.atlas.NewWindowPolicy;
import nextapp.atlas.R;
import nextapp.atlas.ViewMode;
import nextapp.atlas.data.site.SiteData;
import nextapp.maui.AndroidEnvironment;
import nextapp.maui.ui.LayoutUtil;

public class SiteControlsAdvanced extends LinearLayout {
    /**
     * The two cookie buttons share this listener, and only the allow button maps to
     * ALLOW_3RD_PARTY, so any other view that triggers it means BLOCK_3RD_PARTY.
     */
    private final View.OnClickListener onCookiePolicyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CookiePolicy cookiePolicy = view == cookiePolicyAllow3rdPartyButton
                    ? CookiePolicy.ALLOW_3RD_PARTY
                    : CookiePolicy.BLOCK_3RD_PARTY;
            siteData.setCookiePolicy(cookiePolicy);
            invalidateCookiePolicy();
            setUpdated();
        }
    };
    private final View.OnClickListener onGeolocationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Identity comparison against the field: only the prompt button yields PROMPT, and the
            // deny button or any other view yields DENY.
            GeolocationState geolocationState = view == geolocationPromptButton
                    ? GeolocationState.PROMPT
                    : GeolocationState.DENY;
            siteData.setGeolocationState(geolocationState);
            invalidateGeolocation();
            setUpdated();
        }
    };
    private final View.OnClickListener onViewModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the wide button yields WIDE, and any other view yields STANDARD.
            ViewMode viewMode = view == viewModeWideButton ? ViewMode.WIDE : ViewMode.STANDARD;
            siteData.setViewMode(viewMode);
            invalidateViewMode();
            setUpdated();
        }
    };
    private final View.OnClickListener onNewWindowPolicyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NewWindowPolicy policy;
            // All four new-window buttons share this listener and are matched by identity, so the
            // block button is reached through the final else rather than by an explicit test.
            if (view == newWindowPolicyAllowButton) {
                policy = NewWindowPolicy.ALLOW;
            } else if (view == newWindowPolicyPromptButton) {
                policy = NewWindowPolicy.PROMPT;
            } else if (view == newWindowPolicyUserButton) {
                policy = NewWindowPolicy.USER;
            } else {
                policy = NewWindowPolicy.BLOCK;
            }
            // Order matters: the value is stored before invalidating so the highlight reads the
            // new policy, and setUpdated runs last so the listener sees the finished change.
            siteData.setNewWindowPolicy(policy);
            invalidateNewWindowPolicy();
            setUpdated();
        }
    };
    private final Resources res;
    private final int sp10;
    /**
     * Passed to every StateView and used by createHeader to pick black header text on a light
     * background and white otherwise.
     */
    private final boolean backgroundLight;
    private final ZoomSlider textSizeZoomSlider;
    private final StateView newWindowPolicyAllowButton;
    private final StateView newWindowPolicyBlockButton;
    private final StateView newWindowPolicyUserButton;
    private final StateView newWindowPolicyPromptButton;
    private final StateView viewModeStandardButton;
    private final StateView viewModeWideButton;
    /**
     * Holds the geolocation and cookie groups so setPrivateBrowser can hide them as a unit.
     */
    private final LinearLayout nonSecureOptionsLayout;
    private final StateView geolocationDenyButton;
    private final StateView geolocationPromptButton;
    /**
     * Both cookie buttons stay null below SDK 21, and invalidateCookiePolicy checks for that
     * before touching them.
     */
    private final StateView cookiePolicyBlock3rdPartyButton;
    private final StateView cookiePolicyAllow3rdPartyButton;
    /**
     * May stay null; setUpdated checks before notifying.
     */
    private ControlPanel.OnSiteDataChangedListener onSiteDataChangedListener;
    /**
     * Set by any edit and reset only by clearState, so a caller can ask whether anything changed
     * since it last cleared.
     */
    private boolean updated = false;
    /**
     * Replaced by setSiteData; the handlers mutate whatever object is held here in place, so a
     * caller holding the same reference sees each edit.
     */
    private SiteData siteData;

    public SiteControlsAdvanced(Context context) {
        this(context, true);
    }

    public SiteControlsAdvanced(Context context, boolean backgroundLight) {
        super(context);

        this.res = context.getResources();
        // Field holds 10sp in pixels. The constructor's margins use sp1, a tenth of it, but
        // createHeader uses this full value.
        this.sp10 = LayoutUtil.spToPx(context, 10);
        this.backgroundLight = backgroundLight;

        // Gives the click and slider handlers a non-null object to write to even if setSiteData is
        // never called.
        siteData = new SiteData();

        LayoutParams layoutParams;
        // One tenth of sp10, about 1sp in pixels. For example, 30px becomes 3px. Below 10px,
        // integer division gives 0, so the margins vanish.
        int sp1 = sp10 / 10;

        // Main layout
        setOrientation(VERTICAL);

        // Text size
        addView(createHeader(R.string.controlpanel_header_text_size));
        textSizeZoomSlider = new ZoomSlider(context);
        layoutParams = LayoutUtil.linear(true, false, 1);
        textSizeZoomSlider.setLayoutParams(layoutParams);
        // The slider value is stored as the text zoom directly; no invalidate step follows because
        // the slider already shows the value the user picked.
        textSizeZoomSlider.setOnValueChange(new ZoomSlider.OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                siteData.setTextZoom(value);
                setUpdated();
            }
        });
        addView(textSizeZoomSlider);

        // New Windows
        addView(createHeader(R.string.controlpanel_header_new_windows));

        LinearLayout newWindowsLayout = new LinearLayout(context);
        layoutParams = LayoutUtil.linearWithTopMargin(true, 0);
        newWindowsLayout.setLayoutParams(layoutParams);

        newWindowPolicyAllowButton = new StateView(context, R.string.site_view_new_windows_allow,
                res.getColor(R.color.state_view_default), backgroundLight);
        layoutParams = LayoutUtil.linear(true, false, 1);
        // Only the left button of each pair gets a right margin, which leaves a gap of sp1 between
        // the two equal-weight buttons.
        layoutParams.rightMargin = sp1;
        newWindowPolicyAllowButton.setLayoutParams(layoutParams);
        newWindowPolicyAllowButton.setOnClickListener(onNewWindowPolicyClickListener);
        newWindowsLayout.addView(newWindowPolicyAllowButton);

        newWindowPolicyBlockButton = new StateView(context, R.string.site_view_new_windows_block,
                res.getColor(R.color.state_view_default), backgroundLight);
        layoutParams = LayoutUtil.linear(true, false, 1);
        newWindowPolicyBlockButton.setLayoutParams(layoutParams);
        newWindowPolicyBlockButton.setOnClickListener(onNewWindowPolicyClickListener);
        newWindowsLayout.addView(newWindowPolicyBlockButton);

        addView(newWindowsLayout);

        LinearLayout newWindowsPromptsLayout = new LinearLayout(context);
        // The new-window policy spans two rows of two buttons; this top margin of sp1 separates
        // the second row from the first.
        layoutParams = LayoutUtil.linearWithTopMargin(true, sp1);
        newWindowsPromptsLayout.setLayoutParams(layoutParams);

        newWindowPolicyUserButton = new StateView(context, R.string.site_view_new_windows_user,
                res.getColor(R.color.state_view_default), backgroundLight);
        layoutParams = LayoutUtil.linear(true, false, 1);
        layoutParams.rightMargin = sp1;
        newWindowPolicyUserButton.setLayoutParams(layoutParams);
        newWindowPolicyUserButton.setOnClickListener(onNewWindowPolicyClickListener);
        newWindowsPromptsLayout.addView(newWindowPolicyUserButton);

        newWindowPolicyPromptButton = new StateView(context, R.string.site_view_new_windows_prompt,
                res.getColor(R.color.state_view_default), backgroundLight);
        layoutParams = LayoutUtil.linear(true, false, 1);
        newWindowPolicyPromptButton.setLayoutParams(layoutParams);
        newWindowPolicyPromptButton.setOnClickListener(onNewWindowPolicyClickListener);
        newWindowsPromptsLayout.addView(newWindowPolicyPromptButton);

        addView(newWindowsPromptsLayout);

        // View mode
        addView(createHeader(R.string.controlpanel_header_viewmode));
        LinearLayout viewModeLayout = new LinearLayout(context);
        layoutParams = LayoutUtil.linearWithTopMargin(true, 0);
        viewModeLayout.setLayoutParams(layoutParams);

        viewModeStandardButton = new StateView(context, R.string.site_view_viewmode_standard,
                res.getColor(R.color.state_view_default), backgroundLight);
        layoutParams = LayoutUtil.linear(true, false, 1);
        layoutParams.rightMargin = sp1;
        viewModeStandardButton.setLayoutParams(layoutParams);
        viewModeStandardButton.setOnClickListener(onViewModeClickListener);
        viewModeLayout.addView(viewModeStandardButton);

        viewModeWideButton = new StateView(context, R.string.site_view_viewmode_wide,
                res.getColor(R.color.state_view_default), backgroundLight);
        layoutParams = LayoutUtil.linear(true, false, 1);
        viewModeWideButton.setLayoutParams(layoutParams);
        viewModeWideButton.setOnClickListener(onViewModeClickListener);
        viewModeLayout.addView(viewModeWideButton);
        addView(viewModeLayout);

        // Options hidden in private browsing.
        nonSecureOptionsLayout = new LinearLayout(context);
        nonSecureOptionsLayout.setOrientation(VERTICAL);
        addView(nonSecureOptionsLayout);

        // Location services
        nonSecureOptionsLayout.addView(createHeader(R.string.controlpanel_header_geolocation));
        LinearLayout geolocationLayout = new LinearLayout(context);
        layoutParams = LayoutUtil.linearWithTopMargin(true, 0);
        geolocationLayout.setLayoutParams(layoutParams);

        geolocationDenyButton = new StateView(context, R.string.site_view_geolocation_deny,
                res.getColor(R.color.state_view_default), backgroundLight);
        layoutParams = LayoutUtil.linear(true, false, 1);
        layoutParams.rightMargin = sp1;
        geolocationDenyButton.setLayoutParams(layoutParams);
        geolocationDenyButton.setOnClickListener(onGeolocationClickListener);
        geolocationLayout.addView(geolocationDenyButton);

        geolocationPromptButton = new StateView(context, R.string.site_view_geolocation_prompt,
                res.getColor(R.color.state_view_default), backgroundLight);
        layoutParams = LayoutUtil.linear(true, false, 1);
        geolocationPromptButton.setLayoutParams(layoutParams);
        geolocationPromptButton.setOnClickListener(onGeolocationClickListener);
        geolocationLayout.addView(geolocationPromptButton);

        nonSecureOptionsLayout.addView(geolocationLayout);

        // Third-party Cookies
        if (AndroidEnvironment.SDK >= 21) {
            nonSecureOptionsLayout.addView(createHeader(R.string.controlpanel_header_third_party_cookies));
            LinearLayout cookiePolicyLayout = new LinearLayout(context);
            layoutParams = LayoutUtil.linearWithTopMargin(true, 0);
            cookiePolicyLayout.setLayoutParams(layoutParams);

            cookiePolicyBlock3rdPartyButton = new StateView(context, R.string.site_view_cookies3p_block,
                    res.getColor(R.color.state_view_default), backgroundLight);
            layoutParams = LayoutUtil.linear(true, false, 1);
            layoutParams.rightMargin = sp1;
            cookiePolicyBlock3rdPartyButton.setLayoutParams(layoutParams);
            cookiePolicyBlock3rdPartyButton.setOnClickListener(onCookiePolicyClickListener);
            cookiePolicyLayout.addView(cookiePolicyBlock3rdPartyButton);

            cookiePolicyAllow3rdPartyButton = new StateView(context, R.string.site_view_cookies3p_allow,
                    res.getColor(R.color.state_view_default), backgroundLight);
            layoutParams = LayoutUtil.linear(true, false, 1);
            cookiePolicyAllow3rdPartyButton.setLayoutParams(layoutParams);
            cookiePolicyAllow3rdPartyButton.setOnClickListener(onCookiePolicyClickListener);
            cookiePolicyLayout.addView(cookiePolicyAllow3rdPartyButton);

            nonSecureOptionsLayout.addView(cookiePolicyLayout);
        } else {
            // The fields are final, so they must be assigned on this path as well; null marks the
            // section as absent.
            cookiePolicyBlock3rdPartyButton = null;
            cookiePolicyAllow3rdPartyButton = null;
        }
    }

    /**
     * Resets only the updated flag; the SiteData and its modified flag are left as they are.
     */
    public void clearState() {
        updated = false;
    }

    /**
     * Makes a section title: the resource string uppercased in the default locale, 10sp bold, with
     * a top margin of half sp10, for example 15px when sp10 is 30px.
     */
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

    private void invalidateCookiePolicy() {
        // Only the allow button is checked because both cookie buttons are created together, so a
        // non-null allow button means the block button exists too.
        if (cookiePolicyAllow3rdPartyButton != null) {
            cookiePolicyAllow3rdPartyButton.setActive(siteData.getCookiePolicy() == CookiePolicy.ALLOW_3RD_PARTY);
            cookiePolicyBlock3rdPartyButton.setActive(siteData.getCookiePolicy() == CookiePolicy.BLOCK_3RD_PARTY);
        }
    }

    private void invalidateGeolocation() {
        // Each button is active only when the stored state equals its own value, so a state
        // matching neither leaves both inactive.
        geolocationDenyButton.setActive(siteData.getGeolocationState() == GeolocationState.DENY);
        geolocationPromptButton.setActive(siteData.getGeolocationState() == GeolocationState.PROMPT);
    }

    private void invalidateNewWindowPolicy() {
        // Exactly one button lights up when the policy is one of these four values, and none does
        // otherwise.
        newWindowPolicyAllowButton.setActive(siteData.getNewWindowPolicy() == NewWindowPolicy.ALLOW);
        newWindowPolicyBlockButton.setActive(siteData.getNewWindowPolicy() == NewWindowPolicy.BLOCK);
        newWindowPolicyUserButton.setActive(siteData.getNewWindowPolicy() == NewWindowPolicy.USER);
        newWindowPolicyPromptButton.setActive(siteData.getNewWindowPolicy() == NewWindowPolicy.PROMPT);
    }

    private void invalidateTextSize() {
        int textZoom = siteData.getTextZoom();
        // A zoom of zero or less is treated as unset and shown as 100; for example 0 shows 100
        // while 120 shows 120. The stored value itself is not changed.
        if (textZoom > 0) {
            textSizeZoomSlider.setValue(textZoom);
        } else {
            textSizeZoomSlider.setValue(100);
        }
    }

    private void invalidateViewMode() {
        viewModeStandardButton.setActive(siteData.getViewMode() == ViewMode.STANDARD);
        viewModeWideButton.setActive(siteData.getViewMode() == ViewMode.WIDE);
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setOnSiteDataChangedListener(ControlPanel.OnSiteDataChangedListener onSiteDataChangedListener) {
        this.onSiteDataChangedListener = onSiteDataChangedListener;
    }

    public void setPrivateBrowser(boolean privateBrowser) {
        // GONE rather than INVISIBLE, so the hidden options take no space; the stored geolocation
        // and cookie values are not changed.
        nonSecureOptionsLayout.setVisibility(privateBrowser ? GONE : VISIBLE);
    }

    /**
     * Loads data without calling setUpdated, so showing a site's settings neither marks them
     * modified nor raises the updated flag.
     */
    public void setSiteData(SiteData siteData) {
        this.siteData = siteData;
        invalidateCookiePolicy();
        invalidateGeolocation();
        invalidateNewWindowPolicy();
        invalidateViewMode();
        invalidateTextSize();
    }

    private void setUpdated() {
        // The modified mark lives on the SiteData itself, while updated belongs to this panel; the
        // listener is called after both are set.
        siteData.setModified(true);
        updated = true;
        if (onSiteDataChangedListener != null) {
            onSiteDataChangedListener.onSiteDataChanged();
        }
    }
}
