/*
 * Lists the built-in filter-list sources, each holding string resource ids for its URL, display
 * name and description. getDefaultSources resolves the URLs of the sources enabled by default.
 * forUrl maps a configured URL back to its built-in entry by comparing resolved strings.
 */
package nextapp.atlas.filter.content;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

import nextapp.atlas.R;

public enum DefaultFilter {

    EASYLIST(
        R.string.content_filter_source_url_easylist,
        R.string.content_filter_source_name_easylist,
        R.string.content_filter_source_description_easylist
    ),
    EASYPRIVACY(
        R.string.content_filter_source_url_easyprivacy,
        R.string.content_filter_source_name_easyprivacy,
        R.string.content_filter_source_description_easyprivacy
    ),
    FANBOY_ANNOYANCE(
        R.string.content_filter_source_url_fanboy_annoyance,
        R.string.content_filter_source_name_fanboy_annoyance, 
        R.string.content_filter_source_description_fanboy_annoyance
    ),
    FANBOY_SOCIAL(
        R.string.content_filter_source_url_fanboy_social,
        R.string.content_filter_source_name_fanboy_social, 
        R.string.content_filter_source_description_fanboy_social
    );
    
    /**
     * Only EASYLIST and EASYPRIVACY are included; the two Fanboy entries are available but not
     * enabled by default. Each call returns a new mutable list.
     */
    public static Collection<String> getDefaultSources(Context context) {
        Collection<String> sources = new ArrayList<String>();
        sources.add(context.getString(EASYLIST.urlId));
        sources.add(context.getString(EASYPRIVACY.urlId));
        return sources;
    }
    
    /**
     * Resolves every entry's URL and compares it by exact string equality. It returns null for a
     * null URL and for any URL that matches no entry, such as a source the user added.
     */
    public static DefaultFilter forUrl(Context context, String url) {
        if (url == null) {
            return null;
        }
        
        for (DefaultFilter filter : DefaultFilter.values()) {
            String filterUrl = context.getString(filter.urlId);
            if (url.equals(filterUrl)) {
                return filter;
            }
        }
        
        return null;
    }

    /**
     * These are resource ids, not the strings themselves, and must be resolved through
     * Context.getString.
     */
    public final int urlId;
    public final int titleId;
    public final int descriptionId;

    private DefaultFilter(int urlId, int titleId, int descriptionId) {
        this.urlId = urlId;
        this.titleId = titleId;
        this.descriptionId = descriptionId;
    }
    

}
