/*
 * Supplies the overlay shown for the atlas:bookmarks base URL. newInstance builds a BookmarkView
 * tied to the given WindowView: the view's load signal becomes onOverlayRendered, and a chosen
 * bookmark's URL is loaded in that window.
 */
package nextapp.atlas.ui;

import android.content.Context;
import android.view.View;

import nextapp.atlas.Bookmarks;
import nextapp.atlas.R;
import nextapp.atlas.bookmark.Bookmark;

public class BookmarkOverlayFactory implements WindowView.OverlayFactory {

    @Override
    public String getBaseUrl() {
        return "atlas:bookmarks";
    }

    @Override
    public View newInstance(Context context, final WindowView windowView) {
        BookmarkView bookmarkView = new BookmarkView(context);
        bookmarkView.setOnActionListener(new BookmarkView.OnActionListener() {
            @Override
            public void onLoaded() {
                windowView.onOverlayRendered();
            }

            @Override
            public void onOpen(Bookmark bookmark) {
                // Bookmarks without a URL are ignored rather than loaded.
                if (bookmark.getUrl() != null) {
                    windowView.loadUrl(bookmark.getUrl());
                }
            }
        });
        // Set after the listener, so the load that setProvider starts has a receiver for onLoaded.
        bookmarkView.setProvider(Bookmarks.getProvider(context));
        return bookmarkView;
    }

    @Override
    public String getTitle(Context context, String url) {
        return context.getString(R.string.title_bookmarks);
    }
}
