package be.kuleuven.cs.priman.credential.claim.representation.policy;

import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.representation.AttributeClaim;
import be.kuleuven.cs.priman.credential.claim.representation.ProofClaim;

import java.math.BigInteger;

/**
 * This policy is used when a policy consists of an operator in between a left X.y  and a right X.y (with x and y {numeric}). When Y is a constant, that can be checked at retrieval time (so again, before the proof is built).
 * Example 1:
 * Credential:example.org#c
 * Attribute a:Integer
 * Attribute b:Integer
 * Left side=c.a
 * Right side can be different credentials.
 * Policy target=c.a Operator c.b
 *
 * Alternative implementation : policy target just check if given cred + attr fulfills policy: this check;would then need to be done post hoc to ensure the credential chosen for the right hand side also meets the policy clause.
 *
 */
public class ProofPolicyClaim extends AttributePolicyClaim {
    /**
     * Only one operand is set per instance: righttAttribute by the attribute constructor, constant
     * by the constant constructor. isConstant decides which one the other methods read.
     */
    private String righttAttribute;
    private String constant;
    private ProofClaim.Operator operator;
    private boolean isConstant =false;
    private CredentialPolicyClaim rightCredentialPolicyClaim;

    /**
     * Compares the left attribute with a fixed value. The right attribute and right credential
     * claim stay null.
     */
    public ProofPolicyClaim(String leftAttLabel, ProofClaim.Operator op, String constant,AttributeClaim.ProofMode proofMode) {
        super(leftAttLabel,proofMode);
        this.constant=constant;
        this.operator=op;
        this.isConstant = true;
    }
    /**
     * Compares with an attribute of another credential. setRightCredentialPolicyClaim must be
     * called before process, isSatisfiable, getAttributeClaim or toString, which all read the
     * right claim.
     */
    public ProofPolicyClaim(String leftAttLabel, String rightAttribute, ProofClaim.Operator op,AttributeClaim.ProofMode proofMode) {
        super(leftAttLabel,proofMode);
        this.operator=op;
        this.righttAttribute=rightAttribute;
        this.isConstant = false;
    }

    public String getRighttAttribute() {
        return righttAttribute;
    }

    public String getConstant() {
        return constant;
    }

    public ProofClaim.Operator getOperator() {
        return operator;
    }


    /**
     * Needs setRightCredentialPolicyClaim to have been called first.
     */
    public CredentialType getRightCredentialType(){return rightCredentialPolicyClaim.getCredentialType();}

    public void setRightCredentialPolicyClaim(CredentialPolicyClaim c)
    {
        rightCredentialPolicyClaim =c;
    }

    /**
     * Used for post-hoc checking if Policy is satisfied.
     */
    @Override
    public void process()
    {

    super.process();
    // Filters the left side's suitable credentials after super.process has run. With a constant, a
    // credential stays only if its value satisfies the operator against the constant.
    for(Credential credential:this.getCredentialPolicyClaim().getSuitableCredentials())
    {
        String cte="";
        if(isConstant)
        {
            if(!satisfies(credential,this.getConstant()))
            {
                this.getCredentialPolicyClaim().removeSuitableCredential(credential);
            }
        }
        else{
            //remove not able to satisfy any.
            boolean satisfied=false;
            //TODO: Should it be: it MUST be satisfiable by ALL creds fulfilling right hand side
            // or do we filter all left creds that can also match one righcred?
            cte=credential.getAttribute(this.getAttributeLabel()).getValue().toString();
            // A left credential stays when its value satisfies the operator against the right
            // attribute of at least one right-side suitable credential. If the right side has no
            // suitable credentials, every left credential is removed.
            for(Credential rcredential : this.rightCredentialPolicyClaim.getSuitableCredentials())
            {
                satisfied=satisfied||satisfies(credential,rcredential.getAttribute(this.righttAttribute).getValue().toString());
            }
            if(!satisfied)
            {
                this.getCredentialPolicyClaim().removeSuitableCredential(credential);
            }
        }

    }


    }

