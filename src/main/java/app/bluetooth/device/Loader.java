package app.bluetooth.device;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.g2.DimmerType;
import app.control.AppHandlers;
import app.control.Unit;
import app.core.bluetooth.Device;
import app.util.ByteReader;
import app.util.ByteWriter;
import app.util.Log2;
import app.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One I/O request to the DALI bus behind a DALI gateway unit: a list of items (DALI forward
 * frames, raw bytes, memory bank reads) sent one after the other over the unit's Bluetooth
 * device. After each item its listeners run (they read the item's answer from this object and
 * may add items); after the last item the completion listeners run. Requests of one bus are
 * chained through next (DaliBus). Item answers and listeners are handled on the main thread.
 *
 * <p>Each item is one frame on BluetoothConnector.DALI_UUID (signed with the visitor key, key
 * type 3); the gateway notifies the answer there:
 * <pre>
 * request: kind, item id, then
 *   KIND_FORWARD / KIND_FORWARD_FAST: frame count n, first answered frame, answered frames,
 *                                     n frames of 2 bytes (address byte, opcode)
 *   KIND_RAW:    length, bytes
 *   KIND_READ:   address byte, bank, offset, length
 * answer:  kind, item id, result (0 done, 1 no bus, 2 busy, 3 failed), then
 *   forward and raw: count n, n status codes (STATUS_*), n answer bytes
 *   read:    one u16 (least significant byte first) per location: the value, or 0x100 no
 *            answer, 0x101 framing error, other values above 255 other errors
 * </pre>
 */
public class Loader {
    public static final int KIND_FORWARD = 1;
    public static final int KIND_RAW = 2;
    public static final int KIND_READ = 3;
    public static final int KIND_FORWARD_FAST = 4;

    /** Status codes of a forward frame's answer. */
    public static final int STATUS_ANSWER = 0;
    public static final int STATUS_NO_ANSWER = 1;
    public static final int STATUS_FRAMING_ERROR = 2;

    public static final int RESULT_DONE = 0;
    public static final int RESULT_NO_BUS = 1;
    public static final int RESULT_BUSY = 2;
    public static final int RESULT_FAILED = 3;

    /** How long the gateway may take to answer an item. */
    public static final long ITEM_TIMEOUT = 15000L;

    /** Notified when an item (or the request) is done. */
    public interface LoadListener {
        void onLoaded(Loader loader);
    }

    /** Receives the bytes of a read. */
    public interface ReadCallback {
        void onRead(byte[] data);
    }

    /** Receives a memory bank's data and whether the read succeeded. */
    public interface DataCallback {
        void onData(boolean success, byte[] data);
    }

    /** Receives the bytes of a sendThen read; null when it failed. */
    public interface ByteCallback {
        void onBytes(byte[] data);
    }

    /**
     * Where the bank's header lies in the data of a readMemory: sizeOffset is the index of the
     * bank's size byte (location 0), which is negative when the read starts after it.
     */
    public static class MemoryLayout {
        public final int bank;
        public final int offset;
        public final int length;
        public final int sizeOffset;

        public MemoryLayout(int bank, int offset, int length) {
            this.bank = bank;
            this.offset = offset;
            this.length = length;
            this.sizeOffset = -offset;
        }
    }

    /** One frame of the request with the listeners added after it. */
    public static class Item {
        public final int kind;
        public final byte[] frame;
        public final List<LoadListener> listeners = new ArrayList<>();
        public ByteCallback then;

        public Item(int kind, byte[] frame) {
            this.kind = kind;
            this.frame = frame;
        }
    }

    public final Unit unit;
    /** Completion listeners: the one given at creation, then those of setCompletion. */
    public final List<LoadListener> completion = new ArrayList<>();
    /** Listeners added before the first item; they run when the request starts. */
    public final List<LoadListener> startListeners = new ArrayList<>();
    /** The items; guarded by itself. */
    public final List<Item> items = new ArrayList<>();
    /** The next item to send. */
    public int index;
    /** The next request of the bus. */
    public Loader next;
    public String label;

