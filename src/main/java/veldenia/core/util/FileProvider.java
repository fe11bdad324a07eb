package veldenia.core.util;

import android.content.Context;

import java.io.File;

/**
 * Gives the folder where the app keeps its own files (the same folder as Domain.getDataDir). The
 * push service uses it without a running activity, so it needs only a context.
 */
public class FileProvider {
    public File getDirectory(Context context) {
        return context.getFilesDir();
    }
}
