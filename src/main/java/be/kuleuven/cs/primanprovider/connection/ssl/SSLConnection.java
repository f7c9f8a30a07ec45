/*
 * Wraps a TLS socket as a Connection that carries serialized Java objects. The first constructor
 * builds a client socket from SSLParameters, using createSSLContext to load the trust store, while
 * the second wraps a socket accepted by SSLListener.listen. send and receive each open a fresh
 * object stream, so every send on one side must be matched by exactly one receive on the other.
 */
package be.kuleuven.cs.primanprovider.connection.ssl;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.exception.ConnectionException;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketConnection;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SSLConnection extends Connection {
	
	protected Socket socket; 
	
	public SSLConnection(SSLParameters param) throws UnknownHostException, IOException, 
	UnrecoverableKeyException, KeyManagementException, 
	NoSuchAlgorithmException, KeyStoreException, CertificateException {
		
		SSLContext sslContext = createSSLContext(param.getProtocol(), 
				param.getTrustStoreFile(), param.getTrustStorePwd(), param.getTrustStoreType());
		SSLSocketFactory sFact = sslContext.getSocketFactory();
		
		SSLSocket sslSocket = (SSLSocket)sFact.createSocket(param.getHostAddress(), param.getPort());
		// The server's certificate must name the host connected to
		javax.net.ssl.SSLParameters sslParams = sslSocket.getSSLParameters();
		// Set before any read or write, so it is in force when the handshake runs on first use of
		// the socket's streams.
		sslParams.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParams);
		
		socket = sslSocket;
		
		// Timeout for socket read
		if(param.getTimeout() != 0) //timeout can be zero
			socket.setSoTimeout(param.getTimeout());		
	}
	
	public SSLConnection(Socket socket) {
		super();
		this.socket = socket;
	}
	
        @Override
	public Technology getTechnology() {
		return SSLProvider.TECHNOLOGY;
	}
		
	public Socket getSocket(){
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
	
	public boolean isClosed(){
		return socket.isClosed();			
	}
	
	public boolean isConnected(){
		// Once the socket has connected, this stays true even after close, so check isClosed to
		// tell whether the socket is still live.
		return socket.isConnected();			
	}

        @Override
	public void send(Object obj) throws ConnectionException {
		try {
			// Each new stream writes its own header before the object, and the peer's fresh
			// ObjectInputStream in receive reads that header.
			ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
					
			oos.writeObject(obj);
			oos.flush();
		} catch (IOException e) {
			throw new ConnectionException(e);
		}		
	}

        @Override
	public Object receive() throws ConnectionException {
		Object res = null;
		try {
			// Blocks until the peer's stream header arrives, or until the read timeout set in the
			// constructor expires, which surfaces as ConnectionException.
			ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
			// Must be set before readObject so the filter screens every class in the incoming
			// object graph.
			ois.setObjectInputFilter(SocketConnection.RECEIVE_FILTER);
			res = ois.readObject();	
		} catch (IOException e) {
			throw new ConnectionException(e);
		} catch (ClassNotFoundException e) {
			// Only I/O failures reach the caller; an unknown class prints a stack trace and the
			// method returns null.
			e.printStackTrace();
		}		
		
		return res;
	}
	
	static SSLContext createSSLContext(String proto, String trustStoreFile, String trustStorePwd, String trustStoreType) 
			throws NoSuchAlgorithmException, KeyStoreException, CertificateException, 
			FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException {
		
	    TrustManagerFactory trustMgrFact = TrustManagerFactory.getInstance(
	    		TrustManagerFactory.getDefaultAlgorithm());
	    	    
	    KeyStore trustStore = KeyStore.getInstance(trustStoreType);
	    trustStore.load(new FileInputStream(trustStoreFile), trustStorePwd.toCharArray());
	    
	    trustMgrFact.init(trustStore);  // Sets certificate/trust at client   
	    
	    SSLContext sslContext = SSLContext.getInstance(proto);
	    // No key managers are given, so the client offers no certificate of its own; a null random
	    // source selects the default one.
	    sslContext.init(null, trustMgrFact.getTrustManagers(), null);
	    
		return sslContext;		
	}

}
