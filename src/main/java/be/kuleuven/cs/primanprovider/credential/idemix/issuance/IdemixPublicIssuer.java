/*
 * Holds an issuer's public key and the URI it is stored at, giving the URI string as the issuer's
 * GUID and comparing issuers by public key alone. getSecret returns null here; IdemixIssuer
 * extends this class to carry the private key and return a key pair.
 */
package be.kuleuven.cs.primanprovider.credential.idemix.issuance;

import be.kuleuven.cs.priman.credential.issuance.Issuer;

import com.ibm.zurich.idmx.key.IssuerPublicKey;

import java.net.URI;

/**
 * Implementation of the Issuer interface for Idemix: holds the public key.
 */
public class IdemixPublicIssuer implements Issuer {
	
	
	private static final long serialVersionUID = 1L;
	protected IssuerPublicKey publicKey;
	protected URI publicKeyLocation;

	/**
	 * Instantiates an instance of the Issuer class.
	 */
	public IdemixPublicIssuer(IssuerPublicKey publicKey, URI location) 
	{
		this.publicKey = publicKey;
		this.publicKeyLocation = location;
	}
	
	@Override
	public String getGUID() {
		return publicKeyLocation.toString();
	}
	
	public IssuerPublicKey getPublicKey() {
		
		return publicKey;
	}
	
	public URI getPublicKeyLocation(){
		
		return publicKeyLocation;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Any subclass instance, such as an IdemixIssuer, with the same public key compares equal,
		// since only the type and key are checked.
		if (!(o instanceof IdemixPublicIssuer))
			return false;
		else if (this==o)
			return true;
		else
			return publicKey.equals(((IdemixPublicIssuer)o).getPublicKey());
	}
	
	@Override
	public Object getSecret() {
		return null;
	}


}
