/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.Prover): builds a Proof for a
 * ProofSpec from the user's master secret and credentials (keyed credStructId;credentialName). */
package com.ibm.zurich.idmx.showproof;

import com.ibm.zurich.idmx.dm.Attribute;
import com.ibm.zurich.idmx.dm.Credential;
import com.ibm.zurich.idmx.dm.MasterSecret;
import com.ibm.zurich.idmx.dm.MessageToSign;
import com.ibm.zurich.idmx.key.VEPublicKey;
import com.ibm.zurich.idmx.showproof.predicates.CLPredicate;
import com.ibm.zurich.idmx.showproof.predicates.DomainNymPredicate;
import com.ibm.zurich.idmx.showproof.predicates.Predicate;
import com.ibm.zurich.idmx.showproof.predicates.PseudonymPredicate;
import com.ibm.zurich.idmx.showproof.predicates.VerEncPredicate;
import com.ibm.zurich.idmx.utils.StructureStore;
import com.ibm.zurich.idmx.utils.SystemParameters;
import com.ibm.zurich.idmx.utils.Utils;
import com.ibm.zurich.idmx.ve.VerifiableEncryption;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class Prover {
	private final MasterSecret masterSecret;
	private final HashMap<String, Credential> credentials;
	private final TreeMap<String, MessageToSign> messages;

	/** The last three (commitment, representation and encryption openings) are not used by this stand-in. */
	public Prover(MasterSecret masterSecret, HashMap<String, Credential> credentials,
			TreeMap<String, MessageToSign> messages, Object commitmentOpenings, Object representationOpenings,
			Object verEncOpenings) {
		this.masterSecret = masterSecret;
		this.credentials = credentials;
		this.messages = messages;
	}

	public Proof buildProof(BigInteger nonce, ProofSpec spec) {
		SystemParameters sp = masterSecret.getSystemParams();
		BigInteger p = sp.getP(), x = masterSecret.getValue();
		TreeMap<String, Credential> shown = new TreeMap<String, Credential>();
		TreeMap<String, BigInteger> nyms = new TreeMap<String, BigInteger>();
		TreeMap<String, BigInteger> domainNyms = new TreeMap<String, BigInteger>();
		TreeMap<String, VerifiableEncryption> verEncs = new TreeMap<String, VerifiableEncryption>();
		for (Predicate pred : spec.getPredicates()) {
			if (pred instanceof CLPredicate) {
				Credential cred = credentials.get(((CLPredicate) pred).getTempCredName());
				if (cred == null)
					throw new IllegalArgumentException("No credential " + ((CLPredicate) pred).getTempCredName());
				shown.put(((CLPredicate) pred).getTempCredName(), cred);
			} else if (pred instanceof PseudonymPredicate) {
				String name = ((PseudonymPredicate) pred).getName();
				nyms.put(name, Proof.nymBase(sp, "Pseudonym;" + name).modPow(x, p));
			} else if (pred instanceof DomainNymPredicate) {
				String domain = ((DomainNymPredicate) pred).getDomain();
				domainNyms.put(domain, Proof.nymBase(sp, "DomainPseudonym;" + domain).modPow(x, p));
			}
		}
		for (Predicate pred : spec.getPredicates())
			if (pred instanceof VerEncPredicate) {
				VerEncPredicate vp = (VerEncPredicate) pred;
				BigInteger value = valueOf(spec, vp.getIdentifier());
				VEPublicKey pk = (VEPublicKey) StructureStore.getInstance().get(vp.getVEPublicKeyLocation());
				verEncs.put(vp.getName(), new VerifiableEncryption(pk, vp.getVEPublicKeyLocation(), vp.getLabel(),
						value, pk.getRandom()));
			}
		// This proof carries every shown credential whole, with all of its attribute values, and
		// holds a single challenge and response built from the master secret x. In Identity Mixer,
		// by contrast, the prover shows knowledge of the CL signatures in zero knowledge, so
		// unrevealed attribute values never leave the prover.
		Proof proof = new Proof(masterSecret.getGroupParametersLocation(), masterSecret.getCommitment(), shown,
				nyms, domainNyms, verEncs, null, null);
		BigInteger r = Utils.random(sp.getQ());
		List<BigInteger> t = new ArrayList<BigInteger>();
		for (BigInteger[] pair : proof.exponentPairs(sp))
			t.add(pair[0].modPow(r, p));
		BigInteger c = proof.challenge(sp, nonce, messages, t);
		proof.setResponse(c, r.add(c.multiply(x)).mod(sp.getQ()));
		return proof;
	}

	/** The value of the attribute a CL predicate binds to the identifier. */
	private BigInteger valueOf(ProofSpec spec, Identifier id) {
		for (Predicate pred : spec.getPredicates())
			if (pred instanceof CLPredicate) {
				CLPredicate clp = (CLPredicate) pred;
				for (Attribute a : credentials.get(clp.getTempCredName()).getAttributes())
					if (id.equals(clp.getIdentifier(a.getName())))
						return a.getValue();
			}
		throw new IllegalArgumentException("No attribute for identifier " + id.getName());
	}
}
