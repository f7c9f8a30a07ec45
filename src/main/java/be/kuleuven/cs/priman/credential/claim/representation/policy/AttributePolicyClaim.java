package be.kuleuven.cs.priman.credential.claim.representation.policy;

import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.AttributeClaim;

/**
 * This class represents an AttributePolicy is used as a necessary part in the <code>PolicyClaim</code> class.
 *
 */
public class AttributePolicyClaim{
	
	private String attributeLabel;
	private AttributeClaim.ProofMode proofMode;
	/**
	 * Set by the CredentialPolicyClaim constructor for each key of its map. Until then, every
	 * method that reads it throws NullPointerException.
	 */
	private CredentialPolicyClaim credentialPolicyClaim;

	public AttributePolicyClaim(String attributeLabel, AttributeClaim.ProofMode proofMode) {
		this.attributeLabel = attributeLabel;
		this.proofMode = proofMode;
	}
	
	public String getAttributeLabel() {
		return attributeLabel;
	}
	
	public CredentialType getCredentialType(){
		return this.credentialPolicyClaim.getCredentialType();
	}

	public AttributeClaim.ProofMode getProofMode() {
		return proofMode;
	}

	CredentialPolicyClaim getCredentialPolicyClaim() {
		return credentialPolicyClaim;
	}
	
	/**
	 * Return the right AttributeClaim corresponding according to this policy.
	 * @return the AttributeClaim which is a specified right.
	 */
	public AttributeClaim getAttributeClaim(){
		// Null until a credential is chosen through setChosenCredential, prepare or
		// getCredentialClaim.
		if(this.credentialPolicyClaim.getChosenCredential() == null){
			return null;
		}
		// A new claim on every call. The AttributeClaim constructor throws if the chosen
		// credential lacks this label.
		return new AttributeClaim(this.getAttributeLabel(), this.credentialPolicyClaim.getChosenCredential(), this.getProofMode());
	}

	/**
	 * Removes the suitable credentials that do not contain this attribute.
	 */
	public void process() {
		// getSuitableCredentials returns a copy, so removing from the underlying list inside this
		// loop does not disturb the iteration.
		for(Credential cred : this.credentialPolicyClaim.getSuitableCredentials()){
			if(cred.getAttribute(this.attributeLabel) == null){
				this.credentialPolicyClaim.removeSuitableCredential(cred);
			}
		}
	}
	
	/**
	 * Check if a this attributePolicy is satisfiable among all the suitable credentials.
	 * @return true iff there are suitable credentials that can satisfy this policy
	 */
	public boolean isSatisfiable() {
		boolean sat = false;
		for(Credential cred : this.credentialPolicyClaim.getSuitableCredentials()){
			// True if at least one suitable credential has the label; an empty suitable list gives
			// false.
			sat = sat || cred.getAttributeLabels().contains(this.attributeLabel);
		}
		return sat;
	}

	public void setCredentialPolicyClaim(CredentialPolicyClaim credentialPolicyClaim) {
		this.credentialPolicyClaim = credentialPolicyClaim;
	}
	
	@Override
	public String toString(){
		return this.getCredentialPolicyClaim().getAlias() + "." + this.getAttributeLabel() + " " + this.getProofMode().toString();
	}
	
}
