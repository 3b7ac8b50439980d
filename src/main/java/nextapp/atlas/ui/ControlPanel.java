/*
 * Builds a vertical panel for editing a SiteData. The upper area scrolls and holds a site-name
 * label, the basic controls and an expandable advanced section. The lower row holds an override
 * toggle and a save button. Both control views edit the panel's one SiteData instance and report
 * each edit through a shared listener that refreshes the name label. The toggle stores the
 * site-specific flag in Settings and calls update(), which also picks the save caption and may
 * clear the domain. The save button passes siteData to the listener's site save or global save,
 * using the same two flags.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

import nextapp.atlas.R;
import nextapp.atlas.Settings;
import nextapp.atlas.data.site.SiteData;
import nextapp.maui.ui.LayoutUtil;
import nextapp.maui.ui.Typefaces;

public class ControlPanel extends LinearLayout {
	private final SiteControlsAdvanced siteControlsAdvanced;
	private final Button saveButton;
	private final int sp10;
	private final Settings settings;
	private final ToggleButton overrideButton;
	private OnActionListener onActionListener;
	private final SiteControlsBasic siteControlsBasic;
	/**
	 * Both control views hold this same instance. setSiteData replaces it and re-points both views
	 * to the new one.
	 */
	private SiteData siteData;
	private final TextView siteNameText;
	/**
	 * Starts false, so the toggle stays disabled and site-specific save is unreachable until
	 * setPlusEnabled(true).
	 */
	private boolean plusEnabled;
	private final Locale locale;
	private final Resources res;
	/**
	 * Fired on every edit from either control view, which keeps the "modified" flag in the label
	 * current.
	 */
	private final OnSiteDataChangedListener onSiteDataChangedListener = new OnSiteDataChangedListener() {
		public void onSiteDataChanged() {
			updateName();
		}
	};
	
	public ControlPanel(Context context) {
		this(context, null);
	}

	public ControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		Context c = getContext();
		res = getResources();
		locale = res.getConfiguration().locale;
		setBackgroundColor(0xffefefef);
		siteData = new SiteData();
		sp10 = LayoutUtil.spToPx(c, 10);

		settings = new Settings(c);

		setOrientation(LinearLayout.VERTICAL);

		/*
		 * Prevents apparent 'click through' effect.
		 */
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		ScrollView upperScroll = new ScrollView(c);
		upperScroll.setLayoutParams(LayoutUtil.linear(true, true, 1));
		addView(upperScroll);
		
		LinearLayout upperLayout = new LinearLayout(c);
		upperLayout.setOrientation(LinearLayout.VERTICAL);
		upperLayout.setPadding(sp10, sp10, sp10, sp10);
		upperScroll.addView(upperLayout);

		siteNameText = new TextView(c);
		siteNameText.setTypeface(Typefaces.CONDENSED);
		LinearLayout.LayoutParams lp = LayoutUtil.linear(false, false);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		siteNameText.setLayoutParams(lp);
		upperLayout.addView(siteNameText);
		
		siteControlsBasic = new SiteControlsBasic(c, true);
		siteControlsBasic.setSiteData(siteData);
		siteControlsBasic.setOnSiteDataChangedListener(onSiteDataChangedListener);
		siteControlsBasic.setLayoutParams(LayoutUtil.linearWithTopMargin(true, sp10));
		upperLayout.addView(siteControlsBasic);
		
		ExpandView advancedExpandView = new ExpandView(c);
		advancedExpandView.setLayoutParams(LayoutUtil.linearWithTopMargin(true, sp10));
		advancedExpandView.setLabelText(R.string.site_view_advanced_options);
		upperLayout.addView(advancedExpandView);
		
		siteControlsAdvanced = new SiteControlsAdvanced(c, true);
		siteControlsAdvanced.setSiteData(siteData);
		siteControlsAdvanced.setOnSiteDataChangedListener(onSiteDataChangedListener);
		advancedExpandView.setContentView(siteControlsAdvanced);
		
		LinearLayout lowerLayout = new LinearLayout(c);
		lowerLayout.setPadding(sp10, 0, sp10, 0);
		lowerLayout.setLayoutParams(LayoutUtil.linear(true, false));
		addView(lowerLayout);

		overrideButton = new ToggleButton(c);
		overrideButton.setTextSize(12);
		overrideButton.setTypeface(Typefaces.LIGHT);
		// The on, off and plain texts are given the same uppercased label, so the caption does not
		// change with the toggle's state.
		String actionString = res.getString(R.string.controlpanel_toggle_override).toUpperCase(locale);
		overrideButton.setText(actionString);
		overrideButton.setTextOn(actionString);
		overrideButton.setTextOff(actionString);
		overrideButton.setLayoutParams(LayoutUtil.linear(true, true, 1));
		// update() calls setChecked, which re-enters this listener when the state flips. For
		// example, if plusEnabled is false and the toggle was checked, update() unchecks it and
		// this listener stores false in Settings. The nested update() then sees no change and
		// stops.
		overrideButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setSiteSpecificSettingsEnabled(isChecked);
				update();
			}
		});
		lowerLayout.addView(overrideButton);
		
		saveButton = new Button(c);
		saveButton.setText(res.getString(R.string.controlpanel_action_set_site_default).toUpperCase(locale));
		saveButton.setTypeface(Typefaces.LIGHT);
		saveButton.setTextSize(12);
		saveButton.setLayoutParams(LayoutUtil.linear(true, true, 1));
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onActionListener == null) {
					return;
				}
				// Both conditions match the ones update() uses to choose the caption, so the
				// action taken agrees with the label shown.
				if (plusEnabled && settings.isSiteSpecificSettingsEnabled()) {
					onActionListener.onSaveSiteDefaults(siteData);
				} else {
					onActionListener.onSaveDefaults(siteData);
				}
			}
		});
		lowerLayout.addView(saveButton);
		
		// Runs with plusEnabled still false, so the toggle starts disabled and unchecked and the
		// domain is cleared.
		update();
	}
	
	public void clearState() {
		siteControlsBasic.clearState();
		siteControlsAdvanced.clearState();
	}

	public SiteData getSiteData() {
		// Each call returns a new SiteData built from the current one.
		return new SiteData(siteData);
	}

	public boolean isUpdated() {
		return siteControlsBasic.isUpdated() || siteControlsAdvanced.isUpdated();
	}

	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}

	public void setPrivateBrowser(boolean privateBrowser) {
		siteControlsAdvanced.setPrivateBrowser(privateBrowser);
	}
	
	public void setPlusEnabled(boolean plusEnabled) {
		// update() is re-run only when the value actually changes.
		if (this.plusEnabled != plusEnabled) {
			this.plusEnabled = plusEnabled;
			update();
		}
	}

	public void setSiteData(SiteData siteData) {
		// This calls updateName but not update(), so the domain is kept here even when override is
		// off.
		this.siteData = new SiteData(siteData);
		siteControlsBasic.setSiteData(this.siteData);
		siteControlsAdvanced.setSiteData(this.siteData);
		updateName();
	}

	void update() {
		// For example, with plusEnabled true and the stored flag false, the toggle is enabled but
		// unchecked. The caption reads "set default", and the domain is cleared.
		boolean overrideChecked = plusEnabled && settings.isSiteSpecificSettingsEnabled();
		overrideButton.setEnabled(plusEnabled);
		overrideButton.setChecked(overrideChecked);
		if (overrideChecked) {
			saveButton.setText(res.getString(R.string.controlpanel_action_set_site_default).toUpperCase(locale));
		} else {
			saveButton.setText(res.getString(R.string.controlpanel_action_set_default).toUpperCase(locale));
			// With no domain, updateName shows the "custom" label unless the data is the system
			// default.
			siteData.setDomain(null);
			updateName();
		}
	}
	
	/**
	 * For system-default data the label is "default", or "custom" once modified. Otherwise it is
	 * "custom" when there is no domain. When there is a domain, it is the domain followed by the
	 * modified flag if edited.
	 */
	private void updateName() {
		StringBuilder name = new StringBuilder();
		if (siteData.isSystemDefault()) {
			if (siteData.isModified()) {
				name.append(res.getString(R.string.controlpanel_site_name_custom));
			} else {
				name.append(res.getString(R.string.controlpanel_site_name_default));
			}
		} else {
			String domain = siteData.getDomain();
			if (domain == null) {
				name.append(res.getString(R.string.controlpanel_site_name_custom));
			} else {
				name.append(domain);
				if (siteData.isModified()) {
					// An empty domain gets the flag with no leading space.
					if (name.length() > 0) {
						name.append(' ');
					}
					name.append(res.getString(R.string.controlpanel_flag_modified));
				}
			}
		}
		siteNameText.setText(name);
	}
	
	public interface OnActionListener {
		public void onSaveDefaults(SiteData siteData);
		public void onSaveSiteDefaults(SiteData siteData);
	}

	/**
	 * Implemented by onSiteDataChangedListener, which is passed to both control views.
	 */
	public interface OnSiteDataChangedListener {
		public void onSiteDataChanged();
	}

}
