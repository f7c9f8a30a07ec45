package be.kuleuven.cs.priman.credential.claim.representation;

import be.kuleuven.cs.priman.credential.Credential;

import java.util.ArrayList;
import java.util.List;

/**
 * This CredentialClaim claims a set of attributes from one logical credential.
 * 
 *
 */
public class CredentialClaim {
	
	private Credential credential;
	private List<AttributeClaim> attributeClaims;
	
	/**
	 * Constructs a new CredentialProof without attribute proofs.
	 * @param credential	-	the logical credential to which this CredentialProof belongs
	 */
	public CredentialClaim(Credential credential) {
		// Starts with an empty, mutable ArrayList, so claims can be added through
		// getAttributeClaims.
		this(credential, new ArrayList<AttributeClaim>());
	}
	
	/**
	 * Constructs a new CredentialProof.
	 * @param credential	-	the logical credential to which this CredentialProof belongs
	 * @param attributeClaims	-	the different attribute proofs to prove
	 */
	public CredentialClaim(Credential credential, List<AttributeClaim> attributeClaims) {
		this.credential = credential;
		// The list is stored, not copied; getAttributeClaims returns this same list, so changes
		// through either side are shared.
		this.attributeClaims = attributeClaims;
	}
	
	/**
	 * Returns the logical credential of this CredentialProof.
	 * @return the logical credential belonging to this CredentialProof
	 */
	public Credential getCredential() {
		return this.credential;
	}
	
	/**
	 * Sets the logical credential of this CredentialProof.
	 * @param credential - the logical credential to set
	 */
	public void setCredential(Credential credential) {
		this.credential = credential;
	}
	
	/**
	 * Returns the attribute proofs for this CredentialProof.
	 * @return the attribute proofs
	 */
	public List<AttributeClaim> getAttributeClaims() {
		return this.attributeClaims;
	}
	
	/**
	 * Return the attribute proof for a given attribute identifier
	 * @param attLabel	-	the identifier of the attribute
	 * @return null if no proof is available for the given identifier, otherwise the found proof
	 */
	public AttributeClaim getAttributeClaim(String attLabel) {
		// Linear scan that returns the first match. When two claims share a label, the later one
		// is never returned.
		for(AttributeClaim attributeClaim : this.attributeClaims) {
			if(attributeClaim.getAttributeLabel().equals(attLabel)) {
				return attributeClaim;
			}
		}
		return null;
	}
	
	/**
	 * Sets the attribute proofs.
	 * @param attributeClaims the attribute proofs to set
	 */
	public void setAttributeClaims(List<AttributeClaim> attributeClaims) {
		this.attributeClaims = attributeClaims;
	}
	
}
