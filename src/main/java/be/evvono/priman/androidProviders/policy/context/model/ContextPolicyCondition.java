/*
 * A single requirement that pairs a context provider with an operation and its string arguments.
 * Evaluation delegates to the operation, passing an age limit taken from the condition's own
 * freshness when one is set, otherwise from the clause.
 */
package be.evvono.priman.androidProviders.policy.context.model;

import be.kuleuven.cs.priman.spi.ContextSPI;

import java.util.Arrays;

public class ContextPolicyCondition{
	/**
	 * ContextPolicyClause counts only ERRORCODE_CONDITION_SATISFIED as a pass; every other code
	 * returned by an operation is a failure whose text comes from getReason.
	 */
	public static final int ERRORCODE_CONDITION_SATISFIED = 10000;
	public static final int ERRORCODE_OLD_CONTEXT = 10001;

	private ContextSPI contextSource;
	private ContextPolicyOperation operation;
	private String[] value;
	private long freshness;
	
	public ContextPolicyCondition(ContextSPI contextSource, ContextPolicyOperation operation, long freshness, String... value){
		this.contextSource = contextSource;
		this.operation = operation;
		this.value = value;
		this.freshness = freshness;
		
	}

	public ContextPolicyCondition(ContextSPI contextSource, ContextPolicyOperation operation, String... value){
		this(contextSource,operation,Long.MAX_VALUE,value);
	}
	
	public int evaluateCondition(long freshness){
		// The condition's own freshness overrides the clause's unless it holds the Long.MAX_VALUE
		// unset marker, e.g. its own 300000 ms (5 minutes) wins over a clause limit of 10 minutes.
		if(Long.MAX_VALUE!=this.freshness){
    		freshness = this.freshness;
    	}
		return operation.evaluate(contextSource,freshness,value);
	}
	
	public String getReason(int errorCode){
		return operation.getReason(errorCode);
	}
	
	@Override
	public String toString(){
		String source = contextSource.getTechnology().getName();
		String operation = this.operation.toString();
		boolean hasvalues = false;
		// Values are printed only if at least one is non-empty, so a condition with only blank
		// values prints no values.
		for(String val : value){
			if(!val.isEmpty()){
				hasvalues = true;
			}
		}
		String val = "";
		if(hasvalues){
			val = Arrays.toString(value);
		}
		else{
			val = "";
		}
		String time = "";
		if(freshness!=Long.MAX_VALUE){
			// Integer division truncates, so 90000 ms prints as 1 minute.
			long t = freshness / 1000 / 60; //in minutes
			time = "not older than "+t+" minutes";
		}
		
		// The parts are joined with single spaces even when they are empty, so a condition with no
		// values and no freshness ends in trailing spaces.
		return source + " " + operation + " " + val + " " + time;
	}
	public ContextSPI getContextSource() {
		return contextSource;
	}

	public ContextPolicyOperation getOperation() {
		return operation;
	}
	
	public String[] getValue() {
		return value;
	}

	public long getFreshness(){
		return freshness;
	}
}
