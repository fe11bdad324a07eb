package app.util;

import android.os.Looper;

/**
 * Argument and thread checks that throw at once with the given message.
 */
public final class Preconditions {

    /**
     * @return reference, when it is not null
     * @throws NullPointerException with the message when reference is null
     */
    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    /**
     * @throws IllegalStateException with the message when not called on the main thread
     */
    public static void checkMainThread(String message) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException(message);
        }
    }
}
