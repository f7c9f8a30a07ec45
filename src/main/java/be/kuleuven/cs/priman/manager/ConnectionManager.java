/*
 * Picks the socket or SSL connection provider whose technology matches the parameters and asks it
 * for an outgoing connection or a listener. The lookup comes from Manager, which throws
 * ProviderNotFoundException for an unknown technology. An IOException from the provider is
 * rewrapped as a ConnectionException.
 */
package be.kuleuven.cs.priman.manager;

import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.connection.ConnectionListener;
import be.kuleuven.cs.priman.connection.ConnectionParameters;
import be.kuleuven.cs.priman.exception.ConnectionException;
import be.kuleuven.cs.priman.exception.ProviderNotFoundException;
import be.kuleuven.cs.priman.spi.ConnectionSPI;
import be.kuleuven.cs.priman.spi.SPI;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketProvider;
import be.kuleuven.cs.primanprovider.connection.ssl.SSLProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionManager extends Manager {

	public Connection getConnection(ConnectionParameters connParams) throws ProviderNotFoundException, ConnectionException {
		ConnectionSPI cspi = getProvider(connParams.getTechnology());
		try {
			return cspi.getConnection(connParams);
		} catch (IOException e) {
			throw new ConnectionException(e);
		}
	}

	public ConnectionListener getListener(ConnectionParameters connParams) throws ProviderNotFoundException, ConnectionException {
		ConnectionSPI cspi = getProvider(connParams.getTechnology());
		try {
			return cspi.getConnectionListener(connParams);
		} catch (IOException e) {
			throw new ConnectionException(e);
		}

	}

	@Override
	protected List<SPI> getProviders() {
		// Order matters only if both providers report the same technology, because getProvider
		// returns the first match in this list.
		ArrayList<SPI> list = new ArrayList<SPI>();
		list.add(new SocketProvider());
		list.add(new SSLProvider());
		return list;
	}

}
