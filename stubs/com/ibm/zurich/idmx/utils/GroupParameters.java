/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.utils.GroupParameters): the group an issuer
 * key and a master secret live in, here the group of the system parameters it names. */
package com.ibm.zurich.idmx.utils;

import java.net.URI;

public class GroupParameters {
	private final URI systemParamsLocation;

	public GroupParameters(URI systemParamsLocation) {
		this.systemParamsLocation = systemParamsLocation;
	}

	public URI getSystemParamsLocation() {
		return systemParamsLocation;
	}

	public SystemParameters getSystemParams() {
		return (SystemParameters) StructureStore.getInstance().get(systemParamsLocation);
	}
}
