/*
 * Plugs plain TCP sockets into the SPI by creating SocketConnection objects for dialling out and
 * SocketListener objects for listening, all tagged with the shared Sockets technology. Parameters
 * are dispatched on their runtime type, and initialize ignores its configuration.
 */
package be.kuleuven.cs.primanprovider.connection.sockets;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.connection.ConnectionListener;
import be.kuleuven.cs.priman.connection.ConnectionParameters;
import be.kuleuven.cs.priman.spi.ConnectionSPI;

import java.io.IOException;
import java.net.UnknownHostException;

import org.w3c.dom.Element;

public class SocketProvider implements ConnectionSPI {

	/**
	 * The information about this technology.
	 */
	public static final Technology TECHNOLOGY = new Technology("Sockets", 0, 0, 1);
	
	/**
	 * The SPI contract requires this no-argument constructor.
	 */
	public SocketProvider() {
		
	}

	@Override
	public Technology getTechnology() {
		return TECHNOLOGY;
	}

	@Override
	public Connection getConnection(ConnectionParameters connParams)
			throws UnknownHostException, IOException {
		// Only SocketParameters carry a host, so any other parameter type, including a plain
		// SocketListenerParameters, is rejected with IllegalArgumentException.
		if (connParams instanceof SocketParameters) {
			return new SocketConnection((SocketParameters) connParams);
		}
		throw new IllegalArgumentException(
				"unable to create a socket connection using the provided parameters");
		
	}

	@Override
	public void initialize(Element element) {
		
	}

	@Override
	public ConnectionListener getConnectionListener(ConnectionParameters connParams)
			throws IOException {
		// SocketParameters is a subclass, so it is also accepted here; its host is ignored, and
		// its timeout_listen is always 0.
		if (connParams instanceof SocketListenerParameters) {
			return new SocketListener((SocketListenerParameters) connParams);
		}
		throw new IllegalArgumentException(
				"unable to create a socket connection using the provided parameters");
	}

}
