/*
 * Holds one bookmark or folder entry: a folder flag, title, URL, creation time and an id that
 * stays NEW_ID until a BookmarkCollection assigns one. Equality covers the folder flag, id, URL
 * and title. Ordering puts folders first and then sorts by title and URL, so a sorted list shows
 * folders above plain bookmarks.
 */
package nextapp.atlas.bookmark;

import nextapp.maui.Util;

public class Bookmark implements Comparable<Bookmark> {

    /**
     * Both sentinels sit at the bottom of the long range, far from the ids a collection hands out
     * counting up from zero, so they never clash with a real entry.
     */
    public static final long NEW_ID = Long.MIN_VALUE;
    public static final long ROOT_ID = Long.MIN_VALUE + 1;

    private long dateCreated;
    private boolean folder;
    private long id = NEW_ID;
    private String title;
    private String url;

    public Bookmark() {
    }

    public Bookmark(boolean folder, String url, String title) {
        this.folder = folder;
        this.url = url;
        this.title = title;
    }

    /**
     * The id is not copied, so the copy stays at NEW_ID and can be passed to add() as a fresh
     * entry.
     */
    public Bookmark(Bookmark copy) {
        this.dateCreated = copy.dateCreated;
        this.folder = copy.folder;
        this.title = copy.title;
        this.url = copy.url;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Bookmark)) {
            return false;
        }

        Bookmark other = (Bookmark) object;
        if (folder != other.folder) {
            return false;
        }

        if (id != other.id) {
            return false;
        }

        return Util.equal(url, other.url) && Util.equal(title, other.title);
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        // Mixes only the id and URL; objects that are equal also match on these, so their hash
        // codes agree.
        int result = Long.valueOf(id).hashCode();
        result ^= url == null ? 0 : url.hashCode();

        return result;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Orders folders before bookmarks, then by title, then by URL, treating null as empty; for
     * example, folder "Z" sorts before bookmark "A". Remaining ties fall back to hash codes and
     * then to identity hash codes, so only equal objects compare as 0.
     */
    @Override
    public int compareTo(Bookmark other) {
        int result = 0;

        if (folder != other.folder) {
            result = folder ? -1 : 1;
        } else {
            String a = title == null ? "" : title;
            String b = other.title == null ? "" : other.title;
            result = a.compareTo(b);
            if (result == 0) {
                a = url == null ? "" : url;
                b = other.url == null ? "" : other.url;
                result = a.compareTo(b);
                if (result == 0) {
                    result = hashCode() - other.hashCode();
                    if (result == 0) {
                        if (equals(other)) {
                            result = 0;
                        } else {
                            result = System.identityHashCode(this) - System.identityHashCode(other);
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return folder ? "FOLDER:" + title : "BOOKMARK:" + title + ":" + url;
    }
}
