package app.util;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keyed checksum of a Bluetooth packet: AES-CMAC (RFC 4493) over everything passed to
 * {@link #update}, keyed with the network's 16-byte visitor or manager key. The 16-byte result
 * goes into the packet's reserved area, of which legacy devices keep the first 4 bytes.
 */
public final class ChecksumCalculator {

    public final Cipher cipher;
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();

    /**
     * @param key AES key of 16, 24 or 32 bytes
     */
    public ChecksumCalculator(byte[] key) throws GeneralSecurityException {
        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    }

    public void update(byte[] bytes, int offset, int length) {
        data.write(bytes, offset, length);
    }

    /**
     * Writes the 16-byte checksum to the start of out.
     */
    public void finish(byte[] out) throws GeneralSecurityException {
        byte[] message = data.toByteArray();
        byte[] k1 = shiftLeft(cipher.doFinal(new byte[16]));
        byte[] k2 = shiftLeft(k1);
        int blocks = Math.max(1, (message.length + 15) / 16);
        boolean complete = message.length > 0 && message.length % 16 == 0;
        byte[] x = new byte[16];
        byte[] block = new byte[16];
        for (int b = 0; b < blocks; b++) {
            int start = b * 16;
            int n = Math.min(16, message.length - start);
            java.util.Arrays.fill(block, (byte) 0);
            System.arraycopy(message, start, block, 0, n);
            if (b == blocks - 1) {
                // The last block is masked with k1 when full, otherwise padded with 0x80 0 ... and
                // masked with k2.
                byte[] mask = complete ? k1 : k2;
                if (!complete) {
                    block[n] = (byte) 0x80;
                }
                for (int i = 0; i < 16; i++) {
                    block[i] ^= mask[i];
                }
            }
            for (int i = 0; i < 16; i++) {
                x[i] ^= block[i];
            }
            x = cipher.doFinal(x);
        }
        System.arraycopy(x, 0, out, 0, Math.min(16, out.length));
    }

    /** One bit left over 16 bytes; a carried-out top bit folds back as 0x87 into the last byte. */
    public static byte[] shiftLeft(byte[] in) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            int next = i < 15 ? (in[i + 1] & 0xff) >>> 7 : 0;
            out[i] = (byte) ((in[i] << 1) | next);
        }
        if ((in[0] & 0x80) != 0) {
            out[15] ^= (byte) 0x87;
        }
        return out;
    }
}
