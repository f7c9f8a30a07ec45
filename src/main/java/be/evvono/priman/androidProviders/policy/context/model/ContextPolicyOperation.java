/*
 * Base for context checks: subclasses test a provider's data against string arguments and return a
 * result code, and getReason maps that code to the satisfied message or to the subclass's failure
 * text.
 */
package be.evvono.priman.androidProviders.policy.context.model;

import be.kuleuven.cs.priman.spi.ContextSPI;

public abstract class ContextPolicyOperation{
	
	public abstract int evaluate(ContextSPI contextSource, long freshness, String... value);

	public String getReason(int errorCode){
		switch(errorCode){
		case ContextPolicyCondition.ERRORCODE_CONDITION_SATISFIED:
			return getSatisfiedMessage();
		default:
			return getFailedMessage(errorCode);
		}
	}
	protected abstract String getSatisfiedMessage();
	
	protected abstract String getFailedMessage(int errorCode);
	
	protected boolean validateFreshness(long timestamp, long freshness){
		if(freshness==Long.MAX_VALUE){
			return true;
		}
		// A reading passes while it is younger than freshness, e.g. timestamp 1000 with freshness
		// 500 passes until the clock reaches 1500.
		return (timestamp + freshness) > System.currentTimeMillis();
	}
		
}