    /**
     * Reads this claim's attribute label on the given credential and compares that value, as left
     * operand, with cte. EQ compares strings, so "05" is not equal to "5". The other operators
     * parse both sides as BigInteger, so a non-numeric value throws NumberFormatException.
     * Example: value 17, cte 18, LT: compareTo gives -1, so the result is true.
     */
    private boolean satisfies(Credential credential, String cte) {
        if(this.operator.equals(ProofClaim.Operator.EQ))
        {
            if(!credential.getAttribute(this.getAttributeLabel()).getValue().toString().equals(cte))
            {
                return false;
            }
            else{
                return true;
            }
        }
        else{
            switch (operator)
            {

                case LT:
                    return   new BigInteger(credential.getAttribute(this.getAttributeLabel()).getValue().toString()).compareTo(new BigInteger(cte))==-1;
                case GT:
                    return new BigInteger(credential.getAttribute(this.getAttributeLabel()).getValue().toString()).compareTo(new BigInteger(cte))==1;
                case EQ:
                    return credential.getAttribute(this.getAttributeLabel()).getValue().toString().equals(cte);
                case LEQ:
                    return new BigInteger(credential.getAttribute(this.getAttributeLabel()).getValue().toString()).compareTo(new BigInteger(cte))==-1||
                            new BigInteger(credential.getAttribute(this.getAttributeLabel()).getValue().toString()).compareTo(new BigInteger(cte))==0;
                case GEQ:
                    return new BigInteger(credential.getAttribute(this.getAttributeLabel()).getValue().toString()).compareTo(new BigInteger(cte))==0||
                            new BigInteger(credential.getAttribute(this.getAttributeLabel()).getValue().toString()).compareTo(new BigInteger(cte))==1;

            }

        }
        // Reached only by an operator the switch does not list.
        return false;
    }


    @Override
    public boolean isSatisfiable() {

        // The parent's conditions must hold before the operator is evaluated.
        if(!super.isSatisfiable()){return false;}
        boolean sat=false;

        // True when any left credential could still satisfy the clause. An empty suitable list
        // gives false.
        for(Credential credential:this.getCredentialPolicyClaim().getSuitableCredentials())
        {
            String cte="";
            if(isConstant)
            {
                sat= sat||this.satisfies(credential,this.getConstant());
            }
            else{
                boolean satisfied=false;
                cte=credential.getAttribute(this.getAttributeLabel()).getValue().toString();
                for(Credential rcredential : this.rightCredentialPolicyClaim.getSuitableCredentials())
                {
                    satisfied=satisfied||this.satisfies(credential,rcredential.getAttribute(this.righttAttribute).getValue().toString());
                }
                sat=sat||satisfied;

            }

        }
        return sat;
    }


    //This should return null when it can no longer be resolved as it depends on the right credential being known.
    @Override
    public AttributeClaim getAttributeClaim()
    {
        // Returns null until the needed credentials are chosen. A constant needs only the left
        // chosen credential; an attribute comparison needs both sides.
        if(this.isConstant)
        {
            if(this.getCredentialPolicyClaim().getChosenCredential()==null)
            {
                return null;
            }
            return new ProofClaim(this.getAttributeLabel(),this.getCredentialPolicyClaim().getChosenCredential(),this.operator,this.constant,this.getProofMode());
        }
        else
        {
            if(this.getCredentialPolicyClaim().getChosenCredential()!=null&&this.rightCredentialPolicyClaim.getChosenCredential()!=null)
            {
                return new ProofClaim(this.getAttributeLabel(),this.getCredentialPolicyClaim().getChosenCredential(),this.getRighttAttribute(),this.rightCredentialPolicyClaim.getChosenCredential(),this.operator,this.getProofMode());
            }
            else{
                return null;
            }

        }

    }

    public CredentialPolicyClaim getRightCredentialPolicyClaim() {
        return rightCredentialPolicyClaim;
    }

    public boolean isConstant() {
        return isConstant;
    }

    @Override
    public String toString() {
        if(this.isConstant()){
        // Produces "alias.attribute operator constant"; the attribute form ends with
        // "rightAlias.rightAttribute" instead.
        return this.getCredentialPolicyClaim().getAlias()+"."+this.getAttributeLabel()+" "+this.operator.getValue()+" "+this.constant;}
        else{
            return this.getCredentialPolicyClaim().getAlias()+"."+this.getAttributeLabel()+" "+this.operator.getValue()+" "+this.getRightCredentialPolicyClaim().getAlias()+"."+this.getRighttAttribute();
        }
    }
}
