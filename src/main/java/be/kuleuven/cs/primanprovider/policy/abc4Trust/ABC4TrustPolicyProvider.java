/*
 * Plugs ABC4Trust presentation policies into the server policy interface: parsePolicy hands the
 * text to ABCPolicy.parse, getTechnology returns one shared Technology constant, and initialize
 * ignores its configuration.
 */
package be.kuleuven.cs.primanprovider.policy.abc4Trust;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.claim.representation.policy.Policy;
import be.kuleuven.cs.priman.spi.ServerPolicySPI;

import org.w3c.dom.Element;

public class ABC4TrustPolicyProvider implements ServerPolicySPI{

	public static final Technology TECHNOLOGY = new Technology("ABC4TrustPolicy", 0, 0, 1);


	@Override
	public void initialize(Element config) {

	}

	@Override
	public Policy parsePolicy(String policyString) {
		return ABCPolicy.parse(policyString);
	}

	@Override
	public Technology getTechnology() {
		return TECHNOLOGY;
	}
}
