/*
 * Carries Java-serialized objects over one TCP socket, which is either dialled from
 * SocketParameters or handed over already accepted by SocketListener. Each send and receive wraps
 * the socket streams in a new object stream, so the two ends must pair one send with one receive.
 * receive only rebuilds the classes the filter lists, and I/O failures are rethrown as
 * ConnectionException.
 */
package be.kuleuven.cs.primanprovider.connection.sockets;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.exception.ConnectionException;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * An abstraction of a connection using sockets.
 */

public class SocketConnection extends Connection {
	/**
	 * The underlying socket to communicate over.
	 */
	protected Socket socket;

	/**
	 * The classes receive accepts: the project's objects and the JDK and library classes they hold
	 * (a key or certificate also comes back as the class its KeyRep or CertificateRep resolves to).
	 */
	public static final ObjectInputFilter RECEIVE_FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.*;java.math.*;java.net.URI;java.util.*;java.security.KeyPair;java.security.KeyRep*;"
			+ "java.security.cert.Certificate$CertificateRep;sun.security.**;be.kuleuven.cs.**;"
			+ "com.ibm.zurich.**;org.spongycastle.**;!*");

	/**
	 * @param parameters
	 *            The SocketConnectionParameters for creating a connection.
	 * @throws IOException
	 *             When the socket cannot be used correctly.
	 * @throws UnknownHostException
	 *             When the host address is wrong.
	 */
	public SocketConnection(SocketParameters parameters)
			throws UnknownHostException, IOException {
		socket = new Socket(parameters.getHostAddress(), parameters.getPort());
		// A timeout of 0 leaves the socket's default, under which reads block without limit.
		if (parameters.getTimeout() != 0) {
			// Bounds each blocking read in milliseconds; when it expires, receive throws a
			// ConnectionException wrapping the SocketTimeoutException.
			socket.setSoTimeout(parameters.getTimeout());
		}
	}

	/**
	 * Wraps a socket that is already connected, as listen does after accept; no timeout is applied
	 * here.
	 */
	public SocketConnection(Socket socket) {
		this.socket = socket;
	}

	@Override
	public Technology getTechnology() {
		return SocketProvider.TECHNOLOGY;
	}

	/**
	 * Returns the actual socket.
	 * 
	 * @return The actual socket.
	 */
	public Socket getSocket() {
		return socket;
	}

	@Override
	public void close() throws ConnectionException {
		try {
			socket.close();
		} catch (IOException e) {
			throw new ConnectionException(e);
		}
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public void send(Object obj) throws ConnectionException {
		try {
			// Each new ObjectOutputStream writes its own stream header, which is why receive also
			// opens a new ObjectInputStream for every object.
			ObjectOutputStream oos = new ObjectOutputStream(
					socket.getOutputStream());
			oos.writeObject(obj);
			// Pushes out the buffered bytes so that the peer's readObject can complete.
			oos.flush();
		} catch (IOException e) {
			throw new ConnectionException(e);
		}
	}

	@Override
	public Object receive() throws ConnectionException {
		try {
			ObjectInputStream ois = new ObjectInputStream(
					socket.getInputStream());
			// The filter must be set before readObject. A class not matched earlier in the list
			// hits the closing !* and makes readObject throw InvalidClassException, which surfaces
			// as a ConnectionException.
			ois.setObjectInputFilter(RECEIVE_FILTER);
			return ois.readObject();
		} catch (IOException e) {
			throw new ConnectionException(e);
		} catch (ClassNotFoundException e) {
			// An unknown class is only printed, so receive then returns null, which callers cannot
			// tell apart from a null that was sent.
			e.printStackTrace();
		}
		return null;
	}

}
