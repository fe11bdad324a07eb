/*
 * Opens the application's store listing with a VIEW intent, started from the page's activity, when
 * the dialog button is clicked.
 */
package app.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import veldenia.ambi.pages.UI;

/**
 * Opens the Google Play Store page for the application when clicked.
 */
public final class StoreLinkClickListener implements DialogInterface.OnClickListener {
    public final UI page;

    public StoreLinkClickListener(UI ui) {
        this.page = ui;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        UI page = this.page;
        try {
            Intent intent = new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=veldenia.ambi"));
            page.activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(page.activity, "Unable to Connect Try Again...", 1).show();
        }
    }
}
