/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.ve.Decryption): ElGamal decryption. */
package com.ibm.zurich.idmx.ve;

import com.ibm.zurich.idmx.key.VEPrivateKey;

import java.math.BigInteger;

public class Decryption {
	public static BigInteger decrypt(VEPrivateKey key, VerifiableEncryption encryption) {
		if (!key.getPublicKeyLocation().equals(encryption.getPublicKeyLocation()))
			throw new IllegalArgumentException("Encrypted under another key: " + encryption.getPublicKeyLocation());
		return encryption.decrypt(key.getX(), key.getPublicKey().getSystemParams());
	}
}
