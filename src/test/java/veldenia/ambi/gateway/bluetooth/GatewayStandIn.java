package veldenia.ambi.gateway.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowBluetoothGatt;

import app.bluetooth.device.DeviceAction;
import app.bluetooth.device.Loader;

/**
 * Stand-in for a DALI gateway unit: a lamp stand-in (it advertises and connects the same way)
 * whose service also has BluetoothConnector.DALI_UUID, behind which it holds a small DALI bus of
 * control gears. It takes the frames of Loader's layout the app writes there (after the 4 bytes of
 * the packet's checksum), puts each DALI forward frame on its bus, where every gear answers from
 * its own state (short address, status, groups, memory banks, DTR0-2, the enabled device type),
 * and notifies the answer on the same characteristic, as the gateway does.
 */
public class GatewayStandIn extends LampStandIn {

    /** One control gear on the bus. */
    public static class Gear {
        /** Short address 0-63; 255 none. */
        public int address;
        /** The answer to QUERY STATUS. */
        public int status = 0x04;
        /** Group membership, bit n for group n. */
        public int groups;
        /** Device types answering QUERY EXTENDED VERSION NUMBER after ENABLE DEVICE TYPE. */
        public final Set<Integer> deviceTypes = new HashSet<>();
        /** Memory banks by number; location 0 holds the bank's last location. */
        public final Map<Integer, byte[]> banks = new HashMap<>();
        /** IDENTIFY DEVICE commands received. */
        public int identified;
        /** The last DIRECT ARC POWER level received, -1 none. */
        public int level = -1;

        public Gear(int address, long gtin, long serial) {
            this.address = address;
            byte[] bank0 = new byte[27];
            bank0[0] = 26;
            bank0[2] = 1;
            put(bank0, 3, 6, gtin);
            bank0[9] = 2;
            put(bank0, 11, 8, serial);
            bank0[19] = 1;
            bank0[21] = 8;
            banks.put(0, bank0);
        }

        /** Writes value most significant byte first at offset. */
        public static void put(byte[] bank, int offset, int length, long value) {
            for (int i = length - 1; i >= 0; i--) {
                bank[offset + i] = (byte) value;
                value >>>= 8;
            }
        }

        /** Reads length bytes at offset, most significant first. */
        public static long get(byte[] bank, int offset, int length) {
            long value = 0;
            for (int i = 0; i < length; i++) {
                value = value << 8 | bank[offset + i] & 0xff;
            }
            return value;
        }

        /** A bank of size locations, 0 holding size-1. */
        public byte[] bank(int number, int size) {
            byte[] bank = new byte[size];
            bank[0] = (byte) (size - 1);
            banks.put(number, bank);
            return bank;
        }

        public boolean isAddressed(int a) {
            if (a == 0xFE || a == 0xFF) {
                return true;
            }
            if (a == 0xFD) {
                return address == 255;
            }
            if ((a & 0x80) == 0) {
                return address == (a >> 1 & 0x3f);
            }
            if ((a & 0xE0) == 0x80) {
                return (groups & 1 << (a >> 1 & 0x0f)) != 0;
            }
            return false;
        }
    }

    public final List<Gear> gears = new ArrayList<>();
    /** Forward frames the bus carried, each as address byte << 8 | opcode. */
    public final List<Integer> frames = new ArrayList<>();
    /** The result code the gateway gives each item (Loader.RESULT_*). */
    public int result = Loader.RESULT_DONE;
    /** Items of these kinds get no answer at all. */
    public final Set<Integer> silentKinds = new HashSet<>();
    public int dtr0;
    public int dtr1;
    public int dtr2;
    public int enabledType = -1;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic daliChar;

    public GatewayStandIn(String address) {
        super(address);
        name = "DALI Gateway";
    }

    public Gear gear(int address) {
        for (Gear gear : gears) {
            if (gear.address == address) {
                return gear;
            }
        }
        return null;
    }

