/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.credsystem.utils.Parser): the same reading as
 * com.ibm.zurich.idmx.utils.Parser. */
package com.ibm.zurich.credsystem.utils;

public class Parser {
	private static Parser instance;

	public static Parser getInstance() {
		if (instance == null)
			instance = new Parser();
		return instance;
	}

	public Object parse(String xml) {
		return com.ibm.zurich.idmx.utils.Parser.getInstance().parse(xml);
	}
}
