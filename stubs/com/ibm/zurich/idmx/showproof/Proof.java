/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.Proof): the signed credentials
 * shown, the pseudonyms, the verifiable encryptions, and a Schnorr proof (challenge, response) of the master
 * secret behind them whose challenge hashes the nonce, the signed messages and all of the above. */
package com.ibm.zurich.idmx.showproof;

import com.ibm.zurich.idmx.dm.Credential;
import com.ibm.zurich.idmx.dm.MessageToSign;
import com.ibm.zurich.idmx.utils.SystemParameters;
import com.ibm.zurich.idmx.utils.Utils;
import com.ibm.zurich.idmx.ve.VerifiableEncryption;

import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike the Identity Mixer library, whose proofs are zero-knowledge and disclose only the
 * revealed attributes, this stub's proof carries whole signed credentials. Every attribute value
 * and every issuer signature therefore reach the verifier.
 */
public class Proof {
	private final URI groupParamsLocation;
	private final BigInteger commitment;
	private final TreeMap<String, Credential> credentials;
	private final TreeMap<String, BigInteger> nyms;
	private final TreeMap<String, BigInteger> domainNyms;
	private final TreeMap<String, VerifiableEncryption> verEncs;
	private BigInteger challenge, response;

	public Proof(URI groupParamsLocation, BigInteger commitment, TreeMap<String, Credential> credentials,
			TreeMap<String, BigInteger> nyms, TreeMap<String, BigInteger> domainNyms,
			TreeMap<String, VerifiableEncryption> verEncs, BigInteger challenge, BigInteger response) {
		this.groupParamsLocation = groupParamsLocation;
		this.commitment = commitment;
		this.credentials = credentials;
		this.nyms = nyms;
		this.domainNyms = domainNyms;
		this.verEncs = verEncs;
		this.challenge = challenge;
		this.response = response;
	}

	/** The domain pseudonym. */
	public BigInteger getCommonValue(String domain) { return domainNyms.get(domain); }
	public Map<String, VerifiableEncryption> getVerEncs() { return verEncs; }

	public URI getGroupParamsLocation() { return groupParamsLocation; }
	public BigInteger getCommitment() { return commitment; }
	public TreeMap<String, Credential> getCredentials() { return credentials; }
	public TreeMap<String, BigInteger> getNyms() { return nyms; }
	public TreeMap<String, BigInteger> getDomainNyms() { return domainNyms; }
	public BigInteger getChallenge() { return challenge; }
	public BigInteger getResponse() { return response; }

	void setResponse(BigInteger challenge, BigInteger response) {
		this.challenge = challenge;
		this.response = response;
	}

	/** Pairs (base, base^ms): g with the commitment, then each pseudonym with its base. */
	List<BigInteger[]> exponentPairs(SystemParameters sp) {
		List<BigInteger[]> pairs = new ArrayList<BigInteger[]>();
		pairs.add(new BigInteger[] { sp.getG(), commitment });
		for (Map.Entry<String, BigInteger> e : nyms.entrySet())
			pairs.add(new BigInteger[] { nymBase(sp, "Pseudonym;" + e.getKey()), e.getValue() });
		for (Map.Entry<String, BigInteger> e : domainNyms.entrySet())
			pairs.add(new BigInteger[] { nymBase(sp, "DomainPseudonym;" + e.getKey()), e.getValue() });
		return pairs;
	}

	static BigInteger nymBase(SystemParameters sp, String name) {
		return Utils.hashToGroup(sp, name);
	}

	/** The Fiat-Shamir challenge over nonce, messages, everything shown and the prover's t-values. */
	BigInteger challenge(SystemParameters sp, BigInteger nonce, Map<String, MessageToSign> messages,
			List<BigInteger> t) {
		StringBuilder sb = new StringBuilder().append(nonce).append('|').append(groupParamsLocation);
		for (Map.Entry<String, MessageToSign> e : new TreeMap<String, MessageToSign>(messages).entrySet())
			sb.append("|m:").append(e.getKey()).append('=').append(e.getValue().getMessage());
		for (Map.Entry<String, Credential> e : credentials.entrySet())
			sb.append("|c:").append(e.getKey()).append('=').append(e.getValue().getSignedData()).append('/')
					.append(Base64.getEncoder().encodeToString(e.getValue().getSignature()));
		sb.append("|n:").append(nyms).append("|d:").append(domainNyms).append("|v:").append(verEncs)
				.append("|t:").append(t);
		return Utils.hash(sb.toString()).mod(sp.getQ());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Proof))
			return false;
		Proof p = (Proof) o;
		return groupParamsLocation.equals(p.groupParamsLocation) && commitment.equals(p.commitment)
				&& credentials.equals(p.credentials) && nyms.equals(p.nyms) && domainNyms.equals(p.domainNyms)
				&& verEncs.equals(p.verEncs) && challenge.equals(p.challenge) && response.equals(p.response);
	}

	@Override
	public int hashCode() {
		return challenge.hashCode();
	}
}
