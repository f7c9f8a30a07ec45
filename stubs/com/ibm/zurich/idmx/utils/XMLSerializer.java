/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.utils.XMLSerializer): writes the stand-in's
 * objects as XML documents (read back by Parser). */
package com.ibm.zurich.idmx.utils;

import com.ibm.zurich.idmx.dm.Attribute;
import com.ibm.zurich.idmx.dm.Credential;
import com.ibm.zurich.idmx.dm.MasterSecret;
import com.ibm.zurich.idmx.dm.structure.AttributeStructure;
import com.ibm.zurich.idmx.dm.structure.CredentialStructure;
import com.ibm.zurich.idmx.issuance.Message;
import com.ibm.zurich.idmx.issuance.update.IssuerUpdateInformation;
import com.ibm.zurich.idmx.issuance.update.UpdateSpecification;
import com.ibm.zurich.idmx.key.IssuerKeyPair;
import com.ibm.zurich.idmx.key.IssuerPrivateKey;
import com.ibm.zurich.idmx.key.IssuerPublicKey;
import com.ibm.zurich.idmx.key.VEPrivateKey;
import com.ibm.zurich.idmx.key.VEPublicKey;
import com.ibm.zurich.idmx.showproof.Proof;
import com.ibm.zurich.idmx.ve.VerifiableEncryption;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLSerializer {
	private static XMLSerializer instance;

	protected XMLSerializer() {
	}

	public static XMLSerializer getInstance() {
		if (instance == null)
			instance = new XMLSerializer();
		return instance;
	}

	public String serialize(Object object) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(createDOM(object)), new StreamResult(w));
			return w.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the object to the file the URI names. */
	public void serialize(Object object, URI location) {
		try {
			Files.write(new File(location).toPath(), serialize(object).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	protected Document createDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void setRootAttributes(Element root) {
		root.setAttribute("version", "1.0");
	}

	protected Document createDOM(Object object) {
		Document doc = createDocument();
		Element root = toElement(doc, object);
		setRootAttributes(root);
		doc.appendChild(root);
		return doc;
	}

	private static Element add(Document doc, Element parent, String name, Object text) {
		Element e = doc.createElement(name);
		if (text != null)
			e.setTextContent(text.toString());
		parent.appendChild(e);
		return e;
	}

	private static String b64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	private Element toElement(Document doc, Object o) {
		Element e;
		if (o instanceof SystemParameters) {
			SystemParameters sp = (SystemParameters) o;
			e = doc.createElement("SystemParameters");
			add(doc, e, "l_H", sp.getL_H());
			add(doc, e, "l_Phi", sp.getL_Phi());
			add(doc, e, "p", sp.getP());
			add(doc, e, "q", sp.getQ());
			add(doc, e, "g", sp.getG());
		} else if (o instanceof GroupParameters) {
			e = doc.createElement("GroupParameters");
			add(doc, e, "SystemParameters", ((GroupParameters) o).getSystemParamsLocation());
		} else if (o instanceof IssuerPublicKey) {
			IssuerPublicKey pk = (IssuerPublicKey) o;
			e = doc.createElement("IssuerPublicKey");
			add(doc, e, "GroupParameters", pk.getGroupParamsLocation());
			add(doc, e, "Key", b64(pk.getEncoded()));
			add(doc, e, "MaxAttributes", pk.getMaxAttributes());
			add(doc, e, "EpochLength", pk.getEpochLength());
		} else if (o instanceof IssuerPrivateKey || o instanceof IssuerKeyPair) {
			IssuerPrivateKey sk = o instanceof IssuerKeyPair ? ((IssuerKeyPair) o).getPrivateKey() : (IssuerPrivateKey) o;
			e = doc.createElement("IssuerPrivateKey");
			add(doc, e, "PublicKeyLocation", sk.getPublicKeyLocation());
			add(doc, e, "Key", b64(sk.getEncoded()));
			e.appendChild(toElement(doc, sk.getPublicKey()));
		} else if (o instanceof CredentialStructure) {
			CredentialStructure cs = (CredentialStructure) o;
			e = doc.createElement("CredentialStructure");
			if (cs.getUpdateSpecLocation() != null)
				add(doc, e, "UpdateSpecification", cs.getUpdateSpecLocation());
			Element atts = add(doc, e, "Attributes", null);
			for (AttributeStructure as : cs.getAttributeStructs()) {
				Element att = add(doc, atts, "Attribute", null);
				att.setAttribute("name", as.getName());
				att.setAttribute("type", as.getDataType().name());
			}
		} else if (o instanceof UpdateSpecification) {
			e = doc.createElement("UpdateSpecification");
			for (String name : ((UpdateSpecification) o).getAttributeNames())
				add(doc, e, "Attribute", name);
		} else if (o instanceof Credential) {
			Credential c = (Credential) o;
			e = doc.createElement("Credential");
			add(doc, e, "IssuerPublicKey", c.getIssuerPublicKeyId());
			add(doc, e, "CredentialStructure", c.getCredStructId());
			add(doc, e, "Commitment", c.getCommitment());
			if (c.getUpdateLocation() != null)
				add(doc, e, "UpdateLocation", c.getUpdateLocation());
			add(doc, e, "Signature", b64(c.getSignature()));
			Element atts = add(doc, e, "Attributes", null);
			for (Attribute a : c.getAttributes()) {
				Element att = add(doc, atts, "Attribute", a.getValue());
				att.setAttribute("name", a.getName());
				att.setAttribute("type", a.getDataType().name());
			}
		} else if (o instanceof MasterSecret) {
			e = doc.createElement("MasterSecret");
			add(doc, e, "GroupParameters", ((MasterSecret) o).getGroupParametersLocation());
			add(doc, e, "Value", ((MasterSecret) o).getValue());
		} else if (o instanceof Message) {
			e = doc.createElement("IssuanceMessage");
			for (Map.Entry<String, String> entry : ((Message) o).getEntries().entrySet())
				add(doc, e, "Entry", entry.getValue()).setAttribute("name", entry.getKey());
		} else if (o instanceof IssuerUpdateInformation) {
			e = doc.createElement("IssuerUpdateInformation");
			add(doc, e, "UpdateLocation", ((IssuerUpdateInformation) o).getUpdateLocation());
			e.appendChild(toElement(doc, ((IssuerUpdateInformation) o).getCredential()));
		} else if (o instanceof VEPublicKey) {
			e = doc.createElement("VEPublicKey");
			add(doc, e, "SystemParameters", ((VEPublicKey) o).getSystemParametersLocation());
			add(doc, e, "Y", ((VEPublicKey) o).getY());
		} else if (o instanceof VEPrivateKey) {
			e = doc.createElement("VEPrivateKey");
			add(doc, e, "PublicKeyLocation", ((VEPrivateKey) o).getPublicKeyLocation());
			add(doc, e, "X", ((VEPrivateKey) o).getX());
			e.appendChild(toElement(doc, ((VEPrivateKey) o).getPublicKey()));
		} else if (o instanceof Proof) {
			Proof p = (Proof) o;
			e = doc.createElement("IdmxProof");
			add(doc, e, "GroupParameters", p.getGroupParamsLocation());
			add(doc, e, "Commitment", p.getCommitment());
			add(doc, e, "Challenge", p.getChallenge());
			add(doc, e, "Response", p.getResponse());
			Element creds = add(doc, e, "Credentials", null);
			for (Map.Entry<String, Credential> c : p.getCredentials().entrySet()) {
				Element shown = add(doc, creds, "ShownCredential", null);
				shown.setAttribute("key", c.getKey());
				shown.appendChild(toElement(doc, c.getValue()));
			}
			Element nyms = add(doc, e, "Pseudonyms", null);
			for (Map.Entry<String, BigInteger> n : p.getNyms().entrySet())
				add(doc, nyms, "Pseudonym", n.getValue()).setAttribute("name", n.getKey());
			for (Map.Entry<String, BigInteger> n : p.getDomainNyms().entrySet())
				add(doc, nyms, "DomainPseudonym", n.getValue()).setAttribute("domain", n.getKey());
			Element ves = add(doc, e, "VerifiableEncryptions", null);
			for (Map.Entry<String, VerifiableEncryption> v : p.getVerEncs().entrySet()) {
				Element ve = add(doc, ves, "VerifiableEncryption", null);
				ve.setAttribute("name", v.getKey());
				ve.setAttribute("publicKey", v.getValue().getPublicKeyLocation().toString());
				ve.setAttribute("label", v.getValue().getLabel());
				add(doc, ve, "A", v.getValue().getA());
				add(doc, ve, "B", v.getValue().getB());
			}
		} else {
			throw new IllegalArgumentException("Cannot serialize " + o);
		}
		return e;
	}
}
