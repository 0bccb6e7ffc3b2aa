/*
 * Encrypts and authenticates strings for storage. generateKeys derives an AES key and an HMAC key
 * from a password and salt. encrypt makes a CipherText from a fresh random iv, the cipher text and
 * a mac over both, and decrypt checks that mac before it decrypts. CipherText.toString and its
 * String constructor turn that triple into one colon-separated Base64 line and back. Decrypting
 * needs Keys derived from the same password and salt that were used to encrypt.
 */
package com.sylazo;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The storage format of saved beacons: AES-CBC with an HMAC-SHA256 over iv and cipher text, keys
 * derived from a password and salt with PBKDF2.
 */
public class Encryption {

    public static class Keys {
        final SecretKeySpec cipherKey;
        final SecretKeySpec macKey;

        Keys(byte[] cipherKey, byte[] macKey) {
            this.cipherKey = new SecretKeySpec(cipherKey, "AES");
            this.macKey = new SecretKeySpec(macKey, "HmacSHA256");
        }
    }

    /** iv, mac and cipher text; toString and the String constructor round-trip. */
    public static class CipherText {
        final byte[] iv;
        final byte[] mac;
        final byte[] cipherText;

        CipherText(byte[] iv, byte[] mac, byte[] cipherText) {
            this.iv = iv;
            this.mac = mac;
            this.cipherText = cipherText;
        }

        /**
         * Base64 output never contains a colon, so splitting on it yields exactly the three
         * encoded parts, and any other count throws. PKCS5 padding means the cipher text is never
         * empty, so a string made by toString never ends in an empty part that split would drop.
         */
        public CipherText(String base64IvMacCipherText) {
            String[] parts = base64IvMacCipherText.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Cannot parse iv:mac:ciphertext");
            }
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(mac, Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }

    public static Keys generateKeys(String password, String salt) throws GeneralSecurityException, UnsupportedEncodingException {
        // PBKDF2 with 1000 iterations and a 512-bit output gives 64 bytes: bytes 0 to 15 become a
        // 128-bit AES key and bytes 32 to 63 the 32-byte HMAC key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 1000, 512);
        byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        return new Keys(Arrays.copyOfRange(bytes, 0, 16), Arrays.copyOfRange(bytes, 32, 64));
    }

    public static CipherText encrypt(String plainText, Keys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        // A new random 16-byte iv, one AES block, on every call, so the same text encrypted twice
        // gives different output; it is stored in the result because decrypt needs it.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.cipherKey, new IvParameterSpec(iv));
        // Padding rounds up to whole 16-byte blocks, so 20 UTF-8 bytes give 32 bytes of cipher
        // text and an empty string gives 16.
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        return new CipherText(iv, mac(iv, cipherText, keys), cipherText);
    }

    public static String decrypt(CipherText text, Keys keys) throws UnsupportedEncodingException, GeneralSecurityException {
        // The mac is recomputed and compared first, so altered data or the wrong keys fail with
        // GeneralSecurityException before any decryption is tried.
        if (!MessageDigest.isEqual(mac(text.iv, text.cipherText, keys), text.mac)) {
            throw new GeneralSecurityException("MAC check failed");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.cipherKey, new IvParameterSpec(text.iv));
        return new String(cipher.doFinal(text.cipherText), "UTF-8");
    }

    /**
     * The HMAC covers the iv and then the cipher text, so a changed iv fails the check just as a
     * changed cipher text does.
     */
    private static byte[] mac(byte[] iv, byte[] cipherText, Keys keys) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keys.macKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }
}
