package be.evvono.priman.androidProviders.persistence.xml;

import be.kuleuven.cs.primanprovider.persistence.xml.XMLPersistenceProvider;

public class CPXMLProvider extends XMLPersistenceProvider {
	/**
	 * Installs the extended parser so persisted documents go through its root-name dispatch.
	 */
	public CPXMLProvider(){
    	parser = new CPXMLParser();
    }
}
