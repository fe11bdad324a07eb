/*
 * Listeners cover cells, fixture info, albums, units, regions, scenes, networks, radio devices and
 * domains, and one refresh. Each event hands over the affected object itself, not a copy of what
 * changed. A listener therefore reads the current state from that object when the event arrives.
 * Units, scenes and networks have extra events beyond added, changed and removed: reachability,
 * activation, sync, open/close and connection. A listener that needs one of those must override it
 * as well.
 */
package app.control;

import app.core.bluetooth.Device;

import veldenia.ambi.model.Domain;

/**
 * Listener of the model events that AppHandlers.dispatch delivers on the main thread, one method
 * per event kind. Register through EventDispatcher.register; every method does nothing unless
 * overridden, so a listener overrides only the events it shows.
 */
public interface NavigationListener {
    /**
     * Cells, albums, regions, units, scenes and networks each have added, changed and removed
     * events. A listener that mirrors one of these collections needs all three, since a default
     * method silently drops the one it skips.
     */
    default void onCellAdded(Cell cell) {
    }

    default void onCellChanged(Cell cell) {
    }

    default void onCellRemoved(Cell cell) {
    }

    default void onFixtureInfoChanged(FixtureInfo fixtureInfo) {
    }

    default void onAlbumAdded(Album album) {
    }

    default void onAlbumChanged(Album album) {
    }

    default void onAlbumRemoved(Album album) {
    }

    default void onUnitAdded(Unit unit) {
    }

    default void onUnitChanged(Unit unit) {
    }

    default void onUnitRemoved(Unit unit) {
    }

    /**
     * Reachability comes as its own pair of events beside onUnitChanged. Nothing in this interface
     * links the two.
     */
    default void onUnitOnline(Unit unit) {
    }

    default void onUnitOffline(Unit unit) {
    }

    default void onUnitStateChanged(Unit unit) {
    }

    default void onGroupUnitChanged(Unit unit) {
    }

    default void onStatusChanged(ParameterValue listener) {
    }

    default void onBrightnessChanged(ControlScene listener) {
    }

    default void onRegionAdded(Region region) {
    }

    default void onRegionChanged(Region region) {
    }

    default void onRegionRemoved(Region region) {
    }

    default void onSceneAdded(Scene scene) {
    }

    default void onSceneChanged(Scene scene) {
    }

    default void onSceneActivated(Scene scene) {
    }

    default void onSceneRemoved(Scene scene) {
    }

    default void onSceneStateChanged(Scene scene) {
    }

    default void onNetworkAdded(Network2 network) {
    }

    default void onNetworkChanged(Network2 network) {
    }

    default void onNetworkRemoved(Network2 network) {
    }

    default void onNetworkUpdated(Network2 network) {
    }

    default void onNetworkSynced(Network2 network) {
    }

    default void onNetworkOpened(Network2 network) {
    }

    default void onNetworkClosed(Network2 network) {
    }

    default void onNetworkConnected(Network2 network) {
    }

    default void onNetworkDisconnected(Network2 network) {
    }

    default void onNearbyChanged(Network2 network) {
    }

    /**
     * Device events carry the Bluetooth Device from app.core.bluetooth rather than a model Unit.
     */
    default void onDeviceFound(Device device) {
    }

    default void onDeviceChanged(Device device) {
    }

    default void onDeviceConnected(Device device) {
    }

    default void onDeviceLost(Device device) {
    }

    default void onDomainChanged(Domain domain) {
    }

    default void onDomainRemoved(Domain domain) {
    }

    /**
     * This is the only event without an argument, so the listener must re-read whatever it shows.
     */
    default void onRefresh() {
    }
}
