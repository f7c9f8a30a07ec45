/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.dm.Credential): attribute values and the
 * user's master-secret commitment, signed by the issuer (SHA256withECDSA). */
package com.ibm.zurich.idmx.dm;

import com.ibm.zurich.idmx.dm.structure.AttributeStructure;
import com.ibm.zurich.idmx.dm.structure.CredentialStructure;
import com.ibm.zurich.idmx.issuance.Message;
import com.ibm.zurich.idmx.key.IssuerPublicKey;
import com.ibm.zurich.idmx.utils.StructureStore;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * This stub signs with SHA256withECDSA over a '|'-joined text of all fields. In the Identity Mixer
 * library a credential holds a Camenisch-Lysyanskaya signature made with the issuer's RSA-modulus
 * key, so the signature bytes and the signed text here have no counterpart there.
 */
public class Credential {
	private final URI issuerPublicKeyId;
	private final URI credStructId;
	private final BigInteger commitment;
	private final URI updateLocation;
	private final List<Attribute> attributes;
	private byte[] signature;

	public Credential(URI issuerPublicKeyId, URI credStructId, BigInteger commitment, URI updateLocation,
			List<Attribute> attributes, byte[] signature) {
		this.issuerPublicKeyId = issuerPublicKeyId;
		this.credStructId = credStructId;
		this.commitment = commitment;
		this.updateLocation = updateLocation;
		this.attributes = attributes;
		this.signature = signature;
	}

	/** Reads the credential an issuer sent (attribute values, commitment, signature) in a message. */
	public static Credential fromMessage(URI issuerPublicKeyId, URI credStructId, Message msg) {
		CredentialStructure cs = (CredentialStructure) StructureStore.getInstance().get(credStructId);
		List<Attribute> atts = new ArrayList<Attribute>();
		for (AttributeStructure as : cs.getAttributeStructs()) {
			String v = msg.get("attr." + as.getName());
			if (v == null)
				throw new IllegalArgumentException("No value for attribute " + as.getName());
			atts.add(new Attribute(as.getName(), as.getDataType(), new BigInteger(v)));
		}
		String loc = msg.get("updateLocation");
		return new Credential(issuerPublicKeyId, credStructId, new BigInteger(msg.get("commitment")),
				loc == null ? null : URI.create(loc), atts, Base64.getDecoder().decode(msg.get("signature")));
	}

	public Message toMessage() {
		Message msg = new Message();
		for (Attribute a : attributes)
			msg.put("attr." + a.getName(), a.getValue().toString());
		msg.put("commitment", commitment.toString());
		if (updateLocation != null)
			msg.put("updateLocation", updateLocation.toString());
		msg.put("signature", Base64.getEncoder().encodeToString(signature));
		return msg;
	}

	/** The text the issuer signs. */
	public String getSignedData() {
		StringBuilder sb = new StringBuilder();
		sb.append(issuerPublicKeyId).append('|').append(credStructId).append('|').append(commitment)
				.append('|').append(updateLocation);
		for (Attribute a : attributes)
			sb.append('|').append(a.getName()).append(':').append(a.getDataType()).append('=').append(a.getValue());
		return sb.toString();
	}

	public void sign(PrivateKey key) {
		try {
			Signature s = Signature.getInstance("SHA256withECDSA");
			s.initSign(key);
			s.update(getSignedData().getBytes(StandardCharsets.UTF_8));
			signature = s.sign();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** True when the issuer's signature covers exactly these values. */
	public boolean verifySignature() {
		try {
			Signature s = Signature.getInstance("SHA256withECDSA");
			s.initVerify(getPublicKey().getKey());
			s.update(getSignedData().getBytes(StandardCharsets.UTF_8));
			return s.verify(signature);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	/** Applies an issuer's update message: the given values must be the ones it carries, signed. */
	public void update(Message msg, Values values) {
		Credential c = fromMessage(issuerPublicKeyId, credStructId, msg);
		if (!commitment.equals(c.commitment) || !c.verifySignature())
			throw new IllegalArgumentException("Update message is not a valid update of this credential");
		for (java.util.Map.Entry<String, BigInteger> e : values.getValues().entrySet())
			if (!e.getValue().equals(c.getAttribute(e.getKey()).getValue()))
				throw new IllegalArgumentException("Update message does not carry the value of " + e.getKey());
		for (Attribute a : attributes)
			a.setValue(c.getAttribute(a.getName()).getValue());
		signature = c.signature;
	}

	public List<Attribute> getAttributes() { return attributes; }

	public Attribute getAttribute(String name) {
		for (Attribute a : attributes)
			if (a.getName().equals(name))
				return a;
		return null;
	}

	public IssuerPublicKey getPublicKey() {
		return (IssuerPublicKey) StructureStore.getInstance().get(issuerPublicKeyId);
	}

	public URI getIssuerPublicKeyId() { return issuerPublicKeyId; }
	public URI getCredStructId() { return credStructId; }
	public BigInteger getCommitment() { return commitment; }
	public URI getUpdateLocation() { return updateLocation; }
	public byte[] getSignature() { return signature; }

	/** Null when the credential structure has no update specification. */
	public UpdateInformation getUpdateInformation() {
		return updateLocation == null ? null : new UpdateInformation(updateLocation);
	}

	public static class UpdateInformation {
		private final URI updateLocation;

		UpdateInformation(URI updateLocation) {
			this.updateLocation = updateLocation;
		}

		public URI getUpdateLocation() { return updateLocation; }
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Credential))
			return false;
		Credential c = (Credential) o;
		return getSignedData().equals(c.getSignedData()) && Arrays.equals(signature, c.signature);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(signature);
	}
}
