package be.kuleuven.cs.primanprovider.credential.idemix.issuance;

import com.ibm.zurich.idmx.key.IssuerKeyPair;
import com.ibm.zurich.idmx.key.IssuerPrivateKey;

/**
 * Implementation of the Issuer interface for Idemix: holds the keypair.
 */
public class IdemixIssuer extends IdemixPublicIssuer {
	
	private static final long serialVersionUID = 1L;
	private IssuerPrivateKey privateKey;

	/**
	 * Instantiates an instance of the Issuer class.
	 */
	public IdemixIssuer(IssuerKeyPair issuerKeyPair) {
		
		// The public key location is read from the private key, not from the public key.
		super(issuerKeyPair.getPublicKey(),issuerKeyPair.getPrivateKey().getPublicKeyLocation());
		privateKey = issuerKeyPair.getPrivateKey();
	}
	public IssuerPrivateKey getPrivateKey() {
		return privateKey;
	}
	
	@Override
	public Object getSecret() {
		// Each call builds a new key pair from the private key.
		return new IssuerKeyPair(privateKey);
	}

}
