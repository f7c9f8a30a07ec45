/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.predicates.Predicate): base of the
 * predicates of a proof specification; two predicates are equal when their descriptions are. */
package com.ibm.zurich.idmx.showproof.predicates;

public abstract class Predicate {
	/** Everything the predicate states, as text. */
	public abstract String toString();

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && o.toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
