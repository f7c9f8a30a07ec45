package be.kuleuven.cs.priman.credential.claim;

import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;

/**
 * This class is responsible for generating the correct claim given a policy claim.
 * 
 *
 */
public interface ClaimGenerator {
	
	/**
	 * Builds the technology-specific claim from the credentials and proof modes the user chose in
	 * pc.
	 */
	public Claim generateClaim(PolicyClaim pc);

}
