package app.pages;

import android.widget.Toast;

import androidx.fragment.app.Fragment;

import veldenia.ambi.ui.Casa;

public final class ToastRunnable implements Runnable {

    public final Fragment owner;
    public final CharSequence text;

    public ToastRunnable(Fragment page, CharSequence text) {
        owner = page;
        this.text = text;
    }

    @Override
    public final void run() {
        // The field is read through the Fragment type so that isAdded() can be called.
        Fragment owner = this.owner;
        CharSequence text = this.text;
        // The toast is shown only when isAdded() is true, using the app-wide Casa context.
        if (owner.isAdded()) {
            Toast.makeText(Casa.instance, text, Toast.LENGTH_SHORT).show();
        }
    }
}
