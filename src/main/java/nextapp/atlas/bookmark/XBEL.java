/*
 * Converts between a BookmarkCollection and XBEL XML through DOM helpers. Reading walks the
 * document element and its nested folder and bookmark elements, adding each to the collection
 * under its enclosing folder. Writing builds a new xbel document by walking the collection's child
 * lists from the root. Titles are kept in a title child element and URLs in the href attribute.
 */
package nextapp.atlas.bookmark;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import nextapp.maui.xml.DomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XBEL {

    private final BookmarkCollection bc;

    public XBEL(BookmarkCollection bc) {
        this.bc = bc;
    }

    /**
     * Uses only element children named folder or bookmark; text nodes and other elements,
     * including title, are passed over and not descended into.
     */
    private void processFolder(Bookmark parentBookmark, Element parentElement) {
        long parentBookmarkId = parentBookmark == null ? Bookmark.ROOT_ID : parentBookmark.getId();

        NodeList childNodes = parentElement.getChildNodes();
        int length = childNodes.getLength();
        for (int j = 0; j < length; ++j) {
            Node childNode = childNodes.item(j);
            if (!(childNode instanceof Element)) {
                continue;
            }
            Element element = (Element) childNode;
            if ("folder".equals(element.getNodeName())) {
                String title = DomUtil.getPropertyElementValue(element, "title");
                Bookmark bookmark = new Bookmark(true, null, title);
                // The folder is added first so it has an id before its own children are added
                // under it.
                bc.add(parentBookmarkId, bookmark);
                processFolder(bookmark, element);
            } else if ("bookmark".equals(element.getNodeName())) {
                String title = DomUtil.getPropertyElementValue(element, "title");
                String url = element.getAttribute("href");
                Bookmark bookmark = new Bookmark(false, url, title);
                bc.add(parentBookmarkId, bookmark);
            }
        }
    }

    /**
     * Appends entries to whatever the collection already holds, and rethrows an XML parse error as
     * an IOException that wraps the cause.
     */
    public void readBookmarks(InputStream in) throws IOException {
        Document document;
        try {
            document = DomUtil.load(in);
        } catch (SAXException e) {
            throw new IOException(e);
        }

        processFolder(null, document.getDocumentElement());
    }

    public void writeBookmarks(OutputStream out) throws IOException {
        Document dom = DomUtil.createDocument("xbel", null, null, null);
        writeBookmarks(dom, null, dom.getDocumentElement());

        // Closing the PrintWriter also closes the given stream, so callers must not write to it
        // afterwards.
        PrintWriter pw = new PrintWriter(out);
        try {
            DomUtil.save(dom, pw);
        } catch (SAXException e) {
            throw new IOException(e);
        }

        pw.flush();
        pw.close();
    }

    private void writeBookmarks(Document dom, Bookmark parentBookmark, Element parentElement) {
        long parentBookmarkId = parentBookmark == null ? Bookmark.ROOT_ID : parentBookmark.getId();

        // Follows list() order, so the folder order and any reorder() results are kept in the
        // file.
        List<Bookmark> childBookmarks = bc.list(parentBookmarkId);
        for (Bookmark bookmark : childBookmarks) {
            if (bookmark.isFolder()) {
                Element folderElement = dom.createElement("folder");
                DomUtil.setPropertyElementValue(folderElement, "title", bookmark.getTitle());
                parentElement.appendChild(folderElement);
                writeBookmarks(dom, bookmark, folderElement);
            } else {
                Element bookmarkElement = dom.createElement("bookmark");
                bookmarkElement.setAttribute("href", bookmark.getUrl());
                DomUtil.setPropertyElementValue(bookmarkElement, "title", bookmark.getTitle());
                parentElement.appendChild(bookmarkElement);
            }
        }
    }
}
