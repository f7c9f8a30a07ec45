/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.predicates.DomainNymPredicate): the
 * pseudonym of the master secret for a domain. */
package com.ibm.zurich.idmx.showproof.predicates;

public class DomainNymPredicate extends Predicate {
	private final String domain;

	public DomainNymPredicate(String domain) {
		this.domain = domain;
	}

	public String getDomain() { return domain; }

	public String toString() {
		return "DomNym(" + domain + ")";
	}
}
