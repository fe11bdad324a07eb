package app.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.Consumer;

import org.json.JSONObject;

import app.control.FirmwareGrade;
import app.control.FixtureInfo;
import app.control.FixtureStatus;
import app.control.Network2;
import app.control.Unit;
import standin.CloudServer;
import veldenia.ambi.ui.Launcher;
import veldenia.sylvania.R;

/** Lamp, switch, sensor and device screens from the start: a saved network with one lamp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LampScreensTest {

    /** The fixture of a paired lamp ("LampID..." gives fixture 200001): dimmer, colour temperature, xy. */
    static final String LAMP_FIXTURE = "{\"name\":\"Lamp\",\"type\":0,\"smartSwitch\":true,\"startupCapable\":true,"
            + "\"controls\":[{\"type\":\"dimmer\",\"id\":0,\"offset\":0,\"size\":1},"
            + "{\"type\":\"colortemperature\",\"id\":1,\"offset\":1,\"size\":2,\"min\":2700,\"max\":6500},"
            + "{\"type\":\"xy\",\"id\":2,\"offset\":3,\"size\":4}]}";

    /**
     * The start with a saved network holding one lamp: the first launch loads the lamp's fixture
     * from the cloud and saves the network, the second opens its main tabs.
     */
    static Launcher startWithLamp(Consumer<Network2> prepare) throws Exception {
        CloudServer cloud = new CloudServer();
        cloud.fixtures.put("200001", new JSONObject(LAMP_FIXTURE));
        Launcher first = new Launcher(cloud);
        FixtureInfo fixture = first.casa.domain.getFixtureInfo(200001);
        first.runUntil(5, () -> fixture.status == FixtureStatus.FixtureStatusLoaded);
        Network2 network = first.casa.domain.createNetwork();
        network.initializeNew(FirmwareGrade.FirmwareGradeRegular);
        network.name = "Office";
        network.addUnitFromAddress("LampID12345678OOBk1", 0, null, false);
        prepare.accept(network);
        first.casa.domain.addNetwork(network);
        network.saveToDisk();
        first.controller.pause().stop().destroy();
        Launcher app = new Launcher(cloud);
        app.runUntil(10, () -> app.casa.ui.getMainPage() != null);
        app.run(1);
        return app;
    }

    static FullScreenPage lampsTab(Launcher app) throws InterruptedException {
        MainTabsFragment tabs = app.openTab(6010);
        FullScreenPage page = (FullScreenPage) app.casa.getSupportFragmentManager().findFragmentByTag(tabs.getPageTag("UnitGridPage"));
        assertNotNull(page);
        return page;
    }

    @Test
    public void lampGridShowsTheLamp() throws Exception {
        Launcher app = startWithLamp(network -> { });
        FullScreenPage page = lampsTab(app);
        app.screenshot("lamps-1-grid");
        Unit unit = app.casa.domain.currentNetwork.units.get(0);
        assertEquals(1, page.adapter.getCount());
        UnitView cell = (UnitView) page.adapter.getItem(0);
        assertEquals(unit, cell.unit);
        assertEquals("Lamp", cell.labelText.getText().toString());
    }
}
