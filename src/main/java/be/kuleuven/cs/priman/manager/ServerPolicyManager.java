/*
 * Turns a server policy string into a Policy by trying the server-policy provider of each
 * supported technology in turn, and returns the first non-null result. The inherited lookup takes
 * its providers from getProviders, which here yields only the ABC4Trust provider.
 */
package be.kuleuven.cs.priman.manager;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.claim.representation.policy.Policy;
import be.kuleuven.cs.priman.exception.ProviderNotFoundException;
import be.kuleuven.cs.priman.spi.SPI;
import be.kuleuven.cs.priman.spi.ServerPolicySPI;
import be.kuleuven.cs.primanprovider.policy.abc4Trust.ABC4TrustPolicyProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A manager for server policies. This policies support a client in his decision
 * making.
 * 
 */
public class ServerPolicyManager extends Manager {

	/**
	 * Parse the textual representation of a policy as retrieved from the
	 * server.
	 * 
	 * @param policyString
	 *            The server policy in its textual representation.
	 * @return an instance of the {@link Policy} if the requested technology was
	 *         known, null otherwise.
	 */
	public Policy parsePolicy(String policyString) {
		// The order of the supported technologies decides which provider wins when more than one
		// could parse the same string.
		for (Technology t : getSupportedTechnologies()) {
			ServerPolicySPI spSPI = null;
			try {
				spSPI = getProvider(t);
				Policy pol = spSPI.parsePolicy(policyString);
				// A null result means this provider did not recognise the string, so the loop goes
				// on to the next technology instead of returning.
				if (pol != null)
					return pol;
			} catch (ProviderNotFoundException e) {
				//we can just try the next technology.
				e.printStackTrace();
			}
		}
		// Reached when no technology is supported, none has a provider, or every provider returned
		// null.
		return null;
	}


	@Override
	protected List<SPI> getProviders() {
		ArrayList<SPI> providers = new ArrayList<SPI>();
		providers.add(new ABC4TrustPolicyProvider());
		return providers;

	}
}
