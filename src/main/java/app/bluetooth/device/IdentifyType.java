package app.bluetooth.device;

/**
 * Which input of a unit was used when it made itself known to the app. The lamp page opens the
 * page of that input (LampPage.handleInputType), going by the ordinal, so the order is fixed.
 */
public enum IdentifyType {
    /** The smart switch. */
    IdentifyTypeSmartSwitch,
    /** Push buttons 1 to 4. */
    IdentifyTypePushButton1,
    IdentifyTypePushButton2,
    IdentifyTypePushButton3,
    IdentifyTypePushButton4,
    /** The rotary switch. */
    IdentifyTypeRotarySwitch,
    /** Scene buttons 1 to 4. */
    IdentifyTypeSceneButton1,
    IdentifyTypeSceneButton2,
    IdentifyTypeSceneButton3,
    IdentifyTypeSceneButton4
}
