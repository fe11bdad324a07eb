package app.pages;

import app.cloud.request.ResultCallback;
import app.cloud.request.ResultCode;

import veldenia.sylvania.R;

/**
 * Part of the {@link UserPage} class.
 */
public final class PasswordResetResultHandler implements ResultCallback {
    public final UserPage page;

    /**
     * The second argument is ignored. Success and failure both go through showError; anything but
     * ResultOk counts as failure.
     */
    @Override
    public final void onResult(ResultCode result, Object nothing) {
        page.showError(result == ResultCode.ResultOk ? R.string.user_password_reset_sent : R.string.user_password_reset_failed);
    }


    /**
     * Constructor just takes the page reference.
     * @param page Page reference.
     */
    public PasswordResetResultHandler(UserPage page) {
        this.page = page;
    }
}
