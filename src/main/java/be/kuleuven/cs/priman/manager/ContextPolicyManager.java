/*
 * Registers the single context policy provider and passes enforcement straight on to the policy
 * object, which reports to the given listener.
 */
package be.kuleuven.cs.priman.manager;

import be.evvono.priman.androidProviders.policy.context.ContextPolicyProvider;
import be.kuleuven.cs.priman.policy.ContextPolicy;
import be.kuleuven.cs.priman.policy.PolicyEnforcementPointListener;
import be.kuleuven.cs.priman.spi.SPI;

import java.util.ArrayList;
import java.util.List;

public class ContextPolicyManager extends Manager {

    @Override
    protected List<SPI> getProviders() {
        ArrayList<SPI> spis = new ArrayList<SPI>();
        spis.add(new ContextPolicyProvider());
        return spis;
    }

    /**
     * The provider list is not consulted here; the result depends only on the policy instance
     * passed in.
     */
    public void enforcePolicy(ContextPolicy pol, PolicyEnforcementPointListener listener){
        pol.enforcePolicy(listener);
    }
}
