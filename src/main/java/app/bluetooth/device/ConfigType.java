/*
 * Lists the configuration types, each with a numeric value.
 */
package app.bluetooth.device;

public enum ConfigType {
    /**
     * Values step by 256, from 0 here up to 2304 (9 × 256) for ConfigTypeGateway.
     */
    ConfigTypeUnit(0),
    ConfigTypeScene(256),
    ConfigTypeTimer(512),
    ConfigTypePassiveUnit(768),
    ConfigTypeAnimation(1024),
    ConfigTypeGeneral(1280),
    ConfigTypeDaylight(1536),
    ConfigTypeConditional(1792),
    ConfigTypeCircadian(2048),
    ConfigTypeGateway(2304);

    public final int value;

    ConfigType(int value) {
        this.value = value;
    }


    /**
     * ALL holds one copy of values(), which otherwise returns a new array on each call.
     */
    public static final ConfigType[] ALL = values();
}
