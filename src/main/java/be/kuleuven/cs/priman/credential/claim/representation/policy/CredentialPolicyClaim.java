/*
 * Narrows a user's credentials down to those that can meet one credential requirement of a policy,
 * and turns the chosen one into a CredentialClaim. The constructor links every
 * AttributePolicyClaim back to this object. processCredentials must run first, because it creates
 * the suitable list that processAttributeRules, prepare, getCredentialClaim and
 * getSuitableCredentials read. processAttributeRules then drops credentials that lack required
 * attributes and drops options no credential can meet; setOptions records the options the user
 * picked, and getCredentialClaim builds the final claim from the chosen credential.
 */
package be.kuleuven.cs.priman.credential.claim.representation.policy;

import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.AttributeClaim;
import be.kuleuven.cs.priman.credential.claim.representation.CredentialClaim;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class represents a policy credential claim.
 * 
 *
 */
public class CredentialPolicyClaim {
	
	private CredentialType credentialType;
	
	// attribute claims mapped to whether they are optional
	private Map<AttributePolicyClaim, Boolean> attributeClaimMap;
	
	private boolean initialized = false; 
	
	//set of possible credentials that the user can use to satisfy this policy.
	private List<Credential> suitableCredentials;
	
	private Credential chosenCredential = null;
	
	/**
	 * Options the user picked through setOptions; processAttributeRules and getCredentialClaim
	 * treat each of them like a required claim.
	 */
	private List<AttributePolicyClaim> chosenClaims = new ArrayList<AttributePolicyClaim>();
	
	private String alias = "";
	
	public String getAlias() {
		return alias;
	}

	public CredentialPolicyClaim(String alias, CredentialType credentialType, Map<AttributePolicyClaim,Boolean> attributeClaimMap) {
		this.credentialType = credentialType;
		this.alias = alias;
		for(AttributePolicyClaim attributePolicyClaim : attributeClaimMap.keySet()){
			attributePolicyClaim.setCredentialPolicyClaim(this);
		}
		this.attributeClaimMap = attributeClaimMap;
	}
	
	public CredentialType getCredentialType(){
		return this.credentialType;
	}
	
	public Map<AttributePolicyClaim, Boolean> getAttributeClaimMap(){
		return this.attributeClaimMap;
	}

	/**
	 * Process the credentials such that you filter out all the credentials that do not fall into this scope of this credential claim.
	 * It filters out the credentials that do not fall in the same set as the credential specification. 
	 * @param credentials
	 */
	public void processCredentials(List<Credential> credentials) {
		this.suitableCredentials = new ArrayList<Credential>();
		for(Credential credential : credentials){
			if(this.credentialType.hasSameType(credential)){
				this.suitableCredentials.add(credential);
			}
		}
	}

	Credential getChosenCredential() {
		return this.chosenCredential;
	}
	
	public void setChosenCredential(Credential credential){
		this.chosenCredential = credential;
	}
	
	public void processAttributeRules() {
		List<AttributePolicyClaim>  toBeRemoved = new ArrayList<AttributePolicyClaim>();
		// A false value marks a required claim, which filters the suitable credentials; a true
		// value marks an option, which is kept only if some suitable credential still has its
		// attribute.
		for(Map.Entry<AttributePolicyClaim, Boolean> entry : this.attributeClaimMap.entrySet()){
			if(!entry.getValue()){
				entry.getKey().process();
			} else { 		
				if(!entry.getKey().isSatisfiable()){
					toBeRemoved.add(entry.getKey());
				}
			}
		}
		// Removal waits until after the loop, because removing from the map while iterating its
		// entry set would throw ConcurrentModificationException.
		for(AttributePolicyClaim attributePolicyClaim : toBeRemoved){
			this.attributeClaimMap.remove(attributePolicyClaim);
		}
		for(AttributePolicyClaim attributePolicyClaim : this.chosenClaims){
			attributePolicyClaim.process();
		}
	}

	public CredentialClaim getCredentialClaim() {
		if(this.chosenCredential == null){
			// Defaults to the first suitable credential; an empty suitable list throws here.
			this.chosenCredential = this.suitableCredentials.get(0);
		}
		LinkedList<AttributeClaim> attributeClaims = new LinkedList<AttributeClaim>();
		List<String> attList = new ArrayList<String>();
		// Proof claims are appended and plain claims prepended, so every plain claim ends up
		// before every proof claim.
		for(Map.Entry<AttributePolicyClaim, Boolean> entry : this.attributeClaimMap.entrySet()){
			if(!entry.getValue()){//not an option
				if(entry.getKey() instanceof ProofPolicyClaim){
					attributeClaims.addLast(entry.getKey().getAttributeClaim());
				} else{
					attributeClaims.addFirst(entry.getKey().getAttributeClaim());
				}
				attList.add(entry.getKey().getAttributeLabel());
			}
		}
		for(AttributePolicyClaim attributePolicyClaim : this.chosenClaims){
			if(attributePolicyClaim instanceof ProofPolicyClaim){
				attributeClaims.addLast(attributePolicyClaim.getAttributeClaim());
			} else{
				attributeClaims.addFirst(attributePolicyClaim.getAttributeClaim());
			}
			attList.add(attributePolicyClaim.getAttributeLabel());
		}
		// Every other label of the credential is prepended as UNREVEALED. Example: labels a, b, c
		// with a required plain claim on a and a chosen proof on b yield c UNREVEALED, then a,
		// then the proof on b.
		for(String label : this.chosenCredential.getAttributeLabels()){
			if(!attList.contains(label)){
				attributeClaims.addFirst(new AttributeClaim(label, this.chosenCredential, AttributeClaim.ProofMode.UNREVEALED));
			}
		}
		return new CredentialClaim(this.chosenCredential, attributeClaims);
	}

	public boolean prepare() {
		// True only when this call picked the default; false if a credential was already chosen or
		// none is suitable.
		if (this.chosenCredential == null && this.suitableCredentials.size() > 0){
			chosenCredential = this.suitableCredentials.get(0);
			return true;
		} else{
			return false;
		}
	}

	public List<AttributePolicyClaim> getOptions() {
		ArrayList<AttributePolicyClaim> attributePolicyClaims = new ArrayList<AttributePolicyClaim>();
		for (Map.Entry<AttributePolicyClaim, Boolean> entry : this.attributeClaimMap.entrySet()) {
			if(entry.getValue()){
				attributePolicyClaims.add(entry.getKey());
			}
		}
		return attributePolicyClaims;
	}

	public void setOptions(List<AttributePolicyClaim> options) {
		this.chosenClaims.clear();
		this.chosenClaims.addAll(options);
	}

	public List<Credential> getSuitableCredentials() {
		// Returns a copy, so AttributePolicyClaim.process can remove from the real list while
		// looping over it.
		return new ArrayList<Credential>(this.suitableCredentials);
	}

	void removeSuitableCredential(Credential cred) {
		this.suitableCredentials.remove(cred);
	}

	public boolean satisfies(Credential credential) {
		return this.credentialType.hasSameType(credential);
	}
	
	@Override
	public String toString(){

		return super.toString();
	}
}
