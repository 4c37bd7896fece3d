package com.welbetia.util.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps values encrypted in the app's private preferences: {@link #encrypt} encrypts a value (AES
 * with this installation's key), {@link #write} keeps what it is given, and {@link #read} gives
 * back the value decrypted.
 */
public class SecureStorageProvider {

    private static final String PREFERENCES = "secure_storage";
    private static final String KEY_NAME = "secure_storage_key";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** The preferences the values are kept in. */
    public final SharedPreferences preferences;

    public SecureStorageProvider(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private SecretKeySpec key() {
        String stored = preferences.getString(KEY_NAME, null);
        byte[] raw;
        if (stored == null) {
            raw = new byte[16];
            new SecureRandom().nextBytes(raw);
            preferences.edit().putString(KEY_NAME, Base64.encodeToString(raw, Base64.NO_WRAP)).commit();
        } else {
            raw = Base64.decode(stored, Base64.NO_WRAP);
        }
        return new SecretKeySpec(raw, "AES");
    }

    /** value encrypted: the IV and the cipher text, in Base64; null for null. */
    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    /** Keeps value (encrypted already) under key. */
    public void write(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /** The value kept under key, decrypted; null when there is none or it can't be decrypted. */
    public String read(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            if (in.length <= 16) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w("SecureStorageProvider", "Could not decrypt " + key, e);
            return null;
        }
    }
}
