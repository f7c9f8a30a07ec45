/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.credsystem.utils.XMLSerializer): the same writing
 * as com.ibm.zurich.idmx.utils.XMLSerializer. */
package com.ibm.zurich.credsystem.utils;

import java.net.URI;

public class XMLSerializer {
	private static XMLSerializer instance;

	public static XMLSerializer getInstance() {
		if (instance == null)
			instance = new XMLSerializer();
		return instance;
	}

	public void serialize(Object object, URI location) {
		com.ibm.zurich.idmx.utils.XMLSerializer.getInstance().serialize(object, location);
	}
}
