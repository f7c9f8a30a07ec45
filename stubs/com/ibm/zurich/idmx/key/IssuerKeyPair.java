/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.key.IssuerKeyPair): a new EC P-256 key pair
 * whose public key is served by the StructureStore under its location. */
package com.ibm.zurich.idmx.key;

import com.ibm.zurich.idmx.utils.GroupParameters;
import com.ibm.zurich.idmx.utils.StructureStore;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

public class IssuerKeyPair {
	private final IssuerPrivateKey privateKey;

	public IssuerKeyPair(URI publicKeyLocation, URI groupParametersLocation, int maxAttributes, int epochLength) {
		if (!(StructureStore.getInstance().get(groupParametersLocation) instanceof GroupParameters))
			throw new IllegalArgumentException("No group parameters at " + groupParametersLocation);
		try {
			// The library's issuer key is a Camenisch-Lysyanskaya key over an RSA modulus. This
			// stub makes a P-256 EC pair, and it only stores maxAttributes and epochLength.
			KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
			gen.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair kp = gen.generateKeyPair();
			IssuerPublicKey pk = new IssuerPublicKey(groupParametersLocation, kp.getPublic().getEncoded(),
					maxAttributes, epochLength);
			privateKey = new IssuerPrivateKey(publicKeyLocation, kp.getPrivate().getEncoded(), pk);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		StructureStore.getInstance().add(publicKeyLocation, privateKey.getPublicKey());
	}

	public IssuerKeyPair(IssuerPrivateKey privateKey) {
		this.privateKey = privateKey;
		StructureStore.getInstance().add(privateKey.getPublicKeyLocation(), privateKey.getPublicKey());
	}

	public IssuerPublicKey getPublicKey() { return privateKey.getPublicKey(); }
	public IssuerPrivateKey getPrivateKey() { return privateKey; }
}
