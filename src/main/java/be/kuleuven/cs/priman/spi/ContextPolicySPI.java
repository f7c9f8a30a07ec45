package be.kuleuven.cs.priman.spi;

import be.kuleuven.cs.priman.policy.ContextPolicy;
import be.kuleuven.cs.priman.policy.PolicyEnforcementPointListener;

import org.w3c.dom.Element;

/**
 * This interface is an extension of the {@link SPI} interface. Implementers
 * of the enforcement of context policies should satisfy this interface.
 * 
 */
public interface ContextPolicySPI extends SPI {
	/**
	 * Enforces the requirements of the context policy.
	 * 
	 * @param policy
	 *            The {@link ContextPolicy} that should be enforced.
	 * @param listener The {@link PolicyEnforcementPointListener} that needs to handle the callback. 
	 */
	public void enforcePolicy(ContextPolicy policy,
			PolicyEnforcementPointListener listener);

	/**
	 * Parse the policy from a XML DOM node.
	 * @param rootElement The root element of the context policy.
	 * @return an instance of the {@link ContextPolicy}.
	 */
	ContextPolicy parsePolicy(Element rootElement);
}
