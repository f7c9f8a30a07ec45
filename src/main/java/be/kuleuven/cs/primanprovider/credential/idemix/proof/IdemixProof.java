/*
 * Pairs an Idemix proof specification, held in an IdemixClaim, with the Idemix proof built from
 * it. Either can come from objects, from an XML element, or from an XML string. Construction runs
 * init, which fills a transcript from the specification's message and domain-pseudonym predicates
 * without checking anything. validate must be called with an IdemixNonce before isValid or
 * getVerifier say anything useful. It runs the Idemix Verifier, records validity, timing,
 * pseudonyms, inequality bounds and revealed values, and replaces the stored transcript.
 * satisfiesPolicy compares only the specification's predicates with a policy; it does not check
 * the proof itself.
 */
package be.kuleuven.cs.primanprovider.credential.idemix.proof;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.claim.Claim;
import be.kuleuven.cs.priman.credential.claim.representation.AttributeClaim;
import be.kuleuven.cs.priman.credential.claim.representation.ProofClaim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.AttributePolicyClaim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.CredentialPolicyClaim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.Policy;
import be.kuleuven.cs.priman.credential.claim.representation.policy.ProofPolicyClaim;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.credential.proof.Proof;
import be.kuleuven.cs.priman.credential.proof.ProofTranscript;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixProvider;
import be.kuleuven.cs.primanprovider.credential.idemix.claim.IdemixClaim;
import be.kuleuven.cs.primanprovider.credential.idemix.utils.PrimanParser;
import be.kuleuven.cs.primanprovider.credential.idemix.utils.PrimanXMLSerializer;

import com.ibm.zurich.idmx.dm.MessageToSign;
import com.ibm.zurich.idmx.dm.structure.AttributeStructure;
import com.ibm.zurich.idmx.dm.structure.CredentialStructure;
import com.ibm.zurich.idmx.showproof.Identifier;
import com.ibm.zurich.idmx.showproof.ProofSpec;
import com.ibm.zurich.idmx.showproof.Verifier;
import com.ibm.zurich.idmx.showproof.predicates.CLPredicate;
import com.ibm.zurich.idmx.showproof.predicates.DomainNymPredicate;
import com.ibm.zurich.idmx.showproof.predicates.InequalityPredicate;
import com.ibm.zurich.idmx.showproof.predicates.MessagePredicate;
import com.ibm.zurich.idmx.showproof.predicates.Predicate;
import com.ibm.zurich.idmx.showproof.predicates.PseudonymPredicate;
import com.ibm.zurich.idmx.utils.StructureStore;

import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;

public class IdemixProof extends Proof {

    
    /**
     * Holds the proof specification that the proof must satisfy; init, validate and
     * satisfiesPolicy all read their predicates from it.
     */
    private IdemixClaim claim;
    private com.ibm.zurich.idmx.showproof.Proof proof;
    /**
     * Set only by validate, so it stays false until a verification with an IdemixNonce has run.
     */
    private boolean valid=false;
    
    public IdemixProof(IdemixClaim claim ,com.ibm.zurich.idmx.showproof.Proof proof){
        this.claim=claim;
         this.proof=proof;
        init();
    }
    
    public IdemixProof(String proofString){
        super(proofString);
        init();
    }
    
    /**
     * Reads the first IdmxProof and the first ProofSpecification element anywhere under the given
     * element. It sets both fields before init, which needs them.
     */
    public IdemixProof(Element documentElement){
        Element proof = (Element) documentElement.getElementsByTagName("IdmxProof").item(0);
        this.proof = PrimanParser.getInstance().parseProof(proof);
        Element claim = (Element)documentElement.getElementsByTagName("ProofSpecification").item(0);
        this.claim=new IdemixClaim(PrimanParser.getInstance().parseProofSpec(claim));
        init();
    }
        
    /**
     * When several predicates of one kind exist, each later one overwrites the transcript fields
     * set by the earlier ones. The domain pseudonym is read from the proof's common value for that
     * domain.
     */
    private void init(){
        tran=new ProofTranscript();
        for(Predicate p:claim.getProofSpec().getPredicates()){
            if(p instanceof MessagePredicate){
                tran.setSignedContent(((MessagePredicate) p).getMessage());;
            }
            if(p instanceof DomainNymPredicate){
                tran.setProofScope(((DomainNymPredicate) p).getDomain());
                
                tran.setProofNym(proof.getCommonValue(((DomainNymPredicate) p).getDomain()).toString());
            }
        }
    }