    /**
     * The gateway's characteristics: STATE_UUID also notifies (the network's gateway link listens
     * there), and DALI_UUID.
     */
    @Override
    public void addCharacteristics(ShadowBluetoothGatt shadow, BluetoothGattService service) {
        BluetoothGattCharacteristic stateChar = service.getCharacteristic(BluetoothConnector.STATE_UUID);
        stateChar.addDescriptor(new BluetoothGattDescriptor(DeviceAction.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadow.allowCharacteristicNotification(stateChar);
        daliChar = new BluetoothGattCharacteristic(BluetoothConnector.DALI_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        daliChar.addDescriptor(new BluetoothGattDescriptor(DeviceAction.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(daliChar);
        shadow.allowCharacteristicNotification(daliChar);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        super.onNewGattConnection(gatt);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new GatewayRelay(((Relay) shadow.getGattCallback()).app));
    }

    /** Notifies value on the characteristic, later, as the gateway does. */
    public void notify(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> {
            characteristic.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        });
    }

    /**
     * Once the app listens to STATE_UUID, the gateway reports its unit there in GattGateway's
     * layout: unit id, flags (1 online, 2 on), scene id, condition, state length, state.
     */
    public class GatewayRelay extends Relay {
        public GatewayRelay(BluetoothGattCallback app) {
            super(app);
        }

        /**
         * The shadow reports a disconnect from inside gatt.disconnect(); the app disconnects again
         * when it hears of it, so the report comes later, as from a real link.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                new Handler(Looper.getMainLooper()).post(() -> super.onConnectionStateChange(gatt, status, newState));
                return;
            }
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            if (BluetoothConnector.STATE_UUID.equals(characteristic.getUuid())) {
                byte[] entry = new byte[5 + state.length];
                entry[0] = (byte) unitId;
                entry[1] = 3;
                entry[2] = (byte) sceneId;
                entry[3] = (byte) condition;
                entry[4] = (byte) state.length;
                System.arraycopy(state, 0, entry, 5, state.length);
                GatewayStandIn.this.notify(characteristic, entry);
            }
        }
    }

    @Override
    public int onWrite(BluetoothGattCharacteristic characteristic) {
        if (!BluetoothConnector.DALI_UUID.equals(characteristic.getUuid())) {
            return super.onWrite(characteristic);
        }
        byte[] value = characteristic.getValue();
        if (writeStatus != BluetoothGatt.GATT_SUCCESS || value.length < 6 || silentKinds.contains(value[4] & 0xff)) {
            return writeStatus;
        }
        notify(characteristic, answer(value, 4));
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** The answer to the item at from: kind, item id, result, then the kind's answer. */
    public byte[] answer(byte[] value, int from) {
        int kind = value[from] & 0xff;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(kind);
        out.write(value[from + 1]);
        out.write(result);
        if (result != Loader.RESULT_DONE) {
            return out.toByteArray();
        }
        int p = from + 2;
        if (kind == Loader.KIND_READ) {
            read(value[p] & 0xff, value[p + 1] & 0xff, value[p + 2] & 0xff, value[p + 3] & 0xff, out);
            return out.toByteArray();
        }
        int count;
        int answerFrom;
        int answerCount;
        if (kind == Loader.KIND_RAW) {
            count = (value[p] & 0xff) / 2;
            answerFrom = 0;
            answerCount = count;
            p += 1;
        } else {
            count = value[p] & 0xff;
            answerFrom = value[p + 1] & 0xff;
            answerCount = value[p + 2] & 0xff;
            p += 3;
        }
        int[] codes = new int[answerCount];
        int[] answers = new int[answerCount];
        for (int i = 0; i < count; i++) {
            int a = value[p + 2 * i] & 0xff;
            int op = value[p + 2 * i + 1] & 0xff;
            int code = forward(a, op);
            int k = i - answerFrom;
            if (k >= 0 && k < answerCount) {
                codes[k] = code < 0 ? -code : Loader.STATUS_ANSWER;
                answers[k] = code < 0 ? 0 : code;
            }
        }
        out.write(answerCount);
        for (int c : codes) {
            out.write(c);
        }
        for (int c : answers) {
            out.write(c);
        }
        return out.toByteArray();
    }

    /**
     * One forward frame on the bus: the answer byte, -STATUS_NO_ANSWER when no gear answers,
     * -STATUS_FRAMING_ERROR when several answer at once.
     */
    public int forward(int a, int op) {
        frames.add(a << 8 | op);
        switch (a) {
            case 0xA3:
                dtr0 = op;
                return -Loader.STATUS_NO_ANSWER;
            case 0xC3:
                dtr1 = op;
                return -Loader.STATUS_NO_ANSWER;
            case 0xC5:
                dtr2 = op;
                return -Loader.STATUS_NO_ANSWER;
            case 0xC1:
                enabledType = op;
                return -Loader.STATUS_NO_ANSWER;
            default:
                break;
        }
        int type = enabledType;
        enabledType = -1;
        Integer answer = null;
        int answered = 0;
        for (Gear gear : new ArrayList<>(gears)) {
            if (!gear.isAddressed(a | 1)) {
                continue;
            }
            if ((a & 1) == 0) {
                gear.level = op;
                continue;
            }
            Integer reply = command(gear, op, type);
            if (reply != null) {
                answered++;
                answer = reply;
            }
        }
        if (answered > 1) {
            return -Loader.STATUS_FRAMING_ERROR;
        }
        return answer == null ? -Loader.STATUS_NO_ANSWER : answer;
    }

    /** A gear carries out a command; its answer, null for none. */
    public Integer command(Gear gear, int op, int type) {
        if (type >= 0) {
            return op == 0xFF && gear.deviceTypes.contains(type) ? Integer.valueOf(2) : null;
        }
        if (op == 0x25) {
            gear.identified++;
        } else if (op == 0x80) {
            gear.address = dtr0 == 0xFF ? 255 : dtr0 >> 1 & 0x3f;
        } else if (op >= 0x60 && op < 0x70) {
            gear.groups |= 1 << (op - 0x60);
        } else if (op >= 0x70 && op < 0x80) {
            gear.groups &= ~(1 << (op - 0x70));
        } else if (op == 0x90) {
            return gear.status;
        } else if (op == 0xC0) {
            return gear.groups & 0xff;
        } else if (op == 0xC1) {
            return gear.groups >> 8 & 0xff;
        } else if (op == 0xFF && gear.address == 255) {
            return 0xFF;
        }
        return null;
    }

    /**
     * READ MEMORY LOCATION from offset on, one u16 (least significant byte first) per location:
     * the byte, or 0x100 where no gear answers (no such bank or past its last location).
     */
    public void read(int a, int bank, int offset, int length, ByteArrayOutputStream out) {
        dtr1 = bank;
        dtr0 = offset;
        Gear gear = (a & 0x80) == 0 ? gear(a >> 1 & 0x3f) : null;
        byte[] data = gear != null ? gear.banks.get(bank) : null;
        for (int i = 0; i < length; i++) {
            int location = offset + i;
            int v = data != null && location < data.length && location <= (data[0] & 0xff) ? data[location] & 0xff : 0x100;
            out.write(v & 0xff);
            out.write(v >> 8);
            frames.add(a << 8 | 0xC5);
        }
    }
}
