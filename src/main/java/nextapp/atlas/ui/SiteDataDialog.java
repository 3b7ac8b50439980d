/*
 * Shows one site's settings in a dialog titled with the host, stacking the basic and advanced
 * panels in a padded scroll view. Both panels work on the same new SiteData built from the
 * argument, so edits from either land in one object. OK hands that object to the OnSaveListener;
 * Cancel only dismisses.
 */
package nextapp.atlas.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import nextapp.atlas.data.site.SiteData;
import nextapp.maui.ui.LayoutUtil;

public class SiteDataDialog extends AlertDialog {
    private final SiteControlsBasic siteControlsBasic;
    private final SiteControlsAdvanced siteControlsAdvanced;
    private final int sp10;
    private final SiteData siteData;
    private OnSaveListener onSaveListener;

    public SiteDataDialog(Context context, String host, SiteData siteData) {
        super(context);
        this.sp10 = LayoutUtil.spToPx(context, 10);
        // The panels edit this new object, not the caller's argument.
        this.siteData = new SiteData(siteData);

        setTitle(host);

        ScrollView scrollView = new ScrollView(context);
        setView(scrollView);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(sp10, sp10, sp10, sp10);
        scrollView.addView(layout);

        siteControlsBasic = new SiteControlsBasic(context, true);
        siteControlsBasic.setSiteData(this.siteData);
        layout.addView(siteControlsBasic);

        siteControlsAdvanced = new SiteControlsAdvanced(context, true);
        siteControlsAdvanced.setSiteData(this.siteData);
        layout.addView(siteControlsAdvanced);

        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, OK just closes and the edits are dropped.
                if (onSaveListener != null) {
                    onSaveListener.onSave(SiteDataDialog.this.siteData);
                }
            }
        });

        // The cast selects the OnClickListener overload of setButton; with a null listener the
        // button only dismisses.
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public void setOnSaveListener(OnSaveListener onSaveListener) {
        this.onSaveListener = onSaveListener;
    }

    public interface OnSaveListener {
        void onSave(SiteData siteData);
    }
}
