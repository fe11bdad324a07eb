/*
 * Runs one step of a MemoryReadController session, chosen from the mapped ordinal of its state.
 * The steps are: select the first address, query an address's status, read the next queued memory
 * bank, probe the driver type, or report completion or an offline unit. Each I/O step submits a
 * sequential request on the session's bus and keeps it in currentRequest. The attached listeners
 * carry the session on when the replies arrive. Ordinals without a case do nothing.
 */
package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;
import app.util.mapper.ParameterKindMapper;

import java.util.Locale;

/**
 * Processes the memory bank reader state machine.
 */
public final class SessionTask implements Runnable {
    public final MemoryReadController session;

    public SessionTask(MemoryReadController session) {
        this.session = session;
    }

    @Override
    public final void run() {
        MemoryReadController session = this.session;

        // The switch uses the mapped ordinal, not the raw state value.
        int op = ParameterKindMapper.ordinal(session.state);
        switch (op) {
        case 1:
            session.selectAddress(session.firstAddress);
            // Reset to -1, so the count logged at completion (lastProcessed + 1) starts from zero.
            session.lastProcessed = -1;
            session.setState(3);
            break;

        case 2: {
            Log2.debug(session + " process: read status of A" + session.currentAddress);
            (session.currentRequest = session.bus.submitRequest(true, new StatusCallback(session))).label =
                    "Read Status A" + session.currentAddress + " on " + session.bus;
            // Only the first address gets an extra raw frame and an InitialStatusCallback ahead of
            // the status query.
            if (session.currentAddress == session.firstAddress) {
                session.currentRequest.sendRaw(new byte[]{-3, -1}, 2);
                session.currentRequest.addListener(new InitialStatusCallback(session));
            }
            session.currentRequest.queryStatus(session.currentAddress);
            break;
        }

        case 3: {
            if (session.currentDevice == null) {
                Log2.debug(session + ": process: Op_ReadMB: unexpected: m_device null");
            }
            // Banks are taken from the front of the list; an empty list finishes the current
            // device instead of reading.
            if (session.bankList.isEmpty()) {
                session.completeDevice();
                break;
            }
            int bank = session.bankList.remove(0).intValue();
            DaliDevice device = session.currentDevice;
            Loader request = null;
            if (device != null) {
                int deviceAddress = device.address;
                int address = session.currentAddress;
                // A bank is read only while the device still sits at the current address; a null
                // device or a mismatch falls through to the error log and aborts the session.
                if (deviceAddress == address) {
                    DeviceListener listener = session.callback;
                    MemoryBankReadCallback handler = new MemoryBankReadCallback(session, bank, address, device, listener);
                    // A device without status counts as offline and gets an immediate failed
                    // result, so no bus I/O is queued.
                    if (device.status == null) {
                        Log2.debug(String.format(Locale.US, "Read MB %d @ A%d -- skipped (OFFLINE)",
                                Integer.valueOf(bank), Integer.valueOf(session.currentDevice.address)));
                        handler.onData(false, null);
                        break;
                    }
                    if (session.useCache) {
                        byte[] cached = device.getMemoryBank(bank);
                        // Cached banks longer than 3 bytes are delivered as if read; shorter ones
                        // are read again.
                        if (cached != null && cached.length > 3) {
                            Log2.debug(String.format(Locale.US, "Read MB %d @ A%d -- use CACHED data",
                                    Integer.valueOf(bank), Integer.valueOf(session.currentDevice.address)));
                            handler.onData(true, cached);
                            break;
                        }
                    }
                    Locale locale = Locale.US;
                    Log2.debug(String.format(locale, "Read MB %d @ A%d", Integer.valueOf(bank),
                            Integer.valueOf(session.currentDevice.address)));
                    session.selectAddress(session.currentAddress);
                    // Clears the previous bank's data before the new read.
                    session.deviceMBData = null;
                    DaliBus bus = session.bus;
                    int readAddress = session.currentAddress;
                    MembankReadCallback fallback = new MembankReadCallback(session, bank, address);
                    BankReadListener readListener = new BankReadListener(session, bank, address, handler);
                    if (bus != null) {
                        request = bus.submitRequest(true, readListener);
                        request.label = String.format(locale, "Read @%d A%d MB%d", Integer.valueOf(bus.host.unit.deviceId),
                                Integer.valueOf(readAddress), Integer.valueOf(bank));
                        // Only 3 bytes from offset 0 are read at first; MembankSizeHandler
                        // receives that layout and the fallback callback. Without a bus, no
                        // request is made and currentRequest becomes null.
                        Loader.MemoryLayout read = request.readMemory(readAddress, bank, 0, 3);
                        request.addListener(new MembankSizeHandler(bank, read, readAddress, fallback));
                    }
                    session.currentRequest = request;
                    break;
                }
            }
            Log2.error(session + " process read mb: addr mismatch", null);
            session.abort();
            break;
        }

        case 4: {
            Log2.debug("Detect type of driver at A" + session.currentAddress + "...");
            session.currentRequest = session.bus.submitRequest(true, new MembankHeadsHandler(session));
            DeviceListener listener = session.callback;
            StringBuilder builder = new StringBuilder();
            DaliDevice device = session.currentDevice;
            // Six device-type queries go out on one request, each followed by its own
            // DeviceTypeCheckHandler; all six share one StringBuilder, and Type50Handler is
            // attached after them.
            int[] types = {1, 6, 8, 50, 51, 52};
            for (int i = 0; i < 6; i++) {
                int type = types[i];
                session.currentRequest.send(new byte[]{-63, (byte) type, Loader.addressCode(session.currentAddress), -1}, 1, 1);
                session.currentRequest.addListener(new DeviceTypeCheckHandler(type, builder, device, listener));
            }
            session.currentRequest.addListener(new Type50Handler(device));
            long gtin = session.currentDevice.getGtin();
            // A GTIN of 8718696123456 gives prefix 8718696 and queues a 1-byte read of bank 50 at
            // offset 8. The last two checks use gtin / 100000 instead. Any other GTIN gets default
            // type SR and no read.
            long prefix = gtin / 1000000L;
            long shortPrefix;
            boolean readBank50;
            // drivers recognised by their GTIN prefix get memory bank 50 read
            if (prefix != 8718696L && prefix != 8718699L && prefix != 8718291L && prefix != 781087L
                    && (shortPrefix = gtin / 100000L) != 6922341L && shortPrefix != 6947939L) {
                readBank50 = false;
            } else {
                readBank50 = true;
            }
            if (readBank50) {
                session.currentRequest.readMemory(session.currentAddress, 50, 8, 1);
            } else {
                session.currentDevice.setDefaultType("SR");
            }
            // The final listener is told whether the bank 50 read was queued.
            session.currentRequest.addListener(new PhilipsDetectionHandler(session, readBank50, device, listener));
            break;
        }

        case 5: {
            // onSessionDone is reached only through a non-null callback, right after onDeviceDone.
            Log2.debug("Done DALI I/O: processed " + (session.lastProcessed + 1) + " DALI addresses");
            DeviceListener listener = session.callback;
            if (listener != null) {
                listener.onDeviceDone(session.currentDevice);
                DeviceListener sessionListener = session.callback;
                if (sessionListener != null) {
                    sessionListener.onSessionDone(session);
                }
            }
            break;
        }

        case 6: {
            Log2.debug("DALI Request expired? unit offline? not a DALI unit?");
            DeviceListener listener = session.callback;
            if (listener != null) {
                // The offline report also sends onDeviceDone first, and both need a non-null
                // callback.
                listener.onDeviceDone(session.currentDevice);
                DeviceListener offlineListener = session.callback;
                if (offlineListener != null) {
                    offlineListener.onDeviceOffline(session.currentDevice);
                }
            }
            break;
        }

        default:
            break;
        }
    }
}
