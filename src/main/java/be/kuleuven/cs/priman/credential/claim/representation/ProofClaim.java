package be.kuleuven.cs.priman.credential.claim.representation;

import be.kuleuven.cs.priman.credential.Credential;

/**
 * This class represents a proofclaim that is a specialized form of attributeclaim.
 * It is interesting to extend an attributeclaim when rules of the policy have to be enforced.
 * We cannot define them as innerconstraints since that would be too obscure and make it harder to handle.
 * This proofclaim allows policymakers to enforce constraints on attributes that are defined in the policy.
 *
 */
public class ProofClaim extends AttributeClaim{

	
	//operators that are currently supported.
	public enum Operator {
		/**
		 * getValue gives the comparison symbol, e.g. LEQ yields "<=".
		 */
		LT("<"), GT(">"), EQ("="), LEQ("<="), GEQ(">=");
		
		private final String value;
		private Operator(String value){
			this.value = value;
		}
		
		public String getValue(){
			return this.value;
		}
	}
	
	/**
	 * Only one right operand is used: constant when isConstant is true, otherwise righttAttribute
	 * together with rightCredential.
	 */
	private String righttAttribute;
	private String constant;
	private Operator operator;
	private Credential rightCredential;
	private boolean isConstant = false;
	
	/**
	 * Constructs a new ProofClaim. This constructor can be used to define a ProofClaim with a right operand that is a constant.
	 * @param leftAttLabel	
	 * @param leftCredential
	 * @param op
	 * @param constant
	 */
	public ProofClaim(String leftAttLabel, Credential leftCredential, Operator op, String constant, ProofMode proofMode){
		// The left side goes through AttributeClaim, so leftAttLabel must exist in leftCredential.
		// The constant is kept as text and not parsed; righttAttribute and rightCredential stay
		// null.
		super(leftAttLabel, leftCredential, proofMode);
		this.constant = constant;
		this.operator = op;
		this.isConstant = true;
	}
	
	/**
	 * Constructs a new ProofClaim. This constructor can be used to define a ProofClaim with a right operand that is a attribute of a credential.
	 * @param leftAttLabel
	 * @param leftCredential
	 * @param rightAttribute
	 * @param rightCredential
	 * @param op
	 */
	public ProofClaim(String leftAttLabel, Credential leftCredential, String rightAttribute, Credential rightCredential, Operator op, ProofMode proofMode){
		// Only the left side is checked against its credential; rightAttribute is not looked up in
		// rightCredential. The constant stays null.
		super(leftAttLabel, leftCredential, proofMode);
		this.operator = op;
		this.righttAttribute = rightAttribute;
		this.rightCredential = rightCredential;
		this.isConstant = false;
	}
	
	/**
	 * Returns the identifier of the right attribute.
	 * @return the identifier of the right attribute
	 */
	public String getRighttAttribute(){
		return this.righttAttribute;
	}

	/**
	 * Return the constant.
	 * @return the constant
	 */
	public String getConstant(){
		return this.constant;
	}
	
	/**
	 * Return the operator that will compare both sides.
	 * @return the operator
	 */
	public Operator getOperator(){
		return this.operator;
	}
	
	/**
	 * Returns the logical credential to which the righthand side belongs to.
	 * @return the logical credential to which the righthand side belongs to
	 */
	public Credential getRightCredential(){
		return this.rightCredential;
	}

	public boolean isConstant() {
		return isConstant;
	}

	/**
	 * Changes only the credential; isConstant and righttAttribute stay as they are.
	 */
	public void setRightCredential(Credential rightCredential) {
		this.rightCredential = rightCredential;
	}
	
}
