/*
 * Reads and writes per-domain browser site settings as small XML files under the app's external
 * files directory, in a SiteData folder with one file per domain name plus a reserved $DEFAULT
 * file for the default settings. Loading finds the file, parses it with DomUtil and copies each
 * known property element onto a fresh SiteData; saving turns a SiteData into a site-data document
 * and writes it over the same file. Every storage or parse failure surfaces as the nested
 * PersistenceException, which SiteDataStore catches. No state is kept between calls.
 */
package nextapp.atlas.data.site;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nextapp.atlas.CookiePolicy;
import nextapp.atlas.Experience;
import nextapp.atlas.GeolocationState;
import nextapp.atlas.NewWindowPolicy;
import nextapp.atlas.ViewMode;
import nextapp.maui.AndroidEnvironment;
import nextapp.maui.xml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class PersistentStore {

    /**
     * File name of the default site data; the leading $ keeps it out of the domain list built by
     * getSiteDomains.
     */
    private static final String DEFAULT = "$DEFAULT";

    /**
     * Lists the stored domain names by listing the SiteData folder, dropping names that begin with
     * $ and sorting the rest in natural String order, e.g. files b.com, $DEFAULT and a.com give
     * [a.com, b.com]. Throws when external storage is unavailable or the folder cannot be listed,
     * which includes the folder not existing yet.
     */
    static String[] getSiteDomains(Context context) throws PersistenceException {
        File file = context.getExternalFilesDir(null);
        if (file == null) {
            throw new PersistenceException(null);
        }
        file = new File(file, "SiteData");

        String[] list = file.list();
        if (list == null) {
            throw new PersistenceException(null);
        }

        List<String> resultList = new ArrayList<String>(list.length);
        for (String entry: list) {
            // Skip reserved entries, such as the default site data file.
            if (entry != null && !entry.startsWith("$")) {
                resultList.add(entry);
            }
        }
        String[] result = new String[resultList.size()];
        resultList.toArray(result);
        Arrays.sort(result);
        return result;
    }

    /**
     * Maps a domain to ExternalFilesDir/SiteData/<domain>, using the domain verbatim as the file
     * name. Throws when external storage is unavailable, so callers never receive null from here.
     */
    static File getSiteFile(Context context, String domain) throws PersistenceException {
        File file = context.getExternalFilesDir(null);
        if (file == null) {
            throw new PersistenceException(null);
        }
        return new File(file, "SiteData/" + domain);
    }

    /**
     * Deleting a domain that has no stored file does nothing; only a failed delete of an existing
     * file is an error.
     */
    static void delete(Context context, String domain) throws PersistenceException {
        File file = getSiteFile(context, domain);
        if (file == null || !file.exists()) {
            return;
        }
        if (!file.delete()) {
            throw new PersistenceException("Unable to delete site data.", null);
        }
    }

    static SiteData loadDefault(Context context) throws PersistenceException {
        return load(context, null);
    }

    static SiteData loadDomain(Context context, String domain) throws PersistenceException {
        return load(context, domain);
    }

    /**
     * Load the site data of a domain, or the default site data if the domain is null.
     * Returns null if no stored site data exists.
     */
    private static SiteData load(Context context, String domain) throws PersistenceException {
        File file;
        if (domain == null) {
            file = getSiteFile(context, DEFAULT);
        } else {
            file = getSiteFile(context, domain);
        }

        // The instance is kept only when the file exists; a missing file yields null so callers
        // can tell absence apart from stored values.
        SiteData siteData = new SiteData();

        if (file == null || !file.exists()) {
            siteData = null;
        } else {
            // For the default file the domain stays null.
            siteData.setDomain(domain);

            if (file != null && file.exists()) {
                try {
                    FileInputStream in = new FileInputStream(file);
                    try {
                        // The stream is closed in finally even when parsing fails, and parse and
                        // I/O errors are both wrapped in PersistenceException.
                        Document dom = DomUtil.load(in);
                        loadFromDocument(siteData, dom);
                    } finally {
                        in.close();
                    }
                } catch (SAXException ex) {
                    throw new PersistenceException(ex);
                } catch (IOException ex) {
                    throw new PersistenceException(ex);
                }
            }
        }

        return siteData;
    }

    /**
     * Copies the eight known property elements from the root onto siteData. An absent element
     * leaves the target's current value, so for a new SiteData any property not stored keeps its
     * constructor default.
     */
    static void loadFromDocument(SiteData siteData, Document dom) {
        Element root = dom.getDocumentElement();

        String modeText = DomUtil.getPropertyElementValue(root, "mode");
        String experienceText = DomUtil.getPropertyElementValue(root, "experience");
        String geolocationText = DomUtil.getPropertyElementValue(root, "geolocation");
        String textZoomText = DomUtil.getPropertyElementValue(root, "text-zoom");
        String filterText = DomUtil.getPropertyElementValue(root, "filter");
        String newWindowPolicyText = DomUtil.getPropertyElementValue(root, "new-window-policy");
        String viewModeText = DomUtil.getPropertyElementValue(root, "view-mode");
        String cookiePolicyText = DomUtil.getPropertyElementValue(root, "cookie-policy");

        // The cookie policy is read only on API 21 and later, matching saveToDocument, which only
        // writes it there; any text other than allow3p blocks third-party cookies.
        if (AndroidEnvironment.SDK >= 21) {
            if (cookiePolicyText != null) {
                if ("allow3p".equals(cookiePolicyText)) {
                    siteData.setCookiePolicy(CookiePolicy.ALLOW_3RD_PARTY);
                } else {
                    siteData.setCookiePolicy(CookiePolicy.BLOCK_3RD_PARTY);
                }
            }
        }

        // Unrecognised text in these enum properties maps to the DEFAULT constant rather than
        // being skipped, e.g. view-mode narrow gives ViewMode.DEFAULT.
        if (viewModeText != null) {
            if ("standard".equals(viewModeText)) {
                siteData.setViewMode(ViewMode.STANDARD);
            } else if ("wide".equals(viewModeText)) {
                siteData.setViewMode(ViewMode.WIDE);
            } else {
                siteData.setViewMode(ViewMode.DEFAULT);
            }
        }

        if (geolocationText != null) {
            if ("prompt".equals(geolocationText)) {
                siteData.setGeolocationState(GeolocationState.PROMPT);
            } else if ("deny".equals(geolocationText)) {
                siteData.setGeolocationState(GeolocationState.DENY);
            } else {
                siteData.setGeolocationState(GeolocationState.DEFAULT);
            }
        }

        if (newWindowPolicyText != null) {
            if ("allow".equals(newWindowPolicyText)) {
                siteData.setNewWindowPolicy(NewWindowPolicy.ALLOW);
            } else if ("prompt".equals(newWindowPolicyText)) {
                siteData.setNewWindowPolicy(NewWindowPolicy.PROMPT);
            } else if ("block".equals(newWindowPolicyText)) {
                siteData.setNewWindowPolicy(NewWindowPolicy.BLOCK);
            } else if ("user".equals(newWindowPolicyText)) {
                siteData.setNewWindowPolicy(NewWindowPolicy.USER);
            } else {
                siteData.setNewWindowPolicy(NewWindowPolicy.DEFAULT);
            }
        }

        // A non-numeric text-zoom such as 1.5 is skipped and the current zoom is kept.
        if (textZoomText != null) {
            try {
                siteData.setTextZoom(Integer.parseInt(textZoomText));
            } catch (NumberFormatException e) {
                // Do nothing.
            }
        }

        // Any filter text except exactly false enables the filter, e.g. TRUE or no both turn it
        // on.
        if (filterText != null) {
            siteData.setContentFilter(!filterText.equals("false"));
        }

        // Only the exact text desktop selects desktop mode; mobile or anything else clears it.
        if (modeText != null) {
            siteData.setDesktopMode(modeText.equals("desktop"));
        }

        // The experience is stored as its numeric id; non-numeric text, or an id that
        // Experience.forId does not resolve, leaves the experience unchanged.
        if (experienceText != null) {
            try {
                int id = Integer.parseInt(experienceText);
                Experience experience = Experience.forId(id);
                if (experience != null) {
                    siteData.setExperience(experience);
                }
            } catch (NumberFormatException e) {
                // Do nothing.
            }
        }
    }

    static void saveDefault(Context context, SiteData site) throws PersistenceException {
        save(context, null, site);
    }

    static void saveDomain(Context context, String domain, SiteData site) throws PersistenceException {
        save(context, domain, site);
    }

    /**
     * Writes to the $DEFAULT file when domain is null, otherwise to the domain's own file,
     * replacing any existing content.
     */
    private static void save(Context context, String domain, SiteData site) throws PersistenceException {
        File file;
        if (domain == null) {
            file = getSiteFile(context, DEFAULT);
        } else {
            file = getSiteFile(context, domain);
        }

        // mkdirs returns false when the folder already exists, so success is judged by exists()
        // afterwards instead.
        File directory = file.getParentFile();
        directory.mkdirs();
        if (!directory.exists()) {
            throw new PersistenceException("Unable to create storage file.", null);
        }

        Document dom = saveToDocument(site);

        try {
            // Closing the PrintWriter in finally also closes the FileWriter beneath it.
            FileWriter fw = new FileWriter(file);
            PrintWriter out = new PrintWriter(fw);
            try {
                DomUtil.save(dom, out);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            throw new PersistenceException(ex);
        } catch (SAXException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Builds a document rooted at site-data with one property element per stored setting, using
     * the same element names and text forms that loadFromDocument reads back.
     */
    static Document saveToDocument(SiteData site) {
        Document dom = DomUtil.createDocument("site-data", null, null, null);
        Element root = dom.getDocumentElement();

        String geolocationState;
        // PROMPT is written as prompt; every other state, DEFAULT included, is written as deny.
        switch (site.getGeolocationState()) {
            case PROMPT:
                geolocationState = "prompt";
                break;

            case DENY:
            default:
                geolocationState = "deny";
                break;
        }

        String newWindowPolicy;
        // States without their own case fall through to user.
        switch (site.getNewWindowPolicy()) {
            case ALLOW:
                newWindowPolicy = "allow";
                break;

            case PROMPT:
                newWindowPolicy = "prompt";
                break;

            case BLOCK:
                newWindowPolicy = "block";
                break;

            case USER:
            default:
                newWindowPolicy = "user";
                break;
        }

        String viewMode;
        // STANDARD is written as standard and every other mode as wide.
        switch (site.getViewMode()) {
            case STANDARD:
                viewMode = "standard";
                break;

            case WIDE:
            default:
                viewMode = "wide";
                break;
        }

        if (AndroidEnvironment.SDK >= 21) {
            String cookiePolicy;
            switch (site.getCookiePolicy()) {
                case ALLOW_3RD_PARTY:
                    cookiePolicy = "allow3p";
                    break;

                case BLOCK_3RD_PARTY:
                default:
                    cookiePolicy = "block3p";
                    break;
            }
            DomUtil.setPropertyElementValue(root, "cookie-policy", cookiePolicy);
        }

        DomUtil.setPropertyElementValue(root, "view-mode", viewMode);
        DomUtil.setPropertyElementValue(root, "new-window-policy", newWindowPolicy);
        DomUtil.setPropertyElementValue(root, "geolocation", geolocationState);
        // Text zoom is written as a decimal integer, e.g. 100, and the experience as its numeric
        // id, which loadFromDocument resolves again through Experience.forId.
        DomUtil.setPropertyElementValue(root, "text-zoom", String.valueOf(site.getTextZoom()));
        DomUtil.setPropertyElementValue(root, "filter", site.isContentFilter() ? "true" : "false");
        DomUtil.setPropertyElementValue(root, "mode", site.isDesktopMode() ? "desktop" : "mobile");
        DomUtil.setPropertyElementValue(root, "experience", String.valueOf(site.getExperience().id));

        return dom;
    }

    /**
     * Checked exception for any failure to locate, list, delete, read or write site data; the
     * single-argument form wraps an underlying cause, and it is thrown with a null cause when
     * external storage is unavailable.
     */
    static class PersistenceException extends Exception {

        private static final long serialVersionUID = 7809888161574095637L;

        PersistenceException(Throwable throwable) {
            super(throwable);
        }

        PersistenceException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }
}
