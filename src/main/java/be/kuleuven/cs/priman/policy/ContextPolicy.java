/*
 * Base for context policies that a subclass either fills from an XML element or builds in code.
 * The element constructor keeps the element and at once hands it to the subclass's fromXML.
 */
package be.kuleuven.cs.priman.policy;

import be.kuleuven.cs.priman.Technology;

import org.w3c.dom.Element;

/**
 * This class represents a context policy. These policies require the client to
 * take certain context into account before contacting this server.
 * 
 */
public abstract class ContextPolicy {
	private Element element;

	public ContextPolicy(Element element) {
		this.element = element;
		// fromXML runs inside this superclass constructor, before the subclass's field
		// initialisers run, so any field that has an initialiser is reset by it after fromXML
		// assigns it.
		fromXML(element);
	}

	/**
	 * Returns the xml element this policy was loaded from, or null when it was built in code.
	 */
	public Element getElement() {
		return element;
	}
	
	/**
	 * Leaves element null and skips fromXML, for subclasses that set up their own state.
	 */
	protected ContextPolicy() {
		
	}
	/**
	 * Returns the {@link Technology} that is used in this policy.
	 * 
	 * @return The {@link Technology} that is used in this policy.
	 */
	public abstract Technology getTechnology();


	/**
	 * Enforces the requirements of this policy. This functionality should be
	 * present in the respective {@link Technology} SPI provider.
	 * 
	 * @param listener
	 *            The listener for the result of the enforcement.
	 */
	public abstract void enforcePolicy(PolicyEnforcementPointListener listener);

	
	/**
	 * Loads the policy from an xml element.
	 * 
	 * @param element
	 *            An xml element from which context policy can be loaded
	 */
	protected abstract void fromXML(Element element);

}
