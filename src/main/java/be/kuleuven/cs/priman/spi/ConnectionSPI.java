package be.kuleuven.cs.priman.spi;

import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.connection.ConnectionListener;
import be.kuleuven.cs.priman.connection.ConnectionParameters;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * This interface is an extension of the {@link SPI} interface. Application
 * developers who want an implementation for a Connection wither for interaction
 * with an Idemix system or any other service should write a class for every
 * technology they want to implement, which implements this interface. The SPI
 * interface has methods for initializing the class and getting one of the
 * implemented technologies.
 */

public interface ConnectionSPI extends SPI {

	/**
	 * Creates a new connection
	 * 
	 * @param connParams
	 * @return
	 * @throws IOException
	 */
	public Connection getConnection(ConnectionParameters connParams)
			throws IOException;
	/**
	 * Creates a new connection listener
	 * 
	 * @param connParams
	 * @return
	 * @throws IOException
	 * @throws UnknownHostException
	 */
	public ConnectionListener getConnectionListener(ConnectionParameters connParams)
			throws IOException, UnknownHostException;

}
