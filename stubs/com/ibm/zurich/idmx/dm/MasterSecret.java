/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.dm.MasterSecret): a random exponent in the
 * group of the given group parameters. */
package com.ibm.zurich.idmx.dm;

import com.ibm.zurich.idmx.utils.GroupParameters;
import com.ibm.zurich.idmx.utils.StructureStore;
import com.ibm.zurich.idmx.utils.SystemParameters;
import com.ibm.zurich.idmx.utils.Utils;

import java.math.BigInteger;
import java.net.URI;

public class MasterSecret {
	private final URI groupParametersLocation;
	private final BigInteger value;

	public MasterSecret(URI groupParametersLocation) {
		this(groupParametersLocation, Utils.random(getSystemParams(groupParametersLocation).getQ()));
	}

	public MasterSecret(URI groupParametersLocation, BigInteger value) {
		this.groupParametersLocation = groupParametersLocation;
		this.value = value;
	}

	private static SystemParameters getSystemParams(URI gp) {
		return ((GroupParameters) StructureStore.getInstance().get(gp)).getSystemParams();
	}

	public URI getGroupParametersLocation() { return groupParametersLocation; }
	public BigInteger getValue() { return value; }

	public SystemParameters getSystemParams() {
		return getSystemParams(groupParametersLocation);
	}

	/** The public image g^ms that an issuer signs into a credential. */
	public BigInteger getCommitment() {
		SystemParameters sp = getSystemParams();
		return sp.getG().modPow(value, sp.getP());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MasterSecret && value.equals(((MasterSecret) o).value)
				&& groupParametersLocation.equals(((MasterSecret) o).groupParametersLocation);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
