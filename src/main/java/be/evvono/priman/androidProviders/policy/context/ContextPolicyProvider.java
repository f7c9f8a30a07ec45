/*
 * Context policy service that builds ContextPolicyImpl objects from XML elements and enforces a
 * policy by letting the policy evaluate itself. initialize reads no configuration.
 */
package be.evvono.priman.androidProviders.policy.context;

import be.evvono.priman.androidProviders.policy.context.model.ContextPolicyImpl;
import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.policy.ContextPolicy;
import be.kuleuven.cs.priman.policy.PolicyEnforcementPointListener;
import be.kuleuven.cs.priman.spi.ContextPolicySPI;

import org.w3c.dom.Element;

public class ContextPolicyProvider implements ContextPolicySPI{
	public final static Technology TECHNOLOGY = new Technology("contextpolicyprovider",0,0,1);

	@Override
	public void enforcePolicy(ContextPolicy policy,
			PolicyEnforcementPointListener pepListener) {
		// The policy itself calls onAccept or onDeny on pepListener; this method only forwards the
		// call.
		policy.enforcePolicy(pepListener);
	}

	@Override
	public Technology getTechnology() {
		return TECHNOLOGY;
	}

	@Override
	public void initialize(Element item) {
	}

	@Override
	public ContextPolicy parsePolicy(Element element) {
		return new ContextPolicyImpl(element);
	}

}
