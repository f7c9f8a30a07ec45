/*
 * Stand-in for the Mobile Security Card SDK (com.mobilesecuritycard.openmobileapi): a basic channel to the
 * secure storage applet, which this class plays (see card-standin.md). The card's EC key (prime192v1) and its
 * certificate, signed by the msec-idman-ca CA, are read from card.bks beside this class. The enrolled
 * applications live as long as the card, i.e. this process.
 */
package com.mobilesecuritycard.openmobileapi;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;

/**
 * Unlike the SDK's Channel, which passes each APDU to a secure element, this one answers commands
 * itself, and its card key, certificate and enrolled applications are static, so every channel in
 * the process shares them.
 */
public class Channel {

    private static final byte[] PIN = "1234".getBytes();
    private static final byte[] PUK = "1234567890".getBytes();

    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Application secret (as a number) -> that application's AES storage key. */
    private static final Map<BigInteger, byte[]> APPLICATIONS = new HashMap<>();
    private static PrivateKey cardKey;
    private static byte[] cardCertificate;

    private boolean closed;
    private SecretKey sessionKey;
    private boolean pukVerified;
    private byte[] applicationKey;

    Channel() throws IOException {
        loadCard();
    }

    private static synchronized void loadCard() throws IOException {
        if (cardKey != null) {
            return;
        }
        try (InputStream in = Channel.class.getResourceAsStream("card.bks")) {
            KeyStore store = KeyStore.getInstance("BKS", PROVIDER);
            store.load(in, "".toCharArray());
            cardKey = (PrivateKey) store.getKey("card", "".toCharArray());
            cardCertificate = store.getCertificate("card").getEncoded();
        } catch (Exception e) {
            throw new IOException("The card's key could not be read.", e);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    /**
     * The SDK's transmit sends the command to the card and returns the card's response. Here the
     * bytes are handled in process. Short commands, a class byte other than 0x80 and any internal
     * exception come back as status words, not exceptions.
     */
    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IOException("Channel is closed.");
        }
        if (command.length < 4) {
            return status(0x6700);
        }
        if (command[0] != (byte) 0x80) {
            return status(0x6E00);
        }
        byte[] data = command.length > 5 ? Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xFF)) : new byte[0];
        try {
            synchronized (APPLICATIONS) {
                return process(command[1], command[2] & 0xFF, command[3] & 0xFF, data);
            }
        } catch (Exception e) {
            return status(0x6F00);
        }
    }

    private byte[] process(byte ins, int p1, int p2, byte[] data) throws Exception {
        switch (ins) {
            case 0x11: // INIT_SECURE_SESSION: ECDH with the host's point, SHA-1, first 16 bytes
                ECNamedCurveParameterSpec curve = ECNamedCurveTable.getParameterSpec("prime192v1");
                ECPublicKeySpec hostKey = new ECPublicKeySpec(curve.getCurve().decodePoint(data), curve);
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH", PROVIDER);
                agreement.init(cardKey);
                agreement.doPhase(KeyFactory.getInstance("EC", PROVIDER).generatePublic(hostKey), true);
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(agreement.generateSecret());
                sessionKey = new SecretKeySpec(digest, 0, 16, "AES");
                pukVerified = false;
                applicationKey = null;
                return status(0x9000);
            case 0x10: // GET_CERTIFICATE, P1P2 = offset
                int offset = (p1 << 8) | p2;
                if (offset > cardCertificate.length) {
                    return status(0x6B00);
                }
                int end = Math.min(offset + 240, cardCertificate.length);
                return answer(Arrays.copyOfRange(cardCertificate, offset, end));
            case 0x13: // PUK_AUTHENTICATION, P1 = PUK length
                if (sessionKey == null) {
                    return status(0x6982);
                }
                if (data.length != 16 || p1 > 16) {
                    return status(0x6984);
                }
                pukVerified = Arrays.equals(Arrays.copyOf(crypt(Cipher.DECRYPT_MODE, data), p1), PUK);
                return status(pukVerified ? 0x9000 : 0x6304);
            case 0x14: // ENROLL_APPLICATION
                if (!pukVerified) {
                    return status(0x6982);
                }
                byte[] secret = new byte[16];
                byte[] key = new byte[16];
                RANDOM.nextBytes(secret);
                RANDOM.nextBytes(key);
                APPLICATIONS.put(new BigInteger(1, secret), key);
                return answer(crypt(Cipher.ENCRYPT_MODE, secret));
            case 0x12: // PIN_AUTHENTICATION: PIN, application secret, zero padding
                if (sessionKey == null) {
                    return status(0x6982);
                }
                if (data.length != 32) {
                    return status(0x6984);
                }
                byte[] plain = crypt(Cipher.DECRYPT_MODE, data);
                if (!Arrays.equals(Arrays.copyOf(plain, PIN.length), PIN)) {
                    return status(0x6303);
                }
                applicationKey = APPLICATIONS.get(new BigInteger(1, Arrays.copyOfRange(plain, PIN.length, PIN.length + 16)));
                return status(applicationKey != null ? 0x9000 : 0x6302);
            case 0x16: // GET_KEY
                if (applicationKey == null) {
                    return status(0x6982);
                }
                return answer(crypt(Cipher.ENCRYPT_MODE, applicationKey));
            case 0x20: // CLEAR_CARD
                APPLICATIONS.clear();
                return status(0x9000);
            default:
                return status(0x6D00);
        }
    }

    private byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, sessionKey, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    private static byte[] answer(byte[] data) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) 0x90;
        return response;
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
