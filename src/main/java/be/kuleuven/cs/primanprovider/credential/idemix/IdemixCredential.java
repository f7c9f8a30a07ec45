/*
 * Wraps an Idemix library credential as a framework Credential, built either directly after
 * issuance or from a DOM element read back from storage. The constructor turns each library
 * attribute into an IdemixAttribute keyed by name and derives the issuer from the credential's
 * public key. It then replaces any attribute that has a supplied decoded string value with a
 * StringAttribute. The element path serializes the element to XML bytes and re-parses it with the
 * Idemix parser, taking the decoded strings from its DecodedAttribute children. Equality and
 * hashing rest only on the wrapped library credential.
 */
package be.kuleuven.cs.primanprovider.credential.idemix;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.Attribute;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.ClaimGenerator;
import be.kuleuven.cs.primanprovider.credential.idemix.claim.IdemixClaimGenerator;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixPublicIssuer;

import com.ibm.zurich.idmx.utils.Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class IdemixCredential extends Credential {
	private static final long serialVersionUID = 1L;
	
	private com.ibm.zurich.idmx.dm.Credential credential;

	public IdemixCredential(String id, Map<String, String> stringAttributeMap,
			com.ibm.zurich.idmx.dm.Credential credential) {
		super();

		Map<String, Attribute> attributes = new HashMap<String, Attribute>();
		for (com.ibm.zurich.idmx.dm.Attribute att : credential.getAttributes())
			attributes.put(att.getName(), new IdemixAttribute(att, this));
		super.setAttributes(attributes);
		super.setId(id);
		super.setIssuer(new IdemixPublicIssuer(credential.getPublicKey(), credential.getIssuerPublicKeyId()));
		
		// Must be set before setStringAttributes, because each StringAttribute constructor looks
		// up its library attribute through getIdemixCredential().
		this.credential = credential;
		setStringAttributes(stringAttributeMap);
	}

	private IdemixCredential(String id, List<String> attributes,
			IdemixPublicIssuer issuer) {
		super();

		setId(id);
		Map<String, Attribute> attributeMap = new HashMap<String, Attribute>();
		for (String s : attributes)
			attributeMap.put(s, null);
		setIssuer(issuer);
	}

	/**
	 * Every credential built from an element gets the id "cred"; the decoded strings are read from
	 * the element before the library credential is parsed from it.
	 */
	public IdemixCredential(Element documentElement) {
		this("cred", getStringAttributeMap(documentElement),
				 getCredentialFromElement(documentElement));
	}

	/**
	 * Maps each DecodedAttribute element's name attribute to the text of its first Value child; an
	 * empty Value such as <Value/> yields "" rather than being skipped.
	 */
	private static HashMap<String, String> getStringAttributeMap(Element documentElement) {
		HashMap<String, String> map = new HashMap<String, String>();
		NodeList decodedAttributes = documentElement.getElementsByTagName("DecodedAttribute");
		for(int i = 0; i < decodedAttributes.getLength(); i++) {
			Element decodedAttribute = (Element) decodedAttributes.item(i);
			String name = decodedAttribute.getAttribute("name");
			NodeList valueNodes = decodedAttribute.getElementsByTagName("Value");
			
			String value = "";
			if (valueNodes.item(0).hasChildNodes())
				value = valueNodes.item(0).getFirstChild().getNodeValue();
			
			map.put(name, value);
		}
		return map;
	}

	private static com.ibm.zurich.idmx.dm.Credential getCredentialFromElement(
			Element el) {
		// transform element to inputstream
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Source xmlSource = new DOMSource(el);
		Result outputTarget = new StreamResult(os);
		try {
			// Identity transform of the DOM node into bytes; on failure the stack trace is printed
			// and parsing goes ahead on whatever bytes were written.
			TransformerFactory.newInstance().newTransformer().transform(
					xmlSource, outputTarget);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}
		InputStream is = new ByteArrayInputStream(os.toByteArray());

		// use inputstream to parse the credential
		return (com.ibm.zurich.idmx.dm.Credential) Parser.getInstance().parse(
				new InputSource(is));
	}

	public Technology getTechnology() {
		return IdemixProvider.TECHNOLOGY;
	}

	public String getCredentialSpecification() {
		return getIdemixCredential().getCredStructId().toString();
	}

	public com.ibm.zurich.idmx.dm.Credential getIdemixCredential() {
		return credential;
	}

	public ClaimGenerator getClaimGenerator() {
		return new IdemixClaimGenerator();
	}

	@Override
	public boolean equals(Object o) {
		// Id, issuer and decoded string values play no part, so two wrappers around equal library
		// credentials are equal.
		if (!(o instanceof IdemixCredential))
			return false;
		return credential.equals(((IdemixCredential) o).credential);
	}

	@Override
	public int hashCode() {
		return credential.hashCode();
	}

	private void setStringAttributes(Map<String, String> attributes) {
		// Only labels already in the attribute map are considered: decoded names with no matching
		// library attribute are ignored, and labels without a decoded value keep their numeric
		// IdemixAttribute.
		for (String s : getAttributeLabels())
			if (attributes.containsKey(s)) {
				String val = attributes.get(s);
				StringAttribute att = new StringAttribute(s, this, val);
				// Each replacement is made while holding the attribute map's monitor.
				synchronized (this.attributes) {
					this.attributes.put(s, att);
				}
			}
	}

	/**
	 * Internal class to represent an attribute. Objects of this class are used
	 * when attribute value was derived from its encoded value.
	 * 
	 */
	private class StringAttribute extends IdemixAttribute {
		private static final long serialVersionUID = 1L;
		private String value;

		public StringAttribute(String label, Credential cred, String value) {
			// The label must name an attribute of the outer credential's library credential, since
			// the superclass constructor reads that attribute's name and data type.
			super(IdemixCredential.this.getIdemixCredential().getAttribute(label), cred);
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		/**
		 * Compares as text, not numbers; for example, "10" sorts before "9".
		 */
		public int compareTo(Attribute att) {
			return value.compareTo(att.getValue().toString());
		}
	}
}
