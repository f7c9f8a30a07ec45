/*
 * Reads a context policy into alternative clauses of conditions, where each condition finds its
 * context provider by name and its operation by opcode, and enforces the policy by trying the
 * clauses in order. fromXML turns the element into the clause list. Freshness flows downward: a
 * policy-level value is the default for clauses, and a requirement's own value overrides its
 * clause at evaluation time.
 */
package be.evvono.priman.androidProviders.policy.context.model;

import be.evvono.priman.androidProviders.context.ContextProviders;
import be.evvono.priman.androidProviders.policy.context.ContextPolicyProvider;
import be.evvono.priman.androidProviders.policy.context.model.operations.EqualsOperation;
import be.evvono.priman.androidProviders.policy.context.model.operations.LocationInCity;
import be.evvono.priman.androidProviders.policy.context.model.operations.NFCTagRead;
import be.evvono.priman.androidProviders.policy.context.model.operations.TimeOperation;
import be.evvono.priman.androidProviders.policy.context.model.operations.WithinMetersAccuracy;
import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.policy.ContextPolicy;
import be.kuleuven.cs.priman.policy.PolicyEnforcementPointListener;
import be.kuleuven.cs.priman.spi.ContextSPI;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Context policy read from XML: alternative clauses, each holding context requirements with an
 * optional freshness and minimum satisfied count.
 */
public class ContextPolicyImpl extends ContextPolicy{

	/**
	 * The alternatives, tried in list order by enforcePolicy and set either by fromXML or by the
	 * list constructor.
	 */
	private List<ContextPolicyClause> clauses;
	
	public ContextPolicyImpl(Element el) {
		super(el);
	}
	

	public ContextPolicyImpl(List<ContextPolicyClause> clauses, PolicyEnforcementPointListener listener){
		this.clauses = clauses;
	}
	
	@Override
	public Technology getTechnology() {
		return ContextPolicyProvider.TECHNOLOGY;
	}

	@Override
	public void enforcePolicy(
			PolicyEnforcementPointListener policyEnforcementPointListener) {
		// Clauses are alternatives: the first clause that holds accepts; a deny passes on the
		// failure messages of every clause.
		List<String> failedMessages = new ArrayList<String>();
		for(ContextPolicyClause clause : clauses){
			if(clause.evaluatePolicyClause()){
				// Later clauses are not evaluated at all, so their context providers are never
				// queried.
				policyEnforcementPointListener.onAccept("");
				return;
			}
			failedMessages.addAll(clause.getFailedMessages());
		}
		policyEnforcementPointListener.onDeny(failedMessages);
	}

	@Override
	protected void fromXML(Element el) {
		// The policy-level freshness, Long.MAX_VALUE when absent, is the default passed to each
		// clause.
		Long freshness = getFreshness(el);
		// getElementsByTagName searches all descendants, not just direct children, so Clause
		// elements at any depth are collected in document order.
		NodeList nl = el.getElementsByTagName("Clause");
		ArrayList<ContextPolicyClause> clauses = new ArrayList<ContextPolicyClause>();
		if(nl.getLength()==0){
			// With no Clause elements, the root itself acts as the single clause, e.g. a
			// <ContextRequirements> element holding ContextRequirement elements directly.
			clauses.add(getClause(el,freshness));
		}
		else{
			for(int i = 0 ; i < nl.getLength(); i++){
				clauses.add(getClause((Element) nl.item(i), freshness));
			}
		}
		this.clauses = clauses;
	}

	/**
	 * A clause's own freshness replaces the policy default only when it is set and parsed.
	 */
	private ContextPolicyClause getClause(Element el, long defaultFreshness){
		long freshness = getFreshness(el);
		if(freshness == Long.MAX_VALUE){
			freshness = defaultFreshness;
		}
		// This is again a descendant search, so when the root serves as the clause, every
		// ContextRequirement in the document is included.
		NodeList nl = el.getElementsByTagName("ContextRequirement");
		ArrayList<ContextPolicyCondition> requirements = new ArrayList<ContextPolicyCondition>();
		if(nl.getLength()==0){
			// The exception propagates out of fromXML, so a clause with no requirements stops the
			// policy from being read.
			throw new IllegalArgumentException("BAD POLICY -- NO CONTEXTREQUIREMENT SPECIFIED");
		}
		else{
			for(int i = 0 ; i < nl.getLength(); i++){
				requirements.add(getCondition((Element) nl.item(i)));
			}
		}
		// getMinimum defaults to the same requirement count, so every condition must hold unless
		// minimumSatisfied is given.
		return new ContextPolicyClause(requirements, freshness, getMinimum(el));
	}
	
