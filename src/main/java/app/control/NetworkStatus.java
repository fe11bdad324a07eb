package app.control;

/**
 * Load state of a network. The ordinal is stored as "status" in the private network state.
 */
public enum NetworkStatus {
    NetworkStatusLoading,
    NetworkStatusLoaded,
    NetworkStatusNotFound,
    NetworkStatusLoginFailed;

    public static final NetworkStatus[] VALUES = values();
}
