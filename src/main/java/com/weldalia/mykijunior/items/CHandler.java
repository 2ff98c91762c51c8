package com.weldalia.mykijunior.items;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored password with AES-GCM under a key built into the app, so a stored value
 * decrypts again after a restart. encrypt gives Base64 of a random 12-byte IV followed by the
 * ciphertext and tag. decrypt gives "" for anything encrypt did not make, such as a password
 * that was stored in plain text.
 */
public class CHandler {

    private static final byte[] KEY = {
            (byte) 0xfc, (byte) 0x25, (byte) 0x32, (byte) 0x8f, (byte) 0x4f, (byte) 0xc6, (byte) 0xcb, (byte) 0xda,
            (byte) 0x1b, (byte) 0xd4, (byte) 0x21, (byte) 0xab, (byte) 0x69, (byte) 0xea, (byte) 0xf2, (byte) 0x6c
    };
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static CHandler instance;

    private final SecureRandom random = new SecureRandom();

    private CHandler() {
    }

    public static synchronized CHandler getInstance() {
        if (instance == null)
            instance = new CHandler();
        return instance;
    }

    /**
     * Returns "" if the text cannot be encrypted.
     */
    public String encrypt(String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns "" when the value is not Base64, too short, or fails the GCM tag check.
     */
    public String decrypt(String encrypted) {
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            if (in.length < IV_LENGTH + TAG_BITS / 8)
                return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
