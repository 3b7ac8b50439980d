/*
 * Shows the app's license text, read from a bundled asset, as a vertical list of text views,
 * optionally inside a scrolling dialog. Each non-blank line becomes one TextView, either a large
 * header or a padded body paragraph.
 */
package nextapp.atlas.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import nextapp.atlas.R;
import nextapp.maui.ui.LayoutUtil;

public class LicenseView extends LinearLayout {

	private static final String LICENSE_PATH = "license/license.txt";

	/**
	 * Wraps a padded LicenseView in a ScrollView so long text scrolls inside the dialog; OK only
	 * closes it.
	 */
	public static void showAsDialog(Context context) {
		int sp10 = LayoutUtil.spToPx(context, 10);
		ScrollView scrollView = new ScrollView(context);
		LicenseView licenseView = new LicenseView(context);
		licenseView.setPadding(sp10, sp10, sp10, sp10);
		scrollView.addView(licenseView);

		new AlertDialog.Builder(context)
			.setTitle(R.string.license_view_dialog_title)
			.setView(scrollView)
			.setPositiveButton(android.R.string.ok, null)
			.create()
			.show();
	}
	
	public LicenseView(Context context) {
		super(context);
		AssetManager am = context.getAssets();
		setOrientation(VERTICAL);

		int sp10 = LayoutUtil.spToPx(context, 10);
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(am.open(LICENSE_PATH)));
			String line;
			while(true) {
				line = reader.readLine();
				if(line == null) {
					// Reaching the end of the asset returns from the constructor; the finally
					// block still closes the reader.
					return;
				}
				// Skipping blank lines also keeps charAt(0) below from running on an empty string.
				if(line.trim().length() == 0) {
					continue;
				}
				// Lines starting with '^' are headers.
				boolean large = line.charAt(0) == '^';
				// The marker itself is dropped from the shown text.
				if(large) {
					line = line.substring(1);
				}
				TextView textView = new TextView(context);
				textView.setText(line);
				// Headers get 22sp text and no padding; body lines get the 10sp unit as padding on
				// all sides.
				if(large) {
					textView.setTextSize(22f);
				} else {
					textView.setPadding(sp10, sp10, sp10, sp10);
				}
				addView(textView);
			}
		} catch(IOException e) {
			// On a read failure the lines added so far stay in the view.
			Log.w("nextapp.atlas", "Error closing input stream.", e);
			return;
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException ie) {
					Log.w("nextapp.atlas", "Error closing input stream.", ie);
				}
			}
		}
	}

}
