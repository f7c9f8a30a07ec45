/*
 * Turns an XML document into an object chosen by the exact name of its root element, such as a
 * credential, connection parameters, proof, claim, policy, technology, or issuance or issuer
 * specification. Roots it does not match, and IssuerPrivateKey, are written back to bytes and
 * reparsed by the Idemix library's parser. Any failure along the way is printed and yields null.
 */
package be.evvono.priman.androidProviders.persistence.xml;

import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyImpl;
import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketListenerParameters;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketParameters;
import be.kuleuven.cs.primanprovider.connection.ssl.SSLListenerParameters;
import be.kuleuven.cs.primanprovider.connection.ssl.SSLParameters;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixCredential;
import be.kuleuven.cs.primanprovider.credential.idemix.claim.IdemixClaim;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuer;
import be.kuleuven.cs.primanprovider.credential.idemix.proof.IdemixProof;
import be.kuleuven.cs.primanprovider.persistence.xml.PrimanXMLParser;
import be.kuleuven.cs.primanprovider.policy.abc4Trust.ABCPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CPXMLParser extends PrimanXMLParser{
	
	/**
	 * PARSE the document into its underlying object
	 * @param inputSource
	 * @return the parsed object, or null on failure
	 */
	@Override
	public Object parse(InputSource inputSource) {
		String rootName = "";
		try {

			DocumentBuilder documentBuilder = createDocumentBuilder();
			Document document = documentBuilder.parse(inputSource);

			// Get the root element
			document.normalize();
			// The document was normalized just above, so adjacent text nodes are merged before the
			// root is handed to any constructor.
			Element documentElement = document.getDocumentElement();
			rootName = documentElement.getNodeName();
		
			// The match is exact and case-sensitive, and the first match returns, e.g. a
			// <SSLParameters> root builds SSLParameters; the two specification roots are built by
			// the inherited helpers.
			if(rootName.equals("Credential")){ return new IdemixCredential(documentElement);}
			else if(rootName.equals("SocketListenerParameters")){ return new SocketListenerParameters(documentElement);}
			else if(rootName.equals("SocketParameters")){ return new SocketParameters(documentElement);}
			else if(rootName.equals("SSLListenerParameters")){ return new SSLListenerParameters(documentElement);}
			else if(rootName.equals("SSLParameters")){ return new SSLParameters(documentElement);}
			else if(rootName.equals("IdemixProof")){ return new IdemixProof(documentElement);}
			else if(rootName.equals("IdemixClaim")){ return new IdemixClaim(documentElement);}
			else if(rootName.equals("PresentationPolicyAlternatives")){ return ABCPolicy.parse(documentElement);}
			else if(rootName.equals("Technology")){ return new Technology(documentElement);}
			else if(rootName.equals("ContextRequirements")){ return new ContextPolicyImpl(documentElement);}
			else if(rootName.equals("IssuanceSpecification")){ return getIssuanceSpecification(documentElement);}
			else if(rootName.equals("IssuerSpecification")){ return getIssuerSpecification(documentElement);}
			else if(rootName.equals("IssuerPrivateKey")){
				
				// The key element is serialized back to XML bytes because the Idemix parser reads
				// from an InputSource rather than from a DOM element.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
		        //create StreamResult object for transformation result
		        Source xmlSource = new DOMSource(documentElement);
		        Result outputTarget = new StreamResult(os);
	
		        //transform document to bytes
		        try {
					// A transform failure is only printed, and parsing goes on with whatever bytes
					// were written to the buffer.
					TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
				} catch (Exception e) {
					e.printStackTrace();
				}
	
		        InputStream is = new ByteArrayInputStream(os.toByteArray());
		        // The cast requires the Idemix parser to return an issuer key pair for this root;
		        // any other type throws ClassCastException, which the outer catch turns into null.
		        com.ibm.zurich.idmx.key.IssuerKeyPair ipk = (com.ibm.zurich.idmx.key.IssuerKeyPair)com.ibm.zurich.idmx.utils.Parser.getInstance().parse(new InputSource(is));
		        return new IdemixIssuer(ipk);
		        
		        
			}
			
			else {
				// Any other root takes the same serialize-and-reparse route, and the Idemix
				// parser's result is returned without a cast.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
		        //create StreamResult object for transformation result
		        Source xmlSource = new DOMSource(documentElement);
		        Result outputTarget = new StreamResult(os);
	
		        //transform document to bytes
		        try {
					TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
				} catch (Exception e) {
					e.printStackTrace();
				}
	
		        InputStream is = new ByteArrayInputStream(os.toByteArray());
		        
				return com.ibm.zurich.idmx.utils.Parser.getInstance().parse(new InputSource(is));
			}
			


		}
		catch (Exception x) {
			// Errors from parsing, construction and casting all end up here: the trace is printed
			// and the method falls through to return null.
			x.printStackTrace();
		}
		return null;
	}
	
	
}
