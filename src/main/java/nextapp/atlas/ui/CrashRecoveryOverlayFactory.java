/*
 * Builds the overlay for crash-recovery pages under the base URL this factory reports. StateData
 * parses the title and url query parameters from the window's URL. The title and url are shown,
 * with a button that loads the recorded url back into the window. getTitle builds a tab title from
 * the same parameters, falling back to the url when there is no usable title.
 */
package nextapp.atlas.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import nextapp.atlas.R;

/**
 * Needed because StateData lowercases keys with toLowerCase() without a Locale.
 */
@SuppressLint("DefaultLocale")
public class CrashRecoveryOverlayFactory implements WindowView.OverlayFactory  {

	@Override
	public String getBaseUrl() {
		return StateData.BASE_URL;
	}

	@Override
	public View newInstance(final Context context, final WindowView windowView) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View crashRecovery = inflater.inflate(R.layout.crash_recovery, null);
		
		String inputUrl = windowView.getModel().getUrl();
		// The parameters come from the URL the window currently holds.
		final StateData stateData = new StateData(inputUrl);
		
		TextView titleView = (TextView) crashRecovery.findViewById(R.id.crash_page_title);
		// Absent and blank titles both arrive as null, so the title line is hidden in either case.
		if (stateData.title == null) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setText(stateData.title);
		}
		
		TextView urlView = (TextView) crashRecovery.findViewById(R.id.crash_page_url);
		urlView.setText(stateData.url);

		Button button = (Button) crashRecovery.findViewById(R.id.crash_page_reopen);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				windowView.loadUrl(stateData.url);
			}
		});
		
		return crashRecovery;
	}
	
	@Override
	public String getTitle(Context context, String url) {
		StateData stateData = new StateData(url);
		return context.getString(R.string.crash_recovery_page_title_format, (stateData.title == null ? stateData.url : stateData.title));
	}
	
	private static class StateData {
		private static final String BASE_URL = "atlas:recovery";
		
		private final String title;
		private final String url;
		
		private StateData(String inputUrl) {
			String title = null;
			String url = null;
			// Everything after the first '?' is split on '&'. Pairs without '=' are skipped, keys
			// are lowercased and values are URL-decoded, and a later duplicate overwrites an
			// earlier one. For example, "atlas:recovery?Title=A%20B&url=x%2Fy" gives the title "A
			// B" and the url "x/y".
			int i = inputUrl.indexOf('?');
			if (i != -1) {
				String parameterString = inputUrl.substring(i + 1);
				String parameters[] = parameterString.split("&");
				for (String parameter : parameters) {
					int index = parameter.indexOf('=');
					if (index == -1) {
						continue;
					}
					String key = parameter.substring(0, index).toLowerCase();
					String value = null;
					
					try {
						// If decoding raises UnsupportedEncodingException, value stays null and
						// the pair is skipped below.
						value = URLDecoder.decode(parameter.substring(index + 1), "UTF8");
					} catch (UnsupportedEncodingException e) {
						// Will not occur...
					}
					if (value == null) {
						continue;
					}
					
					if ("title".equals(key)) {
						title = value;
					} else if ("url".equals(key)) {
						url = value;
					}
				}
			}
			
			// A title that is only whitespace counts as missing, so getTitle falls back to the
			// url.
			if (title != null && title.trim().length() == 0) {
				title = null;
			}
			
			this.title = title;
			this.url = url;
		}
	}
}
