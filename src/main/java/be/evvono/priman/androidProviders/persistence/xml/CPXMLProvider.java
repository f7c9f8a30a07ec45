/*
 * Persistence provider that reads through CPXMLParser and writes selected object types as XML
 * documents whose root names match the ones that parser dispatches on. store asks createDOM for a
 * document; when none is built, the base provider stores the object instead. The private helpers
 * all build onto the single document created per createDOM call, adding a root, child elements and
 * attributes.
 */
package be.evvono.priman.androidProviders.persistence.xml;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.policy.ContextPolicy;
import be.kuleuven.cs.primanprovider.connection.ssl.SSLListenerParameters;
import be.kuleuven.cs.primanprovider.connection.ssl.SSLParameters;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuerSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuerSpecification;
import be.kuleuven.cs.primanprovider.persistence.xml.PrimanXMLSerializer;
import be.kuleuven.cs.primanprovider.persistence.xml.XMLPersistenceProvider;
import be.kuleuven.cs.primanprovider.policy.abc4Trust.ABCPolicy;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CPXMLProvider extends XMLPersistenceProvider {
	public CPXMLProvider(){
    	// Sets the inherited parser field to CPXMLParser, the reader for the roots that createDOM
    	// writes.
    	parser = new CPXMLParser();
    }

	/**
	 * Writes SSL parameters, issuance and issuer specifications, ABC policies and context policies in the form
	 * CPXMLParser reads back; every other object goes to the base provider.
	 */
	@Override
	public boolean store(Object o, URI uri, Object... secret) {
		try {
			Document doc = createDOM(o);
			// A null document means createDOM has no mapping for this type, so storing falls back
			// to the base class.
			if (doc == null) { return super.store(o, uri, secret); }
			// new File(uri) accepts only an absolute file: URI; any other scheme throws, which the
			// catch turns into false.
			new PrimanXMLSerializer().output(new DOMSource(doc), new StreamResult(new File(uri)));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The order of the instanceof checks matters: inside the SSLListenerParameters branch, an
	 * SSLParameters instance gets the SSLParameters root and extra trust-store attributes, and a
	 * ContextPolicy with no element goes on to the later checks.
	 */
	private Document createDOM(Object o) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		if (o instanceof ABCPolicy) {
			// An ABC policy already has a string form, so it is reparsed into a fresh document and
			// the empty one built above is dropped.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
					new InputSource(new StringReader(((ABCPolicy) o).getStringRepresentation())));
		} else if (o instanceof ContextPolicy && ((ContextPolicy) o).getElement() != null) {
			// importNode with deep set to true copies the policy's element and its whole subtree
			// into this document, because DOM refuses to append a node that belongs to another
			// document.
			doc.appendChild(doc.importNode(((ContextPolicy) o).getElement(), true));
		} else if (o instanceof SSLListenerParameters) {
			SSLListenerParameters p = (SSLListenerParameters) o;
			// No technology is passed, so the root gets no Technology child; connection settings
			// are written as root attributes, e.g. <SSLParameters Port="8443" Protocol="TLS" ...>.
			Element root = root(doc, o instanceof SSLParameters ? "SSLParameters" : "SSLListenerParameters", null);
			set(root, "Port", "" + p.getPort());
			set(root, "Protocol", p.getProtocol());
			set(root, "KeyStoreFile", p.getKeyStoreFile());
			set(root, "KeyStorePwd", p.getKeyStorePwd());
			set(root, "KeyStoreType", p.getKeyStoreType());
			// A zero timeout is treated as unset and left out.
			if (p.getTimeout() != 0) { set(root, "Timeout", "" + p.getTimeout()); }
			if (p.getTimeout_listen() != 0) { set(root, "Timeout-listen", "" + p.getTimeout_listen()); }
			if (o instanceof SSLParameters) {
				SSLParameters sp = (SSLParameters) o;
				set(root, "Host", sp.getHostAddress());
				set(root, "TrustStoreFile", sp.getTrustStoreFile());
				set(root, "TrustStorePwd", sp.getTrustStorePwd());
				set(root, "TrustStoreType", sp.getTrustStoreType());
			}
		} else if (o instanceof IdemixIssuanceSpecification) {
			IdemixIssuanceSpecification s = (IdemixIssuanceSpecification) o;
			Element root = root(doc, "IssuanceSpecification", s.getTechnology());
			// The three locations become child element text in their toString form; a null
			// location throws NullPointerException here, and store then returns false.
			add(root, "IssuerPublicKey", s.getIssuerPublicKeyLocation().toString());
			add(root, "CredentialStructure", s.getCredStructLocation().toString());
			add(root, "SystemParameters", s.getSpURI().toString());
			values(root, s.getValues());
		} else if (o instanceof X509IssuanceSpecification) {
			X509IssuanceSpecification s = (X509IssuanceSpecification) o;
			Element root = root(doc, "IssuanceSpecification", s.getTechnology());
			add(root, "KeyAlgorithm", s.getKeyAlgorithm());
			add(root, "BitLength", "" + s.getBitLength());
			add(root, "SignatureAlgorithm", s.getSignAlgorithm());
			// Each extension key is removed from values inside the loop, so it is written only
			// once, as an Extension element, and not again under Values.
			Map<String, String> values = s.getValues();
			for (Map.Entry<String, String> ext : s.getExtensions().entrySet()) {
				// E.g. an extension entry with key K and value V becomes <Extension
				// objectIdentifier="K" value="V"/>.
				Element e = add(root, "Extension", null);
				e.setAttribute("objectIdentifier", ext.getKey());
				e.setAttribute("value", ext.getValue());
				values.remove(ext.getKey());
			}
			values(root, values);
		} else if (o instanceof IdemixIssuerSpecification) {
			IdemixIssuerSpecification s = (IdemixIssuerSpecification) o;
			Element root = root(doc, "IssuerSpecification", s.getTechnology());
			// These getters go straight to add as text, so a null one gives an empty element
			// rather than an error.
			add(root, "IssuerPublicKeyLocation", s.getPubKeyURI());
			add(root, "GroupParametersLocation", s.getGPURI());
			add(root, "EpochLength", s.getEpochLenght());
			add(root, "MaxNbOfParameters", s.getMaxNbOfParams());
		} else if (o instanceof X509IssuerSpecification) {
			X509IssuerSpecification s = (X509IssuerSpecification) o;
			Element root = root(doc, "IssuerSpecification", s.getTechnology());
			add(root, "BitLength", s.getBitLenght());
			add(root, "EpochLength", s.getEpoch());
			add(root, "IssuerName", s.getDomainName());
			add(root, "SignatureAlgorithm", s.getSignatureAlgorithm());
		} else {
			return null;
		}
		return doc;
	}

	/**
	 * Creates the named element as the document root. A document accepts only one root element, so
	 * this is called once per createDOM run. When a technology is given, its name and version
	 * become attributes of a leading Technology child.
	 */
	private static Element root(Document doc, String name, Technology tech) {
		Element root = doc.createElement(name);
		doc.appendChild(root);
		if (tech != null) {
			Element t = add(root, "Technology", null);
			t.setAttribute("name", tech.getName());
			t.setAttribute("version", tech.getVersion().toString());
		}
		return root;
	}

	/**
	 * Appends a new child in the parent's own document and returns it so callers can add
	 * attributes; null text leaves the element empty.
	 */
	private static Element add(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElement(name);
		if (text != null) { e.setTextContent(text); }
		parent.appendChild(e);
		return e;
	}

	/** Unset (null or empty) values are left out, as the parameter readers treat a missing one. */
	private static void set(Element e, String name, String value) {
		if (value != null && !value.isEmpty()) { e.setAttribute(name, value); }
	}

	/**
	 * Writes the map under a single Values element, with one value child per entry carrying name
	 * and value attributes, in the map's iteration order; an empty map still produces an empty
	 * Values element.
	 */
	private static void values(Element root, Map<String, String> values) {
		Element list = add(root, "Values", null);
		for (Map.Entry<String, String> v : values.entrySet()) {
			Element e = add(list, "value", null);
			e.setAttribute("name", v.getKey());
			e.setAttribute("value", v.getValue());
		}
	}
}
