package app.pages;

import android.widget.Toast;

import veldenia.ambi.ui.Casa;

public final class ToastRunnable implements Runnable {

    public final NetworkHistoryPage owner;
    public final CharSequence text;

    public ToastRunnable(NetworkHistoryPage page, CharSequence text) {
        owner = page;
        this.text = text;
    }

    @Override
    public final void run() {
        // The field is read through the b.l.b.l type so that Z0() can be called.
        b.l.b.l owner = this.owner;
        CharSequence text = this.text;
        // The toast is shown only when Z0() is true, using the app-wide Casa context.
        if (owner.Z0()) {
            Toast.makeText(Casa.instance, text, Toast.LENGTH_SHORT).show();
        }
    }
}
