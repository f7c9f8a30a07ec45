package be.kuleuven.cs.priman.spi;

import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.Claim;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.priman.credential.issuance.IssuanceSpecification;
import be.kuleuven.cs.priman.credential.issuance.Issuer;
import be.kuleuven.cs.priman.credential.issuance.IssuerSpecification;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.credential.proof.Proof;
import be.kuleuven.cs.priman.credential.proof.ProofTranscript;

/**
 * This interface is an extension of the {@link SPI} interface. Application
 * developers who want an implementation for a {@link Credential} should write a
 * class for every technology they want to implement, which implements this
 * interface. The interface has methods for generating and verifying proofs and
 * for getting a credential from an issuance protocol.
 */
public interface CredentialSPI extends SPI {

	/**
	 * Generates a proof that the user knows the specified claim.
	 * 
	 * @param claim
	 *            The claim that is to be proven.
	 * @param context
	 *            Any context that may be relevant. Generally: the server
	 *            certificate.
	 * @param nonce
	 *            The challenge of the verification protocol that should be used
	 *            in the creation of the proof. This can be null.
	 * @return A {@link Proof} that the user has this claim in his credential.
	 */
	public Proof generateProof(Claim claim, Object context, Nonce nonce);

	/**
	 * Generates a proof that the user can satisfy the policy claim. The policy
	 * claim might contain conditions, chaining operators and/or or/ and
	 * disclosures. These can all be used to limit the number of aspects that
	 * need to be disclosed. Note that not all technologies support all of these
	 * options.
	 * 
	 * @param claim
	 *            A {@link PolicyClaim} specification of what to disclose.
	 * @param context
	 *            Any context that may be relevant. Generally: the server
	 *            certificate.
	 * @param nonce
	 *            The challenge of the verification protocol that should be used
	 *            in the creation of the proof. This can be null.
	 * @return A {@link Proof} that the user has this claim in his credential.
	 */
	public Proof generateProof(PolicyClaim claim, Object context, Nonce nonce);

	/**
	 * Tries to verify the proof.
	 * 
	 * @param proof
	 *            The proof that has to be verified.
	 * @param myNonce
	 *            The challenge for the verification protocol that is used to
	 *            generate the proof.
	 * @return A proof transcript that shows whether the verification succeeded,
	 *         and what is proven.
	 */
	@Deprecated
	public ProofTranscript verifyProof(Proof proof, Nonce myNonce);

	/**
	 * Issues a credential from the the provided IssuanceSpecification and the
	 * Issuer that is connected over the given Connection
	 * 
	 * @param conn
	 * @param issuanceSpecification
	 * @param issuer
	 */
	public boolean issueCredential(Connection conn,
			IssuanceSpecification issuanceSpecification, Issuer issuer);

	/**
	 * Build a credential from the the provided Issuance specificaion and the
	 * Issuer that is connected over the given Connection
	 * 
	 * @param conn
	 * @param issuanceSpec
	 * @return a credential that is used for the technology
	 */
	public Credential getCredentialFromIssuer(Connection conn,
			IssuanceSpecification issuanceSpec);

	/**
	 * Generates a new Nonce. This function requires the application developer
	 * to know how the nonce should be generated. The function might require
	 * input or it might not.
	 * 
	 * @param parameters
	 *            parameters that are used as seed data for generation of the
	 *            Nonce by the underlying Technology. It can be NULL if no seed
	 *            data is needed.
	 * @return An instance of nonce to be used for this technology.
	 */
	public Nonce generateNonce(String... parameters);

	/**
	 * Deserializes the proof. As this might require some conversions (like XML
	 * or binary data), the implementation details are left to the application
	 * developer. The type is Object.
	 * 
	 * @param serial
	 *            The serialized proof in XML / binary data.
	 * @return The proof if successful, null otherwise.
	 */
	public Proof deSerializeProof(Object serial);

	/**
	 * Serializes the proof. As this might require some conversions to XML or
	 * binary data, the implementation details are left to the application
	 * developer.
	 * 
	 * @param proof
	 *            The proof that should be serialized.
	 * @return the proof in a serialized format.
	 */
	public Object serializeProof(Proof proof);

	/**
	 * Creates an instance of an Issuer for this Technology based on the
	 * technology specific issuerspecification (used for each technology that
	 * needs a key)
	 * 
	 * @param technologySpecifiedIssuerSpecification
	 * @return a specific implementation of an Issuer
	 */
	public Issuer createIssuer(
			IssuerSpecification technologySpecifiedIssuerSpecification);
}
