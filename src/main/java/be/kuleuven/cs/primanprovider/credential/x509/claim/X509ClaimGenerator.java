/*
 * Turns a policy claim into an X509Claim that uses the first credential and a fixed RSA
 * transformation.
 */
package be.kuleuven.cs.primanprovider.credential.x509.claim;

import be.kuleuven.cs.priman.credential.claim.Claim;
import be.kuleuven.cs.priman.credential.claim.ClaimGenerator;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.primanprovider.credential.x509.X509Credential;

public class X509ClaimGenerator implements ClaimGenerator
{

	@Override
	public Claim generateClaim(PolicyClaim claim)
	{
		// Takes only the first credential claim. An empty list, or a credential that is not an
		// X509Credential, throws here.
		X509Credential cred = (X509Credential) claim.getCredentialClaims().get(0).getCredential();
		return new X509Claim(cred, "RSA/ECB/PKCS1Padding", claim.getToSign()); 
		//TODO abstract algo specs
	}

}
