/*
 * Turns an ABC4Trust PresentationPolicyAlternatives XML text into a policy made of credential
 * claims, then matches held credentials against it and builds the claim to prove. parse(String)
 * configures the XML parser and checks the root element, then parse(Element) reads the Pseudonym
 * settings and collects every AttributePredicate. It builds one CredentialPolicyClaim per
 * Credential element, holding that credential's disclosed attributes and the predicates whose left
 * alias names it. Last, it links predicates that compare two credentials to their right-hand
 * claim. Callers use initialize to pick suitable credentials and getClaim to build the
 * PolicyClaim, and both walk the claims in document order.
 */
package be.kuleuven.cs.primanprovider.policy.abc4Trust;

import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.AttributeClaim;
import be.kuleuven.cs.priman.credential.claim.representation.CredentialClaim;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.priman.credential.claim.representation.ProofClaim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.AttributePolicyClaim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.CredentialPolicyClaim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.CredentialType;
import be.kuleuven.cs.priman.credential.claim.representation.policy.Policy;
import be.kuleuven.cs.priman.credential.claim.representation.policy.ProofPolicyClaim;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ABCPolicy implements be.kuleuven.cs.priman.credential.claim.representation.policy.Policy {

	/**
	 * One claim per Credential element, kept in document order; initialize and getClaim both
	 * iterate it in that order.
	 */
	private List<CredentialPolicyClaim> credentialClaims;
	private String nym;
	private boolean domainSpecific;
	private String toSign;
	private String stringRepresentation = "";

	/**
	 * A null argument becomes an empty list or an empty string, so the getters never return null
	 * right after construction; the setters store whatever they are given.
	 */
	public ABCPolicy(List<CredentialPolicyClaim> credentialClaims, String nym, boolean domainSpecific, String toSign) {
		if (credentialClaims == null) { credentialClaims = new ArrayList<CredentialPolicyClaim>(); }
		if (nym == null) { nym = ""; }
		if (toSign == null) { toSign = ""; }
		this.credentialClaims = credentialClaims;
		this.nym = nym;
		this.toSign = toSign;
		this.domainSpecific = domainSpecific;
	}

	public ABCPolicy() {
		this(new ArrayList<CredentialPolicyClaim>(), "", false, "");
	}

	public List<CredentialPolicyClaim> getCredentialClaims() {
		// Returns the live list, so a caller's changes alter this policy.
		return this.credentialClaims;
	}

	public void setCredentialClaims(List<CredentialPolicyClaim> credentialClaims) {
		this.credentialClaims = credentialClaims;
	}

	public String getNym() {
		return nym;
	}

	public void setNym(String nym) {
		this.nym = nym;
	}

	public boolean isDomainSpecific() {
		return domainSpecific;
	}

	public void setDomainSpecific(boolean domainSpecific) {
		this.domainSpecific = domainSpecific;
	}

	public String getToSign() {
		return toSign;
	}

	public void setToSign(String toSign) {
		this.toSign = toSign;
	}

	@Override
	public List<Credential> initialize(List<Credential> credentialList) {
		final List<Credential> credentials = new ArrayList<Credential>();

		// Every claim filters the offered credentials before any claim applies its attribute
		// rules.
		for (CredentialPolicyClaim credentialPolicyClaim : credentialClaims) {
			credentialPolicyClaim.processCredentials(credentialList);
		}
		for (CredentialPolicyClaim credentialPolicyClaim : credentialClaims) {
			if (credentialPolicyClaim.getSuitableCredentials().isEmpty()) { return credentials; }
			credentialPolicyClaim.processAttributeRules();
		}

		// Checked again because processAttributeRules can leave a claim that had candidates with
		// none.
		for (CredentialPolicyClaim credentialPolicyClaim : credentialClaims) {
			if (credentialPolicyClaim.getSuitableCredentials().isEmpty()) { return new ArrayList<Credential>(); }
			credentials.addAll(credentialPolicyClaim.getSuitableCredentials());
		}


		return credentials;
	}

	@Override
	public PolicyClaim getClaim() {
		List<CredentialClaim> claimList = new ArrayList<CredentialClaim>();
		// Every claim picks its credential first, so a predicate can reach a right-hand
		// credential whose claim comes later.
		for (CredentialPolicyClaim credentialPolicyClaim : credentialClaims) { credentialPolicyClaim.prepare(); }
		for (CredentialPolicyClaim credentialPolicyClaim : credentialClaims) {
			claimList.add(credentialPolicyClaim.getCredentialClaim());
		}

		// The nym is the Pseudonym Scope, and domainSpecific is its Exclusive flag.
		return new PolicyClaim(claimList, getNym(), isDomainSpecific(), getToSign());
	}

	@Override
	public void setStringRepresentation(String stringRepresentation) {
		this.stringRepresentation = stringRepresentation;
	}

	@Override
	public String getStringRepresentation() {
		return stringRepresentation;
	}

	/**
	 * Returns null when the root element has another name. Throws IllegalArgumentException when
	 * the text is not well-formed XML.
	 */
	public static Policy parse(String policyString) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringComments(true);
		dbf.setIgnoringElementContentWhitespace(true);
		// With namespace awareness on, getNodeName returns the prefixed name, so a root written as
		// a prefix plus PresentationPolicyAlternatives fails the check below and yields null.
		dbf.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// If a feature cannot be set, the stack trace is printed and parsing still goes ahead.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) { e.printStackTrace(); }

		DocumentBuilder db = null;
		try { db = dbf.newDocumentBuilder(); }
		catch (ParserConfigurationException e) { throw new IllegalStateException(e); }

		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(policyString));

		Document doc = null;
		try { doc = db.parse(is); } catch (SAXException e) { throw new IllegalArgumentException(e); } catch (IOException e) { throw new IllegalArgumentException(e); }
		// Merges adjacent text nodes, so each getFirstChild().getNodeValue() below reads the whole
		// text of an element.
		doc.normalize();

		final Element document = doc.getDocumentElement();

		String rootName = document.getNodeName();
		if (!rootName.equals("PresentationPolicyAlternatives")) { return null; }

		ABCPolicy pol = ABCPolicy.parse(document);
		// Replaces the serialized DOM text that parse(Element) stored with the exact input string.
		pol.stringRepresentation = policyString;
		return pol;
	}




	public static ABCPolicy parse(Element document) {

		// getElementsByTagName searches all descendants, and only the first Pseudonym found is
		// used.
		Element pseudonym = (Element) document.getElementsByTagName("Pseudonym").item(0);
		boolean exclusive = false;
		// Without a Pseudonym element the policy asks for no pseudonym: exclusive stays false and
		// the scope empty.
		String ex = pseudonym == null ? "" : pseudonym.getAttribute("Exclusive");
		// parseBoolean gives true only for "true", ignoring case, so any other value leaves the
		// flag false.
		if (ex != null && !"".equals(ex)) { exclusive = Boolean.parseBoolean(ex); }
		String scope = pseudonym == null ? "" : pseudonym.getAttribute("Scope");

		final List<AttributePredicate> predicates = new ArrayList<AttributePredicate>();

		// All predicates are read first so that each credential below can pick out the ones whose
		// left alias names it.
		final NodeList predicateList = document.getElementsByTagName("AttributePredicate");
		for(int i = 0; i < predicateList.getLength(); i++) {
			final Element predicate = (Element) predicateList.item(i);
			// A predicate that has a ConstantValue compares one attribute with a constant; one
			// without it compares two Attribute elements.
			boolean cte = predicate.getElementsByTagName("ConstantValue").getLength() > 0;

			final NodeList atts = predicate.getElementsByTagName("Attribute");
			AttributePredicate pred = null;
			// A missing Optional attribute gives an empty string, which parses as false.
			boolean optional = Boolean.parseBoolean(predicate.getAttribute("Optional"));

			final Element att = (Element) atts.item(0);
			if (cte) {
				// The predicate's left attribute is the first Attribute element, and the constant
				// is the text of the first ConstantValue.
				pred = new AttributePredicate(att.getAttribute("CredentialAlias"), att.getAttribute("AttributeType"),
						predicate.getAttribute("Function"), predicate.getElementsByTagName("ConstantValue").item(0).getFirstChild().getNodeValue(), optional);
			} else {

				// The second Attribute element supplies the right-hand credential alias and
				// attribute type.
				final Element att2 = (Element) atts.item(1);
				pred = new AttributePredicate(att.getAttribute("CredentialAlias"), att.getAttribute("AttributeType"),
						predicate.getAttribute("Function"), att2.getAttribute("CredentialAlias"), att2.getAttribute("AttributeType"), optional);
			}
			predicates.add(pred);
		}

		ABCPolicy policy = new ABCPolicy();
		List<CredentialPolicyClaim> credentialPolicyClaims = new ArrayList<CredentialPolicyClaim>();

		final NodeList credentials = document.getElementsByTagName("Credential");
		// Remembers each cross-credential proof claim with its right-hand alias, which can only be
		// resolved after every credential claim exists.
		final HashMap<ProofPolicyClaim, String> rightAliases = new HashMap<ProofPolicyClaim, String>();

		for (int i = 0; i < credentials.getLength(); i++) {
			Element credential = (Element) credentials.item(i);
			String credentialAlias = credential.getAttribute("Alias");

			List<String> specs = new ArrayList<String>();
			final NodeList credSpecs = credential.getElementsByTagName("CredentialSpecUID");
			// Each CredentialSpecUID and IssuerParametersUID value is stored as an accepted
			// alternative.
			for (int j = 0; j < credSpecs.getLength(); j++) { specs.add(credSpecs.item(j).getFirstChild().getNodeValue()); }


			List<String> issuers = new ArrayList<String>();
			final NodeList IssuerAlternatives = credential.getElementsByTagName("IssuerParametersUID");
			for (int j = 0; j < IssuerAlternatives.getLength(); j++) { issuers.add(IssuerAlternatives.item(j).getFirstChild().getNodeValue()); }

			List<String> disclosedAttributes = new ArrayList<String>();
			final NodeList dAtts = credential.getElementsByTagName("DisclosedAttribute");
			// Maps each attribute claim of this credential to its optional flag.
			final HashMap<AttributePolicyClaim, Boolean> attributePolicyClaims = new HashMap<AttributePolicyClaim, Boolean>();

			for (int j = 0; j < dAtts.getLength(); j++) {
				final Element dAtt = (Element) dAtts.item(j);
				boolean optional = Boolean.parseBoolean(dAtt.getAttribute("Optional"));

				// Only mandatory disclosed attributes go into the credential type's required
				// list. Every one gets a REVEALED claim below.
				if (!optional) { disclosedAttributes.add(dAtt.getAttribute("AttributeType")); }

				attributePolicyClaims.put(new AttributePolicyClaim(dAtt.getAttribute("AttributeType"), AttributeClaim.ProofMode.REVEALED), optional);
			}

			for (AttributePredicate attPred : predicates) {

				// A predicate is matched on its left-hand CredentialAlias only. The right-hand
				// alias is resolved once all credentials are parsed.
				if (credentialAlias.equals(attPred.credentialAlias)) {
					// The predicate's attribute is always required, whether or not the predicate
					// is optional.
					disclosedAttributes.add(attPred.attribute);

					ProofClaim.Operator op = null;
					if (attPred.function.equals("equals")) { op = ProofClaim.Operator.EQ; }
					else if (attPred.function.equals("less_than")) { op = ProofClaim.Operator.LT; }
					else if (attPred.function.equals("less_than_or_equal")) { op = ProofClaim.Operator.LEQ; }
					else if (attPred.function.equals("greater_than")) { op = ProofClaim.Operator.GT; }
					else if (attPred.function.equals("greater_than_or_equal")) { op = ProofClaim.Operator.GEQ; }
					// Only an equality with a constant reveals the value. For example,
					// greater_than against a constant, or any two-credential comparison, is proved
					// UNREVEALED.
					AttributeClaim.ProofMode pm = AttributeClaim.ProofMode.REVEALED;
					if (!attPred.isConstant || op != ProofClaim.Operator.EQ) { pm = AttributeClaim.ProofMode.UNREVEALED; }
					if (attPred.isConstant) {
						attributePolicyClaims.put(new ProofPolicyClaim(attPred.attribute, op, attPred.constant, pm), attPred.optional);
					} else {
						ProofPolicyClaim ppc = new ProofPolicyClaim(attPred.attribute, attPred.rightAttribute, op, pm);
						rightAliases.put(ppc, attPred.rightCredentialAlias);
						attributePolicyClaims.put(ppc, attPred.optional);
					}
				}
			}

			// The credential type combines the accepted spec UIDs, issuer UIDs and required
			// attribute types; optional disclosed attributes stay out of it.
			CredentialPolicyClaim credentialPolicyClaim =  new CredentialPolicyClaim(credentialAlias,
					new CredentialType(specs, issuers, disclosedAttributes), attributePolicyClaims);
			credentialPolicyClaims.add(credentialPolicyClaim);
		}

		// For every cross-credential claim, setRightCredentialPolicyClaim is called for each
		// credential claim whose alias equals the stored right alias, in document order. If no
		// alias matches, it is never called.
		for (Map.Entry<ProofPolicyClaim, String> entry : rightAliases.entrySet()) {
			for (CredentialPolicyClaim c : credentialPolicyClaims) {
				if (c.getAlias().equals(entry.getValue())) { entry.getKey().setRightCredentialPolicyClaim(c); }
			}
		}
		policy.setCredentialClaims(credentialPolicyClaims);
		// toSign keeps the empty default set by new ABCPolicy().
		policy.setDomainSpecific(exclusive);
		policy.setNym(scope);

		// The policy was just created, so this branch always runs and stores the element
		// serialized by a default Transformer. On failure, the stack trace is printed and whatever
		// the buffer holds is stored.
		if (policy.getStringRepresentation().isEmpty()) {
			StringWriter buffer = new StringWriter();
			try { TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(buffer)); }
			catch (Exception e) { e.printStackTrace(); }
	        policy.setStringRepresentation(buffer.toString());
		}

		return policy;
	}

	/**
	 * Holds one parsed AttributePredicate element until it is attached to the credential named by
	 * its left alias. isConstant tells whether constant or the two right-hand fields are set.
	 */
	private static class AttributePredicate {
		String credentialAlias;
		String function;
		String attribute;
		String constant;
		String rightCredentialAlias;
		String rightAttribute;
		boolean isConstant;
		boolean optional;

		private AttributePredicate(String credentialAlias, String attribute, String function, String rightCredentialAlias, String rightAttribute, boolean optional) {
			this.credentialAlias = credentialAlias;
			this.function = function;
			this.attribute = attribute;
			this.rightCredentialAlias = rightCredentialAlias;
			this.rightAttribute = rightAttribute;
			// Cross-credential form: constant stays null.
			isConstant = false;
			this.optional = optional;
		}

		private AttributePredicate(String credentialAlias, String attribute, String function, String constant, boolean optional) {
			this.credentialAlias = credentialAlias;
			this.function = function;
			this.attribute = attribute;
			this.constant = constant;
			// Constant form: the right-hand alias and attribute stay null.
			this.isConstant = true;
			this.optional = optional;
		}
	}
}
