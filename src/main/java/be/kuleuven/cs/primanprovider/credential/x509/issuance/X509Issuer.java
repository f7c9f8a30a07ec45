/*
 * Issuer that also holds its key pair. getSecret returns that pair, where X509PublicIssuer returns
 * null.
 */
package be.kuleuven.cs.primanprovider.credential.x509.issuance;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

public class X509Issuer extends X509PublicIssuer
{

	private KeyPair keyPair;
	private static final long serialVersionUID = 1L; 

	public X509Issuer(X509Certificate issuerCert, KeyPair kp)
	{
		super(issuerCert);
		this.keyPair = kp;
	}

	@Override
	public Object getSecret()
	{
		return keyPair;
	}
}
