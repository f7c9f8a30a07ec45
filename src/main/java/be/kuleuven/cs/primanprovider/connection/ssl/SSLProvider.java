/*
 * Connection provider for the SSL technology. It builds an SSLConnection or an SSLListener from
 * parameters of the matching SSL type and turns a GeneralSecurityException from their construction
 * into an IOException. Any other parameter type is rejected with an IllegalArgumentException.
 */
package be.kuleuven.cs.primanprovider.connection.ssl;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.connection.ConnectionListener;
import be.kuleuven.cs.priman.connection.ConnectionParameters;
import be.kuleuven.cs.priman.spi.ConnectionSPI;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.w3c.dom.Element;

public class SSLProvider implements ConnectionSPI {

	/**
	 * The information about this technology.
	 */
	public static final Technology TECHNOLOGY = new Technology("SSL", 0, 0, 1);
	
	public SSLProvider() {
		
	}

	@Override
	public Technology getTechnology() {
		return TECHNOLOGY;
	}

	@Override
	public Connection getConnection(ConnectionParameters connParams)
			throws IOException {
		// Only SSLParameters are accepted; every other ConnectionParameters subclass falls through
		// to the exception below.
		if (connParams instanceof SSLParameters) {
			try {
				return new SSLConnection((SSLParameters) connParams);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		throw new IllegalArgumentException(
				"unable to create an SSL connection using the provided parameters");
	}

	/**
	 * The configuration element is ignored; this provider keeps no settings.
	 */
	@Override
	public void initialize(Element element) {
		
	}

	@Override
	public ConnectionListener getConnectionListener(ConnectionParameters connParams)
			throws IOException {
		// A listener needs SSLListenerParameters, not the SSLParameters that getConnection takes.
		if (connParams instanceof SSLListenerParameters) {
			try {
				return new SSLListener((SSLListenerParameters) connParams);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		throw new IllegalArgumentException(
				"unable to create an SSL connection listener using the provided parameters");
	}

}
