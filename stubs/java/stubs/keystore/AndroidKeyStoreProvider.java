/*
 * Stand-in for the device's Android keystore, which the host (Robolectric) lacks: a JCA provider
 * registered under the name "AndroidKeyStore". Its KeyStore holds the entries in memory (for the
 * life of the process, as the device keeps them for the app); its AES KeyGenerator takes a
 * KeyGenParameterSpec and its RSA KeyPairGenerator a KeyPairGeneratorSpec, each keeping the new
 * key under the spec's alias. Only what startup/SecureStore and util/SecurityUtil call; the
 * ciphers they ask for come from the providers the host already has.
 * Install with AndroidKeyStoreProvider.install() before the app runs.
 */
package stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The keystore's entries by alias: a key and, for a key pair, its public key's certificate. */
    private static final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "stand-in for the device's Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null));
    }

    /**
     * Registers the provider once; one left by another class loader (an earlier Robolectric
     * sandbox) is replaced, as its spec classes are not this loader's.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed instanceof AndroidKeyStoreProvider) {
            return;
        }
        if (installed != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The in-memory keystore; load(null) opens it, nothing is written anywhere. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = entries.get(alias);
            if (entry == null) {
                return null;
            }
            if (entry.key instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain);
            }
            return new KeyStore.SecretKeyEntry((SecretKey) entry.key);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            entries.put(alias, new Entry(key, chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not taken");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Certificate entries are refused in this stub, whereas the Android keystore accepts
            // trusted certificates by alias through setCertificateEntry.
            throw new UnsupportedOperationException("certificate entries are not taken");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the keystore is not written out");
        }

        /**
         * Both arguments are ignored here, whereas the Android keystore throws for a non-null
         * stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** AES keys made for a KeyGenParameterSpec (its size, else 128 bits), kept under its alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random == null ? new SecureRandom() : random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("not initialised");
            }
            byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
            random.nextBytes(bytes);
            // The key's bytes can be read back through getEncoded in this stub, whereas keys from
            // the Android keystore return null there.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            entries.put(spec.getKeystoreAlias(), new Entry(key, null));
            return key;
        }
    }

    /**
     * RSA key pairs made for a KeyPairGeneratorSpec (its size, else 2048 bits), kept under its
     * alias with a certificate that carries the public key.
     */
    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyPairGeneratorSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyPairGeneratorSpec is needed");
            }
            this.spec = (KeyPairGeneratorSpec) params;
            this.random = random == null ? new SecureRandom() : random;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyPairGeneratorSpec is needed");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialised");
            }
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048, random);
                KeyPair pair = rsa.generateKeyPair();
                // The private key kept here is a plain host RSA key that exposes its encoded form,
                // unlike the Android keystore, whose private keys return null from getEncoded. The
                // certificate is also not an X509Certificate with an encoded form, which the
                // Android keystore hands out, so casting it to X509Certificate or encoding it
                // fails.
                entries.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(),
                        new Certificate[] {new PublicKeyCertificate(pair.getPublic())}));
                return pair;
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The certificate of a key pair entry: it only hands out the public key. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            throw new UnsupportedOperationException("no encoded form");
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("not signed");
        }

        @Override
        public String toString() {
            return "certificate of " + publicKey.getAlgorithm() + " public key";
        }
    }
}
