/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.ve.VerifiableEncryption): an ElGamal
 * encryption (g^r, y^r * value mod p) of an attribute value under a VE public key, with its label. */
package com.ibm.zurich.idmx.ve;

import com.ibm.zurich.idmx.key.VEPublicKey;
import com.ibm.zurich.idmx.utils.SystemParameters;

import java.math.BigInteger;
import java.net.URI;

public class VerifiableEncryption {
	private final URI publicKeyLocation;
	private final String label;
	private final BigInteger a, b;

	public VerifiableEncryption(URI publicKeyLocation, String label, BigInteger a, BigInteger b) {
		this.publicKeyLocation = publicKeyLocation;
		this.label = label;
		this.a = a;
		this.b = b;
	}

	public VerifiableEncryption(VEPublicKey pk, URI publicKeyLocation, String label, BigInteger value,
			BigInteger random) {
		this(publicKeyLocation, label, pk.getSystemParams().getG().modPow(random, pk.getSystemParams().getP()),
				pk.getY().modPow(random, pk.getSystemParams().getP()).multiply(value).mod(pk.getSystemParams().getP()));
	}

	public URI getPublicKeyLocation() { return publicKeyLocation; }
	public String getLabel() { return label; }
	public BigInteger getA() { return a; }
	public BigInteger getB() { return b; }

	BigInteger decrypt(BigInteger x, SystemParameters sp) {
		return b.multiply(a.modPow(sp.getQ().subtract(x), sp.getP())).mod(sp.getP());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof VerifiableEncryption))
			return false;
		VerifiableEncryption v = (VerifiableEncryption) o;
		return publicKeyLocation.equals(v.publicKeyLocation) && label.equals(v.label) && a.equals(v.a) && b.equals(v.b);
	}

	@Override
	public int hashCode() {
		return a.hashCode() ^ b.hashCode();
	}

	@Override
	public String toString() {
		return publicKeyLocation + "|" + label + "|" + a + "|" + b;
	}
}
