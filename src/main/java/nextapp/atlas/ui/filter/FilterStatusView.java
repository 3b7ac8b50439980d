/*
 * Shows filter sources as a bulleted list in a bordered frame. setFilters rebuilds the list on
 * each call. The constructor calls it with null, so the view starts with the no-sources bullet.
 */
package nextapp.atlas.ui.filter;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.Collection;

import nextapp.atlas.R;
import nextapp.atlas.filter.content.DefaultFilter;
import nextapp.atlas.ui.widget.BulletList;
import nextapp.atlas.ui.widget.RoundRectBorderDrawable;

public class FilterStatusView extends FrameLayout {
    private final BulletList bulletList;

    public FilterStatusView(Context context) {
        super(context);

        bulletList = new BulletList(context);
        bulletList.setBackgroundDrawable(new RoundRectBorderDrawable(context, getResources().getColor(R.color.md_teal_400)));
        addView(bulletList);

        setFilters(null);
    }

    /**
     * Clearing first makes each call replace the list rather than append to it. Null or empty
     * input shows one placeholder bullet. A source that DefaultFilter recognises shows its title,
     * and any other source shows the raw string. Duplicates give duplicate bullets.
     */
    public void setFilters(Collection<String> sources) {
        Context context = getContext();
        bulletList.removeAllViews();

        if (sources == null || sources.size() == 0) {
            bulletList.addBullet(R.string.filter_status_view_no_sources);
        } else {
            for (String source : sources) {
                DefaultFilter defaultFilter = DefaultFilter.forUrl(context, source);
                if (defaultFilter == null) {
                    bulletList.addBullet(source);
                } else {
                    bulletList.addBullet(defaultFilter.titleId);
                }
            }
        }
    }
}
