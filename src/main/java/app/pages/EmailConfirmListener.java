package app.pages;

import android.content.DialogInterface;

/**
 * "Send" on FeedbackFragment's "no e-mail" warning: the feedback is sent without an e-mail
 * address, with the same options the user chose.
 */
public final class EmailConfirmListener implements DialogInterface.OnClickListener {
    public final FeedbackFragment page;
    public final boolean addGalvanicPort;
    public final String email;
    public final String message;

    public EmailConfirmListener(FeedbackFragment page, boolean addGalvanicPort, String email, String message) {
        this.page = page;
        this.addGalvanicPort = addGalvanicPort;
        this.email = email;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FeedbackFragment page = this.page;
        boolean details = page.detailToggle != null && page.detailToggle.isChecked();
        page.sendFeedback(addGalvanicPort, details, email, message);
    }
}
