package be.kuleuven.cs.priman.connection;

import be.kuleuven.cs.priman.exception.ConnectionException;

/**
 * Represents a class that listens for new connections.
 * 
 * In PriMan, the protocol is responsible for knowing which application wants to communicate
 * on which port or bluetooth identifier.
 * A ConnectionListener simply listens for any incoming requests.
 *
 */
public interface ConnectionListener {
	
	/**
	 * Opens the specified port and listens for any new connections. When a new
	 * 		request is received, it is accepted.
	 * 
	 * The function call blocks until the server has been configured and a connection
	 * 		has been made. Afterwards a Connection object is returned.
	 * 
	 * @return A connection object that represents the new connection.
	 * @throws ConnectionException If the connection fails.
	 */
	public Connection listen() throws ConnectionException;
	
	/**
	 * Closes the listening process.
	 * 
	 * @throws ConnectionException If the closing fails.
	 */
	public void close() throws ConnectionException;

}
