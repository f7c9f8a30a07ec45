/*
 * Turns a PriMan policy claim into an Idemix proof specification wrapped in an IdemixClaim.
 * generateClaim sorts each credential's proof claims into inequalities and attribute equalities.
 * getIdentifiersForAttributes then gives every attribute of the listed credentials an identifier,
 * with equal attributes sharing one. From these it builds one CL predicate per credential, one
 * inequality predicate per comparison, and optional pseudonym and message predicates.
 */
package be.kuleuven.cs.primanprovider.credential.idemix.claim;

import be.kuleuven.cs.priman.credential.Attribute;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.Claim;
import be.kuleuven.cs.priman.credential.claim.ClaimGenerator;
import be.kuleuven.cs.priman.credential.claim.representation.AttributeClaim;
import be.kuleuven.cs.priman.credential.claim.representation.CredentialClaim;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.priman.credential.claim.representation.ProofClaim;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixAttribute;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixCredential;

import com.ibm.zurich.idmx.dm.structure.AttributeStructure;
import com.ibm.zurich.idmx.showproof.Identifier;
import com.ibm.zurich.idmx.showproof.ProofSpec;
import com.ibm.zurich.idmx.showproof.predicates.CLPredicate;
import com.ibm.zurich.idmx.showproof.predicates.DomainNymPredicate;
import com.ibm.zurich.idmx.showproof.predicates.InequalityPredicate;
import com.ibm.zurich.idmx.showproof.predicates.MessagePredicate;
import com.ibm.zurich.idmx.showproof.predicates.Predicate;
import com.ibm.zurich.idmx.showproof.predicates.PseudonymPredicate;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A ClaimGenerator implementation for Idemix.
 */
public class IdemixClaimGenerator implements ClaimGenerator {

	static public enum ProofMode { UNREVEALED, REVEALED, COMMITMENT, VERENC, NYM, MESSAGE };
	
