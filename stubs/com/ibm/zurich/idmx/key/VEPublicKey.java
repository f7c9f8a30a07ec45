/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.key.VEPublicKey): an ElGamal public key
 * y = g^x in the group of the system parameters. */
package com.ibm.zurich.idmx.key;

import com.ibm.zurich.idmx.utils.StructureStore;
import com.ibm.zurich.idmx.utils.SystemParameters;
import com.ibm.zurich.idmx.utils.Utils;

import java.math.BigInteger;
import java.net.URI;

public class VEPublicKey {
	private final URI systemParametersLocation;
	private final BigInteger y;

	public VEPublicKey(URI systemParametersLocation, BigInteger y) {
		this.systemParametersLocation = systemParametersLocation;
		this.y = y;
	}

	public SystemParameters getSystemParams() {
		return (SystemParameters) StructureStore.getInstance().get(systemParametersLocation);
	}

	/** Fresh encryption randomness in [1, q). */
	public BigInteger getRandom() {
		return Utils.random(getSystemParams().getQ());
	}

	public URI getSystemParametersLocation() { return systemParametersLocation; }
	public BigInteger getY() { return y; }
}
