/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.key.IssuerPublicKey): an EC public key
 * (X.509 encoding) with the issuer's group parameters. */
package com.ibm.zurich.idmx.key;

import com.ibm.zurich.idmx.utils.GroupParameters;
import com.ibm.zurich.idmx.utils.StructureStore;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * This stub holds an EC key that the JDK KeyFactory decodes from its X.509 encoding. In Identity
 * Mixer, the issuer public key is a Camenisch-Lysyanskaya key over an RSA modulus with its bases.
 */
public class IssuerPublicKey {
	private final URI groupParamsLocation;
	private final byte[] encoded;
	private final int maxAttributes;
	private final int epochLength;

	public IssuerPublicKey(URI groupParamsLocation, byte[] encoded, int maxAttributes, int epochLength) {
		this.groupParamsLocation = groupParamsLocation;
		this.encoded = encoded;
		this.maxAttributes = maxAttributes;
		this.epochLength = epochLength;
	}

	public PublicKey getKey() throws GeneralSecurityException {
		return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
	}

	public URI getGroupParamsLocation() { return groupParamsLocation; }

	public GroupParameters getGroupParams() {
		return (GroupParameters) StructureStore.getInstance().get(groupParamsLocation);
	}

	public byte[] getEncoded() { return encoded; }
	public int getMaxAttributes() { return maxAttributes; }
	public int getEpochLength() { return epochLength; }

	@Override
	public boolean equals(Object o) {
		return o instanceof IssuerPublicKey && Arrays.equals(encoded, ((IssuerPublicKey) o).encoded)
				&& groupParamsLocation.equals(((IssuerPublicKey) o).groupParamsLocation);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(encoded);
	}
}
