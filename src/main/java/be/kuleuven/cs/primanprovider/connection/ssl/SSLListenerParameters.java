/*
 * Holds the settings for an SSL listener and checks the port. Values come either from constructor
 * arguments or from the attributes of an XML element, read through ParseParameter. SSLParameters
 * extends this class for the client side and assigns the protected fields directly.
 */
package be.kuleuven.cs.primanprovider.connection.ssl;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.ConnectionParameters;

import org.w3c.dom.Element;

public class SSLListenerParameters implements ConnectionParameters{

	private int port;
	protected int timeout = 0; 
	private int timeout_listen = 0; 
	protected String protocol;
	protected String keyStoreFile;
	protected String keyStorePwd;
	protected String keyStoreType;
	
	public SSLListenerParameters(int port){
		// Port 0 is rejected as well, so the listener never binds to a system-chosen port; 65536
		// and above are out of range.
		if(port <= 0 || port > 65535)
			throw new IllegalArgumentException("Invalid Port number: " + port);
		
		this.port = port;
	}
	
	public SSLListenerParameters(int port, int timeout){
		this(port);
		// A negative timeout is stored and only rejected later, when setSoTimeout throws
		// IllegalArgumentException.
		if(timeout != 0)
			this.timeout = timeout;
	}
	
	public SSLListenerParameters(int port, int timeout, int timeout_listen){
		this(port, timeout);		
		if(timeout_listen != 0)
			this.timeout_listen = timeout_listen;
	}
	
	public SSLListenerParameters(int port, String protocol, String keyStoreFile, 
			String keyStorePwd, String keyStoreType){
		this(port);
		this.protocol = protocol;
		this.keyStoreFile = keyStoreFile;
		this.keyStorePwd = keyStorePwd;
		this.keyStoreType = keyStoreType;		
	}
	
	public SSLListenerParameters(Element documentElement){
		// Example: Port="9999" gives port 9999; a non-numeric value throws NumberFormatException
		// before any other attribute is read.
		this(Integer.parseInt(ParseParameter("Port", documentElement, true)));
		this.protocol = ParseParameter("Protocol", documentElement, true);
		this.keyStoreFile = ParseParameter("KeyStoreFile", documentElement, true);
		this.keyStorePwd = ParseParameter("KeyStorePwd", documentElement, true);
		this.keyStoreType = ParseParameter("KeyStoreType", documentElement, true);
		
		String s = ParseParameter("Timeout", documentElement, false);
		// An absent Timeout leaves the value at 0, meaning no read timeout.
		if(!s.isEmpty())
			this.timeout = Integer.parseInt(s);
		s = ParseParameter("Timeout-listen", documentElement, false);
		if(!s.isEmpty())
			this.timeout_listen = Integer.parseInt(s);					
	}
	
	protected static String ParseParameter(String pName, Element documentElement, Boolean isRequired){
		String s;
		
		s = documentElement.getAttribute(pName);
		// getAttribute returns an empty string for a missing attribute, so an empty value counts
		// as missing, and optional parameters come back as an empty string, never null.
		if(!s.isEmpty())
			return s;
		else if(isRequired)
			throw new IllegalArgumentException(pName + " is a required parameter!");
		else
			return s;
	}

        @Override
	public Technology getTechnology() {
		return SSLProvider.TECHNOLOGY;
	}

	public int getPort() {
		return port;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getTimeout_listen() {
		return timeout_listen;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getKeyStoreFile() {
		return keyStoreFile;
	}

	public String getKeyStorePwd() {
		return keyStorePwd;
	}
	
	public String getKeyStoreType() {
		return keyStoreType;
	}
}
