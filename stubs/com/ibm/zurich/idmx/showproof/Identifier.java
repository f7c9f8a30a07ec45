/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.showproof.Identifier): a named slot of a
 * proof specification that attributes are bound to. */
package com.ibm.zurich.idmx.showproof;

import com.ibm.zurich.idmx.dm.structure.AttributeStructure.DataType;

public class Identifier {
	public enum ProofMode { UNREVEALED, REVEALED, COMMITMENT, VERENC, NYM, MESSAGE }

	private final String name;
	private final DataType dataType;
	private final ProofMode proofMode;

	public Identifier(String name, DataType dataType, ProofMode proofMode) {
		this.name = name;
		this.dataType = dataType;
		this.proofMode = proofMode;
	}

	public String getName() { return name; }
	public DataType getDataType() { return dataType; }
	public boolean isRevealed() { return proofMode == ProofMode.REVEALED; }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Identifier))
			return false;
		Identifier i = (Identifier) o;
		return name.equals(i.name) && dataType == i.dataType && isRevealed() == i.isRevealed();
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
