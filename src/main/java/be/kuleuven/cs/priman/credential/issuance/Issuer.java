package be.kuleuven.cs.priman.credential.issuance;

import java.io.Serializable;

/**
 * This interface provides a method to get the identity of the Issuer of a Credential. This identity can be used by a Credential Provide to sign a Credential.
 *
 */
public interface Issuer extends Serializable {

	/**
	 * This method should return a GUID that identifies the issuer of the Credential.
	 * Regardless of the issuer implementation this GUID should be unique, e.g. by prefixing this GUID by a Technology String
	 * @return a String representing a GUID
	 */
	public String getGUID();

	/**
	 * This method should can return an object that allows a Credential Provider to sign a Credential
	 * In practice, this will be either a private key or a URL to which to send a request for issuing a certain Credential. It is up to the respective Credential Provider to use this correctly.
	 * @return an object that can be used by a Credential Provider to sign a Credential
	 */
	public Object getSecret();

}
