/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.utils.Parser): reads the documents the
 * stand-in's XMLSerializer writes and the ProofSpecification document PriMan writes. */
package com.ibm.zurich.idmx.utils;

import com.ibm.zurich.idmx.dm.Attribute;
import com.ibm.zurich.idmx.dm.Credential;
import com.ibm.zurich.idmx.dm.MasterSecret;
import com.ibm.zurich.idmx.dm.structure.AttributeStructure;
import com.ibm.zurich.idmx.dm.structure.AttributeStructure.DataType;
import com.ibm.zurich.idmx.dm.structure.CredentialStructure;
import com.ibm.zurich.idmx.issuance.Message;
import com.ibm.zurich.idmx.issuance.update.IssuerUpdateInformation;
import com.ibm.zurich.idmx.issuance.update.UpdateSpecification;
import com.ibm.zurich.idmx.key.IssuerKeyPair;
import com.ibm.zurich.idmx.key.IssuerPrivateKey;
import com.ibm.zurich.idmx.key.IssuerPublicKey;
import com.ibm.zurich.idmx.key.VEPrivateKey;
import com.ibm.zurich.idmx.key.VEPublicKey;
import com.ibm.zurich.idmx.showproof.Identifier;
import com.ibm.zurich.idmx.showproof.Proof;
import com.ibm.zurich.idmx.showproof.ProofSpec;
import com.ibm.zurich.idmx.showproof.predicates.CLPredicate;
import com.ibm.zurich.idmx.showproof.predicates.DomainNymPredicate;
import com.ibm.zurich.idmx.showproof.predicates.InequalityPredicate;
import com.ibm.zurich.idmx.showproof.predicates.MessagePredicate;
import com.ibm.zurich.idmx.showproof.predicates.Predicate;
import com.ibm.zurich.idmx.showproof.predicates.PseudonymPredicate;
import com.ibm.zurich.idmx.showproof.predicates.VerEncPredicate;
import com.ibm.zurich.idmx.ve.VerifiableEncryption;

import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * This stub reads only the element names that its own XMLSerializer writes. For example, it
 * expects an issuer key as one Base64 "Key" element, so it cannot read files in Identity Mixer's
 * own formats, such as CL issuer keys with their bases.
 */
public class Parser {
	private static Parser instance;

	protected Parser() {
	}

	public static Parser getInstance() {
		if (instance == null)
			instance = new Parser();
		return instance;
	}

	public Object parse(URI location) {
		try (InputStream in = location.toURL().openStream()) {
			return parse(new InputSource(in));
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read " + location, e);
		}
	}

	public Object parse(String xml) {
		return parse(new InputSource(new StringReader(xml)));
	}