	private ContextPolicyCondition getCondition(Element el){
		// Only the first Context and the first Operation descendant are used; a missing one gives
		// null from item(0), and the calls below then throw NullPointerException.
		Element source = (Element) el.getElementsByTagName("Context").item(0);
		Element operation = (Element) el.getElementsByTagName("Operation").item(0);
		NodeList nl = el.getElementsByTagName("Value");
		String[] values = new String[nl.getLength()];
		for(int i = 0 ; i < nl.getLength(); i++){
			// A Value's text is its first child; an empty <Value/> becomes an empty string, which
			// ContextPolicyCondition.toString then treats as no value.
			Node child = nl.item(i).getFirstChild();
			String s = "";
			if(child!=null){
				s = child.getNodeValue();
			}
			values[i] = s;
		}
		ContextPolicyOperation op = getOperation(operation);
		// The provider is looked up through ContextProviders by the text of the Context element's
		// source attribute.
		ContextSPI sourceSPI = ContextProviders.getInstance().getProvider(source.getAttribute("source"));
		// The requirement's own freshness attribute is stored on the condition, where it overrides
		// the clause's limit at evaluation.
		return new ContextPolicyCondition(sourceSPI, op, getFreshness(el), values);
		
	}
	
	

	private ContextPolicyOperation getOperation(Element el){
		// Opcodes are matched exactly, and an unknown one yields a null operation.
		String opCode = el.getAttribute("value");
		if( opCode.equals("is_in_city")){
			return new LocationInCity();
		}
		if( opCode.equals("is_after")){
			return new TimeOperation(TimeOperation.TimeOperations.is_after);			
		}
		if( opCode.equals("is_weekday")){
			return new TimeOperation(TimeOperation.TimeOperations.is_weekday);			
		}
		if( opCode.equals("is_before")){
			return new TimeOperation(TimeOperation.TimeOperations.is_before);			
		}
		if( opCode.equals("is_weekend")){
			return new TimeOperation(TimeOperation.TimeOperations.is_weekend);			
		}
		if( opCode.equals("equals")){
			return new EqualsOperation();			
		}
		if( opCode.equals("has_read")){
			return new NFCTagRead();
		}
		if( opCode.equals("within_meters_accuracy")){
			// arguments holds two space-separated numbers, an int then a double, e.g. "50 0.9"
			// gives WithinMetersAccuracy(50, 0.9); fewer parts or non-numeric text throw.
			String arguments = el.getAttribute("arguments");
			String[] split = arguments.split(" ");
			return new WithinMetersAccuracy(Integer.parseInt(split[0]),Double.parseDouble(split[1]));
		}
		return null;
	}
	
	/**
	 * Only values ending in "min" are read, e.g. "5min" gives 5 * 60 * 1000 = 300000 ms. Any other
	 * form, such as "30s", counts as unset, and "5 min" makes parseLong throw on the leftover
	 * space.
	 */
	private long getFreshness(Element el){
		if(!el.hasAttribute("freshness")){
			return Long.MAX_VALUE;
		}
		String att = el.getAttribute("freshness");
		if(att.endsWith("min")){
			// minutes to milliseconds
			return Long.parseLong(att.replace("min", "")) * 60 * 1000;
		}
		return Long.MAX_VALUE;
	}
	
	private int getMinimum(Element el){
		if(!el.hasAttribute("minimumSatisfied")){
			// The default counts the ContextRequirement descendants, which matches the size of the
			// clause's condition list.
			return el.getElementsByTagName("ContextRequirement").getLength();
		}
		String att = el.getAttribute("minimumSatisfied");
		return Integer.parseInt(att);
		
	}
}
