/*
 * Accepts incoming TCP connections on one server port, wraps each one in a SocketConnection and
 * applies the parameters' read timeout to every accepted socket. The listen timeout bounds how
 * long listen waits, and close shuts the server socket, which also ends a listen in progress.
 */
package be.kuleuven.cs.primanprovider.connection.sockets;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.connection.ConnectionListener;
import be.kuleuven.cs.priman.exception.ConnectionException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This is used to allow multiple connection attempts at the server.
 * 
 * 
 */
public class SocketListener implements ConnectionListener {

	private ServerSocket serverSocket;
	/**
	 * 0 means accepted sockets get no read timeout.
	 */
	private int ttl = 0;

	public SocketListener(SocketListenerParameters parameters)
			throws IOException {
		serverSocket = new ServerSocket(parameters.getPort());
		ttl = parameters.getTimeout();
		if (parameters.getTimeout_listen() != 0)
			serverSocket.setSoTimeout(parameters.getTimeout_listen());
	}

	public Technology getTechnology() {
		return SocketProvider.TECHNOLOGY;
	}

	@Override
	public Connection listen() throws ConnectionException {
		Socket socket = null;
		try {
			// Not on serverSocket: close() takes that lock to end a waiting accept
			synchronized (this) {
				// Only one thread at a time waits in accept on this listener. With a listen
				// timeout set, a wait that expires throws and becomes a ConnectionException.
				socket = serverSocket.accept();
			}
			if (ttl != 0)
				socket.setSoTimeout(ttl);
		} catch (IOException e) {
			throw new ConnectionException(e);
		}
		return new SocketConnection(socket);
	}

	@Override
	public void close() throws ConnectionException {
		try {
			synchronized (serverSocket) {
				// Closing makes a waiting accept throw a SocketException, so a blocked listen ends
				// with a ConnectionException.
				serverSocket.close();
			}
		} catch (IOException e) {
			throw new ConnectionException(e);
		}
	}

}
