/*
 * Round-trips a network through disk. The first Launcher creates and registers the network, adds a
 * unit from an address string, a scene and an event, and saves. After its activity is destroyed, a
 * second Launcher finds the network by name and must return the same uuid, unit count, unit
 * lookup, scene name and event.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veldenia.ambi.ui.Launcher;

/** A network with a unit, a scene and an event is saved to its place folder and read back by the next start. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStoreTest {

    @Test
    public void networkIsSavedAndLoadedBack() throws Exception {
        Launcher first = new Launcher();
        Network2 network = first.casa.domain.createNetwork();
        network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
        network.name = "Office";
        first.casa.domain.addNetwork(network);
        network.addUnitFromAddress("LampID12345678OOBk1", 0, null, false);
        Scene scene = new Scene(network, null);
        scene.name = "Evening";
        network.addScene(scene, 0, false);
        Event event = new Event(network);
        network.addEvent(event, false);
        network.saveToDisk();
        assertEquals(1, network.units.size());
        // Tearing the first activity down before the next start means the second Launcher can see
        // the network only through what saveToDisk wrote.
        first.controller.pause().stop().destroy();

        Launcher next = new Launcher();
        Network2 loaded = next.casa.domain.findNetworkByName("Office", false);
        assertNotNull(loaded);
        assertEquals(network.uuid, loaded.uuid);
        assertEquals(1, loaded.units.size());
        Unit unit = loaded.units.get(0);
        // findUnitById must return the very unit held in loaded.units.
        assertEquals(unit, loaded.findUnitById(unit.deviceId));
        assertEquals("Evening", loaded.findSceneById(scene.sceneId).name);
        assertNotNull(loaded.findEventById(event.id));
    }
}
