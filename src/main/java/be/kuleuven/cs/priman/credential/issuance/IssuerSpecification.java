package be.kuleuven.cs.priman.credential.issuance;

import be.kuleuven.cs.priman.Technology;

/**
 * Not Serializable. Its technology selects the provider in CredentialManager.createIssuer.
 */
public interface IssuerSpecification {

	/**
	 * Get the technology the specification relates to. Depending on this technology, the issuance specification will be forwarded to the corresponding provider.
	 * @return the technology
	 */
	Technology getTechnology();

}