    /** The last item was carried out (its answer arrived). */
    public boolean success;
    /** The gateway's result code of the last item (RESULT_*), or 1 after setError. */
    public int result;
    /** Status code of the last answered frame of the last item (STATUS_*). */
    public int flags;
    /** Error bits of the request: the last item's status, and read errors (ReadDataCallback). */
    public int status;
    /** A read item is being answered. */
    public boolean reading;
    /** Answers and read data of the items since the last flush. */
    public final ByteWriter dataStream = new ByteWriter(64);
    /** One status code per byte of dataStream. */
    public final ByteWriter statusStream = new ByteWriter(64);
    /** The last item's answer: the answer bytes, or the data of a read. */
    public byte[] response;
    public byte[] responses;
    public byte[] errors;
    public String error;

    public boolean started;
    /** No more items will be added; the request completes after the ones it has. */
    public boolean completed;
    public boolean finished;
    public int nextItemId;

    public Loader(Unit unit, LoadListener listener) {
        this.unit = unit;
        if (listener != null) {
            completion.add(listener);
        }
    }

    /** The byte that addresses a DALI short address with a command: 0AAAAAA1. */
    public static byte addressCode(int address) {
        return (byte) ((address & 0x3f) << 1 | 1);
    }

    // ----- Building -----

    /** Runs the listener after the last item added so far (at the start when there is none). */
    public void addListener(LoadListener listener) {
        synchronized (items) {
            if (items.isEmpty()) {
                startListeners.add(listener);
            } else {
                items.get(items.size() - 1).listeners.add(listener);
            }
        }
    }

    /** Adds a completion listener. */
    public void setCompletion(LoadListener listener) {
        synchronized (items) {
            completion.add(listener);
        }
    }

    public Item add(int kind, byte[] frame) {
        Item item = new Item(kind, frame);
        synchronized (items) {
            items.add(item);
        }
        return item;
    }

    /** Forward frames (address, opcode pairs) of count frames from offset; answers as in send. */
    public void sendPacket(byte[] commands, int offset, int count, int answerFrom, int answerCount) {
        add(KIND_FORWARD, forwardFrame(commands, offset, count, answerFrom, answerCount));
    }

    /**
     * All frames of commands; the gateway collects the answers of answerCount frames from frame
     * answerFrom on.
     */
    public void send(byte[] commands, int answerFrom, int answerCount) {
        sendPacket(commands, 0, commands.length / 2, answerFrom, answerCount);
    }

    /** Configuration frames sent back to back (without the settling time between frames). */
    public void sendShort(byte[] commands, int answerFrom, int answerCount) {
        add(KIND_FORWARD_FAST, forwardFrame(commands, 0, commands.length / 2, answerFrom, answerCount));
    }

    /** length bytes as they are, for the gateway to put on the bus. */
    public void sendRaw(byte[] bytes, int length) {
        byte[] frame = new byte[1 + length];
        frame[0] = (byte) length;
        System.arraycopy(bytes, 0, frame, 1, length);
        add(KIND_RAW, frame);
    }

    /** QUERY STATUS and QUERY GROUPS 0-7 and 8-15: the answer is status, groups low, groups high. */
    public void queryStatus(int address) {
        byte a = addressCode(address);
        byte[] commands = {a, (byte) 0x90, a, (byte) 0xC0, a, (byte) 0xC1};
        send(commands, 0, 3);
    }

    /** Reads length bytes of memory bank bank from offset. */
    public void send(int address, int bank, int offset, int length) {
        add(KIND_READ, new byte[]{addressCode(address), (byte) bank, (byte) offset, (byte) length});
    }

    /** Reads from the start of a bank; the layout tells where the size byte is in the data. */
    public MemoryLayout readMemory(int address, int bank, int offset, int length) {
        send(address, bank, offset, length);
        return new MemoryLayout(bank, offset, length);
    }

    /** Reads, then hands the bytes read (null on failure) to the callback. */
    public void sendThen(int address, int bank, int offset, int length, ByteCallback callback) {
        send(address, bank, offset, length);
        synchronized (items) {
            items.get(items.size() - 1).then = callback;
        }
    }

