/*
 * Sends objects across socket and SSL connections built by the ConnectionManager. One side sits in
 * a ConnectionListener on a background task and the other connects as a client. `roundTrip` has
 * the listener echo a string back in upper case. `received` reports what the listener got, or the
 * ConnectionException it hit, so refused classes and failed handshakes can be asserted. Further
 * tests show that closing a listener from another thread ends a blocked `listen()`.
 */
package be.kuleuven.cs.primanprovider.connection;

import static org.junit.Assert.*;

import be.kuleuven.cs.priman.Priman;
import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.connection.ConnectionListener;
import be.kuleuven.cs.priman.connection.ConnectionParameters;
import be.kuleuven.cs.priman.exception.ConnectionException;
import be.kuleuven.cs.priman.manager.ConnectionManager;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketListenerParameters;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketParameters;
import be.kuleuven.cs.primanprovider.connection.ssl.SSLListenerParameters;
import be.kuleuven.cs.primanprovider.connection.ssl.SSLParameters;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/** Objects cross socket and SSL connections made through the ConnectionManager. */
public class ConnectionTest {

	/**
	 * The same password opens the listener's PKCS12 key store and the clients' trust stores in
	 * every SSL test here.
	 */
	private static final String KEY_PWD = "<keystore-password>";
	private final ConnectionManager mgr = Priman.getInstance().getConnectionManager();

	/**
	 * Binding to port 0 lets the OS pick an unused port; the socket is closed at once so a
	 * listener can bind that number.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The listener side answers what it receives with its upper-case form. */
	private Object roundTrip(ConnectionParameters listen, ConnectionParameters connect) throws Exception {
		ConnectionListener listener = mgr.getListener(listen);
		// Server failures are returned as values instead of thrown, so `server.get()` hands back
		// the exception and the assertion below shows it.
		CompletableFuture<Object> server = CompletableFuture.supplyAsync(() -> {
			try {
				Connection c = listener.listen();
				Object got = c.receive();
				c.send(((String) got).toUpperCase());
				c.close();
				return got;
			} catch (ConnectionException e) {
				return e;
			} finally {
				try { listener.close(); } catch (ConnectionException e) { }
			}
		});
		try {
			Connection client = mgr.getConnection(connect);
			// The message carries the technology name, e.g. "hello over Sockets", which the
			// listener returns as "HELLO OVER SOCKETS".
			client.send("hello over " + listen.getTechnology().getName());
			Object answer = client.receive();
			client.close();
			// `server.get()` blocks until the listener side has finished, so its received value is
			// compared only after the exchange.
			assertEquals("hello over " + listen.getTechnology().getName(), server.get());
			return answer;
		} finally {
			listener.close();
		}
	}

	/** What the listener side receives of obj: the object, or the ConnectionException. */
	private Object received(ConnectionParameters listen, ConnectionParameters connect, Object obj) throws Exception {
		ConnectionListener listener = mgr.getListener(listen);
		try {
			// Unlike `roundTrip`, the listener sends nothing back; it only reports what
			// `receive()` produced.
			CompletableFuture<Object> server = CompletableFuture.supplyAsync(() -> {
				try {
					Connection c = listener.listen();
					Object got = c.receive();
					c.close();
					return got;
				} catch (ConnectionException e) {
					return e;
				}
			});
			Connection client = mgr.getConnection(connect);
			client.send(obj);
			// The client stays open until the server has read the object, so its receive is not
			// cut short.
			Object got = server.get();
			client.close();
			return got;
		} finally {
			listener.close();
		}
	}

	/** close() from another thread ends a listen() that waits in accept with no listen timeout. */
	private static void closeWhileListening(ConnectionListener listener) throws Exception {
		// A new thread runs the blocking `listen()`, keeping it off the common pool that the other
		// helpers use.
		CompletableFuture<Object> waiting = CompletableFuture.supplyAsync(() -> {
			try {
				return listener.listen();
			} catch (ConnectionException e) {
				return e;
			}
		}, r -> new Thread(r).start());
		Thread.sleep(500); // listen() is in accept by now
		listener.close();
		// A `listen()` ended by `close()` must surface as a ConnectionException, which the task
		// returns.
		assertTrue(waiting.get() instanceof ConnectionException);
	}

