package app.core.bluetooth.device.secure;

import veldenia.ambi.gateway.bluetooth.BluetoothConnector;

import app.bluetooth.device.DeviceAction;
import app.bluetooth.device.gatt.GattDevice;
import app.control.AccessRole;
import app.control.Network2;
import app.control.UnitAddress;
import app.core.control.NetworkKey;
import app.util.Log2;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

/**
 * A device with secure firmware: before pairing it proves with a signature that it is genuine
 * (see BtDevice.startPairing), and once paired it takes only actions signed with its network's
 * key for the user's role. Unpaired, it runs only the pairing in progress.
 */
public class SecureBtDevice extends GattDevice {

    public SecureBtDevice(UnitAddress address, BluetoothConnector connector) {
        super(address, connector);
    }

    /** The network key the user's role signs with: the manager key from manager on. */
    @Override
    public byte[] getAuthKey() {
        Network2 network = this.network;
        if (network == null) {
            return null;
        }
        AccessRole role = network.role;
        return role != null && role.includes(AccessRole.RoleManager) ? network.managerKey : network.visitorKey;
    }

    /** A paired device takes signed actions only. */
    @Override
    public boolean requiresAuth() {
        return network != null;
    }

    @Override
    public AccessRole getRole() {
        Network2 network = this.network;
        return network != null && network.role != null ? network.role : AccessRole.RoleDenied;
    }

    /** The pairing in progress (the exclusive action) runs without a key. */
    @Override
    public DeviceAction getPendingAction() {
        return findExclusiveAction();
    }

    /**
     * Checks an ECDSA P-256 signature (r and s, 32 bytes each) of the SHA-256 digest against the
     * key's public point (X and Y, 32 bytes each, optionally after 04).
     */
    @Override
    public boolean verifySignature(NetworkKey key, byte[] digest, byte[] signature) {
        if (key == null || !key.valid || digest == null || signature == null || signature.length != 64) {
            return false;
        }
        try {
            byte[] point = key.publicKey.length == 65 ? Arrays.copyOfRange(key.publicKey, 1, 65) : key.publicKey;
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
            ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 0, 32)), new BigInteger(1, Arrays.copyOfRange(point, 32, 64)));
            PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, spec));
            Signature verifier = Signature.getInstance("NONEwithECDSA");
            verifier.initVerify(publicKey);
            verifier.update(digest);
            return verifier.verify(toDer(Arrays.copyOfRange(signature, 0, 32), Arrays.copyOfRange(signature, 32, 64)));
        } catch (Exception e) {
            Log2.error(this + " verifySignature " + e, e);
            return false;
        }
    }

    /** r and s as the DER sequence Signature expects. */
    public static byte[] toDer(byte[] r, byte[] s) {
        byte[] rb = new BigInteger(1, r).toByteArray();
        byte[] sb = new BigInteger(1, s).toByteArray();
        byte[] der = new byte[6 + rb.length + sb.length];
        der[0] = 0x30;
        der[1] = (byte) (4 + rb.length + sb.length);
        der[2] = 0x02;
        der[3] = (byte) rb.length;
        System.arraycopy(rb, 0, der, 4, rb.length);
        der[4 + rb.length] = 0x02;
        der[5 + rb.length] = (byte) sb.length;
        System.arraycopy(sb, 0, der, 6 + rb.length, sb.length);
        return der;
    }
}
