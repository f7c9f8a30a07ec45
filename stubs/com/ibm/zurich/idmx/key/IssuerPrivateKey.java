/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.key.IssuerPrivateKey): an EC private key
 * (PKCS#8) kept with its public key and the location that public key is served at. */
package com.ibm.zurich.idmx.key;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class IssuerPrivateKey {
	private final URI publicKeyLocation;
	private final byte[] encoded;
	private final IssuerPublicKey publicKey;

	public IssuerPrivateKey(URI publicKeyLocation, byte[] encoded, IssuerPublicKey publicKey) {
		this.publicKeyLocation = publicKeyLocation;
		this.encoded = encoded;
		this.publicKey = publicKey;
	}

	public PrivateKey getKey() throws GeneralSecurityException {
		return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
	}

	public URI getPublicKeyLocation() { return publicKeyLocation; }
	public byte[] getEncoded() { return encoded; }
	public IssuerPublicKey getPublicKey() { return publicKey; }
}
