/*
 * Listens on port 9999 with a PKCS12 key store, accepts one client and prints the first object it
 * sends, cast to String.
 */
package be.kuleuven.cs.primanprovider.connection.ssl;

import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.exception.ConnectionException;

import java.io.IOException;
import java.net.UnknownHostException;

public class TestSSLServer {

	public static void main(String[] args) {
		SSLListenerParameters parameters = new SSLListenerParameters(9999, "TLS", "../Data/ssl/SSLStore.p12","<keystore-password>", "PKCS12");
		SSLProvider provider = new SSLProvider();
		
		System.out.print("SSL Server Listening in port: " + parameters.getPort());
		
		try {
                        SSLListener serverSocket = (SSLListener) provider.getConnectionListener(parameters);
			// No listen timeout is set, so this blocks until a client connects.
			Connection conn = serverSocket.listen();

                        // A non-string object would throw ClassCastException here.
                        System.out.print((String) conn.receive());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
	}	
}