	@Override
	public synchronized Claim generateClaim(PolicyClaim claim) {
		
		
		List<CredentialClaim> credClaims = claim.getCredentialClaims();
		
		Vector<IdemixCredential> involvedCreds = new Vector<IdemixCredential>();
		
		List<ProofClaim> proofClaims = new ArrayList<ProofClaim>();
		List<ProofClaim> equalsClaims = new ArrayList<ProofClaim>();
		List<ProofClaim> constantEquals = new ArrayList<ProofClaim>();
		
		// Each ProofClaim is sorted by operator: any operator but EQ goes to the inequality list,
		// EQ between two attributes to equalsClaims, and EQ against a constant to constantEquals;
		// other attribute claims are left alone.
		for (CredentialClaim cc : credClaims)
		{
			List<ProofClaim> ppc = new ArrayList<ProofClaim>();
			for (AttributeClaim ac : cc.getAttributeClaims()) 
				if (ac instanceof ProofClaim)
					if (((ProofClaim) ac).getOperator()!=ProofClaim.Operator.EQ)
						ppc.add((ProofClaim) ac);
					else if (!((ProofClaim) ac).isConstant())
						equalsClaims.add((ProofClaim) ac);
					else
						constantEquals.add((ProofClaim) ac);
			// Only the inequality claims are taken out of the credential claim's list; equality
			// claims stay in it.
			cc.getAttributeClaims().removeAll(ppc);
			proofClaims.addAll(ppc);
		}
		
		Map<IdemixAttribute,IdemixAttribute> equalityAttributes = new HashMap<IdemixAttribute,IdemixAttribute>(); 
		for (ProofClaim aec : equalsClaims)
		{
			IdemixAttribute left = (IdemixAttribute) aec.getCredential().getAttribute(aec.getAttributeLabel());
			IdemixAttribute right = (IdemixAttribute) aec.getRightCredential().getAttribute(aec.getRighttAttribute());
			// Both directions are stored so getIdentifiersForAttributes finds the partner from
			// either side; an attribute in two equalities keeps only the later partner.
			equalityAttributes.put(left, right);
			equalityAttributes.put(right, left);
		}
		
		Map<IdemixAttribute,Identifier> attToIds = getIdentifiersForAttributes(credClaims,equalityAttributes);
		
		Vector<Predicate> predicateVector = new Vector<Predicate>();
		
		HashMap<String, Identifier> idsByName = new HashMap<String,Identifier>();
		
		for (CredentialClaim credClaim : credClaims)
		{
			
			HashMap<String,Identifier> labelToId = new HashMap<String,Identifier>();
			
			Credential credential = credClaim.getCredential();
			// Every label of the credential is mapped, claimed or not, so the CL predicate covers
			// all of its attributes.
			for (String label : credential.getAttributeLabels()) 
			{
				Identifier id = attToIds.get(credential.getAttribute(label));
				labelToId.put(label, id);
			}
			
			com.ibm.zurich.idmx.dm.Credential cred = ((IdemixCredential) credential).getIdemixCredential();
			predicateVector.add(new CLPredicate(cred.getIssuerPublicKeyId(), cred.getCredStructId(), 
					credClaim.getCredential().getId(), labelToId));
			
			// The proof spec's identifiers are keyed by identifier name, so a label used by two
			// credentials keeps both identifiers.
			for (Identifier id : labelToId.values())
				idsByName.put(id.getName(), id);
			
			// A credential named by two credential claims is added twice here;
			// IdemixClaim.addInvolvedCredential skips the repeat.
			involvedCreds.add((IdemixCredential) credential);
			
		}
		
		for (ProofClaim ac : proofClaims)
		{
		Credential cred = ac.getCredential();
			// The proof claim's credential must be among the credential claims' credentials, or
			// the lookup returns null and this throws. For identifier id2 and constant 18 the id
			// is id2, the operator name and 18 joined by semicolons.
			String predicateID = attToIds.get(cred.getAttribute(ac.getAttributeLabel())).getName()+";"+
					ac.getOperator().toString()+";"+ac.getConstant();
			
			com.ibm.zurich.idmx.dm.Credential idmxCred = ((IdemixCredential) cred).getIdemixCredential();
			
			// The PriMan operator name must match an InequalityOperator constant and the constant
			// must parse as a long, or this throws.
			InequalityPredicate ineq = new InequalityPredicate(predicateID, idmxCred.getIssuerPublicKeyId(),
					attToIds.get(cred.getAttribute(ac.getAttributeLabel())), 
					InequalityPredicate.InequalityOperator.valueOf(ac.getOperator().toString()), 
					BigInteger.valueOf(Long.parseLong(ac.getConstant()))
					);
			
			predicateVector.add(ineq);
			
		}
		
		// A null or empty pseudonym adds no predicate; otherwise the domain-specific flag picks a
		// domain pseudonym over a plain one.
		if (claim.getPseudonym()!=null&&!"".equals(claim.getPseudonym()))
		{
			Predicate pred = null;
			if (claim.isDomainSpecific())
			{
				pred = new DomainNymPredicate(claim.getPseudonym());
			}
			else           
				pred = new PseudonymPredicate(claim.getPseudonym());
			predicateVector.add(pred);
		}
		
		if (claim.getToSign()!=null&&!"".equals(claim.getToSign()))
		{
			predicateVector.add(new MessagePredicate("signedContent", claim.getToSign()));
		}
		ProofSpec ps = new ProofSpec(idsByName,predicateVector);
		
		IdemixClaim ic = new IdemixClaim(ps);
		ic.setInvolvedCredentials(involvedCreds);
		
		return ic;
	
	
	}

	
	/**
	 * Numbers identifiers id0, id1 and so on in the order credentials and their attribute maps are
	 * walked; the counter advances only when a new identifier is made. Example: A holds x and y, B
	 * holds z, x equals z; x gets id0, y id1, z reuses id0.
	 */
	private Map<IdemixAttribute, Identifier> getIdentifiersForAttributes(List<CredentialClaim> credClaims,
			Map<IdemixAttribute, IdemixAttribute> equalityMap) {
		
		Map<IdemixAttribute, Identifier> attToId = new HashMap<IdemixAttribute,Identifier>();
		int index = 0;
		
		for (CredentialClaim cc : credClaims)
		{
			for (Attribute att : cc.getCredential().getAttributes().values())
			{
				if (equalityMap.containsKey(att))
				{
					// An attribute in an equality shares its partner's identifier if one exists; a
					// new one is always UNREVEALED, whatever its attribute claim asks.
					Identifier id = null;
					Attribute othAtt = equalityMap.get(att);
					if (attToId.containsKey(othAtt))
						id = attToId.get(othAtt);
					else
					{
						id = new Identifier("id"+index, AttributeStructure.DataType.valueOf(att.getType()), Identifier.ProofMode.UNREVEALED);
						index++;
					}
					attToId.put((IdemixAttribute) att, id);
				}	
				else
				{
					AttributeClaim ac = cc.getAttributeClaim(att.getLabel());
					// Without an attribute claim the attribute stays unrevealed; otherwise the
					// claim's proof mode is carried over by name into Identifier.ProofMode.
					AttributeClaim.ProofMode pm = AttributeClaim.ProofMode.UNREVEALED;
					if (ac != null)
						pm = ac.getProofMode();
					
					attToId.put((IdemixAttribute) att,
							new Identifier("id"+index,AttributeStructure.DataType.valueOf(att.getType()),Identifier.ProofMode.valueOf(pm.toString())));
					index++;
				}
					
			}
		}
		return attToId;
	}



}
