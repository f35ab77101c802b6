package me.wsy.aesforandroid;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 with the app's 32-byte key; ciphertext travels as Base64 text. Both directions answer
 * null when they fail.
 */
public class AES {
    private static final String AES_256_KEY = "YOUR_AES256_KEY_0123456789ABCDEF";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * The UTF-8 byte count of the key text sets the AES key size. A length other than 16, 24 or 32
     * fails in init, so both methods return null.
     */
    private final SecretKeySpec key = new SecretKeySpec(AES_256_KEY.getBytes(StandardCharsets.UTF_8), "AES");

    public String encrypt(byte[] plain) {
        try {
            // A Cipher holds state between calls, so each call takes its own instance.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // NO_WRAP keeps the Base64 output on one line.
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Malformed Base64 or bad padding throws inside the try, so it returns null.
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
