/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.issuance.Recipient): the user side of the
 * issuance rounds; round3 accepts only a credential the issuer signed over the expected values. */
package com.ibm.zurich.idmx.issuance;

import com.ibm.zurich.idmx.dm.Credential;
import com.ibm.zurich.idmx.dm.MasterSecret;
import com.ibm.zurich.idmx.dm.Values;

import java.math.BigInteger;
import java.util.Map;

public class Recipient {
	private final IssuanceSpec spec;
	private final MasterSecret masterSecret;
	private final Values values;

	public Recipient(IssuanceSpec spec, MasterSecret masterSecret, Values values) {
		this.spec = spec;
		this.masterSecret = masterSecret;
		this.values = values;
	}

	public Message round1(Message round0) {
		if (!spec.getIssuerPublicKeyId().toString().equals(round0.get("issuerPublicKey"))
				|| !spec.getCredStructId().toString().equals(round0.get("credStruct")))
			throw new IllegalArgumentException("round0 is for another issuer key or credential structure");
		Message msg = new Message();
		msg.put("nonce", round0.get("nonce"));
		// Only g^ms is sent, with no proof of knowledge of the master secret, unlike the library's
		// round1.
		msg.put("commitment", masterSecret.getCommitment().toString());
		return msg;
	}

	public Credential round3(Message round2) {
		Credential cred = Credential.fromMessage(spec.getIssuerPublicKeyId(), spec.getCredStructId(), round2);
		if (!cred.getCommitment().equals(masterSecret.getCommitment()))
			throw new IllegalArgumentException("credential is not bound to this master secret");
		for (Map.Entry<String, BigInteger> e : values.getValues().entrySet())
			if (cred.getAttribute(e.getKey()) == null || !e.getValue().equals(cred.getAttribute(e.getKey()).getValue()))
				throw new IllegalArgumentException("credential does not carry the value of " + e.getKey());
		if (!cred.verifySignature())
			throw new IllegalArgumentException("issuer signature does not verify");
		return cred;
	}
}
