/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.dm.MessageToSign). */
package com.ibm.zurich.idmx.dm;

public class MessageToSign {
	private final String message;

	public MessageToSign(String message) {
		this.message = message;
	}

	public String getMessage() { return message; }
}
