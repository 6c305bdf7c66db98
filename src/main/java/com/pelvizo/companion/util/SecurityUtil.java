package com.pelvizo.companion.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Sign-in credentials kept for fingerprint sign-in: encrypted with an AES key in the Android
 * keystore that works only right after a fingerprint scan (as SecureStore does for its values,
 * AES/CBC/PKCS7, the IV stored beside the ciphertext). getCipher hands out the cipher the
 * fingerprint dialog unlocks; store and read take the unlocked cipher.
 */
public class SecurityUtil {
    private static final String TAG = "SecurityUtil";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "fingerprint_login_credentials_key";
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    private static final String PREFERENCES_NAME = "fingerprint_login_preferences";
    private static final String CREDENTIALS_KEY = "encrypted_login_credentials";
    private static final String IV_KEY = "encrypted_login_credentials_iv";

    private final SharedPreferences preferences;

    /** The e-mail and password to sign in with. */
    public static class LoginCredentials {
        public String email;
        public String password;

        public LoginCredentials(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    public SecurityUtil(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasStoredLoginCredentials() {
        return preferences.contains(CREDENTIALS_KEY) && preferences.contains(IV_KEY);
    }

    /**
     * A cipher on the fingerprint key: ENCRYPT_MODE to store new credentials, DECRYPT_MODE (with
     * the stored IV) to read them. Null when the keystore cannot give one, or there is nothing to
     * decrypt; a key invalidated by a new enrolment is dropped with the stored credentials.
     */
    public Cipher getCipher(int mode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(AES_MODE);
            if (mode == Cipher.DECRYPT_MODE) {
                String iv = preferences.getString(IV_KEY, null);
                SecretKey key = getKey(false);
                if (iv == null || key == null) {
                    return null;
                }
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, getKey(true));
            }
            return cipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            destroyStoredCredentials();
            return null;
        } catch (Exception e) {
            stacktrace(e);
            return null;
        }
    }

    /** Encrypts the credentials with the unlocked encrypting cipher and keeps them. */
    public boolean storeLoginCredentials(String email, String password, Cipher cipher) {
        if (cipher == null) {
            return false;
        }
        try {
            byte[] plain = new Gson().toJson(new LoginCredentials(email, password)).getBytes(StandardCharsets.UTF_8);
            String encrypted = Base64.encodeToString(cipher.doFinal(plain), Base64.DEFAULT);
            preferences.edit()
                    .putString(CREDENTIALS_KEY, encrypted)
                    .putString(IV_KEY, Base64.encodeToString(cipher.getIV(), Base64.DEFAULT))
                    .apply();
            return true;
        } catch (Exception e) {
            stacktrace(e);
            return false;
        }
    }

    /** The stored credentials, decrypted with the unlocked decrypting cipher; null if that fails. */
    public LoginCredentials getLoginCredentials(Cipher cipher) {
        String encrypted = preferences.getString(CREDENTIALS_KEY, null);
        if (cipher == null || encrypted == null) {
            return null;
        }
        try {
            byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            return new Gson().fromJson(new String(plain, StandardCharsets.UTF_8), LoginCredentials.class);
        } catch (JsonParseException e) {
            stacktrace(e);
            return null;
        } catch (Exception e) {
            stacktrace(e);
            return null;
        }
    }

    /** Forgets the stored credentials and their key. */
    public void destroyStoredCredentials() {
        preferences.edit().remove(CREDENTIALS_KEY).remove(IV_KEY).apply();
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS);
            }
        } catch (Exception e) {
            stacktrace(e);
        }
    }

    private SecretKey getKey(boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            if (!create) {
                return null;
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .build());
            return generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }

    private static void stacktrace(Exception e) {
        PelvizoApp app = PelvizoApp.getInstance();
        if (app != null) {
            app.stacktrace(TAG, e.getMessage(), e);
        }
    }
}
