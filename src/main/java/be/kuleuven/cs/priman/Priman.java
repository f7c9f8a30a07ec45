/*
 * Holds the framework's process-wide singleton: getInstance creates it on first call, and
 * construction builds one each of the persistence, connection, credential, server-policy and
 * context-policy managers. The Android context must be supplied through setContext before
 * providers ask for it, since they reach files and storage through getContext. loadConfiguration
 * parses an XML configuration and hands each manager the elements bearing that manager's name.
 */
package be.kuleuven.cs.priman;

import android.content.Context;

import be.kuleuven.cs.priman.manager.ConnectionManager;
import be.kuleuven.cs.priman.manager.ContextPolicyManager;
import be.kuleuven.cs.priman.manager.CredentialManager;
import be.kuleuven.cs.priman.manager.Manager;
import be.kuleuven.cs.priman.manager.PersistenceManager;
import be.kuleuven.cs.priman.manager.ServerPolicyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Priman {

	private PersistenceManager pMgr;
	private ConnectionManager connMgr;
	private CredentialManager credMgr;
	private ServerPolicyManager spMgr;
	private ContextPolicyManager policyManager;
	


	public ContextPolicyManager getContextPolicyManager() {
		return policyManager;
	}

	/**
	 * Created lazily by getInstance and not reassigned afterwards.
	 */
	private static Priman instance = null;
	private Context ctx;
	
	private Priman(){
		//default initialization at instances start
		initialize();
	}
	
	public Context getContext() {
		return ctx;
	}
	public void setContext(Context ctx) {
		this.ctx = ctx;
	}
	
	public static Priman getInstance() {
		if (instance == null) {
			instance = new Priman();
		}
		return instance;
	}
	
	public ConnectionManager getConnectionManager() {
		return connMgr;
	}
	
	public CredentialManager getCredentialManager() {
		return credMgr;
	}
	
	public PersistenceManager getPersistenceManager() {
		return pMgr;
	}
	
	public ServerPolicyManager getServerPolicyManager() {
		return spMgr;
	}
	
	private void initialize() {
		pMgr = new PersistenceManager();
		connMgr = new ConnectionManager();
		credMgr = new CredentialManager();
		spMgr = new ServerPolicyManager();
		policyManager = new ContextPolicyManager();
	}
	
	/**
	 * Reads the configuration from whatever URL the URI converts to. Parse failures are printed
	 * and the method returns without configuring anything, as it also does when the root element
	 * is not PrimanConfiguration.
	 */
	public void loadConfiguration(URI uri) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringComments(true);
		dbf.setIgnoringElementContentWhitespace(true);
		dbf.setNamespaceAware(true);
		// do not resolve external entities where the parser supports it
		try {
			// A parser lacking these features throws ParserConfigurationException, which is
			// ignored so loading goes on with the default entity handling.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
		}
		InputStream inputStream = null;
		try {
			inputStream = uri.toURL().openStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		InputSource inputSource = new InputSource(inputStream);
		// The system ID lets the parser resolve relative references against the configuration's
		// own location.
		inputSource.setSystemId(uri.toString());
			    
		Document doc = null;
		try {
			doc = db.parse(inputSource);
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(doc == null || !doc.getDocumentElement().getNodeName().equals("PrimanConfiguration")) return;
		
		// getElementsByTagName searches the whole document, so nested elements with these names
		// count too; the ContextPolicyManager gets no configuration here.
		NodeList nl = doc.getElementsByTagName("PersistenceManager");
		initializeManager(pMgr, nl);

		nl = doc.getElementsByTagName("CredentialManager");
		initializeManager(credMgr, nl);
		
		nl = doc.getElementsByTagName("ConnectionManager");
		initializeManager(connMgr, nl);

		nl = doc.getElementsByTagName("ServerPolicyManager");
		initializeManager(spMgr, nl);
		
	}

	/**
	 * Passes each element in document order, so a manager named several times is initialized once
	 * per element.
	 */
	private void initializeManager(Manager man, NodeList nl) {
		for (int i=0; i < nl.getLength(); i++) {
			man.initialize((Element)nl.item(i));
		}
	}
}
