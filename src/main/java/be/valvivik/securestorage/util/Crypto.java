package be.valvivik.securestorage.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;

/**
 * Contains static crypto helper methods.
 *
 */
public class Crypto {

    /**
     * The algorithm that will be used as a symmetric crypto algorithm,
     * used for protecting data directly.
     */
    public static final String SYMM_ALGO = "AES";
    /**
     * Key length in bits for generateSymmetricKey, so every generated AES key is 128 bits long.
     */
    public static final int SYMM_KEY_LENGTH = 128;

    /**
     * GCM authenticates the data: decryption fails when the ciphertext or the IV does not match
     * what was written.
     */
    public static final String SYMMETRIC_CIPHER = "AES/GCM/NoPadding";


    /**
     * The algorithm used for asymmetric cryptographic methods.
     */
    public static final String ASYMM_CRYPTO_ALGO = "RSA/ECB/PKCS1Padding";


    public static final String ASYMM_KEY_ALGO = "RSA";

    public static final String SIGNATURE_ALGO = "SHA256withRSA";


    /**
     * The cryptographic PRNG algorithm.
     */
    public static final String RANDOM_GEN_ALGO = "SHA1PRNG";


    /**
     * The lenght of a keypair.
     */
    public static final int KEY_PAIR_SIZE = 2048;


    public static final String KEYSTORE_DEFAULT_FORMAT = "PKCS12";

    /**
     * Every PKCS12 key entry built by wrapPrivateKeyInStore is protected with this password, so
     * reading an entry back needs the same characters.
     */
    public static final char[] DUMMY_PASSWORD = "p".toCharArray();


    /**
     * The info that will be inserted in the self signed certificate, used for encrypting symmetric keys.
     */
    public static final String ENCR_KEY_INFO = "CN=CXT_ENCRYPTION, O=MSEC_KAHO, C=BE";

