/*
 * Exposes a secure element applet as a singleton key store, reached through the Open Mobile API.
 * The constructor loads a CA certificate from a bundled BKS trust store and starts an SEService,
 * whose callback stores the service; until that callback runs, connectToCard throws. Every card
 * operation follows one path. connectToCard opens a basic channel to the applet. initSecureSession
 * then runs an ephemeral ECDH exchange with the card, whose certificate is checked against the CA,
 * and the derived AES session key encrypts the PUK or PIN sent next and decrypts the secret or key
 * that comes back. enrollApp stores the returned application secret in a private file, and getKey
 * reads it back and sends it together with the PIN.
 */
package be.valvivik.securestorage.hw.sc;

import android.content.Context;
import android.util.Log;

import be.valvivik.securestorage.exceptions.AuthenticationException;
import be.valvivik.securestorage.exceptions.CardException;
import be.valvivik.securestorage.exceptions.InsufficientRightsException;
import be.valvivik.securestorage.exceptions.InvalidApplicationKeyException;
import be.valvivik.securestorage.exceptions.InvalidPINException;
import be.valvivik.securestorage.exceptions.InvalidPUKException;
import be.valvivik.securestorage.exceptions.OutOfAppMemoryException;
import be.valvivik.securestorage.hw.KeyStorage;
import be.valvivik.securestorage.hw.TestStorage;
import be.valvivik.securestorage.util.Crypto;
import be.valvivik.securestorage.util.Utils;

import com.mobilesecuritycard.openmobileapi.Channel;
import com.mobilesecuritycard.openmobileapi.Reader;
import com.mobilesecuritycard.openmobileapi.SEService;
import com.mobilesecuritycard.openmobileapi.Session;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.Validate;
import org.apache.commons.net.io.Util;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;

/**
 * Implements SEService.CallBack because the SEService constructor hands the connected service back
 * asynchronously through serviceConnected rather than returning it ready for use.
 */
public class SCStorage implements KeyStorage, TestStorage, SEService.CallBack
{

    /**
     * The default codes also fix the required lengths below: PIN_LENGTH is 4 and PUK_LENGTH is 10,
     * and enrollApp rejects any PUK whose length differs from 10.
     */
    public static final String DEFAULT_PIN = "1234";
    public static final String DEFAULT_PUK = "1234567890";
    /**
     * Number of bytes readAppSecret reads from the stored file and appends to the PIN in
     * pinAuthentication.
     */
    public static final short APP_SECRET_LENGTH = 16;
    public static final int PIN_LENGTH = DEFAULT_PIN.length();
    public static final int PUK_LENGTH = DEFAULT_PUK.length();

    private static final String TAG = "SCS";

    /**
     * Class byte shared by every command sent to the applet; only the instruction byte varies
     * between operations.
     */
    private static final byte SECURE_STORAGE_CLA = (byte) 0x80;

    private static final byte GET_CERTIFICATE_INS = 0x10;
    private static final byte INIT_SECURE_SESSION_INS = 0x11; // send and receive
    private static final byte PIN_AUTHENTICATION_INS = 0x12; // send
    private static final byte PUK_AUTHENTICATION_INS = 0x13; // send
    private static final byte ENROLL_APPLICATION_INS = 0x14; // receive
    private static final byte GET_KEY_INS = 0x16; // receive
    private static final byte REMOVE_APPLICATION_INS = 0x18;
    private static final byte CLEAR_CARD_INS = 0x20;

    /**
     * Status words compared against ResponseAPDU.getSW(); only SW_NO_ERROR counts as success, and
     * the others are turned into specific exceptions by the check helpers below.
     */
    private static final int SW_NO_ERROR                     = 0x9000;
    private static final int SW_PROCESSING_ERROR             = 0x6F00;
    private static final int SW_DATA_INVALID                 = 0x6984;
    private static final int SW_SECURITY_STATUS_NOT_SATISFIED = 0x6982;
    private static final int SW_OUT_OF_AP_MEM                = 0x6300;
    private static final int SW_INVALID_APPLICATION_KEY      = 0x6302;
    private static final int SW_WRONG_PIN                    = 0x6303;
    private static final int SW_WRONG_PUK                    = 0x6304;

    /**
     * Lazily created singleton, guarded by the class lock in getInstance.
     */
    private static SCStorage storage = null;

