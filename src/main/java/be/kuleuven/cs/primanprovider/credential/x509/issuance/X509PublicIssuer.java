/*
 * Public view of an issuer, built from its certificate. It keeps the public key, an identifier and
 * a credential wrapper, and it has no secret.
 */
package be.kuleuven.cs.primanprovider.credential.x509.issuance;

import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.issuance.PKIIssuer;
import be.kuleuven.cs.primanprovider.credential.x509.X509Credential;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class X509PublicIssuer extends PKIIssuer
{
	protected PublicKey publicKey;
	protected String guid;
	
	private X509Credential issuerCert;
	private static final long serialVersionUID = 1L; 

	public X509PublicIssuer(X509Certificate issuerCert)
	{
		// Passes the subject principal string as both of the first two arguments to PKIIssuer.
		super(issuerCert.getSubjectX500Principal().toString(), issuerCert.getSubjectX500Principal().toString(), new X509Credential(issuerCert));
		this.publicKey = issuerCert.getPublicKey();
		// The identifier comes from the certificate's issuer DN, not its subject. The two are the
		// same only when the certificate is self-signed.
		this.guid = issuerCert.getIssuerDN().getName();
		this.issuerCert = new X509Credential(issuerCert);
	}
	
	@Override
	public Credential getIssuerCredential()
	{
		return issuerCert;
	}

	@Override
	public String getGUID()
	{
		return this.guid;
	}

	public PublicKey getPublicKey()
	{
		return this.publicKey;
	}

	@Override
	public Object getSecret()
	{
		return null;
	}
}
