/* Stand-in for the IBM Identity Mixer library (com.ibm.zurich.idmx.dm.structure.CredentialStructure): the
 * attributes of a credential and, optionally, where its update specification lies. */
package com.ibm.zurich.idmx.dm.structure;

import java.net.URI;
import java.util.List;

public class CredentialStructure {
	private final List<AttributeStructure> attributeStructs;
	private final URI updateSpecLocation;

	public CredentialStructure(List<AttributeStructure> attributeStructs, URI updateSpecLocation) {
		this.attributeStructs = attributeStructs;
		this.updateSpecLocation = updateSpecLocation;
	}

	public AttributeStructure getAttributeStructure(String name) {
		for (AttributeStructure as : attributeStructs)
			if (as.getName().equals(name))
				return as;
		return null;
	}

	public List<AttributeStructure> getAttributeStructs() { return attributeStructs; }
	public URI getUpdateSpecLocation() { return updateSpecLocation; }
}
