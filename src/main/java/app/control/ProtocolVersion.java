package app.control;

/**
 * Network protocol versions from which a feature is available; version is compared with
 * Network2.protocolVersion.
 */
public enum ProtocolVersion {
    ProtocolVersion0(0),
    ProtocolVersionWithTimerMultiplier(1),
    ProtocolVersionWithAnimMultiplier(2),
    ProtocolVersionWithControlOptions(3),
    ProtocolVersionWithCircadian(4);

    public final int version;

    ProtocolVersion(int version) {
        this.version = version;
    }
}
