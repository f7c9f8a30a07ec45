/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.issuance.update.UpdateSpecification): the
 * attributes an issuer may change after issuance. */
package com.ibm.zurich.idmx.issuance.update;

import com.ibm.zurich.idmx.dm.Values;

import java.util.List;

public class UpdateSpecification {
	private final List<String> attributeNames;

	public UpdateSpecification(List<String> attributeNames) {
		this.attributeNames = attributeNames;
	}

	public boolean verifyValues(Values values) {
		return attributeNames.containsAll(values.getValues().keySet());
	}

	public List<String> getAttributeNames() { return attributeNames; }
}
