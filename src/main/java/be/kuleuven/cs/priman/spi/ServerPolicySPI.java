package be.kuleuven.cs.priman.spi;

import be.kuleuven.cs.priman.credential.claim.representation.policy.Policy;

/**
 * This interface is an extension of the {@link SPI} interface. Application
 * developers who implement support for a new technology (such as U-Prove)
 * should write a class which implements this interface. The interface has a
 * method for parsing server policies.
 * 
 * Currently, this is only used on the client side, and thus SHOULD NOT NEED
 * implementing by the service provider. It could be useful when a protocol for
 * policy exchange is defined, or when a server needs information on its own
 * policy (and Server SPI is not implemented.
 * 
 */
public interface ServerPolicySPI extends SPI {

	/**
	 * Parses a server policy in its textual representation of a certain
	 * technology to a {@link Policy}.
	 * 
	 * @param policy
	 *            The policy in its textual representation.
	 * @return A {@link Policy} of the requested technology.
	 */
	Policy parsePolicy(String policy);

}