    @Override
    public Claim getClaim() {
        return claim;
    }

    @Override
    public Technology getTechnology() {
        return IdemixProvider.TECHNOLOGY;
    }

    public com.ibm.zurich.idmx.showproof.Proof getIdemixProof(){
        return proof;
    }

    
    
    @Override
    public boolean isValid() {
        return valid;
    }
    /**
     * Stays null until validate has been given an IdemixNonce; it then keeps the last verifier
     * used, so its revealed values can be read afterwards.
     */
    private Verifier verifier=null;
    @Override
    public ProofTranscript validate(Nonce nonce) {
        // A fresh transcript is built here and stored in place of the one from init only when
        // verification runs.
        ProofTranscript tran=new ProofTranscript();
        
        // Any other kind of nonce gets null back and leaves valid, verifier and the stored
        // transcript unchanged.
        if(nonce instanceof IdemixNonce){
            
            // The verifier gets each signed message keyed by its predicate name; a TreeMap keeps
            // them sorted by name.
            TreeMap<String, MessageToSign> messages = new TreeMap<String, MessageToSign>();
            HashMap<String,  Map.Entry<String, String>> provenValues=new HashMap<String, Map.Entry<String, String>>();
            for(Predicate p:claim.getProofSpec().getPredicates()){
                if(p instanceof MessagePredicate){
                    MessagePredicate mp=(MessagePredicate)p;
                    messages.put(mp.getName(), new MessageToSign(mp.getMessage()));
                    tran.setSignedContent(((MessagePredicate) p).getMessage());;
                }
               
            }
           // The nonce value is cast to BigInteger, which IdemixNonce.getValue always returns. The
           // remaining three verifier inputs are passed as null.
           verifier = new Verifier(claim.getProofSpec(), proof, (BigInteger)nonce.getValue(), messages, null, null, null);
           // Only the verify call itself is timed; the elapsed milliseconds are stored under
           // "idmxTime" next to "valid".
           long start= System.currentTimeMillis();
            valid = verifier.verify();
            tran.addParameter("valid", Boolean.toString(valid));
            long end= System.currentTimeMillis();
            tran.addParameter("idmxTime", Long.toString(end-start));
            for(Predicate p:claim.getProofSpec().getPredicates()){
                
                // Pseudonyms come from the verifier's revealed values. Keys are "DomainPseudonym;"
                // plus the domain, or "Pseudonym;" plus the predicate name; a random pseudonym
                // gets the scope "random".
                if(p instanceof DomainNymPredicate){
                                   
                    tran.setProofScope(((DomainNymPredicate) p).getDomain());
                    tran.setProofNym(verifier.getRevealedValues().get("DomainPseudonym;"+((DomainNymPredicate) p).getDomain()).toString());
                }
                else if(p instanceof PseudonymPredicate){
                    tran.setProofScope("random");
                    tran.setProofNym(verifier.getRevealedValues().get("Pseudonym;"+((PseudonymPredicate) p).getName()).toString());
                }
                else if(p instanceof InequalityPredicate){
                    // Maps the inequality's identifier name back to an attribute name. It scans
                    // every CL predicate's credential structure for the attribute bound to that
                    // identifier. If none matches, the identifier name is kept; if several CL
                    // predicates match, the last one wins.
                    String name=((InequalityPredicate) p).getFirstArgumentIdentifier().getName();
                    for(Predicate pred:claim.getProofSpec().getPredicates()){
                        if(pred instanceof CLPredicate){
                            CLPredicate clpred=(CLPredicate)pred;
                            CredentialStructure cs = (CredentialStructure)StructureStore.getInstance().get(clpred.getCredStructLocation());
                            for(AttributeStructure as:cs.getAttributeStructs()){
                               String n=clpred.getIdentifier(as.getName()).getName();
                               if(n.equals(((InequalityPredicate) p).getFirstArgumentIdentifier().getName())){
                                   name=as.getName();
                                   break;
                               }
                            }
                        }
                    }
                    // Records the operator and the second argument as text, e.g. operator GT with
                    // bound 18.
                    Map.Entry<String, String> entry=new AbstractMap.SimpleEntry<String, String>(((InequalityPredicate) p).getOperator().toString(), ((InequalityPredicate) p).getSecondArgument().toString());
                    String predName=((InequalityPredicate) p).getName();
                    // Rewrites the predicate name so it shows the attribute instead of the
                    // identifier. If identifier "id1" is bound to "age", each "id1" in the name
                    // becomes "age". Two predicates whose rewritten names coincide keep only the
                    // later entry.
                    predName=predName.replace(((InequalityPredicate) p).getFirstArgumentIdentifier().getName(), name);
                    provenValues.put(predName, entry);
                }
            }
            tran.setProvenValues(provenValues);
            tran.setClaim(claim);
            // Each revealed value is copied as its decimal string, pseudonyms included.
            HashMap<String, String> revealedValues = new HashMap<String,String>();
            for(Map.Entry<String, BigInteger> entry:verifier.getRevealedValues().entrySet()){
                 revealedValues.put(entry.getKey(), entry.getValue().toString());        
            }
           tran.setRevealedValues(revealedValues);
           this.tran=tran;
           return tran;
        }
        
        return null;
    }
    
    
    
