package nextapp.atlas;

import android.content.Context;

import nextapp.atlas.bookmark.BookmarkProvider;
import nextapp.atlas.bookmark.LocalBookmarkProvider;

/**
 * Access point to the {@link BookmarkProvider} used for the application.
 */
public class Bookmarks {
    /**
     * Created lazily on first use and kept for the life of the process.
     */
    private static BookmarkProvider bookmarkProvider;

    /**
     * The current {@link BookmarkProvider} used within the application.
     *
     * @param context the hosting context.
     * @return a non-null {@link BookmarkProvider}.
     */
    public static BookmarkProvider getProvider(final Context context) {
        if (bookmarkProvider == null) {
            createBookmarkProvider(context);
        }

        return bookmarkProvider;
    }

    /**
     * The second null check inside the lock stops two callers that both saw null from each
     * creating a provider.
     */
    private static synchronized void createBookmarkProvider(final Context context) {
        if (bookmarkProvider == null) {
            bookmarkProvider = new LocalBookmarkProvider(context);
        }
    }
}
