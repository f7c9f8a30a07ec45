/*
 * Abstract proof that holds a ProofTranscript, created in each constructor. The XML constructor
 * creates the transcript before it calls fromXML, so a subclass parser can already write into it.
 * addParameter writes straight into that same transcript, which getTranscript returns without
 * copying.
 */
package be.kuleuven.cs.priman.credential.proof;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.claim.Claim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.Policy;

public abstract class Proof {
	protected ProofTranscript tran;
	public Proof(String xml){
		tran = new ProofTranscript();
		fromXML(xml);
	}

	public Proof(){
		tran = new ProofTranscript();
	}

	public void addParameter(String label, String value){
		tran.addParameter(label, value);
	}
	public ProofTranscript getTranscript(){
		return tran;
	}
	public abstract Claim getClaim();
	public abstract Technology getTechnology();
	public abstract boolean isValid();
	public abstract ProofTranscript validate(Nonce nonce);
	public abstract String toXML();
	protected abstract void fromXML(String xml);
	public abstract boolean satisfiesPolicy(Policy policy);
}
