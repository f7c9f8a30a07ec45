/*
 * Sends lines typed on standard input to a TLS server on localhost port 9999, one flushed line at
 * a time. createSSLContext builds a client context from a JKS trust store, the socket comes from
 * that context's factory, and SSLHandShakeListener reports when the handshake finishes.
 */
package be.kuleuven.cs.primanprovider.connection.ssl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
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

public class echoClientSSL {

	public static void main(String[] args) throws UnrecoverableKeyException, 
		KeyManagementException, NoSuchAlgorithmException, KeyStoreException, 
		CertificateException, FileNotFoundException, IOException {
		
		SSLContext sslContext = createSSLContext("TLS", "Data/ssl/ClientTrustStore.jks", "<truststore-password>", "JKS");
	    SSLSocketFactory sFact=sslContext.getSocketFactory();
		SSLSocket sslSocket = (SSLSocket)sFact.createSocket("localhost",9999);
		SSLHandShakeListener listener=new SSLHandShakeListener();
		// Added before any write, so it still fires: the handshake starts with the first flushed
		// line.
		sslSocket.addHandshakeCompletedListener(listener);
				 
		// read lines from standard input
		InputStream inputstream=System.in;
		InputStreamReader inputstreamreader=new InputStreamReader(inputstream);
		BufferedReader bufferedreader=new BufferedReader(inputstreamreader);
		 
		// stream used for sending character line to line to server
		OutputStream outputstream=sslSocket.getOutputStream();
		// Uses the platform default charset, as does the reader in echoServerSSL, so both ends
		// must run with the same one.
		OutputStreamWriter outputstreamwriter=new OutputStreamWriter(outputstream);
		BufferedWriter bufferedwriter=new BufferedWriter(outputstreamwriter);
		 
		String string = null;          
		// Ends when standard input reaches end of stream; readLine strips the line terminator, so
		// the loop adds it back for the server's readLine to split on.
		while(( string = bufferedreader.readLine()) != null){
			//sending to server
			bufferedwriter.write(string + '\n');
			// Flushing each line sends it at once instead of waiting for the buffer to fill.
			bufferedwriter.flush();
		}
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
	    // Trust managers only: the client presents no certificate, and the trust store decides
	    // which server certificates are accepted.
	    sslContext.init(null, trustMgrFact.getTrustManagers(), null);
	    
		return sslContext;		
	}

}
