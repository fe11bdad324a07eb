package app.core.bluetooth;

import android.bluetooth.BluetoothDevice;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;
import veldenia.ambi.ui.Casa;

import app.bluetooth.device.CpuType;
import app.control.FirmwareGrade;
import app.control.FixtureInfo;
import app.control.Network2;
import app.control.Unit;
import app.control.UnitAddress;

/**
 * A lamp, switch or gateway as the app knows it: what it last advertised or reported over
 * Bluetooth (address, network and unit id, firmware, flags, signal) and what that means for
 * pairing and updates. BtDevice implements it; devices sort with the preferred ones last (see
 * BtDevice.compareTo).
 */
public interface Device extends Comparable {

    String name();

    UnitAddress getAddress2();

    Network2 getNetwork();

    Unit getUnit();

    int getUnitId();

    /** The unit id is set, so the device is paired to a network. */
    boolean isAssigned();

    FixtureInfo getFixture();

    int getFirmware();

    int getVendorFirmware();

    FirmwareGrade getFirmwareGrade();

    CpuType getCpuType();

    int getProtocolVersion();

    int getThreshold();

    int getUpdateState();

    int getRssi();

    float getSignalQuality();

    boolean isStrongSignal();

    /** The platform device: set while the device is seen over Bluetooth. */
    BluetoothDevice getBluetoothDevice();

    boolean hasDevice();

    boolean hasFlag14();

    boolean hasFirmwareFlag();

    boolean isHidden();

    boolean requiresLegacyAuth();

    /** The fixture's minimum firmware threshold is above the device's: an update is required. */
    boolean isAboveThreshold();

    boolean isSupported();

    /** A newer vendor firmware is known for the fixture. */
    boolean isUpdatable();

    /**
     * How the device fits the network: 3 compatible, 2 needs the other firmware grade first, 1
     * usable with limits.
     */
    int getCompatibility(Network2 network);

    boolean canAcceptCommands();

    boolean isPairingAllowed();

    boolean isCompatible();

    boolean isAvailable();

    /** Connected over GATT right now. */
    default boolean isConnected() {
        return BluetoothConnector.isConnected(this);
    }

    /** Seen nearby and available, so a connection can be made. */
    default boolean isConnectable() {
        return hasDevice() && isAvailable();
    }

    /** The last advertisement the scanner received from the device; null when never seen. */
    default byte[] getAdvertisement() {
        Casa casa = Casa.instance;
        BluetoothConnector connector = casa != null ? casa.bluetoothConnector : null;
        return connector != null ? connector.getAdvertisement(getAddress2()) : null;
    }

    /**
     * The device's firmware is a release: known and not newer than the latest firmware the cloud
     * lists for its fixture. A newer one is a prototype.
     */
    default boolean isReleased() {
        FixtureInfo fixture = getFixture();
        return fixture != null && getFirmware() > 0 && getFirmware() <= fixture.getLatestFirmware();
    }

    /** The device is of a fixture the cloud knows and speaks a compatible protocol. */
    default boolean isTrusted() {
        return getFixture() != null && isCompatible();
    }

    /** The cloud lists a newer regular firmware for the device's fixture. */
    default boolean hasFirmwareUpdate() {
        FixtureInfo fixture = getFixture();
        return fixture != null && getFirmware() > 0 && fixture.getLatestFirmware() > getFirmware();
    }

    /** The version of the add-on module's firmware; 0 for devices without an add-on. */
    default int getAddonFirmware() {
        return 0;
    }

    /** The device carries an add-on module of a type whose image the cloud serves. */
    default boolean hasAddonUpdate() {
        FixtureInfo fixture = getFixture();
        return getAddonFirmware() > 0 && fixture != null && fixture.addonType != null;
    }

    /** Any update: regular firmware, add-on or vendor firmware. */
    default boolean hasUpdate() {
        return hasFirmwareUpdate() || hasAddonUpdate() || isUpdatable();
    }

    /**
     * A firmware image the device received and holds for activation; 0 when none. Only devices
     * with extended firmware stage images.
     */
    default int getPendingVersion() {
        return 0;
    }

    /** The unit finished its extended update and waits for the network to switch over. */
    default boolean isUpgradeReady() {
        Unit unit = getUnit();
        return unit != null && unit.hasPendingUpdate;
    }

    /** Paired and accepting commands, so its unit's settings can be changed. */
    default boolean canEdit() {
        return isAssigned() && canAcceptCommands();
    }

    /** Paired and reachable, so it can be unpaired. */
    default boolean isRemovable() {
        return isAssigned() && hasDevice();
    }
}
