/*
 * Prints each completed TLS handshake event to standard output without a newline; the echo
 * examples register it on their sockets.
 */
package be.kuleuven.cs.primanprovider.connection.ssl;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

//Listen for events on Handshake establishment
public class SSLHandShakeListener implements
		HandshakeCompletedListener {

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		System.out.print(event.toString());		
	}
}
