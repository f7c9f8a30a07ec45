package be.kuleuven.cs.priman.credential.claim.representation;

import be.kuleuven.cs.priman.credential.Credential;

/**
 * Attribute claims represent one attribute that comprise an idmix claim.
 * It contains the identifier of the attribute, the logical credential it is in and the mode in which it is proven.
 * 
 *
 */
public class AttributeClaim {
	
	/**
	 * A user has the ability to do several claims.
	 * UNREVEALED, very simply tells that the attribute should not
	 * be given to the service provider.
	 * REVEALED simply tells that the actual attribute should
	 * be given to the service provider.
	 * COMMITMENT tells that the service provider should receive
	 * a commitment of the given attribute in the credential.
	 * NYM tells that a pseudonym value belonging to the attribute should
	 * be revealed to the service provider.
	 * VERENC tells that a verifiable encryption of the attribute should be
	 * sent towards the service provider.
	 */
	public enum ProofMode {UNREVEALED, REVEALED, COMMITMENT,VERENC, NYM, MESSAGE};
	
	private String attributeLabel;
	
	private Credential credential;
	
	private ProofMode proofMode;
	
	/**
	 * Constructs a new Attributeclaim.
	 * @param attributeLabel	-	identifier of the attribute
	 * @param credential		-	credential that belongs to this attribute
	 * @param proofMode			-	the mode for revealing this attribute
	 */
	public AttributeClaim(String attributeLabel, Credential credential, ProofMode proofMode) {
		// Checked up front, so every AttributeClaim names a label its credential really holds. A
		// null credential throws NullPointerException here instead.
		if(credential.getAttribute(attributeLabel) == null)
			throw new IllegalArgumentException("AttributeClaim <INIT>: Credential \"" +credential.getId()+ "\" does not contain the attribute \"" +attributeLabel+ "\"");
		this.attributeLabel = attributeLabel;
		this.credential = credential;
		// The proof mode is not checked and may be null.
		this.proofMode = proofMode;
	}
	
	/**
	 * Returns the identifier of this attribute.
	 * @return the identifier of this attribute
	 */
	public String getAttributeLabel() {
		return this.attributeLabel;
	}
	
	/**
	 * Returns the logical credential to which this attribute belongs.
	 * @return the underlying credential to which this attribute belongs
	 */
	public Credential getCredential() {
		return this.credential;
	}
	
	/**
	 * @return get the mode for revealing this claim
	 */
	public ProofMode getProofMode() {
		return this.proofMode;
	}

}
