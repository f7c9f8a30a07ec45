/*
 * Carries the user-facing result of a policy: the credential claims to prove, a pseudonym, a
 * domain-specific flag and a string to sign, held in plain fields behind getters and setters.
 */
package be.kuleuven.cs.priman.credential.claim.representation;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a policy claim.
 * This is the representation that the userinteraction component should produce for the user.
 * 
 *
 */
public class PolicyClaim {
	
	private List<CredentialClaim> credentialClaims;
	private String pseudonym;
	private boolean domainSpecific;
	private String toSign = "";

	public PolicyClaim(List<CredentialClaim> credentialClaims, String pseudonym, boolean domainSpecific, String toSign) {
		// A null list becomes an empty one, so the list is non-null after construction; the setter
		// below has no such check.
		if (credentialClaims == null)
			credentialClaims = new ArrayList<CredentialClaim>();
		this.credentialClaims = credentialClaims;
		this.pseudonym = pseudonym;
		this.domainSpecific = domainSpecific;
		this.toSign = toSign;
	}
	
	public PolicyClaim() {
		this(new ArrayList<CredentialClaim>(), "", false, "");
	}

	public List<CredentialClaim> getCredentialClaims() {
		return credentialClaims;
	}

	public void setCredentialClaims(List<CredentialClaim> credentialClaims) {
		this.credentialClaims = credentialClaims;
	}

	public String getPseudonym() {
		return pseudonym;
	}

	public void setPseudonym(String pseudonym) {
		this.pseudonym = pseudonym;
	}

	public boolean isDomainSpecific() {
		return domainSpecific;
	}

	public void setDomainSpecific(boolean domainSpecific) {
		this.domainSpecific = domainSpecific;
	}

	public String getToSign() {
		return toSign;
	}

	public void setToSign(String toSign) {
		this.toSign = toSign;
	}
	
	/**
	 * Reads only the secret of the first credential claim's credential; with no credential claims,
	 * get(0) throws IndexOutOfBoundsException.
	 */
	public Object getSecret(){
		return this.credentialClaims.get(0).getCredential().getSecret();
	}
	
}
