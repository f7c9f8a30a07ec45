/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.predicates.MessagePredicate): a
 * message the proof signs. */
package com.ibm.zurich.idmx.showproof.predicates;

public class MessagePredicate extends Predicate {
	private final String name, message;

	public MessagePredicate(String name, String message) {
		this.name = name;
		this.message = message;
	}

	public String getName() { return name; }
	public String getMessage() { return message; }

	public String toString() {
		return "Msg(" + name + "," + message + ")";
	}
}
