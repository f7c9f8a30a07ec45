/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.dm.structure.AttributeStructure). */
package com.ibm.zurich.idmx.dm.structure;

/**
 * Unlike Identity Mixer's class, this stub keeps no issuance mode for an attribute.
 */
public class AttributeStructure {
	public enum DataType { INT, STRING, ENUM, EPOCH }

	private final String name;
	private final DataType dataType;

	public AttributeStructure(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public String getName() { return name; }
	public DataType getDataType() { return dataType; }
}
