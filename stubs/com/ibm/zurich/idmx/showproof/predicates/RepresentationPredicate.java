/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.predicates.RepresentationPredicate):
 * a representation over bases (PriMan only serializes it). */
package com.ibm.zurich.idmx.showproof.predicates;

import com.ibm.zurich.idmx.showproof.Identifier;

import java.math.BigInteger;
import java.util.List;

public class RepresentationPredicate extends Predicate {
	private final String name;
	private final List<Identifier> identifiers;
	private final List<BigInteger> bases;

	public RepresentationPredicate(String name, List<Identifier> identifiers, List<BigInteger> bases) {
		this.name = name;
		this.identifiers = identifiers;
		this.bases = bases;
	}

	public String getName() { return name; }
	public List<Identifier> getIdentifiers() { return identifiers; }
	public List<BigInteger> getBases() { return bases; }

	public String toString() {
		return "Representation(" + name + "," + bases + ")";
	}
}
