package be.kuleuven.cs.priman.credential.issuance;

import be.kuleuven.cs.priman.credential.Credential;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * This abstract class implements the base fields and methods a Credential Provider will need to construct the full chain of identities of a Credential Issuer.
 * It is up to the Provider to set the fields of this class correctly.
 *
 */
public abstract class PKIIssuer implements Issuer, Serializable {

	/**
	 * Fields are protected so providers can fill them.
	 */
	private static final long serialVersionUID = 1L;
	protected Credential cred;
	protected String name;
	protected String guid;

	public PKIIssuer(String name, String guid, Credential cred){
		this.name = name;
		this.guid = guid;
		this.cred = cred;
	}

	@Override
	public String getGUID() {
		return guid;
	}

	/**
	 * This method will return the full chain of CA's, from the root to this issuer.
	 * If this method would be called for a user, it will return a list with this issuer, and the issuers of the different Credentials he owns that are used as authority to issue new Credentials.
	 * @return A list of PKIIssuers
	 */
	public LinkedList<Issuer> getIssuerChain() {
		LinkedList<Issuer> list;
		// A null credential marks a root, whose chain is just this issuer.
		if (cred == null) {
			list = new LinkedList<Issuer>();
			list.add(this);
		} else {
			// Assumes the issuer of cred is itself a PKIIssuer, or the cast fails. The order is
			// root first, this last. Example: R issues A's credential, A issues B's, so B gives
			// [R, A, B].
			list = ((PKIIssuer) cred.getIssuer()).getIssuerChain();
			list.addLast(this);
		}

		return list;
	}

	/**
	 * Return the Credential with which valid Credentials from this issuer can be issued.
	 * @return the authorisation Credential
	 */
	public abstract Credential getIssuerCredential();
}
