/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.Verifier): checks a Proof against
 * a ProofSpec, a nonce and the signed messages, and reports the revealed values and pseudonyms. */
package com.ibm.zurich.idmx.showproof;

import com.ibm.zurich.idmx.dm.Attribute;
import com.ibm.zurich.idmx.dm.Credential;
import com.ibm.zurich.idmx.dm.MessageToSign;
import com.ibm.zurich.idmx.showproof.predicates.CLPredicate;
import com.ibm.zurich.idmx.showproof.predicates.DomainNymPredicate;
import com.ibm.zurich.idmx.showproof.predicates.InequalityPredicate;
import com.ibm.zurich.idmx.showproof.predicates.MessagePredicate;
import com.ibm.zurich.idmx.showproof.predicates.Predicate;
import com.ibm.zurich.idmx.showproof.predicates.PseudonymPredicate;
import com.ibm.zurich.idmx.showproof.predicates.VerEncPredicate;
import com.ibm.zurich.idmx.utils.GroupParameters;
import com.ibm.zurich.idmx.utils.StructureStore;
import com.ibm.zurich.idmx.utils.SystemParameters;
import com.ibm.zurich.idmx.utils.Utils;
import com.ibm.zurich.idmx.ve.VerifiableEncryption;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class Verifier {
	private final ProofSpec spec;
	private final Proof proof;
	private final BigInteger nonce;
	private final TreeMap<String, MessageToSign> messages;
	private final HashMap<String, BigInteger> revealedValues = new HashMap<String, BigInteger>();

	/** The last three (commitments, representations, encryption keys) are not used by this stand-in. */
	public Verifier(ProofSpec spec, Proof proof, BigInteger nonce, TreeMap<String, MessageToSign> messages,
			Object commitments, Object representations, Object verEncKeys) {
		this.spec = spec;
		this.proof = proof;
		this.nonce = nonce;
		this.messages = messages;
	}

	public static BigInteger getNonce(SystemParameters sp) {
		return Utils.randomBits(sp.getL_Phi());
	}

	public HashMap<String, BigInteger> getRevealedValues() {
		return revealedValues;
	}

	public boolean verify() {
		try {
			return check();
		} catch (RuntimeException e) {
			return false;
		}
	}

	private boolean check() {
		boolean ok = true;
		SystemParameters sp = ((GroupParameters) StructureStore.getInstance().get(proof.getGroupParamsLocation()))
				.getSystemParams();
		HashMap<String, BigInteger> idValues = new HashMap<String, BigInteger>();
		for (Predicate pred : spec.getPredicates()) {
			if (pred instanceof PseudonymPredicate) {
				BigInteger nym = proof.getNyms().get(((PseudonymPredicate) pred).getName());
				ok &= nym != null;
				if (nym != null)
					revealedValues.put("Pseudonym;" + ((PseudonymPredicate) pred).getName(), nym);
			} else if (pred instanceof DomainNymPredicate) {
				BigInteger nym = proof.getCommonValue(((DomainNymPredicate) pred).getDomain());
				ok &= nym != null;
				if (nym != null)
					revealedValues.put("DomainPseudonym;" + ((DomainNymPredicate) pred).getDomain(), nym);
			} else if (pred instanceof CLPredicate) {
				CLPredicate clp = (CLPredicate) pred;
				Credential cred = proof.getCredentials().get(clp.getTempCredName());
				if (cred == null)
					return false;
				ok &= cred.getIssuerPublicKeyId().equals(clp.getIssuerPublicKeyId())
						&& cred.getCredStructId().equals(clp.getCredStructLocation())
						&& cred.getCommitment().equals(proof.getCommitment())
						&& cred.getPublicKey().getGroupParamsLocation().equals(proof.getGroupParamsLocation())
						&& cred.verifySignature();
				// This stub reads attribute values directly from the credentials carried in the
				// proof and compares them with the inequality constants in the loop below. In
				// Identity Mixer, the verifier never receives unrevealed values and checks
				// inequalities through range proofs instead.
				for (Attribute a : cred.getAttributes()) {
					Identifier id = clp.getIdentifier(a.getName());
					if (id == null)
						continue;
					BigInteger before = idValues.put(id.getName(), a.getValue());
					ok &= before == null || before.equals(a.getValue());
					if (id.isRevealed())
						revealedValues.put(id.getName(), a.getValue());
				}
			} else if (pred instanceof MessagePredicate) {
				MessageToSign m = messages.get(((MessagePredicate) pred).getName());
				ok &= m != null && m.getMessage().equals(((MessagePredicate) pred).getMessage());
			} else if (pred instanceof VerEncPredicate) {
				VerEncPredicate vp = (VerEncPredicate) pred;
				VerifiableEncryption ve = proof.getVerEncs().get(vp.getName());
				ok &= ve != null && ve.getPublicKeyLocation().equals(vp.getVEPublicKeyLocation())
						&& ve.getLabel().equals(vp.getLabel());
			}
		}
		for (Predicate pred : spec.getPredicates())
			if (pred instanceof InequalityPredicate) {
				InequalityPredicate ip = (InequalityPredicate) pred;
				int cmp = idValues.get(ip.getFirstArgumentIdentifier().getName()).compareTo(ip.getSecondArgument());
				switch (ip.getOperator()) {
				case LT: ok &= cmp < 0; break;
				case GT: ok &= cmp > 0; break;
				case LEQ: ok &= cmp <= 0; break;
				case GEQ: ok &= cmp >= 0; break;
				}
			}
		// t = base^s * value^(-c) for every pair; the challenge must hash back to c
		BigInteger p = sp.getP(), q = sp.getQ(), c = proof.getChallenge();
		List<BigInteger> t = new ArrayList<BigInteger>();
		for (BigInteger[] pair : proof.exponentPairs(sp)) {
			if (!pair[1].modPow(q, p).equals(BigInteger.ONE))
				return false;
			t.add(pair[0].modPow(proof.getResponse(), p).multiply(pair[1].modPow(q.subtract(c), p)).mod(p));
		}
		return ok && c.equals(proof.challenge(sp, nonce, messages, t));
	}
}
