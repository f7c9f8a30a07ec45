/*
 * Holds a port and two millisecond timeouts for sockets, built from numbers or from an XML
 * element's attributes. timeout applies to the reads of each connection, timeout_listen to how
 * long the listener waits in accept, and 0 for either means no limit. SocketParameters extends
 * this class and reuses port and timeout.
 */
package be.kuleuven.cs.primanprovider.connection.sockets;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.ConnectionParameters;

import org.w3c.dom.Element;

/**
 * Parameters for a socket connection listener.
 * 
 */
public class SocketListenerParameters implements ConnectionParameters {

	private int port;

	public int getTimeout() {
		return timeout;
	}

	private int timeout_listen = 0;
	/**
	 * The maximum allowed life-time of the connection.
	 */
	protected int timeout = 0;

	public int getTimeout_listen() {
		return timeout_listen;
	}

	/**
	 * A parameter set for the listener.
	 * 
	 * @param port
	 *            The port we will listen on.
	 */
	public SocketListenerParameters(int port) {
		// Port 0 and anything above 65535 are refused.
		if (port <= 0 || port > 65535) {
			throw new IllegalArgumentException("Invalid Port number: " + port);
		}
		this.port = port;
	}

	/**
	 * A parameter set for the listener.
	 * 
	 * @param port
	 *            The port we will listen on.
	 */
	public SocketListenerParameters(int port, int timeout) {
		this(port);
		// A timeout of 0 keeps the field's default of 0, so passing 0 changes nothing.
		if (timeout != 0)
			this.timeout = timeout;
	}

	/**
	 * A parameter set for the listener.
	 * 
	 * @param port
	 *            The port we will listen on.
	 */
	public SocketListenerParameters(int port, int timeout, int timeout_listen) {
		this(port, timeout);
		if (timeout_listen != 0)
			this.timeout_listen = timeout_listen;
	}

	/**
	 * A listener for socket connections.
	 * 
	 * @param documentElement
	 *            The Socket element representing the info needed to make
	 *            connections.
	 * 
	 */
	public SocketListenerParameters(Element documentElement) {
		// Port is required: a missing attribute reads as an empty string and parseInt throws
		// NumberFormatException. Timeout and Timeout-listen are optional and stay 0 when absent.
		// Values are not range-checked, and a negative one makes setSoTimeout throw
		// IllegalArgumentException later.
		this(Integer.parseInt(documentElement.getAttribute("Port")));
		String s = documentElement.getAttribute("Timeout");
		if (!s.isEmpty()) {
			timeout = Integer.parseInt(s);
		}
		s = documentElement.getAttribute("Timeout-listen");
		if (!s.isEmpty()) {
			timeout_listen = Integer.parseInt(s);
		}
	}

	@Override
	public Technology getTechnology() {
		return SocketProvider.TECHNOLOGY;
	}

	public int getPort() {
		return port;
	}
}
