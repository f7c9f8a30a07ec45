/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.predicates.CLPredicate): proves
 * ownership of a credential, binding its attributes to identifiers. */
package com.ibm.zurich.idmx.showproof.predicates;

import com.ibm.zurich.idmx.showproof.Identifier;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CLPredicate extends Predicate {
	private final URI issuerPublicKeyId;
	private final URI credStructLocation;
	private final String credentialName;
	private final HashMap<String, Identifier> attributeToIdentifier;

	public CLPredicate(URI issuerPublicKeyId, URI credStructLocation, String credentialName,
			HashMap<String, Identifier> attributeToIdentifier) {
		this.issuerPublicKeyId = issuerPublicKeyId;
		this.credStructLocation = credStructLocation;
		this.credentialName = credentialName;
		this.attributeToIdentifier = attributeToIdentifier;
	}

	public URI getIssuerPublicKeyId() { return issuerPublicKeyId; }
	public URI getCredStructLocation() { return credStructLocation; }
	public Identifier getIdentifier(String attributeName) { return attributeToIdentifier.get(attributeName); }
	public String getTempCredName() { return credStructLocation + ";" + credentialName; }

	public String toString() {
		StringBuilder sb = new StringBuilder("CL(" + issuerPublicKeyId + "," + getTempCredName());
		for (Map.Entry<String, Identifier> e : new TreeMap<String, Identifier>(attributeToIdentifier).entrySet())
			sb.append(',').append(e.getKey()).append('=').append(e.getValue().getName())
					.append(e.getValue().isRevealed() ? "/r" : "");
		return sb.append(')').toString();
	}
}
