package be.kuleuven.cs.priman.connection;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.exception.ConnectionException;

import java.util.Random;

/**
 * A connection for helper protocols. A connection can be set up between two devices in
 * order to allow protocols to communicate directly.
 * 
 * The difference between the sender and receiver of 
 * a connection exists only on the protocol level.
 * 
 *
 */
public abstract class Connection {
	
	/**
	 * Chosen once at construction and never changed; any long value can come out, including zero
	 * and negative values.
	 */
	private long id;
	
	public Connection() {
		// A fresh Random per connection, so IDs are independent draws and two open connections can
		// share one.
		Random rand = new Random();
		this.id = rand.nextLong();
	}
	
	/**
	 * @return The ID of this connection. The IDs may be used to uniquely distinguish
	 * 			between several open connections.
	 * 			Keep in mind that the IDs are randomly chosen, rather than subsequent,
	 * 			so an ID might overlap with another one.
	 */
	public long getConnectionID() {
		return id;
	}
	
	/** @return the technology this connection uses */
	public abstract Technology getTechnology();
	
	/**
	 * Closes the connection object.
	 * 
	 * In most cases, this means the underlying connection will also be taken offline.
	 * 
	 * It is a good practice to close a connection when it is complete.
	 * 
	 * After closing the connection object, any interaction with it will result in an
	 * 		exception.
	 * 
	 * @throws ConnectionException If the connection fails.
	 */
	public abstract void close() throws ConnectionException;
	
	/**
	 * Sends a message on this connection.
	 * 
	 * The concrete type of the parameter depends on the technology and implementation and not
	 * 		on the protocol. See {@link Technology} for more information on the Objects that 
	 * 		this method must accept.
	 * 		Sending predefined messages like delegate messages is the responsibility of the 
	 * 		protocol. It may very well be that a specific concrete class is chosen for the 
	 * 		implementation.
	 * 
	 * @param message The message to send.
	 * @throws ConnectionException If the connection fails.
	 */
	public abstract void send(Object message) throws ConnectionException;
	
	/**
	 * Receives a message on this connection.
	 * 
	 * The concrete type of the returned message depends on the technology, its implementation 
	 * 		and the chosen protocol. See {@link Technology} for more information.
	 * 
	 * @return An Object representing the received message.
	 * 			Keep in mind that the result cannot be reused after a new message has been
	 * 			received. So if necessary, it must be serialized or the values it contains must
	 * 			be copied.
	 * @throws ConnectionException If the connection fails.
	 */
	public abstract Object receive() throws ConnectionException;

}
