/*
 * Turns DOM elements back into Idemix objects. Each element is written out as an XML string
 * without a declaration and handed to the Idemix Parser. The result is then cast to ProofSpec or
 * Proof. getInstance creates one shared instance on first use.
 */
package be.kuleuven.cs.primanprovider.credential.idemix.utils;

import com.ibm.zurich.idmx.showproof.Proof;
import com.ibm.zurich.idmx.showproof.ProofSpec;
import com.ibm.zurich.idmx.utils.Parser;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Reads back what PrimanXMLSerializer writes: proof specifications and Idemix proofs, also when they
 * sit as elements inside a larger document.
 */
public class PrimanParser {

	private static PrimanParser parser;

	protected PrimanParser() {
	}

	public static PrimanParser getInstance() {
		if (parser == null) {
			parser = new PrimanParser();
		}
		return parser;
	}

	/**
	 * Returns whatever type the Idemix Parser builds; the callers below cast it, which throws
	 * ClassCastException if the XML holds another type.
	 */
	public Object parse(String xml) {
		return Parser.getInstance().parse(xml);
	}

	/**
	 * Takes a ProofSpecification element, or an element holding one.
	 */
	public ProofSpec parseProofSpec(Element element) {
		// An enclosing element is replaced by its first descendant named ProofSpecification, in
		// document order.
		if (!element.getNodeName().equals("ProofSpecification")) {
			element = (Element) element.getElementsByTagName("ProofSpecification").item(0);
		}
		return (ProofSpec) parse(toXML(element));
	}

	/**
	 * Takes an IdmxProof element; a ProofSpecification nested in it is skipped.
	 */
	public Proof parseProof(Element element) {
		return (Proof) parse(toXML(element));
	}

	private static String toXML(Element element) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Only the element itself is written, with no XML declaration in front of the
			// fragment.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(element), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			// Serialization failures become an unchecked IllegalArgumentException, so neither
			// parse method declares a checked exception.
			throw new IllegalArgumentException(e);
		}
	}
}
