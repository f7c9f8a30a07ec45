/*
 * Holds a client's settings: the inherited port, timeout and protocol, plus a host and a trust
 * store. SSLConnection reads them to build its socket.
 */
package be.kuleuven.cs.primanprovider.connection.ssl;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.ConnectionParameters;

import org.w3c.dom.Element;

public class SSLParameters extends SSLListenerParameters implements ConnectionParameters{
	
	private String hostAddress;
	private String trustStoreFile;
	private String trustStorePwd;
	private String trustStoreType;
	
	public SSLParameters(String hostAddress, int port){
		// The parent's port range check applies to the server port.
		super(port);
		this.hostAddress = hostAddress;
	}
	

	public SSLParameters(String hostAddress, int port, int ttl){
		// ttl becomes the read timeout that SSLConnection applies after connecting.
		super(port, ttl);
		this.hostAddress = hostAddress;
	}
	
	public SSLParameters(String hostAddress, int port, String protocol, 
			String trustStoreFile, String trustStorePwd, String trustStoreType){
		this(hostAddress, port);
		this.protocol = protocol;
		this.trustStoreFile = trustStoreFile;
		this.trustStorePwd = trustStorePwd;
		this.trustStoreType = trustStoreType;
	}
	
	public SSLParameters(Element documentElement){
		// Host and Port are parsed first because they feed the constructor call; the host string
		// is not checked here.
		this(ParseParameter("Host", documentElement, true), 
							Integer.parseInt(ParseParameter("Port", documentElement, true)));
		this.protocol = ParseParameter("Protocol", documentElement, true);
		this.trustStoreFile = ParseParameter("TrustStoreFile", documentElement, true);
		this.trustStorePwd = ParseParameter("TrustStorePwd", documentElement, true);
		this.trustStoreType = ParseParameter("TrustStoreType", documentElement, true);
		// The key store attributes are optional and stay an empty string when absent.
		this.keyStoreFile = ParseParameter("KeyStoreFile", documentElement, false);
		this.keyStorePwd = ParseParameter("KeyStorePwd", documentElement, false);
		this.keyStoreType = ParseParameter("KeyStoreType", documentElement, false);
		
		String s = ParseParameter("Timeout", documentElement, false);
		// Timeout-listen is not read here, so it stays 0 for a client.
		if(!s.isEmpty())
			this.timeout = Integer.parseInt(s);
	}	
	
        @Override
	public Technology getTechnology() { return SSLProvider.TECHNOLOGY; }
		
	public String getHostAddress() {
		return hostAddress;
	}
	
	public String getTrustStoreFile() {
		return trustStoreFile;
	}
	
	public String getTrustStorePwd() {
		return trustStorePwd;
	}
	
	public String getTrustStoreType() {
		return trustStoreType;
	}
}
