/*
 * Stores objects as XML files and loads them back through PrimanXMLParser, keeping each loaded
 * object in a map keyed by its URI. store sends Idemix issuers to the Idemix serializer as two
 * files and everything else through PrimanXMLSerializer. load looks in the map first and parses
 * the URI only on a miss.
 */
package be.kuleuven.cs.primanprovider.persistence.xml;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.spi.PersistenceSPI;
import be.kuleuven.cs.primanprovider.credential.idemix.issuance.IdemixIssuer;

import com.ibm.zurich.idmx.utils.XMLSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class can write objects to XML files and restore them. Loaded objects are cached per URI.
 */
public class XMLPersistenceProvider implements PersistenceSPI {

	public static final Technology TECHNOLOGY = new Technology("xmlpersistence", 0,0,1);
	protected PrimanXMLParser parser;
	/**
	 * Filled only by load; store never updates it, so a URI that was loaded before a later store
	 * still returns the earlier object.
	 */
	private HashMap<URI,Object> objectMap=new HashMap<URI,Object>();
	
	public XMLPersistenceProvider(){
		parser = new PrimanXMLParser();
	}
	
	@Override
	public Technology getTechnology() {
		return TECHNOLOGY;
	}

	@Override
	public boolean store(Object o, URI uri, Object... secret) {
		PrimanXMLSerializer serializer = new PrimanXMLSerializer();
		//The only exception are issuer info, here store private key of the issuer
		//For the public key: modify the uri in a second value
		if(o instanceof IdemixIssuer){
			IdemixIssuer ii=(IdemixIssuer)o;
			XMLSerializer.getInstance().serialize(ii.getPrivateKey(), uri);
			// The public key goes beside the private key, for example issuer.xml gives
			// issuer-pub.xml; every .xml in the whole URI string is replaced.
			XMLSerializer.getInstance().serialize(ii.getPublicKey(), URI.create(uri.toString().replace(".xml","-pub.xml")));
			return true;
		}
		else{
			Document doc = serializer.createDOM(o);
			if (doc == null) return false;
			try {
				Source source = new DOMSource(doc);
				File file = new File(uri);
				Result result = new StreamResult(file);
				serializer.output(source, result);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	@Override
	public Object load(URI uri, Object... secret) {
		Object obj=null;
		
		
		obj = objectMap.get(uri);
		// A null parse result is also stored, but a later call finds null again and reads the URI
		// anew.
		if (obj == null) {
			try {
				InputStream inputStream = uri.toURL().openStream();
				InputSource inputSource = new InputSource(inputStream);
				obj = parser.parse(inputSource);
				inputStream.close();
				objectMap.put(uri, obj);
			} catch (IOException e1) {
				return obj;
			}
		}
		return obj;
	}

	@Override
	public void initialize(Element item) {
	}
	
}
