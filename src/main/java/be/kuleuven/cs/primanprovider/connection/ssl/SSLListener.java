/*
 * Accepts TLS connections on a port and hands each one out as an SSLConnection. The constructor
 * builds a server socket from a key store through createSSLContext and sets the accept timeout.
 * listen then waits for one client at a time and applies the read timeout to each accepted socket.
 * close may run from another thread while listen waits, because the two methods lock different
 * objects.
 */
package be.kuleuven.cs.primanprovider.connection.ssl;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.connection.ConnectionListener;
import be.kuleuven.cs.priman.exception.ConnectionException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class SSLListener implements ConnectionListener {
	
	private ServerSocket serverSocket;
	/**
	 * Read timeout in milliseconds for each accepted socket; 0 leaves it unset, so reads wait
	 * indefinitely.
	 */
	private int ttl = 0;
	
	public SSLListener(SSLListenerParameters param) throws IOException, 
	UnrecoverableKeyException, KeyManagementException, 
	NoSuchAlgorithmException, KeyStoreException, CertificateException {
	
		SSLContext sslContext = createSSLContext(param.getProtocol(), 
				param.getKeyStoreFile(), param.getKeyStorePwd(), param.getKeyStoreType());
		SSLServerSocketFactory srvFact = sslContext.getServerSocketFactory();
		
		SSLServerSocket srvSocket = (SSLServerSocket)srvFact.createServerSocket(param.getPort());		
		this.serverSocket = srvSocket;		
		// ttl is kept for listen, while the listen timeout below makes accept throw
		// SocketTimeoutException after that many milliseconds, which listen reports as
		// ConnectionException.
		this.ttl = param.getTimeout();
		
		// Timeout for accepting connections
		if(param.getTimeout_listen() != 0)
			serverSocket.setSoTimeout(param.getTimeout_listen());	
	}

	public Technology getTechnology() {return SSLProvider.TECHNOLOGY;}
	
	@Override
	public Connection listen() throws ConnectionException {
		Socket socket = null;
		
		try {
			// Not on serverSocket: close() takes that lock to end a waiting accept
			synchronized(this){
				// Holding this lock also means only one thread accepts at a time; a close during
				// the wait makes accept fail with an IOException.
				socket = serverSocket.accept();
			}
			
			// Set Reading Time-out
			if(ttl != 0)
				socket.setSoTimeout(ttl);
				
		} catch (IOException e) {
			throw new ConnectionException(e);
		}		

		// The handshake has not run yet; it starts on the connection's first send or receive.
		return new SSLConnection(socket);
	}
        
        @Override
	public void close() throws ConnectionException{
		try {
			synchronized(serverSocket){
				serverSocket.close();
			}
		} catch (IOException e) {
			throw new ConnectionException(e);
		}
	}		
	
	static SSLContext createSSLContext(String proto, String srvKeyStore, String keyStorePwd, String keyStoreType) 
			throws NoSuchAlgorithmException, KeyStoreException, CertificateException, 
			FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException {
		
		KeyManagerFactory keyMgrFact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		   		
	    KeyStore srvStore = KeyStore.getInstance(keyStoreType);   // PKCS12 or Java Key Store
	    srvStore.load(new FileInputStream(srvKeyStore), keyStorePwd.toCharArray());
	    	    
	    // The same password unlocks the store and its private keys, so a key entry protected with
	    // a different password fails with UnrecoverableKeyException.
	    keyMgrFact.init(srvStore, keyStorePwd.toCharArray());  // Sets both certificate/trust and private key	    
	    
	    SSLContext sslContext = SSLContext.getInstance(proto);
	    // Null trust managers and a null random source select the defaults.
	    sslContext.init(keyMgrFact.getKeyManagers(), null, null);
	    
		return sslContext;		
	}
}
