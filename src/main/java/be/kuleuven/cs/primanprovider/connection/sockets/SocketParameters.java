/*
 * Adds a host address to the listener parameters so that SocketConnection can dial out with the
 * same port and read timeout. The XML form reads Host, Port and an optional Timeout;
 * timeout_listen is inherited but never set here, so it stays 0.
 */
package be.kuleuven.cs.primanprovider.connection.sockets;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.ConnectionParameters;

import org.w3c.dom.Element;

/**
 * Parameters for a socket connection.
 * 
 * 
 */
public class SocketParameters extends SocketListenerParameters implements
		ConnectionParameters {

	/**
	 * The host address to connect to.
	 */
	private String hostAddress;

	/**
	 * A parameter set for a socket.
	 * 
	 * @param hostAddress
	 *            Host address to get connected to.
	 * @param port
	 *            Port of the host to get connected to.
	 */
	public SocketParameters(String hostAddress, int port) {
		// The inherited port check runs first, so an out-of-range port throws before the host is
		// stored. The host itself is not checked, and an unknown one only fails with
		// UnknownHostException when SocketConnection opens the socket.
		super(port);
		this.hostAddress = hostAddress;
	}
	
	/**
	 * A parameter set for a socket.
	 * 
	 * @param hostAddress
	 *            Host address to get connected to.
	 * @param port
	 *            Port of the host to get connected to.
	 * @param ttl
	 *            The time-to-live of the connection.
	 */
	public SocketParameters(String hostAddress, int port, int ttl) {
		// ttl becomes the inherited timeout, which SocketConnection later uses as the socket's
		// read timeout.
		super(port, ttl);
		this.hostAddress = hostAddress;
	}

	/**
	 * A socket connection utilities.
	 * 
	 * @param documentElement
	 *            The Socket element representing the info needed to make
	 *            connections.
	 * 
	 */
	public SocketParameters(Element documentElement) {
		// Goes through the two-argument constructor, so the XML path gets the same port range
		// check.
		this(documentElement.getAttribute("Host"), Integer
				.parseInt(documentElement.getAttribute("Port")));
		String s = documentElement.getAttribute("Timeout");
		// Assigns the inherited protected field directly; a value of 0 here also means no read
		// limit.
		if (!s.isEmpty()) {
			timeout = Integer.parseInt(s);
		}
	}

	@Override
	public Technology getTechnology() {
		return SocketProvider.TECHNOLOGY;
	}

	/**
	 * Returns the host address.
	 * 
	 * @return The host address.
	 */
	public String getHostAddress() {
		return hostAddress;
	}
}
