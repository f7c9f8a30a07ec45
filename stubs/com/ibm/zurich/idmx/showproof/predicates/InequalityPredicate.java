/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.predicates.InequalityPredicate):
 * an identifier compared with a constant. */
package com.ibm.zurich.idmx.showproof.predicates;

import com.ibm.zurich.idmx.showproof.Identifier;

import java.math.BigInteger;
import java.net.URI;

public class InequalityPredicate extends Predicate {
	public enum InequalityOperator { LT, GT, LEQ, GEQ }

	private final String name;
	private final URI issuerPublicKey;
	private final Identifier first;
	private final InequalityOperator operator;
	private final BigInteger secondArgument;

	public InequalityPredicate(String name, URI issuerPublicKey, Identifier first, InequalityOperator operator,
			BigInteger secondArgument) {
		this.name = name;
		this.issuerPublicKey = issuerPublicKey;
		this.first = first;
		this.operator = operator;
		this.secondArgument = secondArgument;
	}

	public String getName() { return name; }
	public InequalityOperator getOperator() { return operator; }
	public Identifier getFirstArgumentIdentifier() { return first; }
	public BigInteger getSecondArgument() { return secondArgument; }
	/** Only constants are compared here, so there is never a second identifier. */
	public Identifier getSecondArgumentIdentifier() { return null; }

	public String toString() {
		return "Ineq(" + name + "," + issuerPublicKey + "," + first.getName() + " " + operator + " " + secondArgument + ")";
	}
}
