package be.kuleuven.cs.priman.policy;

import java.util.List;

/**
 * This interface provides a means to communicate the results of context policy
 * enforcement.
 * 
 */

public interface PolicyEnforcementPointListener {
	/**
	 * Callback when the policy has been enforced. Therefore, this
	 * implementation accepts the policy.
	 */
	public void onAccept(String msg);

	/**
	 * Default callback when the policy has NOT been enforced. This
	 * implementation therefore denies the policy. The user should be notified
	 * of this and the process should be terminated.
	 */
	public void onDeny(List<String> reasons);
}
