/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.key.VEPrivateKey): a new ElGamal key x;
 * its public key is served by the StructureStore under its location. */
package com.ibm.zurich.idmx.key;

import com.ibm.zurich.idmx.utils.StructureStore;
import com.ibm.zurich.idmx.utils.SystemParameters;
import com.ibm.zurich.idmx.utils.Utils;

import java.math.BigInteger;
import java.net.URI;

public class VEPrivateKey {
	private final URI publicKeyLocation;
	private final BigInteger x;
	private final VEPublicKey publicKey;

	public VEPrivateKey(URI systemParameters, URI publicKeyLocation) {
		SystemParameters sp = (SystemParameters) StructureStore.getInstance().get(systemParameters);
		this.publicKeyLocation = publicKeyLocation;
		// Here the key is ElGamal in the system-parameter group. The library's verifiable
		// encryption uses Camenisch-Shoup keys modulo n squared.
		this.x = Utils.random(sp.getQ());
		this.publicKey = new VEPublicKey(systemParameters, sp.getG().modPow(x, sp.getP()));
		StructureStore.getInstance().add(publicKeyLocation, publicKey);
	}

	public VEPrivateKey(URI publicKeyLocation, BigInteger x, VEPublicKey publicKey) {
		this.publicKeyLocation = publicKeyLocation;
		this.x = x;
		this.publicKey = publicKey;
	}

	public VEPublicKey getPublicKey() { return publicKey; }
	public URI getPublicKeyLocation() { return publicKeyLocation; }
	public BigInteger getX() { return x; }
}
