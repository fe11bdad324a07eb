package app.pages;

import android.os.Handler;
import android.os.Looper;

import veldenia.ambi.pages.DimmerView;

public final class DimmerLooperRunnable implements Runnable {
    public final DimmerView owner;

    public DimmerLooperRunnable(DimmerView view) {
        this.owner = view;
    }

    @Override
    public final void run() {
        DimmerView owner = this.owner;
        // Give this thread a looper so the view can post work to it
        Looper.prepare();
        // Created after prepare so it binds to this thread's looper. loop() blocks until that
        // looper quits.
        owner.handler = new Handler();
        Looper.loop();
    }
}
