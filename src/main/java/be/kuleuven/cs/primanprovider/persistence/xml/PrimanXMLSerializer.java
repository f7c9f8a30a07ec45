package be.kuleuven.cs.primanprovider.persistence.xml;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.Attribute;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketListenerParameters;
import be.kuleuven.cs.primanprovider.connection.sockets.SocketParameters;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixCredential;
import be.kuleuven.cs.primanprovider.credential.idemix.claim.IdemixClaim;
import be.kuleuven.cs.primanprovider.credential.idemix.proof.IdemixProof;

import com.ibm.zurich.idmx.dm.MasterSecret;
import com.ibm.zurich.idmx.utils.XMLSerializer;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PrimanXMLSerializer {
	
	/**
	 * Builds the XML as a string and reparses it into a DOM. Returns null for unsupported types or
	 * when the string does not parse.
	 */
	public Document createDOM(Object o){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
			return null;
		}

		String s = "";
		if(o instanceof IdemixCredential){
			s = XMLSerializer.getInstance().serialize(((IdemixCredential) o).getIdemixCredential());
			
		
			//insert decoded attributes as a string
			//first split the resulting xml file
			String[] split = s.split("</Attributes>");
			//init string builder with end tag
			StringBuilder sb = new StringBuilder("</Attributes>");
			
			//add decoded attributes node
			sb.append("<DecodedAttributes>");
			//store all decoded attributes
			IdemixCredential io = (IdemixCredential) o;
			Attribute att;
			for(String label: io.getAttributeLabels()){
				att = io.getAttribute(label);
				// Only attributes of type "string", compared case-insensitively, get a
				// DecodedAttribute entry.
				if (att.getType().equalsIgnoreCase("string")) {
					//TODO: handle/convert integer and real
					//only string values are decoded as such in a credential attribute
					sb.append("<DecodedAttribute name=\"" + escapeXml(label) + "\"><Value>" + 
							escapeXml(io.getAttribute(label).getValue().toString())
									+ "</Value></DecodedAttribute>");
				}
			}
			// With no closing Attributes tag there is nowhere to insert, so s is left as
			// serialised.
			if(split.length >1){
				sb.append("</DecodedAttributes>");
				s = split[0]+sb.toString() + split[1];
			}
			
			
		} else if (o instanceof MasterSecret){
			s = XMLSerializer.getInstance().serialize(o);
		} else if (o instanceof SocketParameters){//TODO: use DOM directly?
			SocketParameters sp = (SocketParameters)o;
			s = "<SocketParameters Port=\"" + sp.getPort() + "\" Host=\"" +
					sp.getHostAddress() +"\"></SocketParameters>";
		} else if (o instanceof SocketListenerParameters){//TODO: use DOM directly?
			SocketListenerParameters slp = (SocketListenerParameters)o;
			s = "<SocketListenerParameters Port=\"" + slp.getPort() + "\"></SocketListenerParameters>";
		} else if (o instanceof IdemixProof){
			// wrapped in the root element that PrimanXMLParser reads an IdemixProof from
			s = "<IdemixProof>" + ((IdemixProof)o).toXML() + "</IdemixProof>";
		} else if(o instanceof IdemixClaim){
			s = "<IdemixClaim>" + ((IdemixClaim)o).toXML() + "</IdemixClaim>";
		} else if(o instanceof Technology){
			Technology tech = (Technology) o;
			s = "<Technology name=\"" + tech.getName() + "\" version=\"" + tech.getVersion().toString() +
					"\"></Technology>";
		} else {
			//no string equivalent of the object can be created
			return null;
		}
		
		try {
			return db.parse(new InputSource	(new StringReader(s)));
		}
		catch (SAXException e) {}
		catch (IOException e) {}

		return null;
	}
	
	// escapes text for use in XML content and attribute values
	private static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/**
	 * Transformer errors, such as a file that cannot be written, are thrown wrapped in a
	 * RuntimeException, so the caller can tell that the result was not written.
	 */
	public void output(Source source, Result result) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Sets two spaces per nesting level. INDENT alone leaves the amount to the
			// transformer.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
	}
}
