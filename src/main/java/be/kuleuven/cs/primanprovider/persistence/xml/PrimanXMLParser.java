/*
 * Turns an XML input into a provider object chosen by the name of the document's root element.
 * parse builds a DOM with a builder from createDocumentBuilder, then dispatches on the root name.
 * Known roots go to their own constructors or factory methods. IssuanceSpecification and
 * IssuerSpecification go to helper methods that read a nested Technology element to choose the
 * Idemix or X509 form. Any other root is written back to bytes and handed to the Idemix library
 * parser, and failures inside parse are printed and end in a null result.
 */
package be.kuleuven.cs.primanprovider.persistence.xml;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.issuance.IssuanceSpecification;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketListenerParameters;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketParameters;
import be.kuleuven.cs.primanprovider.connection.ssl.SSLListenerParameters;
import be.kuleuven.cs.primanprovider.connection.ssl.SSLParameters;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixCredential;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixProvider;
import be.kuleuven.cs.primanprovider.credential.idemix.claim.IdemixClaim;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuer;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuerSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.proof.IdemixProof;
import be.kuleuven.cs.primanprovider.credential.x509.X509Provider;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuerSpecification;
import be.kuleuven.cs.primanprovider.policy.abc4Trust.ABCPolicy;

import com.ibm.zurich.idmx.key.IssuerKeyPair;
import com.ibm.zurich.idmx.utils.Parser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PrimanXMLParser {

	/**
	 * Creates a new document builder for parsing xml
	 */
	protected DocumentBuilder createDocumentBuilder() {
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    DocumentBuilder db = null;
	    dbf.setIgnoringComments(true);            
	    dbf.setIgnoringElementContentWhitespace(true);    
	    dbf.setNamespaceAware(true);
	    // do not resolve external entities or DTDs
	    try {
	    	// A rejected feature throws and skips the settings after it; the exception is ignored
	    	// and the factory keeps its defaults for those features.
	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    } catch (ParserConfigurationException e) {}
	    // If no builder can be made, null is returned, and parse then fails with a
	    // NullPointerException that its catch turns into a null result.
	    try {
	    	db = dbf.newDocumentBuilder();
	    } catch (ParserConfigurationException e) {}
	    return db;
	}
	
	/**
	 * Returns null when the input cannot be parsed, when a constructor or helper throws, or when
	 * the Idemix parser fails.
	 */
	public Object parse(InputSource inputSource){
		Document document;
		String rootName="";
		try {
			document = createDocumentBuilder().parse(inputSource);
			// Merges adjacent text nodes, so getFirstChild().getNodeValue() in the helpers returns
			// the whole text of an element as one node.
			document.normalize();
			Element documentElement=document.getDocumentElement();
			rootName = documentElement.getNodeName();
				
				// Root names are compared exactly, including case; an Idemix credential is
				// recognized by the plain root name Credential.
				if(rootName.equals("Credential")){
					return new IdemixCredential( documentElement);
				} else if(rootName.equals("SocketListenerParameters")){
					return new SocketListenerParameters(documentElement);
				}else if(rootName.equals("SocketParameters")){
					return new SocketParameters(documentElement);
				}else if(rootName.equals("SSLListenerParameters")){
					return new SSLListenerParameters(documentElement);
				}else if(rootName.equals("SSLParameters")){
					return new SSLParameters(documentElement);
				}else if(rootName.equals("IdemixProof")){
					// document.getDocumentElement() is the same element as documentElement, so
					// these branches receive the root just like the others.
					return new IdemixProof(document.getDocumentElement());
				}else if(rootName.equals("IdemixClaim")){
					return new IdemixClaim(document.getDocumentElement());
				}else if(rootName.equals("PresentationPolicyAlternatives")){
					return ABCPolicy.parse(document.getDocumentElement());
				}else if(rootName.equals("Technology")){
					return new Technology(documentElement);
				}
				else if(rootName.equals("IssuanceSpecification")){
					return getIssuanceSpecification(documentElement);
				}
				else if(rootName.equals("IssuerSpecification")){
					return getIssuerSpecification(documentElement);
				}
				else if(rootName.equals("IssuerPrivateKey")){
					// The Idemix parser takes an InputSource rather than a DOM, so the element is
					// written out with an identity transform and read again from memory.
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					Source xmlSource = new DOMSource(documentElement);
					Result outputTarget = new StreamResult(os);
					// A failed transform is only printed, and parsing continues with whatever
					// bytes the stream holds.
					try {
						TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					InputStream is = new ByteArrayInputStream(os.toByteArray());
					
					// Any result that is not an IssuerKeyPair throws ClassCastException, which the
					// outer catch turns into a null return.
					IssuerKeyPair ipk = (IssuerKeyPair) Parser.getInstance().parse(new InputSource(is));
					return new IdemixIssuer(ipk);
				}
				else{
					//Other elements are written back to XML and handed to the Idemix parser
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					Source xmlSource = new DOMSource(documentElement);
					Result outputTarget = new StreamResult(os);
					try {
						TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					InputStream is = new ByteArrayInputStream(os.toByteArray());
					// The Idemix parser's result is returned as it is, with no check of its type.
					return Parser.getInstance().parse(new InputSource(is));
				}
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
	}

	/**
	 * Reads the first Technology element anywhere below the root and picks the form by it. Each
	 * field is the text of the first element with that tag, so a missing tag or an empty element
	 * throws NullPointerException, which parse turns into null. Any other technology gives null.
	 */
	protected Object getIssuerSpecification(Element documentElement){
		String pub;
		String gp;
		String epoch;
		String maxNb;
		Element e = (Element) documentElement.getElementsByTagName("Technology").item(0);
		Technology t = new Technology(e);
		if(t.equals(IdemixProvider.TECHNOLOGY)) {
			 pub= documentElement.getElementsByTagName("IssuerPublicKeyLocation").item(0).getFirstChild().getNodeValue();
			 gp= documentElement.getElementsByTagName("GroupParametersLocation").item(0).getFirstChild().getNodeValue();
			 epoch = documentElement.getElementsByTagName("EpochLength").item(0).getFirstChild().getNodeValue();
			 maxNb = documentElement.getElementsByTagName("MaxNbOfParameters").item(0).getFirstChild().getNodeValue();
			
			// The four texts are passed as strings without any conversion or range check.
			return new IdemixIssuerSpecification(pub, gp, epoch, maxNb);
		}
		else if (t.equals(X509Provider.TECHNOLOGY)){
			String bitl,issuer,sign;
			 bitl= documentElement.getElementsByTagName("BitLength").item(0).getFirstChild().getNodeValue();
			 epoch = documentElement.getElementsByTagName("EpochLength").item(0).getFirstChild().getNodeValue();
			 issuer = documentElement.getElementsByTagName("IssuerName").item(0).getFirstChild().getNodeValue();
			 sign= documentElement.getElementsByTagName("SignatureAlgorithm").item(0).getFirstChild().getNodeValue();
			
			// The argument order differs from the reading order: issuer name, signature algorithm,
			// bit length, then epoch length.
			return new X509IssuerSpecification(issuer, sign, bitl, epoch);
		}
		
		return null;
	}
	
	/**
	 * Uses the same technology dispatch and first-element text reading as getIssuerSpecification.
	 * MasterSecret and Values are optional: without them msURI stays null and the value map stays
	 * empty.
	 */
	protected IssuanceSpecification getIssuanceSpecification(Element documentElement){
		NodeList nl;
		Element e = (Element) documentElement.getElementsByTagName("Technology").item(0);
		Technology t = new Technology(e);
		if(t.equals(IdemixProvider.TECHNOLOGY)) {
			URI spURI, issuerPublicKey, credStructURI, msURI=null;
			// URI.create throws IllegalArgumentException on malformed text, which parse catches
			// and turns into null.
			issuerPublicKey= URI.create(documentElement.getElementsByTagName("IssuerPublicKey").item(0).getFirstChild().getNodeValue());
			credStructURI= URI.create(documentElement.getElementsByTagName("CredentialStructure").item(0).getFirstChild().getNodeValue());
			spURI = URI.create(documentElement.getElementsByTagName("SystemParameters").item(0).getFirstChild().getNodeValue());
			nl = documentElement.getElementsByTagName("MasterSecret");
			if(nl.getLength()>0){
				msURI= URI.create(nl.item(0).getFirstChild().getNodeValue());
			}
			
			// Each value child adds its name attribute mapped to its value attribute. A repeated
			// name keeps the last entry, and a missing attribute gives an empty string key or
			// value.
			HashMap <String,String>values=new HashMap<String,String>();
			if(documentElement.getElementsByTagName("Values").getLength()>0){
				Element values2 = (Element) documentElement.getElementsByTagName("Values").item(0);
				// Searches all descendants of the first Values element only; value elements under
				// any later Values element are ignored.
				nl = values2.getElementsByTagName("value");
				for(int i=0;i<nl.getLength();i++){
					values.put(((Element)nl.item(i)).getAttribute("name"), ((Element)nl.item(i)).getAttribute("value"));
				}
			}
			
			return new IdemixIssuanceSpecification(issuerPublicKey, credStructURI, spURI, msURI, values);
		} else if (t.equals(X509Provider.TECHNOLOGY)){
			String keyAlgo, 
			signAlgoritm,
			bitLength;
		
			
			keyAlgo= documentElement.getElementsByTagName("KeyAlgorithm").item(0).getFirstChild().getNodeValue();
			bitLength= documentElement.getElementsByTagName("BitLength").item(0).getFirstChild().getNodeValue();
			signAlgoritm = documentElement.getElementsByTagName("SignatureAlgorithm").item(0).getFirstChild().getNodeValue();
			// Extension elements are collected from anywhere under the root and keyed by
			// objectIdentifier. For example, two Extension elements with the same objectIdentifier
			// leave only the later value in the map.
			nl= documentElement.getElementsByTagName("Extension");
			HashMap<String,String> exts=new HashMap<String,String>();
			for(int i=0;i<nl.getLength();i++){
				exts.put(((Element)nl.item(i)).getAttribute("objectIdentifier"), ((Element)nl.item(i)).getAttribute("value"));
			}
			HashMap <String,String>values=new HashMap<String,String>();
			if(documentElement.getElementsByTagName("Values").getLength()>0){
				Element values2 = (Element) documentElement.getElementsByTagName("Values").item(0);
				nl = values2.getElementsByTagName("value");
				for(int i=0;i<nl.getLength();i++){
					values.put(((Element)nl.item(i)).getAttribute("name"), ((Element)nl.item(i)).getAttribute("value"));
				}
			}
			
			// The bit length text is converted here, so "2048" gives 2048, while non-numeric text
			// throws NumberFormatException, which parse catches.
			return new X509IssuanceSpecification (values, keyAlgo, Integer.parseInt(bitLength), signAlgoritm,exts);
		}
		// Reached for any technology other than Idemix or X509.
		return null;
	}
}
