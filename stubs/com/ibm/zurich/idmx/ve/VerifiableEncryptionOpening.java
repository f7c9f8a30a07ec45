/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.ve.VerifiableEncryptionOpening): the value and
 * randomness of a verifiable encryption under a VE public key and label. */
package com.ibm.zurich.idmx.ve;

import java.math.BigInteger;
import java.net.URI;

public class VerifiableEncryptionOpening {
	private final BigInteger value, random;
	private final URI publicKeyLocation;
	private final String label;

	public VerifiableEncryptionOpening(BigInteger value, BigInteger random, URI publicKeyLocation, String label) {
		this.value = value;
		this.random = random;
		this.publicKeyLocation = publicKeyLocation;
		this.label = label;
	}
}
