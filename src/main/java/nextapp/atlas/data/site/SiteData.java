/*
 * Holds one site's browser settings as a mutable Serializable bean, or the default settings when
 * domain is null and systemDefault is set. PersistentStore fills and reads it, and SiteDataStore
 * hands out copies made with the copy constructor so callers can edit them without changing its
 * cached instances. The modified and systemDefault flags record edit state and whether the values
 * are the default settings rather than a domain's own entry.
 */
package nextapp.atlas.data.site;

import java.io.Serializable;

import nextapp.atlas.CookiePolicy;
import nextapp.atlas.Experience;
import nextapp.atlas.GeolocationState;
import nextapp.atlas.NewWindowPolicy;
import nextapp.atlas.ViewMode;
import nextapp.maui.AndroidEnvironment;
import nextapp.maui.Util;

public class SiteData implements Serializable {

    private static final long serialVersionUID = -7036900066234927744L;

    /**
     * These initial values are what a new instance reports for any property that loadFromDocument
     * finds no element for.
     */
    private boolean contentFilter = true;
    private boolean cookiePersistenceEnabled = true;
    private boolean desktopMode = false;
    private Experience experience = Experience.DEFAULT;
    private GeolocationState geolocationState = GeolocationState.DEFAULT;
    private boolean javascriptDialogs = true;
    private NewWindowPolicy newWindowPolicy = NewWindowPolicy.DEFAULT;
    private boolean openWindows = false;
    private int textZoom = 100;
    private ViewMode viewMode = ViewMode.DEFAULT;
    /**
     * Cleared by SiteDataStore on every save.
     */
    private boolean modified = false;
    /**
     * Set by SiteDataStore when the values are the default settings, and cleared when they are
     * saved for a domain.
     */
    private boolean systemDefault = false;
    /**
     * Third-party cookies are blocked by default on API 21 and later and allowed below that;
     * PersistentStore reads and writes this setting only on API 21 and later, so below it the
     * value stays ALLOW_3RD_PARTY unless set in code.
     */
    private CookiePolicy cookiePolicy =
            (AndroidEnvironment.SDK >= 21) ? CookiePolicy.BLOCK_3RD_PARTY : CookiePolicy.ALLOW_3RD_PARTY;

    /**
     * Null for the default settings.
     */
    private String domain;

    public SiteData() {
        super();
    }

    /**
     * Copies every field, modified and systemDefault included, into a new instance, so setters on
     * the copy never change the source. A null source is rejected.
     */
    public SiteData(SiteData source) {
        if (source == null) {
            throw new NullPointerException("Source may not be null.");
        }

        this.contentFilter = source.contentFilter;
        this.cookiePersistenceEnabled = source.cookiePersistenceEnabled;
        this.desktopMode = source.desktopMode;
        this.domain = source.domain;
        this.experience = source.experience;
        this.cookiePolicy = source.cookiePolicy;
        this.geolocationState = source.geolocationState;
        this.javascriptDialogs = source.javascriptDialogs;
        this.newWindowPolicy = source.newWindowPolicy;
        this.openWindows = source.openWindows;
        this.textZoom = source.textZoom;
        this.viewMode = source.viewMode;
        this.systemDefault = source.systemDefault;
        this.modified = source.modified;
    }

