package be.kuleuven.cs.priman.credential;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.claim.ClaimGenerator;
import be.kuleuven.cs.priman.credential.issuance.Issuer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a verifiable piece of information about the user of the transponder.
 * A Credential should be issued by at least one attribute issuer authority.
 * A Credential consists of a set of attributes that describe it and one or more Issuers that warrant the credential.
 * <br/>
 * Every different type of technology that is needed to be supported by PriMan should have a derived class.
 * <br/>
 * More info on building a valid derived class of this Credential class:
 * <ul>
 * 	<li>The credential implementation has to be able to retrieve an attribute given a label</li>
 * 	<li>The implementation has to override the serialVersionUID to allow future changes to its structure</li>
 * </ul>
 * 
 *
 */
public abstract class Credential implements Serializable {

	/**
	 * Keyed by attribute label, so a label occurs at most once per credential.
	 */
	protected Map<String, Attribute> attributes;
	protected String id; // id = name etc.
	protected Issuer issuer; // issuer from which the credential is issued
	/**
	 * Kept outside the attribute map; PolicyClaim.getSecret reads it from the credential of the
	 * first credential claim.
	 */
	private Object secret;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs a new Credential with the identifier "credential", no attributes and no issuer.
	 */
	public Credential() {
		// The issuer stays null here. CredentialType calls getIssuer().getGUID(), so such a
		// credential needs setIssuer before it is matched against a type.
		this.id = "credential";
		this.attributes = new HashMap<String, Attribute>();
	}
	
	/**
	 * Constructs a new Credential with the given attributes, id and issuer.
	 * @param id			-	Identifier that uniquely identifies the credential 
	 * @param attributes	-	Attributes that belong to this credential
	 * @param issuer		-	Issuer of this credential
	 */
	public Credential(String id, List<Attribute> attributes, Issuer issuer) {
		this.id = id;
		this.attributes = new HashMap<String, Attribute>();
		// Keyed by label: when two attributes in the list share a label, the later one replaces
		// the earlier. A null list throws NullPointerException.
		for (Attribute att : attributes) {
			this.attributes.put(att.getLabel(), att);
		}
		this.issuer = issuer;
	}
	
	/** 
	 * Returns the attribute labels and their matching attributes
	 * 
	 * The returned map is the credential's own map, so changing it changes this credential.
	 * @return a list of attributes identifiers and their matching attribute 
	 * */
	public Map<String, Attribute> getAttributes() {
		return this.attributes;
	}
	
	/** 
	 * Sets a new map of the attributes of this credential.
	 * 
	 * The given map is used directly, so later changes to it will influence this credential.
	 * @param attributes the attributes to set
	 */
	protected void setAttributes(Map<String, Attribute> attributes) {
		this.attributes = attributes;
	}
	
	/** 
	 * Get the identifier that is connected to this credential
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}
	
	/** 
	 * Sets the identifier that is connected to this credential
	 * @param id the id to set
	 */
	protected void setId(String id) {
		this.id = id;
	}
	
	/** 
	 * Gets the issuer that gives this credential
	 * @return the issuer
	 */
	public Issuer getIssuer() {
		return this.issuer;
	}
	
	/**
	 * Sets the used issuer
	 * @param issuer -	the issuer that gives/signs this credential.
	 */
	protected void setIssuer(Issuer issuer) {
		this.issuer = issuer;
	}
	
	/**
	 * Returns the attribute with the given identifier.
	 * @param label The identifier of the attribute
	 * @return The attribute
	 */
	public Attribute getAttribute(String label) {
		// Returns null for an unknown label; AttributeClaim relies on this to reject labels the
		// credential lacks.
		return this.attributes.get(label);
	}
	
	public void setSecret(Object secret){
		this.secret = secret;
	}
	
	public Object getSecret(){
		return this.secret;
	}
	
	/**
	 * Returns a java.util.List of the attributes labels of this credential.
	 * 
	 * A returned list should always be a newly created object. As such a Credential can easily be changed by modifying the list.
	 * For that reason a changed list should be set using setAttributes.
	 * @return a list of attributes labels
	 */	
	public List<String> getAttributeLabels() {
		// The map is null only after setAttributes(null); an empty list is returned then instead
		// of failing.
		if (this.attributes == null)
			return new ArrayList<String>();
		// A copy of the key set, so editing the list leaves the map untouched. The order follows
		// the HashMap and is not fixed.
		return new ArrayList<String>(this.attributes.keySet());
	}
	
	/**
	 * Returns the specification of this credential.
	 * @return the specification in a string format (XML)
	 */
	public abstract String getCredentialSpecification();
	
	/**
	 * Supplies the technology-specific generator that turns a PolicyClaim into a Claim for this
	 * credential.
	 */
	public abstract ClaimGenerator getClaimGenerator();
	
	/**
	 * Get the technology on which this credential relies.
	 * @return the technology
	 */
	public abstract Technology getTechnology();
	
	/**
	 * Writes the same field as setId, but unlike setId it is public.
	 */
	public void setName(String name) {
		this.id = name;
	}
	
}