    public static byte[] forwardFrame(byte[] commands, int offset, int count, int answerFrom, int answerCount) {
        byte[] frame = new byte[3 + count * 2];
        frame[0] = (byte) count;
        frame[1] = (byte) answerFrom;
        frame[2] = (byte) answerCount;
        System.arraycopy(commands, offset, frame, 3, count * 2);
        return frame;
    }

    // ----- Answers -----

    public byte[] getResponse() {
        return response;
    }

    public byte[] getResponses() {
        return responses;
    }

    public byte[] getErrors() {
        return errors;
    }

    /** The answers of the last item: for queryStatus status, groups low, groups high. */
    public byte[] getPayload() {
        return responses;
    }

    /** Answers and read data since the last flush. */
    public byte[] getData() {
        return dataStream.toByteArray();
    }

    public byte[] getStatusBytes() {
        return statusStream.toByteArray();
    }

    /** Forgets the collected data, so the next item's data start afresh. */
    public void flush() {
        dataStream.reset();
        statusStream.reset();
    }

    /** The current read is over: the data of the next one start afresh. */
    public void close() {
        reading = false;
        flush();
    }

    public void setError(String message) {
        Log2.debug(this + " error: " + message);
        error = message;
        result = 1;
    }

    public void fail(String message) {
        setError(message);
        success = false;
    }

    // ----- Running -----

    /** Starts the request on the main thread. */
    public void start() {
        AppHandlers.mainHandler.post(this::execute);
    }

    /** Sends the next item; the first call runs the start listeners. */
    public void execute() {
        if (finished) {
            return;
        }
        if (!started) {
            started = true;
            for (LoadListener listener : new ArrayList<>(startListeners)) {
                listener.onLoaded(this);
            }
        }
        Item item;
        synchronized (items) {
            if (index >= items.size()) {
                item = null;
            } else {
                item = items.get(index);
            }
        }
        if (item == null || finished) {
            end(success || index == 0);
            return;
        }
        Device device = unit != null ? unit.device : null;
        if (!(device instanceof BtDevice)) {
            onAnswer(item, null);
            return;
        }
        BtDevice btDevice = (BtDevice) device;
        reading = item.kind == KIND_READ;
        ItemAction action = new ItemAction(btDevice, item, nextItemId++ & 0xff);
        action.timeoutMillis = ITEM_TIMEOUT;
        btDevice.enqueueAction(action);
    }

    /** An item's answer arrived (null: none); its listeners run, then the next item is sent. */
    public void onAnswer(Item item, byte[] answer) {
        if (finished) {
            return;
        }
        response = null;
        responses = null;
        errors = null;
        flags = STATUS_NO_ANSWER;
        status = 0;
        if (answer == null || answer.length < 3) {
            success = false;
            result = RESULT_FAILED;
            status |= STATUS_NO_ANSWER;
        } else {
            result = answer[2] & 0xff;
            success = result == RESULT_DONE;
            byte[] body = new byte[answer.length - 3];
            System.arraycopy(answer, 3, body, 0, body.length);
            if (item.kind == KIND_READ) {
                int before = dataStream.size();
                // From the item id on, so the reply has the 2 header bytes ReadDataCallback skips.
                new ReadDataCallback(this, 0, item.frame[3] & 0xff).onResult(unit, DimmerType.CommandTypeReadMemory,
                        Arrays.copyOfRange(answer, 1, answer.length));
                byte[] all = dataStream.toByteArray();
                response = new byte[all.length - before];
                System.arraycopy(all, before, response, 0, response.length);
                flags = (status & 1) != 0 ? STATUS_NO_ANSWER : STATUS_ANSWER;
            } else {
                parseForward(body);
            }
        }
        reading = false;
        synchronized (items) {
            index++;
        }
        if (item.then != null) {
            item.then.onBytes(success && (status & ~4) == 0 ? response : null);
        }
        for (LoadListener listener : new ArrayList<>(item.listeners)) {
            if (finished) {
                return;
            }
            listener.onLoaded(this);
        }
        if (!success) {
            end(false);
            return;
        }
        execute();
    }

