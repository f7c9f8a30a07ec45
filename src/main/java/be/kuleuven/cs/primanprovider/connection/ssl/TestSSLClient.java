/*
 * Connects to a local SSL server on port 9999 using a PKCS12 trust store, sends one serialized
 * string and closes the connection; failures only print a stack trace.
 */
package be.kuleuven.cs.primanprovider.connection.ssl;

import be.kuleuven.cs.priman.exception.ConnectionException;

import java.io.IOException;

public class TestSSLClient {

	public static void main(String[] args) {
		String hostAddress = "localhost";
		SSLParameters parameters = new SSLParameters(hostAddress, 9999, "TLS", "/Users/user/tmp/mySrvKeystore", "<keystore-password>", "PKCS12");
		SSLProvider provider = new SSLProvider();
		
		try {
                        SSLConnection clientSocket = (SSLConnection) provider.getConnection(parameters);
			
			clientSocket.send("Hello World");			
			
			clientSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
	}

}
