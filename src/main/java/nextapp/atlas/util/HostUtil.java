package nextapp.atlas.util;

import android.net.ParseException;
import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostUtil {
	
	/*
	 * Matches common host prefixes (www, ww, mobile, m) that do not designate a distinct site.
	 */
	private static final Pattern WWW = Pattern.compile("^(www-?\\d*\\.|ww-?\\d*\\.|m\\.|mobile\\.).*\\.\\w*");
	
	private HostUtil() {
	}
	
	/**
	 * Gets the host name from a URL, or null if the URL is not a valid URL.
	 * 
	 * @param url URL string.
	 * @return Host name, or null.
	 */
	public static String getHost(String url) {
		String host = null;
		if (url != null) {
			try {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					host = uri.getHost();
				}
			} catch (ParseException e) {
				// Ignore.
			}
		}
		return host;
	}
	
	/**
	 * Gets a host name without the initial www. or more specific designations.
	 * 
	 * @param host Host name.
	 * @return Trimmed host name.
	 */
	public static String trimHostName(String host) {
		// Host must not be null.
		Matcher matcher = WWW.matcher(host);
		if (matcher.find()) {
			// Cuts only the prefix group, so "www2.example.com" becomes "example.com", while
			// "m.com" stays whole because the pattern needs a further dot after the prefix.
			return host.substring(matcher.end(1));
		} else {
			return host;
		}
	}

	public static String getSite(String url) {
		// Null when the URL is null or has no host part.
		String hostName = HostUtil.getHost(url);
		if (hostName == null) {
			return null;
		} else {
			return HostUtil.trimHostName(hostName);
		}
	}
	
}
