/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.predicates.VerEncPredicate): an
 * identifier's value encrypted under a VE public key. */
package com.ibm.zurich.idmx.showproof.predicates;

import com.ibm.zurich.idmx.showproof.Identifier;

import java.net.URI;

public class VerEncPredicate extends Predicate {
	private final String name;
	private final Identifier identifier;
	private final URI vePublicKeyLocation;
	private final String label;

	public VerEncPredicate(String name, Identifier identifier, URI vePublicKeyLocation, String label) {
		this.name = name;
		this.identifier = identifier;
		this.vePublicKeyLocation = vePublicKeyLocation;
		this.label = label;
	}

	public String getName() { return name; }
	public Identifier getIdentifier() { return identifier; }
	public URI getVEPublicKeyLocation() { return vePublicKeyLocation; }
	public String getLabel() { return label; }

	public String toString() {
		return "VerEnc(" + name + "," + identifier.getName() + "," + vePublicKeyLocation + "," + label + ")";
	}
}