	public Object parse(InputSource source) {
		try {
			return parse(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a readable document", e);
		}
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && n.getNodeName().equals(name))
					list.add((Element) n);
		return list;
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	private static BigInteger number(Element parent, String name) {
		return new BigInteger(text(parent, name));
	}

	private static URI uri(Element parent, String name) {
		String s = text(parent, name);
		return s == null ? null : URI.create(s);
	}

	private static byte[] bytes(Element parent, String name) {
		return Base64.getDecoder().decode(text(parent, name));
	}

	private Object parse(Element e) {
		String root = e.getNodeName();
		if (root.equals("SystemParameters"))
			return new SystemParameters(Integer.parseInt(text(e, "l_H")), Integer.parseInt(text(e, "l_Phi")),
					number(e, "p"), number(e, "q"), number(e, "g"));
		if (root.equals("GroupParameters"))
			return new GroupParameters(uri(e, "SystemParameters"));
		if (root.equals("IssuerPublicKey"))
			return new IssuerPublicKey(uri(e, "GroupParameters"), bytes(e, "Key"),
					Integer.parseInt(text(e, "MaxAttributes")), Integer.parseInt(text(e, "EpochLength")));
		if (root.equals("IssuerPrivateKey"))
			return new IssuerKeyPair(new IssuerPrivateKey(uri(e, "PublicKeyLocation"), bytes(e, "Key"),
					(IssuerPublicKey) parse(child(e, "IssuerPublicKey"))));
		if (root.equals("CredentialStructure")) {
			List<AttributeStructure> atts = new ArrayList<AttributeStructure>();
			for (Element a : children(child(e, "Attributes"), "Attribute"))
				atts.add(new AttributeStructure(a.getAttribute("name"), DataType.valueOf(a.getAttribute("type"))));
			return new CredentialStructure(atts, uri(e, "UpdateSpecification"));
		}
		if (root.equals("UpdateSpecification")) {
			List<String> names = new ArrayList<String>();
			for (Element a : children(e, "Attribute"))
				names.add(a.getTextContent().trim());
			return new UpdateSpecification(names);
		}
		if (root.equals("Credential")) {
			List<Attribute> atts = new ArrayList<Attribute>();
			for (Element a : children(child(e, "Attributes"), "Attribute"))
				atts.add(new Attribute(a.getAttribute("name"), DataType.valueOf(a.getAttribute("type")),
						new BigInteger(a.getTextContent().trim())));
			return new Credential(uri(e, "IssuerPublicKey"), uri(e, "CredentialStructure"), number(e, "Commitment"),
					uri(e, "UpdateLocation"), atts, bytes(e, "Signature"));
		}
		if (root.equals("MasterSecret"))
			return new MasterSecret(uri(e, "GroupParameters"), number(e, "Value"));
		if (root.equals("IssuanceMessage")) {
			Message msg = new Message();
			for (Element entry : children(e, "Entry"))
				msg.put(entry.getAttribute("name"), entry.getTextContent());
			return msg;
		}
		if (root.equals("IssuerUpdateInformation"))
			return new IssuerUpdateInformation(uri(e, "UpdateLocation"), (Credential) parse(child(e, "Credential")));
		if (root.equals("VEPublicKey"))
			return new VEPublicKey(uri(e, "SystemParameters"), number(e, "Y"));
		if (root.equals("VEPrivateKey"))
			return new VEPrivateKey(uri(e, "PublicKeyLocation"), number(e, "X"),
					(VEPublicKey) parse(child(e, "VEPublicKey")));
		if (root.equals("IdmxProof"))
			return parseProof(e);
		if (root.equals("ProofSpecification"))
			return parseProofSpec(e);
		throw new IllegalArgumentException("Unknown document " + root);
	}

	private Proof parseProof(Element e) {
		TreeMap<String, Credential> creds = new TreeMap<String, Credential>();
		for (Element c : children(child(e, "Credentials"), "ShownCredential"))
			creds.put(c.getAttribute("key"), (Credential) parse(child(c, "Credential")));
		TreeMap<String, BigInteger> nyms = new TreeMap<String, BigInteger>();
		for (Element n : children(child(e, "Pseudonyms"), "Pseudonym"))
			nyms.put(n.getAttribute("name"), new BigInteger(n.getTextContent().trim()));
		TreeMap<String, BigInteger> domainNyms = new TreeMap<String, BigInteger>();
		for (Element n : children(child(e, "Pseudonyms"), "DomainPseudonym"))
			domainNyms.put(n.getAttribute("domain"), new BigInteger(n.getTextContent().trim()));
		TreeMap<String, VerifiableEncryption> verEncs = new TreeMap<String, VerifiableEncryption>();
		for (Element v : children(child(e, "VerifiableEncryptions"), "VerifiableEncryption"))
			verEncs.put(v.getAttribute("name"), new VerifiableEncryption(URI.create(v.getAttribute("publicKey")),
					v.getAttribute("label"), number(v, "A"), number(v, "B")));
		return new Proof(uri(e, "GroupParameters"), number(e, "Commitment"), creds, nyms, domainNyms, verEncs,
				number(e, "Challenge"), number(e, "Response"));
	}

	private ProofSpec parseProofSpec(Element e) {
		HashMap<String, Identifier> declared = new HashMap<String, Identifier>();
		for (Element a : children(child(e, "Declaration"), "AttributeId"))
			declared.put(a.getAttribute("name"), new Identifier(a.getAttribute("name"),
					DataType.valueOf(a.getAttribute("type").toUpperCase()),
					"revealed".equals(a.getAttribute("proofMode")) ? Identifier.ProofMode.REVEALED
							: Identifier.ProofMode.UNREVEALED));
		HashMap<String, Identifier> identifiers = new HashMap<String, Identifier>();
		Vector<Predicate> preds = new Vector<Predicate>();
		Element spec = child(e, "Specification");
		for (Element c : children(child(spec, "Credentials"), "Credential")) {
			HashMap<String, Identifier> map = new HashMap<String, Identifier>();
			for (Element a : children(c, "Attribute"))
				map.put(a.getAttribute("name"), declared.get(a.getTextContent().trim()));
			preds.add(new CLPredicate(URI.create(c.getAttribute("issuerPublicKey")),
					URI.create(c.getAttribute("credStruct")), c.getAttribute("name"), map));
			for (Identifier id : map.values())
				identifiers.put(id.getName(), id);
		}
		for (Element m : children(child(spec, "Messages"), "Message"))
			preds.add(new MessagePredicate(m.getAttribute("name"), m.getTextContent()));
		for (Element i : children(child(spec, "Inequalities"), "Inequality")) {
			String id = i.getTextContent().trim();
			preds.add(new InequalityPredicate(id + ";" + i.getAttribute("operator") + ";" + i.getAttribute("secondArgument"),
					URI.create(i.getAttribute("publicKey")), declared.get(id),
					InequalityPredicate.InequalityOperator.valueOf(i.getAttribute("operator")),
					new BigInteger(i.getAttribute("secondArgument"))));
		}
		for (Element n : children(child(spec, "Pseudonyms"), "DomainPseudonym"))
			preds.add(new DomainNymPredicate(n.getTextContent().trim()));
		for (Element n : children(child(spec, "Pseudonyms"), "Pseudonym"))
			preds.add(new PseudonymPredicate(n.getAttribute("name")));
		for (Element v : children(child(spec, "VerifiableEncryptions"), "VerifiableEncryption"))
			preds.add(new VerEncPredicate(v.getAttribute("name"), declared.get(v.getTextContent().trim()),
					URI.create(v.getAttribute("publicKey")), v.getAttribute("label")));
		return new ProofSpec(identifiers, preds);
	}
}
