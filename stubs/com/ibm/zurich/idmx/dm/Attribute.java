/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.dm.Attribute): a named, typed value. */
package com.ibm.zurich.idmx.dm;

import com.ibm.zurich.idmx.dm.structure.AttributeStructure.DataType;

import java.math.BigInteger;

public class Attribute {
	private final String name;
	private final DataType dataType;
	private BigInteger value;

	public Attribute(String name, DataType dataType, BigInteger value) {
		this.name = name;
		this.dataType = dataType;
		this.value = value;
	}

	public String getName() { return name; }
	public DataType getDataType() { return dataType; }
	public BigInteger getValue() { return value; }
	/** Every value here is held as its number, so INT attributes give a BigInteger. */
	public Object getValueObject() { return value; }

	void setValue(BigInteger value) { this.value = value; }
}
