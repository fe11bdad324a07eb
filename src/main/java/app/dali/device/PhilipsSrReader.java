/*
 * Reads SR data from a device in chained loader steps. readEnergyCounters fetches the capabilities
 * byte first and reads the counters only when the device reports them. readModelName prefers a
 * name already held, then the stored bank 0x32 copy, and only then asks the device.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.control.Unit;
import app.util.UiUtils;
import app.util.ErrorLog;

import java.nio.charset.StandardCharsets;

public final class PhilipsSrReader extends DataSink {

    public static final byte[] HEADER_BYTES = {
            0x3F, 0x77, (byte) 0xE3, 0x72, 0x3B, 0x01, (byte) 0xB9
    };

    public int capabilities;
    public String modelName;
    public int retryCount = 0;

    public PhilipsSrReader(DaliDevice d) {
        super(d);
        Unit unit = d.getUnit();
        unit.getCasa();
    }

    @Override
    public void readEnergyCounters(Runnable onReadComplete) {
        final DeviceListener savedListener = listener;
        final ReadCallback rc = new SrReadCallback(this, onReadComplete);
        final DaliDevice d = device;
        if (d == null) {
            return;
        }
        ErrorLog.appendAndLog(ErrorLog.newBuilder("Start reading Philips SR data for A"), d.address);
        listener = savedListener;
        // SrReadResultHandler hands the loader's success to SrReadCallback, which sets done and
        // runs onReadComplete.
        Loader advancedLoader = d.loader.startRead(true, new SrReadResultHandler(this, rc));

        request = advancedLoader;
        advancedLoader.label = ErrorLog.newBuilder("SR Read A").append(d.address).toString();
        // Listener order matters: CapabilitiesHandler must store the reply byte before
        // readSrEnergyCounters tests it on the same loader.
        advancedLoader.send(d.address, 0x42, 0x04, 1);
        advancedLoader.addListener(new CapabilitiesHandler(this));
        advancedLoader.addListener(this::readSrEnergyCounters);
    }

    @Override
    public void readGearDetails(Runnable onReadComplete) {
        Loader l = newLoader();
        l.label = "PhilipsSR read ID";
        readModelName(l);
        if (onReadComplete != null) {
            l.addListener(new RunnableCallback(onReadComplete));
        }
    }

    public void readModelName(Loader l) {
        DaliDevice d = device;
        int address = d.address;
        String keyString = modelName;
        if (keyString == null) {
            // The name starts at index 25 of the stored copy, the same position as 0x19 (25) in
            // the device request below; for example, a 65-byte copy gives a 40-character name.
            Object o = d.readValue(DaliDevice.headerFor(0x32));
            if (o instanceof String) {
                byte[] b = UiUtils.fromHex((CharSequence) o);
                if (b != null && b.length > 25) {
                    modelName = new String(b, 25, b.length - 25, StandardCharsets.US_ASCII);
                }
            }
            keyString = modelName;
        }
        // A known name goes straight to the device and the listener, and no request is sent.
        if (keyString != null) {
            d.setModelName(keyString);
            DeviceListener l2 = listener;
            if (l2 != null) {
                l2.onDeviceValue(d, "model", keyString);
            }
            return;
        }
        l.send(address, 0x32, 0x19, 40);
        l.addListener(new DeviceNameHandler(this));
    }

    public final void readSrEnergyCounters(Loader l) {
        DaliDevice d = device;
        // If neither of the two low capability bits is set, the listener gets n/a and no counter
        // request is sent; SrEnergyDoneHandler is queued either way.
        if ((capabilities & 3) == 0) {
            DeviceListener l2 = listener;
            if (l2 != null) {
                l2.onDeviceText(d, "SR_Energy", "n/a", "SR Energy Counters");
            }
        } else {
            l.send(d.address, 0x44, 0x04, 19);
            l.addListener(new SrEnergyReadHandler(this));
        }
        l.addListener(new SrEnergyDoneHandler(this));
    }
}