    public Verifier getVerifier(){
        return verifier;
    }
    @Override
    public synchronized String toXML() {
     return PrimanXMLSerializer.getInstance().serialize(this);
    }

    @Override
    public void fromXML(String xml){
        // the serialized form nests the proof specification inside the IdmxProof element
        String parts[] = xml.split("<ProofSpecification>");
        // The text before the first "<ProofSpecification>" gets a closing IdmxProof tag to become
        // standalone proof XML. The rest gets its opening tag back and loses its closing IdmxProof
        // tag to become the specification. Text after a second "<ProofSpecification>" is dropped,
        // and init is not rerun, so the transcript keeps its old content.
        proof =(com.ibm.zurich.idmx.showproof.Proof) PrimanParser.getInstance().parse(parts[0]+"</IdmxProof>");
        claim=new IdemixClaim("<ProofSpecification>"+parts[1].replace("</IdmxProof>", ""));
    }
    
    

    /**
     * Overloads equals with an IdemixProof parameter instead of overriding equals(Object). It is
     * true only when both the Idemix proofs and the proof specifications are equal.
     */
    public boolean equals(IdemixProof proof){
        return getIdemixProof().equals(proof.getIdemixProof())&&this.claim.getProofSpec().equals(proof.claim.getProofSpec());
    }
    
