package app.control;

/**
 * Load state of a fixture definition: not loaded yet, loaded, or unknown to the cloud.
 */
public enum FixtureStatus {
    FixtureStatusLoading,
    FixtureStatusLoaded,
    FixtureStatusNotFound
}
