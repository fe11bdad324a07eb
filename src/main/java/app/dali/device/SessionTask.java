package app.dali.device;

import app.bluetooth.device.Loader;
import app.util.Log2;
import lib.common.enums.ParameterKindMapper;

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

        // Unknown ops fall to default and do nothing.
        int op = ParameterKindMapper.kindOf(session.state);
        switch (op) {
        case 1:
            session.selectAddress(session.firstAddress);
            // -1 makes the done log count zero addresses if none answer.
            session.lastProcessed = -1;
            session.setState(3);
            break;

        case 2: {
            Log2.debug(session + " process: read status of A" + session.currentAddress);
            (session.request = session.bus.submitRequest(true, new StatusCallback(session))).label =
                    "Read Status A" + session.currentAddress + " on " + session.bus;
            // Only the first address gets the extra raw command and InitialStatusCallback before
            // the status query.
            if (session.currentAddress == session.firstAddress) {
                session.request.sendRaw(new byte[]{-3, -1}, 2);
                session.request.addCallback(new InitialStatusCallback(session));
            }
            session.request.queryStatus(session.currentAddress);
            break;
        }

        case 3: {
            if (session.device == null) {
                Log2.debug(session + ": process: Op_ReadMB: unexpected: m_device null");
            }
            // No banks left completes this device.
            if (session.pendingBanks.isEmpty()) {
                session.completeDevice();
                break;
            }
            // The bank is removed before reading, so a skipped or failed read is not retried here.
            int bank = session.pendingBanks.remove(0).intValue();
            DaliDevice device = session.device;
            Loader request = null;
            if (device != null) {
                int deviceAddress = device.address;
                int address = session.currentAddress;
                // A null device or address mismatch falls through to the abort below.
                if (deviceAddress == address) {
                    DeviceListener listener = session.listener;
                    BankResultHandler handler = new BankResultHandler(session, bank, address, device, listener);
                    // A null status means offline; the handler gets a failure without I/O.
                    if (device.status == null) {
                        Log2.debug(String.format(Locale.US, "Read MB %d @ A%d -- skipped (OFFLINE)",
                                Integer.valueOf(bank), Integer.valueOf(session.device.address)));
                        handler.onResult(false, null);
                        break;
                    }
                    if (session.useCache) {
                        byte[] cached = device.getMemoryBank(bank);
                        // Cache is used only with more than 3 bytes.
                        if (cached != null && cached.length > 3) {
                            Log2.debug(String.format(Locale.US, "Read MB %d @ A%d -- use CACHED data",
                                    Integer.valueOf(bank), Integer.valueOf(session.device.address)));
                            handler.onResult(true, cached);
                            break;
                        }
                    }
                    Locale locale = Locale.US;
                    Log2.debug(String.format(locale, "Read MB %d @ A%d", Integer.valueOf(bank),
                            Integer.valueOf(session.device.address)));
                    session.selectAddress(session.currentAddress);
                    session.response = null;
                    DaliBus bus = session.bus;
                    int readAddress = session.currentAddress;
                    BankReadFallback fallback = new BankReadFallback(session, bank, address);
                    BankReadListener readListener = new BankReadListener(session, bank, address, handler);
                    // With no bus the request stays null.
                    if (bus != null) {
                        request = bus.submitRequest(true, readListener);
                        request.label = String.format(locale, "Read @%d A%d MB%d", Integer.valueOf(bus.host.unit.deviceId),
                                Integer.valueOf(readAddress), Integer.valueOf(bank));
                        // Reads 3 bytes at offset 0 first; the callback gets the fallback for the
                        // rest.
                        Loader.MemoryRead read = request.readMemory(readAddress, bank, 0, 3);
                        request.addCallback(new BankReadCallback(bank, read, readAddress, fallback));
                    }
                    session.request = request;
                    break;
                }
            }
            Log2.error(session + " process read mb: addr mismatch", null);
            session.abort();
            break;
        }

        case 4: {
            Log2.debug("Detect type of driver at A" + session.currentAddress + "...");
            session.request = session.bus.submitRequest(true, new DetectTypeListener(session));
            DeviceListener listener = session.listener;
            StringBuilder builder = new StringBuilder();
            DaliDevice device = session.device;
            int[] types = {1, 6, 8, 50, 51, 52};
            // Six type queries in order, each with its own callback, then one final callback.
            for (int i = 0; i < 6; i++) {
                int type = types[i];
                session.request.send(new byte[]{-63, (byte) type, Loader.addressByte(session.currentAddress), -1}, 1, 1);
                session.request.addCallback(new DeviceTypeCallback(type, builder, device, listener));
            }
            session.request.addCallback(new DeviceTypesDoneCallback(device));
            long gtin = session.device.getGtin();
            // Example: GTIN 8718696123456 / 1000000 = 8718696; the shorter check divides by
            // 100000.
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
                session.request.readMemory(session.currentAddress, 50, 8, 1);
            } else {
                session.device.setDefaultType("SR");
            }
            session.request.addCallback(new DetectFinishCallback(session, readBank50, device, listener));
            break;
        }

        case 5: {
            Log2.debug("Done DALI I/O: processed " + (session.lastProcessed + 1) + " DALI addresses");
            DeviceListener listener = session.listener;
            // onSessionDone is only sent when a listener is set.
            if (listener != null) {
                listener.onDeviceDone(session.device);
                DeviceListener sessionListener = session.listener;
                if (sessionListener != null) {
                    sessionListener.onSessionDone(session);
                }
            }
            break;
        }

        case 6: {
            Log2.debug("DALI Request expired? unit offline? not a DALI unit?");
            DeviceListener listener = session.listener;
            if (listener != null) {
                listener.onDeviceDone(session.device);
                DeviceListener offlineListener = session.listener;
                if (offlineListener != null) {
                    offlineListener.onDeviceOffline(session.device);
                }
            }
            break;
        }

        default:
            break;
        }
    }
}