    @Override
    public boolean satisfiesPolicy(Policy policy) {
        // Sorts the specification's predicates by kind. Kinds other than the five listed are
        // ignored.
        ProofSpec ps = claim.getProofSpec();
        List<CLPredicate> clPredicateList = new ArrayList<CLPredicate>();
        List<InequalityPredicate> ineqs = new ArrayList<InequalityPredicate>();
        List<MessagePredicate> messages=new ArrayList<MessagePredicate>();
        List<DomainNymPredicate> domainNymPredicates=new ArrayList<DomainNymPredicate>();
        List<PseudonymPredicate> pseudonymPredicates=new ArrayList<PseudonymPredicate>();
        for (Predicate pred : ps.getPredicates()) {
            if (pred instanceof CLPredicate) {
                clPredicateList.add((CLPredicate) pred);
            } else {
                if (pred instanceof InequalityPredicate) {
                    ineqs.add((InequalityPredicate) pred);
                } else {
                    if (pred instanceof MessagePredicate) {
                        messages.add((MessagePredicate) pred);
                    } else {
                        if(pred instanceof DomainNymPredicate){
                            domainNymPredicates.add((DomainNymPredicate)pred);
                        }
                        else{
                            if(pred instanceof PseudonymPredicate){
                                pseudonymPredicates.add((PseudonymPredicate)pred);
                            }
                        }
                    }
                }
            }
        }


        // Every credential claim in the policy must be met by at least one CL predicate, otherwise
        // the whole check fails at once. A policy with no credential claims passes this stage.
        for (CredentialPolicyClaim cpc : policy.getCredentialClaims()) {
            boolean deny = true;
            for (CLPredicate clPredicate : clPredicateList) {
                // A CL predicate is considered only if the policy's credential type accepts its
                // issuer public key id.
                if (cpc.getCredentialType().hasIssuer(clPredicate.getIssuerPublicKeyId().toString())) {
                    CredentialStructure cs = (CredentialStructure) StructureStore.getInstance().get(clPredicate.getCredStructLocation());
                    boolean match = true;
                    for (Map.Entry<AttributePolicyClaim, Boolean> entry : cpc.getAttributeClaimMap().entrySet()) {
                        // Only attribute claims mapped to false are checked; those mapped to true
                        // are skipped.
                        if (!entry.getValue()) {
                            AttributePolicyClaim attributePolicyClaim = entry.getKey();
                            // An attribute that is missing from the credential structure means
                            // this CL predicate cannot satisfy the claim.
                            if (cs.getAttributeStructure(attributePolicyClaim.getAttributeLabel()) == null) {
                                match = false;
                                break;
                            } else {
                                // If the proof reveals the attribute, the policy's claim on it
                                // must ask for REVEALED mode; a claim in any other mode rejects
                                // this predicate.
                                if (clPredicate.getIdentifier(attributePolicyClaim.getAttributeLabel()).isRevealed()) {
                                    if (attributePolicyClaim.getProofMode() != AttributeClaim.ProofMode.REVEALED) {
                                        match = false;
                                        break;
                                    }
                                }
                                if (attributePolicyClaim instanceof ProofPolicyClaim) {
                                    ProofPolicyClaim ppc = (ProofPolicyClaim) attributePolicyClaim;
                                    // For an equality claim with a constant, the revealed-mode
                                    // check above is repeated. For an equality between two
                                    // attributes, both labels must share one identifier in the CL
                                    // predicate, which is how the proof ties them together.
                                    if (ppc.getOperator().equals(ProofClaim.Operator.EQ)) {
                                        if (ppc.isConstant()) {

                                            if (clPredicate.getIdentifier(attributePolicyClaim.getAttributeLabel()).isRevealed()) {
                                                if (attributePolicyClaim.getProofMode() != AttributeClaim.ProofMode.REVEALED) {
                                                    match = false;

                                                    break;
                                                }
                                            }
                                        } else {
                                            Identifier left = clPredicate.getIdentifier(ppc.getAttributeLabel());
                                            Identifier right = clPredicate.getIdentifier(ppc.getRighttAttribute());
                                            if (!left.equals(right)) {
                                                match = false;
                                                break;
                                            }
                                        }
                                    } else {
                                        // Any other operator needs an inequality predicate whose
                                        // first argument is the identifier bound to the policy's
                                        // attribute.
                                        boolean found = false;
                                        for (InequalityPredicate inequalityPredicate : ineqs) {
                                            if (clPredicate.getIdentifier(ppc.getAttributeLabel()).getName().equals(
                                                    inequalityPredicate.getFirstArgumentIdentifier().getName())) {
                                                if (ppc.isConstant()) {
                                                    ProofClaim.Operator op = ppc.getOperator();
                                                    InequalityPredicate.InequalityOperator operator = inequalityPredicate.getOperator();
                                                    // i is the sign of (proven bound minus policy
                                                    // constant): bound 1 against constant 2 gives i = -1.
                                                    int i = inequalityPredicate.getSecondArgument().compareTo(new BigInteger(ppc.getConstant()));
                                                    switch (op) {
                                                        case LT:
                                                            // LT is accepted only from an LT proof with bound
                                                            // <= constant, e.g. bound 1 against constant 2.
                                                            if (operator.equals(InequalityPredicate.InequalityOperator.LT)) {
                                                                //Example "devAdult LT 1" and "devAdult LT 2"
                                                                if (i <= 0)
                                                                {
                                                                    found = true;
                                                                }
                                                            }
                                                            break;

                                                        case GT:
                                                            // GT is accepted only from a GT proof with bound
                                                            // >= constant, e.g. bound 1 against constant 0.
                                                            if (operator.equals(InequalityPredicate.InequalityOperator.GT)) {
                                                                //Example "devOld GT 1" and "devOld GT 0"
                                                                if (i >= 0) {
                                                                    found = true;
                                                                }
                                                            }
                                                            break;


                                                        // LEQ accepts an LT or LEQ proof whose bound is not
                                                        // above the constant. For example, a proven "LT 5"
                                                        // against a policy "LEQ 7" gives i = -1 and is
                                                        // accepted.
                                                        case LEQ:
                                                            if (operator.equals(InequalityPredicate.InequalityOperator.LT)
                                                                    || operator.equals(InequalityPredicate.InequalityOperator.LEQ)) {
                                                                if (i <= 0) {
                                                                    found = true;
                                                                }
                                                            }
                                                            break;
                                                        // GEQ accepts a GT or GEQ proof whose bound is not
                                                        // below the constant. For example, a proven "GEQ 20"
                                                        // against a policy "GEQ 18" gives i = 1 and is
                                                        // accepted.
                                                        case GEQ:
                                                            if (operator.equals(InequalityPredicate.InequalityOperator.GT)
                                                                    || operator.equals(InequalityPredicate.InequalityOperator.GEQ)) {
                                                                if (i >= 0) {
                                                                    found = true;
                                                                }
                                                            }
                                                            break;
                                                    }


                                                    if (found) {
                                                        break;
                                                    }

                                                } else {
                                                    // For a comparison between two attributes, both
                                                    // identifier names must line up with the policy's
                                                    // left and right attributes. Operators are then
                                                    // matched without bounds: LT only from LT, LEQ from
                                                    // LT or LEQ, and likewise for GT and GEQ.
                                                    Identifier left = inequalityPredicate.getFirstArgumentIdentifier();
                                                    Identifier right = inequalityPredicate.getSecondArgumentIdentifier();
                                                    if (left.getName().equals(clPredicate.getIdentifier(ppc.getAttributeLabel()).getName())
                                                            && right.getName().equals(clPredicate.getIdentifier(ppc.getRighttAttribute()).getName())) {
                                                        ProofClaim.Operator op = ppc.getOperator();
                                                        InequalityPredicate.InequalityOperator operator = inequalityPredicate.getOperator();
                                                        switch (op) {
                                                            case LT:
                                                                if (operator.equals(InequalityPredicate.InequalityOperator.LT)) {
                                                                    found = true;
                                                                }
                                                                break;

                                                            case GT:
                                                                if (operator.equals(InequalityPredicate.InequalityOperator.GT)) {

                                                                    found = true;
                                                                }
                                                                break;


                                                            case LEQ:
                                                                if (operator.equals(InequalityPredicate.InequalityOperator.LT)
                                                                        || operator.equals(InequalityPredicate.InequalityOperator.LEQ)) {
                                                                    found = true;
                                                                }
                                                                break;
                                                            case GEQ:
                                                                if (operator.equals(InequalityPredicate.InequalityOperator.GT)
                                                                        || operator.equals(InequalityPredicate.InequalityOperator.GEQ)) {
                                                                    found = true;
                                                                }
                                                                break;
                                                        }

                                                    }

                                                }
                                                // The first inequality predicate that satisfies the
                                                // claim ends the search.
                                                if (found) {
                                                    break;
                                                }
                                            }
                                        }
                                        // If no inequality predicate satisfies this attribute
                                        // claim, the current CL predicate fails the credential
                                        // claim.
                                        if (!found) {
                                            match = false;
                                            break;
                                        }

                                    }
                                }
                            }
                        }
                    }
                    // The first CL predicate that passes every attribute claim satisfies the
                    // credential claim, and no further predicates are tried.
                    if (match) {
                        deny = false;
                        break;
                    }
                }
            }
            if (deny) {
                return false;
            }
        }



        // A domain-specific policy with a non-empty nym also requires a domain-pseudonym predicate
        // whose domain equals that nym. A null or empty nym skips this check.
        if(policy.isDomainSpecific() && policy.getNym() != null && !"".equals(policy.getNym()))
        {
            boolean stop=true;
            for(DomainNymPredicate domainNymPredicate:domainNymPredicates){
                if(domainNymPredicate.getDomain().equals(policy.getNym())){
                    stop=false;
                }
            }
            if(stop)
                return false;
            
        }
      
        // Reached only when every credential claim was met and the domain check, if any applied,
        // passed.
        return true;
    }
 
   
}
