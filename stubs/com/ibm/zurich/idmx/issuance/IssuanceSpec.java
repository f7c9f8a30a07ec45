/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.issuance.IssuanceSpec). */
package com.ibm.zurich.idmx.issuance;

import java.net.URI;

public class IssuanceSpec {
	private final URI issuerPublicKeyId;
	private final URI credStructId;

	public IssuanceSpec(URI issuerPublicKeyId, URI credStructId) {
		this.issuerPublicKeyId = issuerPublicKeyId;
		this.credStructId = credStructId;
	}

	public URI getIssuerPublicKeyId() { return issuerPublicKeyId; }
	public URI getCredStructId() { return credStructId; }
}
