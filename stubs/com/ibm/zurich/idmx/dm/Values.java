/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.dm.Values): attribute values by name; a
 * String is held as its Utils.encode number. */
package com.ibm.zurich.idmx.dm;

import com.ibm.zurich.idmx.utils.SystemParameters;
import com.ibm.zurich.idmx.utils.Utils;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

public class Values {
	private final SystemParameters sp;
	private final Map<String, BigInteger> values = new LinkedHashMap<String, BigInteger>();

	public Values(SystemParameters sp) {
		this.sp = sp;
	}

	public void add(String name, Object value) {
		BigInteger v;
		if (value instanceof BigInteger)
			v = (BigInteger) value;
		else if (value instanceof Number)
			v = BigInteger.valueOf(((Number) value).longValue());
		else
			v = Utils.encode(sp.getL_H(), value.toString());
		values.put(name, v);
	}

	public Map<String, BigInteger> getValues() {
		return values;
	}
}
