/*
 * Builds a new BookmarkCollection from an HTML bookmark file parsed with jsoup. The element tree
 * is walked depth first. An h3 element's text is held as the pending folder name, and the next dl
 * element becomes a folder with that name, with its contents read into it. Each a element becomes
 * a bookmark under the current folder, and other elements are descended into without creating
 * anything.
 */
package nextapp.atlas.bookmark;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BookmarkImport {

    /**
     * Returns null when the file cannot be read or parsed, and the filled collection otherwise.
     */
    public static BookmarkCollection doImport(Context context, File file) {
        BookmarkCollection bc = null;
        Document document = null;
        try {
            document = Jsoup.parse(file, "UTF-8");

            BookmarkImport bi = new BookmarkImport(context, document);
            bi.process();
            bc = bi.bc;
        } catch (IOException e) {
            Log.d("nextapp.atlas", "Parse error.", e);
        }

        return bc;
    }

    private final BookmarkCollection bc;
    private final Document document;

    private final Locale locale;

    /**
     * Shared across the recursion, so an h3 name waits for the next dl reached in document order,
     * even at another nesting level.
     */
    private String nextFolderName;

    private BookmarkImport(Context context, Document document) {
        // Node names are lower-cased with the locale taken from the resources' configuration.
        this.locale = context.getResources().getConfiguration().locale;

        this.bc = new BookmarkCollection();
        this.document = document;
    }

    private void process() {
        Elements children = document.children();
        for (Element child : children) {
            process(null, child);
        }
    }

    private void process(Bookmark parentFolder, Element element) {
        Elements children = element.children();
        for (Element child : children) {
            String nodeName = child.nodeName().toLowerCase(locale);
            if ("h3".equals(nodeName)) {
                nextFolderName = child.text();
            } else if ("dl".equals(nodeName)) {
                // A dl without a pending name adds no folder; its contents go into the current
                // folder.
                if (nextFolderName != null) {
                    Bookmark b = new Bookmark(true, null, nextFolderName);
                    nextFolderName = null;
                    // The folder is added before recursing so it has an id for its children to use
                    // as their parent.
                    bc.add(parentFolder == null ? Bookmark.ROOT_ID : parentFolder.getId(), b);
                    process(b, child);
                } else {
                    process(parentFolder, child);
                }
            } else if ("a".equals(nodeName)) {
                String href = child.attr("href");
                String title = child.text();
                Bookmark b = new Bookmark(false, href, title);
                bc.add(parentFolder == null ? Bookmark.ROOT_ID : parentFolder.getId(), b);

            } else {
                process(parentFolder, child);
            }
        }
    }
}
