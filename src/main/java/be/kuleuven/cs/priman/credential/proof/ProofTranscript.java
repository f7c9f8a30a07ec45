/*
 * Serializable record of a proof. It holds a label-to-value parameter map, the revealed attribute
 * values, proven values keyed to a pair of strings, the signed content string and the claim. The
 * getters return the live maps, so a caller that changes a returned map changes the transcript
 * itself.
 */
package be.kuleuven.cs.priman.credential.proof;

import be.kuleuven.cs.priman.credential.claim.Claim;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ProofTranscript implements Serializable {

	private static final long serialVersionUID = 1L;
	private HashMap<String,String> parameters = new HashMap<String,String>();
	public HashMap<String,String> getRevealedValues() {
		return revealedValues;
	}

	public void setRevealedValues(HashMap<String,String> revealedValues) {
		this.revealedValues = revealedValues;
	}

	public HashMap<String,Map.Entry<String,String>> getProvenValues() {
		return provenValues;
	}

	public void setProvenValues(HashMap<String, Map.Entry<String, String>> provenValues) {
		this.provenValues = provenValues;
	}


	private String signedContent = "";
	public String getSignedContent() {
		return signedContent;
	}


	public void setSignedContent(String signedContent) {
		this.signedContent = signedContent;
	}

	/**
	 * This field is public as well as reachable through its getter and setter. setProvenValues
	 * swaps the whole map reference rather than copying its entries.
	 */
	public HashMap<String,Map.Entry<String,String>> provenValues = new HashMap<String,Map.Entry<String,String>>();
	private HashMap<String,String> revealedValues =  new HashMap<String,String>();
	private Claim claim;

	public void addParameter(String label, String value){
		parameters.put(label, value);
	}

	public HashMap<String,String> getParameters(){
		return parameters;
	}

	public String getParameter(String label){
		return parameters.get(label);
	}

	/**
	 * Scope and nym are stored as ordinary parameters under reserved labels. They therefore show
	 * up in getParameters and are copied by clone.
	 */
	public void setProofScope(String scope){
		addParameter("__ProofScope", scope);
	}

	public String getProofScope(){
		return getParameter("__ProofScope");
	}

	public void setClaim(Claim claim) {
		this.claim = claim;
	}
	
	public String getProofNym(){
		return getParameter("__ProofNym");
	}
	
	public void setProofNym(String nym){
		addParameter("__ProofNym", nym);
	}

	public Claim getClaim() {
		return claim;
	}

	@Override
	public ProofTranscript clone(){
		ProofTranscript tran = new ProofTranscript();
		for(String label : parameters.keySet()){
			tran.addParameter(label, parameters.get(label));
		}
		tran.getRevealedValues().putAll(revealedValues);
		tran.getProvenValues().putAll(provenValues);
		tran.setSignedContent(signedContent);
		tran.setClaim(claim);
		return tran;
	}




	
}
