/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.issuance.update.IssuerUpdateInformation): what
 * the issuer keeps of an issued credential to update it later, and where it keeps it. */
package com.ibm.zurich.idmx.issuance.update;

import com.ibm.zurich.idmx.dm.Credential;

import java.net.URI;

public class IssuerUpdateInformation {
	private final URI updateLocation;
	private final Credential credential;

	public IssuerUpdateInformation(URI updateLocation, Credential credential) {
		this.updateLocation = updateLocation;
		this.credential = credential;
	}

	public URI getUpdateLocation() { return updateLocation; }
	public Credential getCredential() { return credential; }
}