    /**
     * Applet identifier passed to openBasicChannel to select the applet on the card.
     */
    private static final byte[] SS_APPLET = {(byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08, (byte) 0x09, (byte) 0x00, (byte) 0x00};

    /**
     * Stays null until serviceConnected runs; basicChannel is reused across calls for as long as
     * it is not closed.
     */
    SEService seService = null;
    Channel basicChannel = null;

    private Context context;
    /**
     * Trust anchor used in initSecureSession to verify the certificate the card presents.
     */
    private X509Certificate caCertificate;

    private SCStorage(Context context)
    {
        // Keeps the application context so the long-lived singleton does not hold a reference to
        // the caller's activity.
        this.context = context.getApplicationContext();
        InputStream in = null;
        String trustStoreName = "truststore.bks";
        String caCertName = "msec-idman-ca";
        try
        {
            in = context.getAssets().open(trustStoreName);
            KeyStore trustStore = KeyStore.getInstance("BKS", BouncyCastleProvider.PROVIDER_NAME);
            trustStore.load(in, "".toCharArray());
            caCertificate = (X509Certificate) trustStore.getCertificate(caCertName);
            in.close();
        } catch(Exception e)
        {
            e.printStackTrace();
        }
        // the service is stored once serviceConnected is called back
        new SEService(context, this);
    }

    /**
     * Synchronized so concurrent first calls build a single instance; later calls return that
     * instance and ignore the context they pass.
     */
    public static synchronized SCStorage getInstance(Context context)
    {
        if(storage == null)
        {
            storage = new SCStorage(context);
        }
        return storage;
    }

    /**
     * Opens a new session and basic channel only when none is open, so repeated calls within one
     * operation reuse the channel that is already there.
     */
    private void connectToCard() throws CardException
    {
        // Don't connect if already connected
        if(basicChannel != null && !basicChannel.isClosed())
        {
            return;
        }
        if(seService == null || !seService.isConnected())
            throw new CardException("Not connected to smart card service.");
        Reader[] readers = seService.getReaders();
        // Exactly one reader is expected; zero readers or several readers are both reported as a
        // missing card.
        if(readers.length != 1)
            throw new CardException("Mobile Security Card not found.");
        Reader reader = readers[0];
        boolean isPresent = reader.isSecureElementPresent();
        if(!isPresent)
            throw new CardException("MSecure element is not present.");

        Session session = null;
        try
        {
            session = reader.openSession();
        } catch(IOException e)
        {
            throw new CardException("\nCould not connect to the secure element.");
        }

        try
        {
            // Selecting the applet by its identifier here means every later transmit on
            // basicChannel goes to that applet.
            basicChannel = session.openBasicChannel(SS_APPLET);
        } catch(IOException e)
        {
            throw new CardException("Error opening channel to card: " + e.getLocalizedMessage());
        }
    }

    /**
     * Closes the channel but keeps the reference; connectToCard checks isClosed, so the next
     * operation reopens it.
     */
    private void disconnectFromCard()
    {
        if(basicChannel != null)
            basicChannel.close();
    }

    @Override
    public void serviceConnected(SEService service)
    {
        // Until this runs, seService is null and every card operation fails in connectToCard.
        seService = service;
        Log.d(TAG, "SC service connected!");
    }

    /**
     * Each check helper throws only for its own status word and returns otherwise, so callers
     * chain several of them and throw a generic CardException when none matched.
     */
    private void checkGeneralError(int respCode) throws CardException
    {
        if(respCode == SW_PROCESSING_ERROR)
        {
            throw new CardException("Processing error on the card.");
        }
    }

    private void checkInvalidPUK(int respCode) throws InvalidPUKException
    {
        if(respCode == SW_WRONG_PUK)
        {
            throw new InvalidPUKException();
        }
    }

    private void checkInvalidPIN(int respCode) throws InvalidPINException
    {
        if(respCode == SW_WRONG_PIN)
        {
            throw new InvalidPINException();
        }
    }

    private void checkInvalidData(int respCode) throws CardException
    {
        if(respCode == SW_DATA_INVALID)
        {
            throw new CardException("Invalid data sent to the card.");
        }
    }

    private void checkSecurityStatusNotSatisfied(int respCode) throws InsufficientRightsException
    {
        if(respCode == SW_SECURITY_STATUS_NOT_SATISFIED)
        {
            throw new InsufficientRightsException();
        }
    }

    private void checkInvalidApKey(int respCode) throws InvalidApplicationKeyException
    {
        if(respCode == SW_INVALID_APPLICATION_KEY)
        {
            throw new InvalidApplicationKeyException();
        }
    }

    private void checkOutOfAppMemoryException(int respCode) throws OutOfAppMemoryException
    {
        if(respCode == SW_OUT_OF_AP_MEM)
        {
            throw new OutOfAppMemoryException();
        }
    }

    /**
     * Reads the card's X.509 certificate over several GET_CERTIFICATE commands and parses the
     * concatenated bytes.
     */
    private Certificate getModuleCertificate() throws CardException
    {
        try
        {
            byte[] buffer = new byte[0];
            // The last byte asks for 0xF0 = 240 bytes per response, which matches the chunk size
            // the loop advances by.
            byte[] apdu = {SECURE_STORAGE_CLA, GET_CERTIFICATE_INS, 0x00, 0x00, (byte) 0xF0};
            short offset = 0;
            ResponseAPDU resp;
            // the certificate is read in chunks of 240 bytes, P1/P2 hold the offset
            do
            {
                // P1 and P2 carry the two bytes of the running offset as produced by
                // Utils.shortToByteArray.
                byte[] tmp = Utils.shortToByteArray(offset);
                apdu[2] = tmp[0];
                apdu[3] = tmp[1];
                resp = new ResponseAPDU(basicChannel.transmit(apdu));
                int respCode = resp.getSW();
                if(respCode == SW_NO_ERROR)
                {
                    buffer = Utils.concat(buffer, resp.getData());
                    offset += 240;
                } else
                {
                    throw new CardException("Unknown exception occured during execution on the card");
                }
            } while(resp.getData().length == 240);
            // Parsed with the "SC" provider; if that provider is absent, the exception is only
            // logged and the method returns null.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "SC");
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            return cf.generateCertificate(bais);
        } catch(IOException e)
        {
            throw new CardException("Error during communication with Mobile Security Card.");
        } catch(CertificateException e)
        {
            throw new CardException(e);
        } catch(NoSuchProviderException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Sets up a fresh AES-128 session key shared with the card, and returns null if a digest or
     * key agreement algorithm is unavailable.
     */
    private SecretKey initSecureSession() throws AuthenticationException, CardException
    {
        try
        {
            // A new EC key pair is made for every session, so each PIN or PUK exchange is
            // encrypted under a different key.
            KeyPair keyPair = Crypto.generateECCKeyPair();
            // Only the encoded public point Q is sent, as the command data of INIT_SECURE_SESSION.
            byte[] pubKeyPart = ((ECPublicKey) keyPair.getPublic()).getQ().getEncoded();

            CommandAPDU cmd = new CommandAPDU(SECURE_STORAGE_CLA, INIT_SECURE_SESSION_INS, (byte) 0x00, (byte) 0x00, pubKeyPart);
            ResponseAPDU resp = new ResponseAPDU(basicChannel.transmit(cmd.getBytes()));
            int respCode = resp.getSW();
            if(respCode != SW_NO_ERROR)
            {
                throw new CardException("Unknown exception occured during execution on the card");
            }
            // The card's certificate is fetched after the init command succeeds; checkValidity and
            // verify must both pass before its public key is used in the agreement.
            X509Certificate cert = (X509Certificate) getModuleCertificate();
            cert.checkValidity();
            cert.verify(caCertificate.getPublicKey());

            KeyAgreement keyAgree = KeyAgreement.getInstance("ECDH", "SC");
            keyAgree.init(keyPair.getPrivate(), new SecureRandom());
            // The card's static public key from the verified certificate is the ECDH peer, so the
            // card must use the matching private key to reach the same secret.
            ECPublicKey cardPublicKey = (ECPublicKey) cert.getPublicKey();
            keyAgree.doPhase(cardPublicKey, true);
            byte[] sessionKey = keyAgree.generateSecret();
            // SHA-1 yields 20 bytes from the raw shared secret; the first 16 become the AES-128
            // key, and the card has to derive it the same way for the encrypted data to match.
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            sessionKey = digest.digest(sessionKey);
            byte[] keyData = new byte[16]; // 16 * 8 = 128 (aes-128)
            System.arraycopy(sessionKey, 0, keyData, 0, 16); // truncate and copy
            return new SecretKeySpec(keyData, "AES");
        } catch(NoSuchAlgorithmException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(IOException e)
        {
            throw new CardException("Error during communication with Mobile Security Card.");
        } catch(InvalidKeyException e)
        {
            throw new CardException("Invalid key used during secure channel setup.");
        } catch(NoSuchProviderException e)
        {
            throw new CardException("SC crypto provider not available.");
        } catch(CertificateExpiredException e)
        {
            throw new AuthenticationException("Certificate of the card has expired: " + e.getLocalizedMessage());
        } catch(CertificateNotYetValidException e)
        {
            throw new AuthenticationException("Certificate of the card is not yet valid: " + e.getLocalizedMessage());
        } catch(CertificateException e)
        {
            throw new AuthenticationException("The card is using an invalid certificate: " + e.getLocalizedMessage());
        } catch(SignatureException e)
        {
            throw new CardException(e);
        }
        return null;
    }

    /**
     * Authenticates with the PUK inside a new secure session and returns that session key, which
     * the caller uses to decrypt the next response on the same channel.
     */
    private SecretKey pukAuthentication(CharSequence puk) throws InvalidPUKException, CardException
    {
        try
        {
            SecretKey sessionKey = initSecureSession();
            // A zero IV is used for every CBC operation in this class, so the card has to use the
            // same IV.
            IvParameterSpec ivs = new IvParameterSpec(new byte[16]);
            Cipher symCipher = Cipher.getInstance("AES/CBC/NoPadding");
            symCipher.init(Cipher.ENCRYPT_MODE, sessionKey, ivs);

            int outputLength = 0;
            // With NoPadding the input must fill whole blocks, so the PUK is padded with zero
            // bytes up to one 16-byte block. For a 10-byte PUK, update buffers 10 bytes and
            // returns 0, then doFinal adds 6 zero bytes and writes 16 bytes, so outputLength ends
            // at 16. A PUK longer than 16 bytes does not fit this buffer.
            byte[] padding = new byte[16];
            byte[] output = new byte[16];
            outputLength += symCipher.update(puk.toString().getBytes(), 0, puk.toString().getBytes().length, output, outputLength);
            outputLength += symCipher.doFinal(padding, 0, 16 - puk.toString().getBytes().length, output, outputLength);

            // P1 carries the PUK length so the card can tell the PUK bytes apart from the zero
            // padding after decrypting.
            CommandAPDU cmd = new CommandAPDU(SECURE_STORAGE_CLA, PUK_AUTHENTICATION_INS, puk.length(), (byte) 0x00, output);
            ResponseAPDU resp = new ResponseAPDU(basicChannel.transmit(cmd.getBytes()));
            int respCode = resp.getSW();
            if(respCode == SW_NO_ERROR)
            {
                return sessionKey;
            } else
            {
                // Known failure codes become specific exceptions; any other status falls through
                // to the generic CardException.
                checkGeneralError(respCode);
                checkInvalidPUK(respCode);
                checkInvalidData(respCode);
                throw new CardException("Unknown exception occured during execution on the card");
            }
        } catch(NoSuchAlgorithmException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(NoSuchPaddingException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(InvalidKeyException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(InvalidAlgorithmParameterException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(ShortBufferException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(IllegalBlockSizeException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(BadPaddingException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(IOException e)
        {
            throw new CardException("Error during communication with Mobile Security Card.");
        }
        return null;
    }

    /**
     * Authenticates with the PIN plus the stored application secret in one encrypted command, and
     * returns the session key for decrypting the next response.
     */
    private SecretKey pinAuthentication(CharSequence pin, byte[] appSecret)
            throws InvalidPINException, InvalidApplicationKeyException, CardException
    {
        try
        {
            SecretKey sessionKey = initSecureSession();
            IvParameterSpec ivs = new IvParameterSpec(new byte[16]);
            Cipher symCipher = Cipher.getInstance("AES/CBC/NoPadding");
            symCipher.init(Cipher.ENCRYPT_MODE, sessionKey, ivs);

            // The PIN bytes come first and the 16-byte secret follows; unlike the PUK command, no
            // length is sent, so the card relies on a fixed PIN length to split the two.
            byte[] data = Utils.concat(pin.toString().getBytes(), appSecret);

            int outputLength = 0;
            byte[] padding = new byte[16];
            // Two AES blocks: with a 4-byte PIN the data is 20 bytes, so update writes 16 bytes
            // and keeps 4 buffered, then doFinal adds 12 zero bytes and writes the final 16, which
            // gives 32. The combined data must not be longer than 32 bytes.
            byte[] output = new byte[32];
            outputLength += symCipher.update(data, 0, data.length, output, outputLength);
            outputLength += symCipher.doFinal(padding, 0, 32 - data.length, output, outputLength);

            CommandAPDU cmd = new CommandAPDU(SECURE_STORAGE_CLA, PIN_AUTHENTICATION_INS, (byte) 0x00, (byte) 0x00, output);
            ResponseAPDU resp = new ResponseAPDU(basicChannel.transmit(cmd.getBytes()));
            int respCode = resp.getSW();
            if(respCode == SW_NO_ERROR)
            {
                Log.d(TAG, "APP secret received from card.");
                return sessionKey;
            } else
            {
                checkGeneralError(respCode);
                checkInvalidPIN(respCode);
                checkInvalidData(respCode);
                // SW_INVALID_APPLICATION_KEY signals that the card rejected the stored application
                // secret rather than the PIN itself.
                checkInvalidApKey(respCode);
                throw new CardException("Unknown exception occured during execution on the card");
            }
        } catch(NoSuchAlgorithmException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(NoSuchPaddingException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(InvalidKeyException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(InvalidAlgorithmParameterException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(ShortBufferException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(IllegalBlockSizeException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(BadPaddingException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(IOException e)
        {
            throw new CardException("Error during communication with Mobile Security Card.");
        }
        return null;
    }

    @Override
    public void enrollApp(KeyStore.ProtectionParameter... protections)
            throws InvalidPUKException, InsufficientRightsException, OutOfAppMemoryException, CardException
    {
        // Only the first protection parameter is used, and it is read as the PUK.
        Validate.notNull(protections);
        Validate.notEmpty(protections);

        CharSequence pukString = Utils.protectionParamToPasscode(protections[0]);
        int requiredPukLength = SCStorage.PUK_LENGTH;
        Validate.isTrue(pukString.length() == requiredPukLength, "The required PUK length is " + requiredPukLength);

        String appSecretAlias = "appSecret";
        File appSecretFile = context.getFileStreamPath(appSecretAlias);
        // Enrolment runs only while no appSecret file exists; a second call throws an
        // IllegalStateException wrapped in a CardException, without contacting the card.
        if(!appSecretFile.exists())
        {
            ObjectOutputStream appSecretStream = null;
            try
            {
                byte[] apKey = null;
                connectToCard();
                try
                {
                    // The enroll command has to follow PUK authentication on the same open
                    // channel, because its response is encrypted under that session key.
                    SecretKey sessionKey = pukAuthentication(Utils.protectionParamToPasscode(protections[0]));
                    CommandAPDU enrollCmd = new CommandAPDU(SECURE_STORAGE_CLA, ENROLL_APPLICATION_INS, (byte) 0x00, (byte) 0x00);
                    ResponseAPDU resp = new ResponseAPDU(basicChannel.transmit(enrollCmd.getBytes()));
                    int respCode = resp.getSW();
                    if(respCode == SW_NO_ERROR)
                    {
                        IvParameterSpec ivs = new IvParameterSpec(new byte[16]);
                        Cipher symCipher = Cipher.getInstance("AES/CBC/NoPadding");
                        symCipher.init(Cipher.DECRYPT_MODE, sessionKey, ivs);
                        // The decrypted response is the application secret that getKey later sends
                        // with the PIN; its length must be a multiple of 16, or
                        // IllegalBlockSizeException is raised.
                        apKey = symCipher.doFinal(resp.getData());
                    } else
                    {
                        checkGeneralError(respCode);
                        checkOutOfAppMemoryException(respCode);
                        checkSecurityStatusNotSatisfied(respCode);
                        throw new CardException("Unknown exception occured during execution on the card");
                    }
                } catch(IOException e)
                {
                    throw new CardException("Error during communication with Mobile Security Card.");
                } catch(NoSuchAlgorithmException e)
                {
                    Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
                } catch(NoSuchPaddingException e)
                {
                    Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
                } catch(InvalidKeyException e)
                {
                    Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
                } catch(InvalidAlgorithmParameterException e)
                {
                    Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
                } catch(IllegalBlockSizeException e)
                {
                    throw new CardException("Invalid data received from card, data not block aligned for decryption");
                } catch(BadPaddingException e)
                {
                    Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
                }
                disconnectFromCard();

                // Written through an ObjectOutputStream so the stream header matches the
                // ObjectInputStream that readAppSecret opens; the file is private to the app.
                appSecretStream = new ObjectOutputStream(context.openFileOutput(appSecretAlias, Context.MODE_PRIVATE));
                appSecretStream.write(apKey);
                Util.closeQuietly(appSecretStream);
                Log.i(TAG, "Successfully enrolled app to tamperproof module.");
            } catch(IOException ioe)
            {
                throw new CardException(ioe);
            }
        } else
        {
            throw new CardException(new IllegalStateException("Already initialised."));
        }
    }

    /**
     * Unlocks the card with the PIN and the stored secret, then fetches and decrypts the
     * application key.
     */
    @Override
    public SecretKey getKey(KeyStore.ProtectionParameter... protections)
            throws InvalidPINException, InvalidApplicationKeyException, InsufficientRightsException, CardException
    {
        Validate.notNull(protections);
        Validate.notEmpty(protections);

        SecretKey appKey = null;
        try
        {
            CharSequence pin = Utils.protectionParamToPasscode(protections[0]);
            // The secret is read before connecting, so an app that was never enrolled fails here
            // with a file IOException, reported as a CardException, before the card is touched.
            byte[] appSecret = readAppSecret();
            connectToCard();

            // GET_KEY must follow PIN authentication on the same channel, because the key in its
            // response is encrypted under this session key.
            SecretKey sessionKey = pinAuthentication(pin, appSecret);
            CommandAPDU cmd = new CommandAPDU(SECURE_STORAGE_CLA, GET_KEY_INS, (byte) 0x00, (byte) 0x00);
            ResponseAPDU resp = new ResponseAPDU(basicChannel.transmit(cmd.getBytes()));
            int respCode = resp.getSW();
            if(respCode == SW_NO_ERROR)
            {
                IvParameterSpec ivs = new IvParameterSpec(new byte[16]);
                Cipher symCipher = Cipher.getInstance("AES/CBC/NoPadding");
                symCipher.init(Cipher.DECRYPT_MODE, sessionKey, ivs);
                byte[] encKey = resp.getData();
                byte[] appKeyBytes = symCipher.doFinal(encKey);
                // The AES key is as long as the decrypted response, so the card decides the key
                // size.
                appKey = new SecretKeySpec(appKeyBytes, "AES");
            } else
            {
                checkGeneralError(respCode);
                checkOutOfAppMemoryException(respCode);
                checkSecurityStatusNotSatisfied(respCode);
                throw new CardException("Unknown exception occured during execution on the card");
            }
        } catch(IOException e)
        {
            throw new CardException("Error during communication with Mobile Security Card.");
        } catch(NoSuchAlgorithmException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(NoSuchPaddingException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(InvalidKeyException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(InvalidAlgorithmParameterException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        } catch(IllegalBlockSizeException e)
        {
            throw new CardException("Invalid data received from card, data not block aligned for decryption");
        } catch(BadPaddingException e)
        {
            Log.d(TAG, "This exception should never be thrown: " + e.getLocalizedMessage());
        }
        // Reached only when no exception was thrown; on the logged crypto exceptions appKey stays
        // null and is returned as is.
        disconnectFromCard();
        return appKey;
    }

    @Override
    public void finalize()
    {
        // Releases the SEService binding when the instance is collected.
        seService.shutdown();
        seService = null;
    }

    /**
     * Sends CLEAR_CARD without first setting up a secure session or authenticating with a PIN or
     * PUK.
     */
    @Override
    public void clearCard() throws CardException
    {
        try
        {
            connectToCard();
            CommandAPDU cmd = new CommandAPDU(SECURE_STORAGE_CLA, CLEAR_CARD_INS, (byte) 0x00, (byte) 0x00);
            ResponseAPDU resp = new ResponseAPDU(basicChannel.transmit(cmd.getBytes()));
            // The channel is closed before the status is checked, so it is closed both when the
            // card reports success and when it reports an error status.
            disconnectFromCard();
            int respCode = resp.getSW();
            if(respCode != SW_NO_ERROR)
            {
                checkGeneralError(respCode);
                throw new CardException("Unknown exception occured during execution on the card");
            }
        } catch(IOException e)
        {
            throw new CardException("Error during communication with Mobile Security Card.");
        }
    }

    /**
     * Loads the application secret that enrollApp stored, opening it as an object stream to match
     * how it was written.
     */
    private byte[] readAppSecret() throws IOException
    {
        String appSecretAlias = "appSecret";
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(appSecretAlias));
        byte[] appSecret = new byte[APP_SECRET_LENGTH];
        // A single read into a buffer of APP_SECRET_LENGTH bytes, which is 16, the size
        // pinAuthentication expects to append after the PIN.
        in.read(appSecret);
        Util.closeQuietly(in);
        return appSecret;
    }
}
