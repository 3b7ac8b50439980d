/*
 * Hands a web download to the system DownloadManager, saving it in the public Downloads directory
 * under a file name guessed from the URL, content disposition and MIME type. When the request has
 * no MIME type, download() starts a FetchUrlMimeType lookup and returns at once. The lookup's
 * listener posts back to the thread download() was called on, then either calls download() again
 * with the fetched values or shows the generic error toast if no type came back. A URL that fails
 * to parse or to build a request also ends in that toast. Otherwise the request is enqueued on a
 * separate thread and a "started" toast is shown.
 */
package nextapp.atlas.ui;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ParseException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import nextapp.atlas.R;
import nextapp.atlas.support.FetchUrlMimeType;

public class DownloadHandler {
    /**
     * Holds the four values a web view reports for a download. The fields are read directly by the
     * enclosing class, and a null mimeType makes download() look the type up first.
     */
    public static class Request {
        private final String contentDisposition;
        private final String mimeType;
        private final String url;
        private final String userAgent;

        public Request(String url, String userAgent, String contentDisposition, String mimeType) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimeType = mimeType;
        }
    }

    private static void processErrorGeneric(Context context, String url) {
        Toast.makeText(context, context.getString(R.string.download_error_generic_format, url), Toast.LENGTH_SHORT).show();
    }

    public static void download(final Context context, final Request request) {
        // The no-argument Handler binds to the calling thread's Looper, so download() must run on
        // a thread that has one, such as the UI thread. The lookup callback uses it to get back
        // there.
        final Handler uiHandler = new Handler();
        // The cookies are read once and used twice: for the MIME lookup and as the download's
        // cookie header.
        String cookies = CookieManager.getInstance().getCookie(request.url);
        if (request.mimeType == null) {
            // Mime type unknown: fetch it first, then restart the download with it.
            new FetchUrlMimeType(request.url, cookies, request.userAgent, new FetchUrlMimeType.OnMimeTypeAvailableListener() {
                public void onMimeTypeAvailable(final String contentDisposition, final String mimeType) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            if (mimeType == null) {
                                DownloadHandler.processErrorGeneric(context, request.url);
                            } else {
                                // The recursion stops here, because the new Request has a non-null
                                // mimeType and so skips the lookup branch.
                                DownloadHandler.download(context, new Request(request.url, request.userAgent, contentDisposition, mimeType));
                            }
                        }
                    });
                }
            }).start();
            return;
        }
        // A file name from the content disposition takes precedence, when present, over one taken
        // from the URL path.
        String filename = URLUtil.guessFileName(request.url, request.contentDisposition, request.mimeType);
        Uri uri;
        try {
            uri = Uri.parse(request.url);
        } catch (ParseException e) {
            processErrorGeneric(context, request.url);
            return;
        }
        final DownloadManager.Request downloadRequest;
        try {
            // DownloadManager.Request throws IllegalArgumentException for URIs that are not http
            // or https, such as data: links, so these end in the error toast.
            downloadRequest = new DownloadManager.Request(uri);
        } catch (IllegalArgumentException e) {
            processErrorGeneric(context, request.url);
            return;
        }
        downloadRequest.setMimeType(request.mimeType);
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        downloadRequest.allowScanningByMediaScanner();
        // The host appears as the description line of the download notification.
        downloadRequest.setDescription(uri.getHost());
        // Forwards the WebView's cookies for this URL and its user agent, so the download carries
        // the same session as the page.
        downloadRequest.addRequestHeader("cookie", cookies);
        downloadRequest.addRequestHeader("User-Agent", request.userAgent);
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        final DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The enqueue runs off the calling thread, so the "started" toast below can appear before
        // the request is actually queued.
        new Thread("Web Browser Download") {
            public void run() {
                manager.enqueue(downloadRequest);
            }
        }.start();
        Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show();
    }
}
