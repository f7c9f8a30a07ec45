/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.utils.StructureStore): public structures
 * loaded once per URI (file: and http:). */
package com.ibm.zurich.idmx.utils;

import java.net.URI;
import java.util.HashMap;

public class StructureStore {
	private static final StructureStore INSTANCE = new StructureStore();
	private final HashMap<URI, Object> structures = new HashMap<URI, Object>();

	public static StructureStore getInstance() {
		return INSTANCE;
	}

	public synchronized Object get(URI location) {
		Object o = structures.get(location);
		if (o == null) {
			o = Parser.getInstance().parse(location);
			if (o != null)
				structures.put(location, o);
		}
		return o;
	}

	/** Serves a structure made in this process under its location. */
	public synchronized void add(URI location, Object structure) {
		structures.put(location, structure);
	}
}
