/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.predicates.CommitmentPredicate): a
 * commitment to identifiers (PriMan only serializes it). */
package com.ibm.zurich.idmx.showproof.predicates;

import com.ibm.zurich.idmx.showproof.Identifier;

import java.util.List;

public class CommitmentPredicate extends Predicate {
	private final String name;
	private final List<Identifier> identifiers;

	public CommitmentPredicate(String name, List<Identifier> identifiers) {
		this.name = name;
		this.identifiers = identifiers;
	}

	public String getName() { return name; }
	public List<Identifier> getIdentifiers() { return identifiers; }

	public String toString() {
		return "Commitment(" + name + "," + identifiers.size() + ")";
	}
}
