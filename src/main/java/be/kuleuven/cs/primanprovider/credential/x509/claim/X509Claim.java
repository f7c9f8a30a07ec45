/*
 * Holds what a verifier needs to check an X.509 proof of possession: the holder's credential, the
 * cipher transformation used to decrypt the nonce, and the extra text covered by the holder's
 * signature. X509ClaimGenerator creates it, and X509Proof.validate reads the transformation and
 * the text.
 */
package be.kuleuven.cs.primanprovider.credential.x509.claim;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.Claim;
import be.kuleuven.cs.primanprovider.credential.x509.X509Credential;
import be.kuleuven.cs.primanprovider.credential.x509.X509Provider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class X509Claim extends Claim implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private X509Credential x509Credential;
	private String asymmetriAlgoSpecs;
	private String toSign;
	
	public X509Claim(X509Credential cred, String asymmetricAlgoSpecs)
	{
		// Uses an empty toSign, so a signature checked against this claim covers only the nonce
		// bytes.
		this(cred, asymmetricAlgoSpecs, "");
	}
	
	public X509Claim(X509Credential cred, String asymmetriAlgoSpecs, String toSign)
	{
		x509Credential = cred;
		this.asymmetriAlgoSpecs = asymmetriAlgoSpecs;
		
		this.toSign = toSign;
	}
	
	public X509Credential getCredential()
	{
		return this.x509Credential;
	}
	
	public String getAsymmetricAlgoSpecs()
	{
		return asymmetriAlgoSpecs;
	}
	
	public String getToSign()
	{
		return toSign;
	}
	
	@Override
	public String toXML()
	{
		return null;
	}

	@Override
	public void fromXML(String string)
	{
		
	}
	
	@Override
	public Technology getTechnology()
	{
		return X509Provider.TECHNOLOGY;
	}

	@Override
	public List<Credential> getInvolvedCreds()
	{
		// Builds a new one-element list on each call, so a caller that changes the list does not
		// change the claim.
		ArrayList<Credential> cred = new ArrayList<Credential>();
		cred.add(x509Credential);
		return cred;
	}

}
