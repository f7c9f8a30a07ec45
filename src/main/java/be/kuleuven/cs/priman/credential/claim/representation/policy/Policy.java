package be.kuleuven.cs.priman.credential.claim.representation.policy;

import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;

import java.util.List;

/**
 * The policyclass  is a representation of what a user needs to do to access a service.
 * This is not an actual claim but more an abstract representation which the token is returning with.
 * From this the userinteraction needs to extract enough information in order to create a 
 * mapping of all the available pseudonyms and credentials that are needed to represent the actual policy.
 *
 */
public interface Policy {

	/**
	 * One entry per credential the user must present; each holds the mandatory and optional
	 * attribute claims for that credential.
	 */
	public List<CredentialPolicyClaim> getCredentialClaims();
	public void setCredentialClaims(List<CredentialPolicyClaim> credentialClaims);
	public String getNym();
	public void setNym(String nym);
	public boolean isDomainSpecific();
	public void setDomainSpecific(boolean domainSpecific);
	public String getToSign();
	public void setToSign(String toSign);
	
	/**
	 * This method initializes all the settings of this and searches for the best suitable credentials.
	 * @param credentials - the credentials that are available
	 * @return the best suitable credentials
	 */
	public List<Credential> initialize(List<Credential> credentials);
	
	/**
	 * This method creates a possible representation of this policyclaim which later can be modified by the user
	 * through the userinteractionAPI.
	 * @return the policy claim representing this policy
	 */
	public PolicyClaim getClaim();
	/**
	 * The policy in string form, kept alongside the parsed claims; the getter returns whatever was
	 * last set.
	 */
	public void setStringRepresentation(String policy);
	public String getStringRepresentation();
}
