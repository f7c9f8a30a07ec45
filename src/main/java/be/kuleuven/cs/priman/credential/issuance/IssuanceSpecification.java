package be.kuleuven.cs.priman.credential.issuance;

import be.kuleuven.cs.priman.Technology;

import java.io.Serializable;
import java.util.Map;

/**
 * Extends Serializable, so an implementation and every value it holds must be serializable. The
 * request from getRequestForIssuer is of the same type.
 */
public interface IssuanceSpecification extends Serializable{
	/**
	 * Get the technology the specification relates to. Depending on this technology, the issuance specification will be forwarded to the corresponding provider.
	 * @return the technology
	 */
	Technology getTechnology();

	/**
	 * Get the Issuance Specification using the values of this specification, which can be used to request to send to an issuer.
	 * The alternative is that the issuer notifies the issuum that they should now issue him a Credential after a paper-based check/payment/... The mechanism used to authenticate the issuer here would vary from IdentityProvider to IdentityProvider.
	 * @return the specification for the Issuer
	 */
	IssuanceSpecification getRequestForIssuer();
	/**
	 * Return the values, for the attributes, that will be contained in the new Credential.
	 * @return A Map of label of attribute to its value for this specification
	 */
	Map<String,String> getValues();

	/**
	 * Set the values, for this specification
	 * @param values
	 */
	void setValues(Map<String, String> values);
}