    /**
     * Generate a symmetric key.
     *
     * @return The generated key.
     */
    public static SecretKey generateSymmetricKey() {
        SecretKey symmetricKey;
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(SYMM_ALGO, BouncyCastleProvider.PROVIDER_NAME);
            //noinspection deprecation
            keyGenerator.init(SYMM_KEY_LENGTH, new SecureRandom(new SecureRandom().generateSeed(64)));
            symmetricKey = keyGenerator.generateKey();
        } catch (Exception e) {

            e.printStackTrace();
            // Any provider or algorithm failure surfaces as an unchecked IllegalStateException, so
            // callers get no checked exception.
            throw new IllegalStateException("Wrong algorithm for " +
                    "key generation was provided.");
        }
        return symmetricKey;

    }

    /**
     * Creates a {@link Cipher} for the {@link Crypto#SYMMETRIC_CIPHER} with given the mode and with the given key.
     *
     * @param mode                Whether to create a encryption cipher or decryption cipher.
     * @param key                 The key to use in the cipher.
     * @param initializationVetor The initialization vector (IV) for GCM mode.
     * @return The created {@link Cipher}.
     */
    public static Cipher createSymmetricCipher(int mode, Key key, byte[] initializationVetor) {

        Cipher symmetricCipher;
        try {
            symmetricCipher = Cipher.getInstance(SYMMETRIC_CIPHER, BouncyCastleProvider.PROVIDER_NAME);

            System.out.println();


            // A null or empty IV lets the provider choose one, which suits encryption only; for
            // decryption the IV used at encryption must be passed here.
            if (initializationVetor != null && initializationVetor.length > 0) {
                symmetricCipher.init(mode, key, new IvParameterSpec(initializationVetor));
            } else {
                symmetricCipher.init(mode, key);
            }
        } catch (Exception e) {

            e.printStackTrace();
            throw new IllegalStateException("Could not create the symmetric cipher.");
        }
        return symmetricCipher;
    }

    /**
     * Creates a {@link Cipher} for the {@link Crypto#ASYMM_CRYPTO_ALGO} with given the mode and with the given key.
     *
     * @param mode Whether to create a encryption cipher or decryption cipher.
     * @param key  The encrypt or decrypt key, depending on the mode.
     * @return The created {@link Cipher}.
     */
    public static Cipher createAsymmetricCipher(int mode, Key key) {
        Cipher cipher = null;
        try {
            // Uses the default provider, unlike the symmetric cipher, which asks for BouncyCastle
            // by name.
            cipher = Cipher.getInstance(ASYMM_CRYPTO_ALGO);
            cipher.init(mode, key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Could not create the asymmetric cipher.");
        }
        return cipher;
    }

    /**
     * Generates an {@link KeyPair} for ECCurve p192
     *
     * @return The generated keypair
     */
    public static KeyPair generateECCKeyPair() {
        try {

            ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("prime192v1");

            // The provider is looked up by the name "SC", so it must be registered under that name
            // before this call.
            KeyPairGenerator g = KeyPairGenerator.getInstance("ECDSA", "SC");
            g.initialize(ecSpec, new SecureRandom());

            return g.generateKeyPair();
        } catch (Exception e) {
            System.out.println(e);
            // Any failure surfaces as an unchecked IllegalStateException, as in the other helpers.
            throw new IllegalStateException("Could not generate the ECC key pair.");
        }

    }

    /**
     * Convenience method to build a X509 certificate from a byte array representation.
     *
     * @param certificate the byte array
     * @return The certificate
     */
    public static X509Certificate buildCertificateFromBytes(byte[] certificate) {
        // build X509Certificate object from certificate data
        X509Certificate cert = null;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(certificate);
            // Returns null when the bytes do not parse as a certificate, since the
            // CertificateException is caught and dropped.
            cert = (X509Certificate) certFactory.generateCertificate(in);
        } catch (CertificateException ce) {
        }
        return cert;
    }


    /**
     * Instantiate an explicitly seeded SHA1PRNG random generator.
     *
     * @return A secure random generator.
     * @throws NoSuchAlgorithmException
     */
    public static SecureRandom getRandomGenerator() throws NoSuchAlgorithmException {
        SecureRandom rand;

        // explicitly choose the PRNG algorithm instead of relying on the default of "new SecureRandom();"

        rand = SecureRandom.getInstance(RANDOM_GEN_ALGO);
        // Seeds the generator with 10 bytes drawn from a second SHA1PRNG instance.
        rand.setSeed(SecureRandom.getInstance(RANDOM_GEN_ALGO).generateSeed(10));

        return rand;
    }

    /**
     * Wrap a private key and its corresponding certificate into a single {@link KeyStore}.
     *
     * @param entryName   The name to give to the entry.
     * @param privateKey  The private key to store
     * @param trustChain The certificate to store
     * @return The {@link KeyStore} with the private key and certificate in there.
     * @throws Exception
     */
    public static KeyStore wrapPrivateKeyInStore(String entryName, PrivateKey privateKey, Certificate[] trustChain) throws Exception {
        // Rejects a null or empty name, a null key, and a null or empty chain before touching any
        // keystore.
        if (entryName == null || entryName.length() <= 0 || privateKey == null || trustChain == null || trustChain.length <= 0) {
            throw new IllegalArgumentException("One of the arguments is invalid.");
        }


        KeyStore store = KeyStore.getInstance(Crypto.KEYSTORE_DEFAULT_FORMAT, BouncyCastleProvider.PROVIDER_NAME);
        // Loading from null creates an empty in-memory keystore to receive the single entry.
        store.load(null);
        store.setKeyEntry(entryName, privateKey, DUMMY_PASSWORD, trustChain);

        return store;
    }

    /**
     * Take an asymmetric public key and put it in a self-issued X509 certificate, valid for 10 years.
     *
     * @param certificationPrivKey The private key used to sign the certificate.
     * @param pubKeyToCertify      The public key to put in the certificate.
     * @param subjectInfo          The issuer and subject name.
     * @return The {@link X509Certificate}, signed with the given private key.
     * @throws IOException
     * @throws CertificateException
     */
    public static X509Certificate certifyPublicKey(PrivateKey certificationPrivKey, PublicKey pubKeyToCertify, String subjectInfo)
            throws IOException, CertificateException {
        X500Name issuer = new X500Name(subjectInfo);
        // Self-issued: subject and issuer are the same name.
        X500Name subject = issuer;
        byte[] serialBytes = new byte[8];
        Random rand = new Random();
        rand.nextBytes(serialBytes);
        // The 8 bytes are read as a signed two's-complement value, so the serial lies between
        // -2^63 and 2^63-1; a first byte of 0x80 gives a negative serial.
        BigInteger serial = new BigInteger(serialBytes);
        Date startDate = new Date();
        Calendar cal = Calendar.getInstance();
        // Valid from now until ten years from now.
        cal.add(Calendar.YEAR, 10);
        Date endDate = cal.getTime();

        SubjectPublicKeyInfo pubKeyInfo = SubjectPublicKeyInfo.getInstance(pubKeyToCertify.getEncoded());

        X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(issuer, serial, startDate, endDate, subject, pubKeyInfo);

        // Signed with SHA256withRSA, so certificationPrivKey has to be an RSA private key.
        byte[] certBytes = certificateBuilder.build(new JceSigner(certificationPrivKey, SIGNATURE_ALGO)).getEncoded();
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // Re-parses the encoded bytes so the result is a standard X509Certificate from the
        // platform factory.
        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(certBytes));
    }


}
