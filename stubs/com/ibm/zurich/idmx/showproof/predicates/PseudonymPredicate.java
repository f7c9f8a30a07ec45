/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.predicates.PseudonymPredicate): a
 * pseudonym of the master secret under a name. */
package com.ibm.zurich.idmx.showproof.predicates;

public class PseudonymPredicate extends Predicate {
	private final String name;

	public PseudonymPredicate(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	public String toString() {
		return "Nym(" + name + ")";
	}
}
