/*
 * Builds a user-agent string. It either returns a fixed string from the settings or assembles one
 * from version numbers pulled out of the browser's default agent. The Android, Chrome and WebKit
 * versions are found by regex, and each one that is missing simply drops its token from the
 * result. Desktop output uses an X11 Linux platform token, while mobile output uses an Android
 * webview one.
 */
package nextapp.atlas.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.atlas.Settings;

/**
 * This class provides for the construction of user-agent strings based on browser defaults.
 */
public class UserAgentBuilder {
	
	private final static String BASE_DESKTOP_AGENT = "Mozilla/5.0 (X11; Linux)";
	private final static String BASE_MOBILE_AGENT_PRE_VERSION = "Mozilla/5.0 (Linux; Android";
	private final static String BASE_MOBILE_AGENT_POST_VERSION = "; wv)";
	private final static String AGENT_MID_STRING = "(KHTML, like Gecko) Version/4.0";
	
	private final static Pattern androidVersionPattern = Pattern.compile("Android ([0-9.]+)");
	private final static Pattern chromeVersionPattern = Pattern.compile("Chrome\\/([0-9a-z.]+)");
	private final static Pattern appleWebkitVersionPattern = Pattern.compile("AppleWebKit\\/([0-9a-z.]+)");
	private final static Pattern webkitVersionPattern = Pattern.compile("WebKit\\/([0-9a-z.]+)");
	
	/**
	 * Builds a user-agent string using the specified parameters.
	 * 
	 * @param browserDefault The browser default user-agent string.
	 * @param settings The current application settings.
	 * @param desktop indicates whether the user-agent should be for a desktop or a mobile browser.
	 * @param privateBrowsing indicates whether private-browsing mode will enabled.
	 */
	public static String getUserAgent(String browserDefault, Settings settings, boolean desktop, boolean privateBrowsing) {
		// Left unassigned when settings is null; it is read only inside the null check, so
		// generation then falls through to the path built from the default string.
		Settings.UserAgent userAgent;
		if (settings != null) {
			userAgent = settings.getUserAgent(desktop, privateBrowsing);
			// A non-null fixed string wins outright, and the browser default is not parsed at all.
			if (userAgent.fixedAgentString != null) {
				return userAgent.fixedAgentString;
			}
		}
		
		String chromeVersion = null;
		String webkitVersion = null;
		String androidVersion = null;

		// With a null default all three versions stay null, so mobile output is just "Mozilla/5.0
		// (Linux; Android; wv) (KHTML, like Gecko) Version/4.0".
		if (browserDefault != null) {
			Matcher androidVersionMatcher = androidVersionPattern.matcher(browserDefault);
			if (androidVersionMatcher.find()) {
				androidVersion = androidVersionMatcher.group(1);
			}
			
			Matcher chromeVersionMatcher = chromeVersionPattern.matcher(browserDefault);
			if (chromeVersionMatcher.find()) {
				chromeVersion = chromeVersionMatcher.group(1);
			}
			
			// AppleWebKit is tried first; the bare WebKit pattern is only a fallback for defaults
			// that lack that token.
			Matcher appleWebkitVersionMatcher = appleWebkitVersionPattern.matcher(browserDefault);
			if (appleWebkitVersionMatcher.find()) {
				webkitVersion = appleWebkitVersionMatcher.group(1);
			} else {
				Matcher webkitVersionMatcher = webkitVersionPattern.matcher(browserDefault);
				if (webkitVersionMatcher.find()) {
					webkitVersion = webkitVersionMatcher.group(1);
				}
			}
		}
		
		StringBuilder out = new StringBuilder();
		if (desktop) {
			out.append(BASE_DESKTOP_AGENT);
		} else {
			out.append(BASE_MOBILE_AGENT_PRE_VERSION);
			// The space is added only with a version, so a missing version yields "Android;"
			// rather than "Android ;".
			if (androidVersion != null) {
				out.append(' ');
				out.append(androidVersion);
			}
			out.append(BASE_MOBILE_AGENT_POST_VERSION);
		}
		if (webkitVersion != null) {
			out.append(" AppleWebKit/").append(webkitVersion);
		}
		out.append(' ');
		out.append(AGENT_MID_STRING);
		if (chromeVersion != null) {
			out.append(" Chrome/").append(chromeVersion);
		}
		// The Safari token reuses the WebKit version and, like the AppleWebKit token, is dropped
		// when none was found.
		if (webkitVersion != null) {
			if (desktop) {
				out.append(" Safari/").append(webkitVersion);
			} else {
				out.append(" Mobile Safari/").append(webkitVersion);
			}
		}
		return out.toString();
	}

}