	@Test
	public void socketConnectionCarriesObjectsBothWays() throws Exception {
		int port = freePort();
		assertEquals("HELLO OVER SOCKETS",
				roundTrip(new SocketListenerParameters(port), new SocketParameters("localhost", port)));
	}

	@Test
	public void sslConnectionCarriesObjectsBothWays() throws Exception {
		int port = freePort();
		assertEquals("HELLO OVER SSL", roundTrip(
				new SSLListenerParameters(port, "TLS", "Data/ssl/SSLStore.p12", KEY_PWD, "PKCS12"),
				new SSLParameters("localhost", port, "TLS", "Data/ssl/mySrvKeystore", KEY_PWD, "PKCS12")));
	}

	/**
	 * A failed handshake on the client side reaches the test as a ConnectionException thrown from
	 * `roundTrip`.
	 */
	@Test(expected = ConnectionException.class)
	public void sslClientNotTrustingTheServerFailsTheHandshake() throws Exception {
		int port = freePort();
		// ClientTrustStore.jks holds only the echo server's (IssuerKeyStore) certificate.
		roundTrip(new SSLListenerParameters(port, "TLS", "Data/ssl/SSLStore.p12", KEY_PWD, "PKCS12"),
				new SSLParameters("localhost", port, "TLS", "Data/ssl/ClientTrustStore.jks", "<truststore-password>", "JKS"));
	}

	@Test
	public void socketReceiveTakesProjectValuesAndRefusesOtherClasses() throws Exception {
		int port = freePort();
		// A BigInteger reaches the listener unchanged, while a java.io.File is refused on receive.
		assertEquals(BigInteger.TEN, received(new SocketListenerParameters(port), new SocketParameters("localhost", port), BigInteger.TEN));
		// A second port is taken because the first listener was closed when `received` returned.
		port = freePort();
		assertTrue(received(new SocketListenerParameters(port), new SocketParameters("localhost", port),
				new File("Data")) instanceof ConnectionException);
	}

	@Test
	public void sslReceiveRefusesClassesOutsideTheProjects() throws Exception {
		int port = freePort();
		assertTrue(received(new SSLListenerParameters(port, "TLS", "Data/ssl/SSLStore.p12", KEY_PWD, "PKCS12"),
				new SSLParameters("localhost", port, "TLS", "Data/ssl/mySrvKeystore", KEY_PWD, "PKCS12"),
				new File("Data")) instanceof ConnectionException);
	}

	@Test(expected = ConnectionException.class)
	public void sslClientRefusesACertificateIssuedForAnotherName() throws Exception {
		int port = freePort();
		// The server's certificate names CN=localhost, not the address 127.0.0.1.
		roundTrip(new SSLListenerParameters(port, "TLS", "Data/ssl/SSLStore.p12", KEY_PWD, "PKCS12"),
				new SSLParameters("127.0.0.1", port, "TLS", "Data/ssl/mySrvKeystore", KEY_PWD, "PKCS12"));
	}

	/**
	 * The timeout fails the test if `close()` never wakes the waiting `listen()`.
	 */
	@Test(timeout = 10000)
	public void socketListenerClosesWhileListenWaits() throws Exception {
		closeWhileListening(mgr.getListener(new SocketListenerParameters(freePort())));
	}

	@Test(timeout = 10000)
	public void sslListenerClosesWhileListenWaits() throws Exception {
		closeWhileListening(mgr.getListener(new SSLListenerParameters(freePort(), "TLS", "Data/ssl/SSLStore.p12", KEY_PWD, "PKCS12")));
	}
}
