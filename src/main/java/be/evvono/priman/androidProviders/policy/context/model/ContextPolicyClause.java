/*
 * A clause passes when the number of its conditions that hold reaches minimumSatisfied; the reason
 * for each failed condition is kept.
 */
package be.evvono.priman.androidProviders.policy.context.model;

import java.util.ArrayList;
import java.util.List;

//contains a list of context conditions, as well as the minimum needed to be satisfied.
//it is the entries of this list that together make a policyclause
public class ContextPolicyClause {
	
	private long freshness;
	private List<ContextPolicyCondition> conditions;
	private int minimumSatisfied;
	
	private List<String> failedMessages = new ArrayList<String>();

	public ContextPolicyClause(List<ContextPolicyCondition> conditions,
							   long freshness,
							   int minimumSatisfied){
		this.freshness = freshness;
		this.conditions = conditions;
		this.minimumSatisfied = minimumSatisfied;
	}

	public ContextPolicyClause(List<ContextPolicyCondition> conditions,
			   int minimumSatisfied){
		// Long.MAX_VALUE is the no-limit freshness, which ContextPolicyOperation.validateFreshness
		// skips.
		this(conditions,Long.MAX_VALUE,minimumSatisfied);
	}
	
	public ContextPolicyClause(List<ContextPolicyCondition> conditions,
							   long freshness){
		// With no minimum given, every condition must hold.
		this(conditions,freshness,conditions.size());
	}
	
	public ContextPolicyClause(List<ContextPolicyCondition> conditions){
		this(conditions,Long.MAX_VALUE,conditions.size());
	}
	
	public boolean evaluatePolicyClause(){
		// Messages from the previous evaluation are cleared, so getFailedMessages reflects only
		// the latest call.
		failedMessages.clear();
		int i = 0;
		for(ContextPolicyCondition condition : conditions){
			int errorCode = condition.evaluateCondition(freshness);
			if(errorCode == ContextPolicyCondition.ERRORCODE_CONDITION_SATISFIED){
				i++;
			}
			else{
				failedMessages.add(condition.getReason(errorCode));
			}
		}
		// E.g. three conditions with a minimum of 2: two satisfied gives true, and the one failure
		// message is kept. A minimum of 0 or less always passes.
		return i >= minimumSatisfied;
	}
	
	public List<String> getFailedMessages(){
		return failedMessages;
	}
	
	
	
}
