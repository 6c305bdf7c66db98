/*
 * Keeps one string value per alias encrypted in a private SharedPreferences file, with the key
 * material held in the Android keystore. The constructor loads the keystore and creates a key for
 * the alias when none exists, and secureStoreKey and secureRetrieveKey then use AES in CBC mode.
 * From Android M on, the AES key lives in the keystore itself. On older releases a keystore RSA
 * pair wraps a random AES key whose encrypted form is kept in preferences, and rsaEncrypt,
 * rsaDecrypt and wrappedKeyPref serve that path. The ciphertext is stored under the alias and its
 * IV under a caller-chosen preference key, so the two must be kept together.
 */
package com.pelvizo.companion.startup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.pelvizo.companion.util.CharacterSetUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class SecureStore {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

    private Context context;
    private KeyStore keyStore;
    /**
     * Names both the keystore entry and the preference entry holding the ciphertext, so each
     * instance stores exactly one value.
     */
    private String alias;
    private SharedPreferences sharedPrefs;

    /**
     * Base name of the preference holding the RSA-wrapped AES key; generateKey appends an
     * underscore and the alias.
     */
    private static final String AES_PREF_KEY = "aes_pref_key";
    private static final String PREFERENCES_NAME = "secure_store_preferences";

    public SecureStore(Context context, String kid) {
        alias = kid;
        this.context = context;
        try {
            sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
            // password, hence null.
            keyStore.load(null);

            // Creating a key only when the alias is absent lets later instances with the same
            // alias reuse it and read values stored earlier.
            if (!keyStore.containsAlias(alias)) {
                generateKey(alias);
            }
        } catch (Exception e) {
            stacktrace(e);
        }
    }

    /**
     * Deletes a security key from an android keyStore and removes the given preference entries.
     * @param kid : Preference key to remove
     * @param ivKey : Preference key of the IV to remove
     */
    public void deleteKey(String kid, String ivKey) {
        try {
            // This removes the entry for the instance alias, not for kid; afterwards stored values
            // can no longer be decrypted, and the next constructor call with this alias makes a
            // fresh key.
            keyStore.deleteEntry(alias);

            SharedPreferences.Editor preferenceEditor = sharedPrefs.edit();
            // The ciphertext sits under the alias, so it is removed here only when kid equals the
            // alias.
            preferenceEditor.remove(kid);
            preferenceEditor.remove(ivKey);
            preferenceEditor.apply();
        } catch (Exception e) {
            stacktrace(e);
        }
    }

    /**
     * Encrypts a value and stores it in shared preferences.
     * @param value : The value being stored
     * @param ivKey : String identifier for new IV
     */
    public void secureStoreKey(String value, String ivKey) {
        try {
            Cipher cipher = Cipher.getInstance(AES_MODE);
            String encryptedValue;
            SharedPreferences.Editor preferenceEditor;

            // From M on, the AES key is used straight from the keystore; the cipher gets no IV, so
            // the provider picks a random one, which getIV reads back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(alias, null));
                // PKCS7 padding rounds up to whole 16-byte blocks: a 5-byte UTF-8 value gives 16
                // ciphertext bytes, and a 16-byte value gives 32.
                encryptedValue = Base64.encodeToString(cipher.doFinal(value.getBytes(CharacterSetUtil.UTF_8)), Base64.DEFAULT);

                preferenceEditor = sharedPrefs.edit();
                // Decryption needs this exact IV, so it is saved alongside the ciphertext.
                preferenceEditor.putString(ivKey, Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
                preferenceEditor.putString(alias, encryptedValue);
                preferenceEditor.apply();
            } else {
                // Each call unwraps the AES key with the RSA private key; if no wrapped key was
                // stored, decoding null throws and nothing is written.
                String aesKey = sharedPrefs.getString(wrappedKeyPref(), null);
                byte[] aesBytes = rsaDecrypt(Base64.decode(aesKey, Base64.DEFAULT));
                SecretKey secretKey = new SecretKeySpec(aesBytes, "AES");

                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                encryptedValue = Base64.encodeToString(cipher.doFinal(value.getBytes(CharacterSetUtil.UTF_8)), Base64.DEFAULT);
                preferenceEditor = sharedPrefs.edit();
                preferenceEditor.putString(ivKey, Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
                preferenceEditor.putString(alias, encryptedValue);
                preferenceEditor.apply();
            }
        } catch (Exception e) {
            stacktrace(e);
        }
    }

    /**
     * Decrypts and retrieves the value stored in shared preferences.
     * @param ivKey : Preference key of the IV
     * @return String of the decrypted value, or NULL if unsuccessful.
     */
    public String secureRetrieveKey(String ivKey) {
        String decryptedKey = null;
        try {
            Cipher cipher = Cipher.getInstance(AES_MODE);
            // A missing IV entry decodes to an empty array, which CBC init rejects, so the method
            // then returns null.
            String ivString = sharedPrefs.getString(ivKey, "");
            IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(ivString, Base64.DEFAULT));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(alias, null), ivSpec);
            } else {
                String aesKey = sharedPrefs.getString(wrappedKeyPref(), null);
                byte[] aesBytes = rsaDecrypt(Base64.decode(aesKey, Base64.DEFAULT));
                SecretKey secretKey = new SecretKeySpec(aesBytes, "AES");

                cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            }

            // The ciphertext is always read from the alias entry, so ivKey must be the one passed
            // when the value was stored.
            String encryptedValue = sharedPrefs.getString(alias, "");
            decryptedKey = new String(cipher.doFinal(Base64.decode(encryptedValue, Base64.DEFAULT)), CharacterSetUtil.UTF_8);
        } catch (Exception e) {
            stacktrace(e);
        }

        return decryptedKey;
    }

    /**
     * Generates a security key and stores it securely on the android keystore if possible.
     * @param keyAlias : The key's identifier
     */
    private void generateKey(String keyAlias) {
        KeyGenerator keyGenerator;
        try {
            String provider = ANDROID_KEY_STORE;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, provider);
                // The key is restricted to CBC with PKCS7 padding, matching AES_MODE; a cipher in
                // another mode would fail at init.
                keyGenerator.init(
                        new KeyGenParameterSpec.Builder(
                                keyAlias,
                                KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .build());
                keyGenerator.generateKey();
            } else {
                // KeyPairGeneratorSpec needs a self-signed certificate, hence the subject, serial
                // number and a validity window running from now to 30 years on.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);

                KeyPairGeneratorSpec rsaSpec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyAlias)
                        .setSubject(new X500Principal("CN=" + keyAlias))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
                kpg.initialize(rsaSpec);
                kpg.generateKeyPair();

                // A new RSA pair cannot unwrap an earlier wrapped key, so each new pair gets its own.
                // 16 random bytes give an AES-128 key.
                byte[] key = new byte[16];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(key);
                String aesRsaKey = Base64.encodeToString(rsaEncrypt(key), Base64.DEFAULT);
                // The name uses the alias field, which the constructor sets to the same value it
                // passes as keyAlias, so wrappedKeyPref finds this entry.
                sharedPrefs.edit().putString(AES_PREF_KEY + "_" + alias, aesRsaKey).apply();
            }
        } catch (Exception e) {
            stacktrace(e);
        }
    }

    /**
     * Encrypts bytes using the RSA key contained in the AndroidKeyStore.
     * @param bytesToEncode : The bytes in which to encode.
     * @return byte[] of encrypted data.
     */
    private byte[] rsaEncrypt(byte[] bytesToEncode) {
        try {
            // Only the certificate's public key is used, so wrapping needs no use of the private
            // key.
            KeyStore.PrivateKeyEntry privateKey = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            Cipher inputCipher = Cipher.getInstance(RSA_MODE);
            inputCipher.init(Cipher.ENCRYPT_MODE, privateKey.getCertificate().getPublicKey());

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
            cipherOutputStream.write(bytesToEncode);
            // Closing the stream runs the cipher's final step; RSA emits its output only then, so
            // the array is read after close.
            cipherOutputStream.close();

            return outputStream.toByteArray();
        } catch (Exception e) {
            stacktrace(e);
        }

        return null;
    }

    /**
     * Decrypts bytes using the RSA key contained in the AndroidKeyStore.
     * @param bytesToDecode : The encrypted bytes.
     * @return byte[] of decrypted data.
     */
    private byte[] rsaDecrypt(byte[] bytesToDecode) {
        try {
            KeyStore.PrivateKeyEntry privateKey = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            Cipher output = Cipher.getInstance(RSA_MODE);
            output.init(Cipher.DECRYPT_MODE, privateKey.getPrivateKey());

            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(bytesToDecode), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;

            // Reads the decrypted bytes one at a time until the stream reports its end with -1.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            // Copies the boxed list into a plain array of the same length.
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            return bytes;
        } catch (Exception e) {
            stacktrace(e);
        }

        // Callers pass this null to SecretKeySpec, which throws, so they end without a result.
        return null;
    }

    private String wrappedKeyPref() {
        // Keys wrapped before per-alias entries existed remain under the shared name.
        String own = AES_PREF_KEY + "_" + alias;
        // For alias "a", "aes_pref_key_a" is used when present; otherwise the shared
        // "aes_pref_key" is used.
        return sharedPrefs.contains(own) ? own : AES_PREF_KEY;
    }

    private void stacktrace(Exception e) {}
}
