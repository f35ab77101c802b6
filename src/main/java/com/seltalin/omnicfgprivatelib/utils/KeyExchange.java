package com.seltalin.omnicfgprivatelib.utils;

import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.security.SecureRandom;

/**
 * Diffie-Hellman style key exchange: a random secret in [1, MODULUS - 1) is
 * generated, the nonce sent to the device is BASE^secret mod MODULUS, and the
 * shared key is the peer's value raised to secret mod MODULUS.
 */
class KeyExchange {
    private static final int BASE = 1684204733;
    private static final int MODULUS = 1958946343;
    /**
     * Stays 0 until resetRandnum is called. powAndMod never ends for a power of 0, so resetRandnum
     * must run before createNonce or generateKey.
     */
    private int secret;

    private static KeyExchange instance;

    public static KeyExchange getInstance() {
        if (instance == null) {
            instance = new KeyExchange();
        }
        return instance;
    }

    public KeyExchange() {
    }

    // Reset secret for next key exchange.
    public void resetRandnum() {
        secret = (new SecureRandom()).nextInt(MODULUS - 2) + 1;
    }

    /**
     * Recursive square-and-multiply. The intermediate values are below MODULUS (< 2^31), so the
     * product in long (< 2^62) cannot overflow.
     */
    private int powAndMod(int base, int pow) {
        if (pow == 1) {
            // Reduces a base that is at or above MODULUS.
            return base % MODULUS;
        }
        if ((pow & 1) == 0) {
            long temp = powAndMod(base, pow / 2);
            return (int) ((temp * temp) % MODULUS);
        } else {
            long temp = powAndMod(base, (pow - 1) / 2);
            return (int) ((((temp * temp) % MODULUS) * base) % MODULUS);
        }
    }

    // Generate message which send to device.
    public String createNonce() {
        int data = powAndMod(BASE, secret);
        // Zero-padded to 8 hex digits, for example 0x1a2b gives "00001a2b".
        return String.format("%08x", data);
    }

    public byte[] generateKey(int data) {
        data = powAndMod(data, secret);
        DebugMessage.getInstance().debug("key generated", DebugMessage.DEBUG_NORMAL);
        // Yields the 4 bytes of the result in big-endian order, for example "00001a2b" gives
        // {0x00, 0x00, 0x1a, 0x2b}.
        return hexStringToByteArray(String.format("%08x", data));
    }

    private byte[] hexStringToByteArray(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(s.substring(index, index + 2), 16);
            b[i] = (byte) v;
        }
        return b;
    }
}
