/*
 * Adapts a JCE Signature to the spongycastle ContentSigner interface. The constructor finds the
 * algorithm identifier for the name and readies the Signature with the private key. Every stream
 * from getOutputStream feeds that one Signature, and getSignature signs everything written so far.
 * JCE resets the Signature after sign, so the same signer can go on to sign further content with
 * the same key.
 */
package be.valvivik.securestorage.util;

import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.RuntimeOperatorException;

/**
 * A {@link ContentSigner} that signs the content written to its stream with a JCE
 * {@link Signature} for the given private key and signature algorithm name.
 */
public class JceSigner implements ContentSigner {
    private final AlgorithmIdentifier algorithmIdentifier;
    private final Signature signature;

    public JceSigner(PrivateKey privateKey, String signatureAlgorithm) {
        // The identifier and the JCE instance come from the same algorithm name, so the identifier
        // reported to callers describes the algorithm that actually signs.
        this.algorithmIdentifier = new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm);
        try {
            this.signature = Signature.getInstance(signatureAlgorithm);
            this.signature.initSign(privateKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not create the signer.", e);
        }
    }

    @Override
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    @Override
    public OutputStream getOutputStream() {
        // Each call returns a new stream, but all of them update the shared Signature, so bytes
        // written to any of them end up in the same signature.
        return new OutputStream() {
            @Override
            public void write(int b) {
                // A single byte goes through the array overload, so both write paths update the
                // Signature the same way.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                try {
                    signature.update(b, off, len);
                } catch (SignatureException e) {
                    // This write override declares no checked exception, so a SignatureException
                    // is wrapped in the unchecked operator exception.
                    throw new RuntimeOperatorException("Could not update the signature.", e);
                }
            }
        };
    }

    @Override
    public byte[] getSignature() {
        try {
            return signature.sign();
        } catch (SignatureException e) {
            throw new RuntimeOperatorException("Could not sign the content.", e);
        }
    }
}
