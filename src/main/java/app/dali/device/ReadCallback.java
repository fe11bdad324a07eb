package app.dali.device;

/**
 * Single-method interface, so it can be given as a lambda.
 */
public interface ReadCallback {
    /** The completion function */
	void onReadComplete(boolean successful, Object parameters);
}
