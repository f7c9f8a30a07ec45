/*
 * Describes a kind of credential by name, accepted issuer identifiers, required attribute labels
 * and an optional supertype name, and can be built from a credential, from plain values or from an
 * XML element. hasSameType is the match test: a credential matches when its issuer's GUID is one
 * of the accepted issuers and it carries every required label, with extra labels allowed.
 * setCredential keeps the first credential in a list that matches.
 */
package be.kuleuven.cs.priman.credential.claim.representation.policy;

import be.kuleuven.cs.priman.credential.Credential;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents a policy credential type.
 * From this class the policies for a claim can create the final credentialclaim.
 * 
 *
 */
public class CredentialType implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String credName;
	private String superType;
	private String[] attributes;
	private Credential cred;
	private String issuer;
	private List<String> credentialSpecifications;
	private List<String> issuers;
	
	public CredentialType(String credName, Credential cred) {
		// The credential must have an issuer. Its labels are copied once here, so later changes to
		// the credential do not change this type. The type has no supertype.
		this(credName, cred.getIssuer().getGUID(), cred.getAttributeLabels().toArray(new String[0]), null);
	}
	
	public CredentialType(String credName, String issuerGUID, String[] attributes, String superType) {
		this.credName = credName;
		this.issuers = new ArrayList<String>();
		this.issuers.add(issuerGUID);
		this.superType = superType;
		this.attributes = attributes;
		// Sorts the caller's own array in place, since the field holds that same reference.
		Arrays.sort(attributes);
	}
	
	public CredentialType(Element el) {
		this.credName = el.getAttribute("name");
		this.issuers = new ArrayList<String>();
		this.issuers.add(el.getAttribute("issuer"));
		this.superType = el.getAttribute("supertype");
		// getElementsByTagName finds attribute elements at any depth below el; each label is the
		// value of that element's first child node.
		NodeList nl = el.getElementsByTagName("attribute");
		this.attributes = new String[nl.getLength()];
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			this.attributes[i] = e.getFirstChild().getNodeValue();
		}
		Arrays.sort(this.attributes);
	}
	
	public String getCredentialName() {
		return this.credName;
	}
	
	public boolean setCredential(List<Credential> credentials) {
		for (Credential credential : credentials) {
			if (hasSameType(credential)) {
				this.cred = credential;
				return true;
			}
		}
		return false;
	}
	
	public boolean hasAttribute(String attName) {
		for (String s : this.attributes) {
			if (s.equals(attName))
				return true;
		}
		return false;
	}
	
	public Credential getCredential() {
		return this.cred;
	}
	
	public boolean isSubtypeOf(CredentialType co) {
		// True when the other type's name equals this type's supertype name; with no supertype
		// set, equals(null) gives false.
		return co.getCredentialName().equals(this.superType);
	}
	
	public boolean isSupertypeOf(CredentialType co) {
		return co.isSubtypeOf(this);
	}
	
	public String[] getAttributes() {
		return this.attributes;
	}
	
	public String getIssuer() {
		// The first listed issuer, or null when none is listed.
		return this.issuers.isEmpty() ? null : this.issuers.get(0);
	}

	public CredentialType(String credentialSpecURI, String issuerURI, List<String> disclosedAttributes) {
		ArrayList<String> issuers = new ArrayList<String>();
		ArrayList<String> specs = new ArrayList<String>();
		issuers.add(issuerURI);
		specs.add(credentialSpecURI);
		this.credentialSpecifications = specs;
		this.issuers = issuers;
		// This constructor and the list constructor below leave the name and supertype null and do
		// not sort the labels; hasAttribute and hasSameType scan the labels linearly, so they do
		// not need the order.
		this.attributes = disclosedAttributes.toArray(new String[disclosedAttributes.size()]);
	}

	public CredentialType(List<String> credentialSpecs,	List<String> issuerURIs, List<String> attributes) {
		this.attributes = attributes.toArray(new String[attributes.size()]);
		this.credentialSpecifications = credentialSpecs;
		// The given issuer list is stored as it is, not copied.
		this.issuers = issuerURIs;
	}
	
	public boolean hasSameType(Credential credential) {
		boolean stop = true;
		
		// Example: with accepted issuers X and Y and required labels age and name, a credential
		// from Y with labels age, id and name matches, while one with only age does not.
		if (!this.hasIssuer(credential.getIssuer().getGUID())){
			return false;
		}

		List<String> temp = credential.getAttributeLabels();
		for (String s : this.attributes) {
			// every required attribute must be present in the credential
			if (!temp.contains(s)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean hasIssuer(String issuerUID){
		for(String issuer : this.issuers){
			if(issuer.equals(issuerUID)){
				return true;
			}
		}
		return false;
	}

}
