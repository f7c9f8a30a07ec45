/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.ProofSpec): identifiers and the
 * predicates a proof must show. */
package com.ibm.zurich.idmx.showproof;

import com.ibm.zurich.idmx.showproof.predicates.Predicate;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class ProofSpec {
	private final HashMap<String, Identifier> identifiers;
	private final Vector<Predicate> predicates;

	public ProofSpec(HashMap<String, Identifier> identifiers, Vector<Predicate> predicates) {
		this.identifiers = identifiers;
		this.predicates = predicates;
	}

	public Vector<Predicate> getPredicates() { return predicates; }
	public Collection<Identifier> getIdentifiers() { return identifiers.values(); }

	/** The same identifiers and the same predicates, in any order. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ProofSpec))
			return false;
		ProofSpec ps = (ProofSpec) o;
		return new HashSet<Identifier>(getIdentifiers()).equals(new HashSet<Identifier>(ps.getIdentifiers()))
				&& predicates.size() == ps.predicates.size() && predicates.containsAll(ps.predicates)
				&& ps.predicates.containsAll(predicates);
	}

	@Override
	public int hashCode() {
		return predicates.size();
	}
}
