/*
 * Accepts one TLS client on port 9999 and prints each line it sends until the client closes.
 * createSSLContext loads a PKCS12 key store into key managers, the server socket comes from that
 * context's factory, and SSLHandShakeListener prints the handshake once it completes.
 */
package be.kuleuven.cs.primanprovider.connection.ssl;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import javax.net.ssl.SSLSocket;

public class echoServerSSL {

	/**
	 * Example SSLSocket acting as server to read messages
	 */
	public static void main(String[] args) throws UnrecoverableKeyException, 
			KeyManagementException, NoSuchAlgorithmException, KeyStoreException, 
			CertificateException, FileNotFoundException, IOException {
			
		SSLContext sslContext = createSSLContext("TLS", "Data/ssl/IssuerKeyStore.p12", "<keystore-password>", "PKCS12");
		SSLServerSocketFactory srvFact = sslContext.getServerSocketFactory();
		
        // Same port as echoClientSSL.
        SSLServerSocket srvSocket = (SSLServerSocket)srvFact.createServerSocket(9999);
        
        // Blocks with no timeout; only this first client is served.
        SSLSocket sslSocket = (SSLSocket)srvSocket.accept();
		SSLHandShakeListener listener=new SSLHandShakeListener();
		// Registered before any read, so it still fires: the handshake runs on the first read from
		// the stream.
		sslSocket.addHandshakeCompletedListener(listener);
                
		InputStream inputstream = sslSocket.getInputStream();
        InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
        BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
                
        String string = null;
        // readLine returns null when the client closes its side, which ends the loop and the
        // program.
        while ((string = bufferedreader.readLine()) != null) {
        	System.out.println(string);
        	System.out.flush();
        }
	}
	
	static SSLContext createSSLContext(String proto, String srvKeyStore, String keyStorePwd, String keyStoreType) 
			throws NoSuchAlgorithmException, KeyStoreException, CertificateException, 
			FileNotFoundException, IOException, UnrecoverableKeyException, KeyManagementException {
		
		KeyManagerFactory keyMgrFact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		   		
	    KeyStore srvStore = KeyStore.getInstance(keyStoreType);   // PKCS12 or Java Key Store
	    srvStore.load(new FileInputStream(srvKeyStore), keyStorePwd.toCharArray());
	    	    
	    // The store password also unlocks the private key, so the key entry must use the same
	    // password or init throws UnrecoverableKeyException.
	    keyMgrFact.init(srvStore, keyStorePwd.toCharArray());  // Sets both certificate/trust and private key	    
	    
	    SSLContext sslContext = SSLContext.getInstance(proto);
	    // Null trust managers and a null random source select the defaults; the server does not
	    // ask clients for certificates unless client authentication is enabled.
	    sslContext.init(keyMgrFact.getKeyManagers(), null, null);
	    
		return sslContext;		
	}
}
