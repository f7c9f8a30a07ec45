/*
 * Adapts an Idemix library attribute to the framework's Attribute type: the label and data-type
 * name come from the wrapped attribute, values are read from it on demand, and isPublic reports
 * false for every instance.
 */
package be.kuleuven.cs.primanprovider.credential.idemix;

import be.kuleuven.cs.priman.credential.Attribute;
import be.kuleuven.cs.priman.credential.Credential;

import java.math.BigInteger;

/**
 * Attribute class representing an attribute of an Idemix Credential.
 * 
 */
public class IdemixAttribute extends Attribute {
	private static final long serialVersionUID = 1L;

	private com.ibm.zurich.idmx.dm.Attribute attribute;

	public IdemixAttribute(
			com.ibm.zurich.idmx.dm.Attribute attribute, Credential cred) {
		super(attribute.getName(), attribute.getDataType().name(), cred);
		this.attribute = attribute;
	}
	
	public Object getValue() {
		return attribute.getValueObject();
	}

	public BigInteger getBigIntValue() {
		return attribute.getValue();
	}

	public boolean isPublic() {
		return false;
	}

	public int compareTo(Attribute att) {
		if (equals(att))
			return 0;
		// Compares numerically: the other attribute's value is turned to text and parsed as a
		// BigInteger, so a non-numeric value throws NumberFormatException.
		return attribute.getValue().compareTo(new BigInteger(att.getValue().toString()));
	}
}