    /**
     * Compares eight fields: the content filter, desktop mode, open windows and JavaScript dialog
     * flags, the experience by reference, the domain, and the modified and systemDefault flags;
     * e.g. two instances differing only in text zoom compare equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof SiteData)) {
            return false;
        }

        SiteData that = (SiteData) object;

        if (this.contentFilter != that.contentFilter) {
            return false;
        }
        if (this.desktopMode != that.desktopMode) {
            return false;
        }
        if (this.openWindows != that.openWindows) {
            return false;
        }
        if (this.experience != that.experience) {
            return false;
        }
        if (this.javascriptDialogs != that.javascriptDialogs) {
            return false;
        }
        if (!Util.equal(this.domain, that.domain)) {
            return false;
        }
        if (this.modified != that.modified) {
            return false;
        }
        if (this.systemDefault != that.systemDefault) {
            return false;
        }

        return true;
    }

    public CookiePolicy getCookiePolicy() {
        return cookiePolicy;
    }

    public GeolocationState getGeolocationState() {
        return geolocationState;
    }

    public Experience getExperience() {
        return experience;
    }

    public String getDomain() {
        return domain;
    }

    public NewWindowPolicy getNewWindowPolicy() {
        return newWindowPolicy;
    }

    public int getTextZoom() {
        return textZoom;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public boolean isContentFilter() {
        return contentFilter;
    }

    /**
     * PersistentStore neither reads nor writes this flag, so instances it loads report true.
     */
    public boolean isCookiePersistenceEnabled() {
        return cookiePersistenceEnabled;
    }

    public boolean isDesktopMode() {
        return desktopMode;
    }

    public boolean isJavaScriptDialogsEnabled() {
        return javascriptDialogs;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isOpenWindows() {
        return openWindows;
    }

    public boolean isSystemDefault() {
        return systemDefault;
    }


    /**
     * Setters store values as given without checks; e.g. setTextZoom accepts zero or negative
     * numbers, which PersistentStore writes out unchanged.
     */
    public void setContentFilter(boolean contentFilterEnabled) {
        this.contentFilter = contentFilterEnabled;
    }

    public void setCookiePolicy(CookiePolicy cookiePolicy) {
        this.cookiePolicy = cookiePolicy;
    }

    public void setDesktopMode(boolean desktopMode) {
        this.desktopMode = desktopMode;
    }

    public void setExperience(Experience experience) {
        this.experience = experience;
    }

    public void setGeolocationState(GeolocationState geolocationState) {
        this.geolocationState = geolocationState;
    }

    public void setJavascriptDialogsEnabled(boolean javascriptDialogs) {
        this.javascriptDialogs = javascriptDialogs;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setNewWindowPolicy(NewWindowPolicy newWindowPolicy) {
        this.newWindowPolicy = newWindowPolicy;
    }

    public void setOpenWindows(boolean openWindows) {
        this.openWindows = openWindows;
    }

    public void setSystemDefault(boolean systemDefault) {
        this.systemDefault = systemDefault;
    }

    public void setTextZoom(int textZoom) {
        this.textZoom = textZoom;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Builds a multi-line debug dump with one "* Name: value" line per field, headed by the
     * identity hash in hex so separate copies can be told apart.
     */
    @Override
    public String toString() {
        String identity = "* ID: " + Integer.toHexString(System.identityHashCode(this)) + "\n";
        String domain = "* Domain: " + this.domain + "\n";
        String modified = "* Modified: " + this.modified + "\n";
        String systemDefault = "* Default: " + this.systemDefault + "\n";
        String experience = "* Experience: " + this.experience + "\n";
        String desktopMode = "* Desktop Mode: " + this.desktopMode + "\n";
        String contentFilter = "* Content Filter: " + this.contentFilter + "\n";
        String openWindows = "* Open Windows Enabled: " + this.openWindows + "\n";
        String javaScriptDialogs = "* JavaScript Dialogs: " + this.javascriptDialogs + "\n";
        String geolocation = "* Geolocation: " + this.geolocationState + "\n";
        String cookiePolicy = "* Cookie Policy: " + this.cookiePolicy + "\n";
        String textZoom = "* Text Zoom: " + this.textZoom + "\n";
        String newWindowPolicy = "* New Window Policy: " + this.newWindowPolicy + "\n";
        String viewMode = "* ViewMode: " + this.viewMode + "\n";

        return "SiteData\n" +
                identity +
                domain +
                modified +
                systemDefault +
                experience +
                desktopMode +
                contentFilter +
                openWindows +
                javaScriptDialogs +
                geolocation +
                cookiePolicy +
                textZoom +
                newWindowPolicy +
                viewMode;
    }
}
