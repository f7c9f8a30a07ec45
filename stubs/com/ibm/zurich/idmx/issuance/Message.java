/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.issuance.Message): the named values one
 * issuance round sends. */
package com.ibm.zurich.idmx.issuance;

import java.util.LinkedHashMap;
import java.util.Map;

public class Message {
	private final LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>();

	public void put(String name, String value) {
		entries.put(name, value);
	}

	public String get(String name) {
		return entries.get(name);
	}

	public Map<String, String> getEntries() {
		return entries;
	}
}