    /** count, count status codes, count answers. */
    public void parseForward(byte[] body) {
        ByteReader reader = new ByteReader(body);
        try {
            int count = reader.readByte() & 0xff;
            errors = reader.readBytes(count);
            responses = reader.readBytes(count);
            response = responses;
            status = 0;
            for (int i = 0; i < count; i++) {
                status |= errors[i];
            }
            flags = count > 0 ? errors[count - 1] : STATUS_ANSWER;
            dataStream.write(responses, 0, count);
            statusStream.write(errors, 0, count);
        } catch (IOException e) {
            Log2.debug(this + " short answer " + UiUtils.toHex(body));
            success = false;
            result = RESULT_FAILED;
        }
    }

    /** No more items will be added. */
    public void markCompleted() {
        completed = true;
    }

    /** Ends the request now when all its items are done; otherwise it ends after the last one. */
    public void notifyCompleted() {
        boolean done;
        synchronized (items) {
            done = started && index >= items.size();
        }
        if (completed && done) {
            end(success);
        }
    }

    /** The bus finishes the request: it ends as it stands. */
    public void complete() {
        end(success || error == null);
    }

    /** An item's listener ends the request: items not yet sent are dropped. */
    public void finish() {
        end(success);
    }

    public void cancel(String reason) {
        error = reason;
        end(false);
    }

    /** Runs the completion listeners once. */
    public void end(boolean success) {
        if (finished) {
            return;
        }
        finished = true;
        this.success = success;
        reading = false;
        List<LoadListener> listeners;
        synchronized (items) {
            listeners = new ArrayList<>(completion);
        }
        for (LoadListener listener : listeners) {
            listener.onLoaded(this);
        }
    }

    /** Drops the items, listeners and collected data. */
    public void release() {
        finished = true;
        synchronized (items) {
            items.clear();
            completion.clear();
            startListeners.clear();
        }
        flush();
    }

    @Override
    public String toString() {
        return "Loader(" + (label != null ? label : "") + ", " + index + "/" + items.size() + ", success=" + success + ", status=" + status + ")";
    }

    /** Sends one item on the DALI characteristic and waits for its answer. */
    public class ItemAction extends DeviceAction {
        public final Item item;
        public final int itemId;
        public boolean sent;

        public ItemAction(BtDevice device, Item item, int itemId) {
            super(device);
            this.item = item;
            this.itemId = itemId;
        }

        /** Notifications first; the frame goes out once they are on. */
        @Override
        public void run(DeviceAction action) {
            action.characteristic = action.device.getCharacteristic(BluetoothConnector.DALI_UUID);
            if (!enableNotifications()) {
                action.done = true;
                action.device.removeAction(action, true);
                answer(null);
            }
        }

        @Override
        public boolean onEvent(DeviceAction action, GattEvent event) {
            if (descriptor != null && event.descriptor == descriptor
                    && event.type == GattEventType.Event_didUpdateNotificationStateForCharacteristic) {
                if (!sent && !send()) {
                    answer(null);
                    return true;
                }
                return false;
            }
            if (event.characteristic != action.characteristic || event.type != GattEventType.Event_didChangedValueForCharacteristic) {
                return false;
            }
            byte[] value = event.characteristic.getValue();
            if (value == null || value.length < 3 || (value[0] & 0xff) != item.kind || (value[1] & 0xff) != itemId) {
                return false;
            }
            answer(value);
            return true;
        }

        public boolean send() {
            sent = true;
            PacketWriter writer = new PacketWriter(device, 3, device.getMtu() - 3, true, 6);
            try {
                writer.writeByte(item.kind);
                writer.writeByte(itemId);
                writer.write(item.frame);
            } catch (IOException e) {
                return false;
            }
            synchronized (device) {
                return writer.send(characteristic, 2, device.nextPacketSeq());
            }
        }

        @Override
        public void onTimeout(DeviceAction action) {
            answer(null);
        }

        public void answer(final byte[] value) {
            AppHandlers.mainHandler.post(() -> onAnswer(item, value));
        }
    }
}
