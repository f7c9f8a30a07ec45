/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.issuance.Issuer): the issuer side of the
 * issuance rounds; round2 signs the values together with the recipient's master-secret commitment. */
package com.ibm.zurich.idmx.issuance;

import com.ibm.zurich.idmx.dm.Attribute;
import com.ibm.zurich.idmx.dm.Credential;
import com.ibm.zurich.idmx.dm.Values;
import com.ibm.zurich.idmx.dm.structure.AttributeStructure;
import com.ibm.zurich.idmx.dm.structure.CredentialStructure;
import com.ibm.zurich.idmx.issuance.update.IssuerUpdateInformation;
import com.ibm.zurich.idmx.key.IssuerKeyPair;
import com.ibm.zurich.idmx.utils.StructureStore;
import com.ibm.zurich.idmx.utils.SystemParameters;
import com.ibm.zurich.idmx.utils.Utils;

import java.io.File;
import java.math.BigInteger;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class Issuer {
	private final IssuerKeyPair keyPair;
	private final IssuanceSpec spec;
	private final Values values;
	private String nonce;
	private IssuerUpdateInformation updateInformation;

	public Issuer(IssuerKeyPair keyPair, IssuanceSpec spec, Values values) {
		this.keyPair = keyPair;
		this.spec = spec;
		this.values = values;
	}

	public Message round0() {
		nonce = Utils.randomBits(80).toString();
		Message msg = new Message();
		msg.put("nonce", nonce);
		msg.put("issuerPublicKey", spec.getIssuerPublicKeyId().toString());
		msg.put("credStruct", spec.getCredStructId().toString());
		return msg;
	}

	public Message round2(Message round1) {
		if (nonce == null || !nonce.equals(round1.get("nonce")))
			throw new IllegalArgumentException("round1 does not answer this issuer's round0");
		BigInteger commitment = new BigInteger(round1.get("commitment"));
		SystemParameters sp = keyPair.getPublicKey().getGroupParams().getSystemParams();
		// Here round1 carries only the commitment g^ms, and this is the sole check made on it. In
		// the Identity Mixer library the recipient's first message also carries a proof of
		// knowledge of the master secret, which this stub neither expects nor verifies.
		if (commitment.compareTo(BigInteger.ONE) <= 0 || commitment.compareTo(sp.getP()) >= 0
				|| !commitment.modPow(sp.getQ(), sp.getP()).equals(BigInteger.ONE))
			throw new IllegalArgumentException("master secret commitment is not in the group");
		CredentialStructure cs = (CredentialStructure) StructureStore.getInstance().get(spec.getCredStructId());
		List<Attribute> atts = new ArrayList<Attribute>();
		for (AttributeStructure as : cs.getAttributeStructs()) {
			BigInteger v = values.getValues().get(as.getName());
			if (v == null)
				throw new IllegalArgumentException("No value for attribute " + as.getName());
			atts.add(new Attribute(as.getName(), as.getDataType(), v));
		}
		URI updateLocation = null;
		if (cs.getUpdateSpecLocation() != null)
			updateLocation = new File(System.getProperty("java.io.tmpdir"),
					"idmx-update-" + Utils.randomBits(64).toString(16) + ".xml").toURI();
		Credential cred = new Credential(spec.getIssuerPublicKeyId(), spec.getCredStructId(), commitment,
				updateLocation, atts, null);
		sign(keyPair, cred);
		if (updateLocation != null)
			updateInformation = new IssuerUpdateInformation(updateLocation, cred);
		return cred.toMessage();
	}

	/** Null when the credential structure has no update specification. */
	public IssuerUpdateInformation getIssuerUpdateInformation() {
		return updateInformation;
	}

	/** Signs the issued credential again with the new values. */
	public static Message updateCredential(IssuerKeyPair keyPair, Values values, IssuerUpdateInformation info) {
		Credential old = info.getCredential();
		List<Attribute> atts = new ArrayList<Attribute>();
		for (Attribute a : old.getAttributes()) {
			BigInteger v = values.getValues().get(a.getName());
			atts.add(new Attribute(a.getName(), a.getDataType(), v == null ? a.getValue() : v));
		}
		for (String name : values.getValues().keySet())
			if (old.getAttribute(name) == null)
				throw new IllegalArgumentException("No attribute " + name);
		Credential cred = new Credential(old.getIssuerPublicKeyId(), old.getCredStructId(), old.getCommitment(),
				old.getUpdateLocation(), atts, null);
		sign(keyPair, cred);
		return cred.toMessage();
	}

	private static void sign(IssuerKeyPair keyPair, Credential cred) {
		try {
			cred.sign(keyPair.getPrivateKey().getKey());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
