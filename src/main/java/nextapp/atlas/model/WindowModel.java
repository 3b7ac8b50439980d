package nextapp.atlas.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import nextapp.atlas.Atlas;
import nextapp.atlas.data.site.SiteData;

/**
 * The state of one browser window: its page, site settings, place on screen and thumbnail.
 * Changes are announced with completeUpdate(). Models are compared by identity.
 */
public class WindowModel {

    /**
     * How a window is shown. Constant names are written to the crash recovery file.
     */
    public enum State {

        /**
         * Not shown on screen.
         */
        INACTIVE,

        /**
         * Shown, but not the focused window.
         */
        ACTIVE,

        /**
         * Shown and focused.
         */
        PRIMARY
    }

    /**
     * What the window's thumbnail image represents.
     */
    public enum ScreenImageState {
        NOT_AVAILABLE,
        LOADING,
        PREVIEW,
        FINAL
    }

    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SITE_DATA = "siteData";
    private static final String KEY_STATE = "state";

    private static int nextId = 1;

    private final int id;
    private final LocalBroadcastManager broadcastManager;
    private String url;
    private String title;
    private SiteData siteData;
    private State state = State.INACTIVE;
    private Bitmap screenImage;
    private ScreenImageState screenImageState = ScreenImageState.NOT_AVAILABLE;

    public WindowModel(Context context) {
        synchronized (WindowModel.class) {
            id = nextId++;
        }
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Announces that a batch of changes to this model is complete.
     */
    public void completeUpdate() {
        Intent intent = new Intent(Atlas.ACTION_MODEL_UPDATE);
        intent.putExtra(Atlas.EXTRA_MODEL_ID, id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The title, or the URL when there is no title, or null when there is neither.
     */
    public String getDisplayName() {
        if (title != null && title.length() > 0) {
            return title;
        }
        return url;
    }

    public Bitmap getScreenImage() {
        return screenImage;
    }

    public ScreenImageState getScreenImageState() {
        return screenImageState;
    }

    public SiteData getSiteData() {
        return siteData;
    }

    public State getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Restores the URL, title, site data and state written by saveState.
     */
    public void restoreState(Bundle in) {
        url = in.getString(KEY_URL);
        title = in.getString(KEY_TITLE);
        siteData = (SiteData) in.getSerializable(KEY_SITE_DATA);
        State state = (State) in.getSerializable(KEY_STATE);
        this.state = state == null ? State.INACTIVE : state;
    }

    /**
     * Writes the URL, title, site data and state. The screen image is not saved.
     */
    public void saveState(Bundle out) {
        out.putString(KEY_URL, url);
        out.putString(KEY_TITLE, title);
        out.putSerializable(KEY_SITE_DATA, siteData);
        out.putSerializable(KEY_STATE, state);
    }

    public void setScreenImage(ScreenImageState screenImageState, Bitmap screenImage) {
        this.screenImageState = screenImageState;
        this.screenImage = screenImage;
    }

    public void setSiteData(SiteData siteData) {
        this.siteData = siteData;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "WindowModel(" + id + ", " + url + ")";
    }
}
