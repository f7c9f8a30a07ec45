package be.kuleuven.cs.primanprovider.credential.idemix.claim;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.claim.Claim;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixCredential;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixProvider;
import be.kuleuven.cs.primanprovider.credential.idemix.utils.PrimanParser;
import be.kuleuven.cs.primanprovider.credential.idemix.utils.PrimanXMLSerializer;

import com.ibm.zurich.idmx.dm.Credential;
import com.ibm.zurich.idmx.showproof.ProofSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * This class extends the Claim class of PriMan.
 * 
 * It provides a object-oriented way to represent the claims that can be
 * made in Idemix.
 * 
 * Additionaly, an instance of this class holds the involved credentials
 * for the claim.
 */
public class IdemixClaim extends Claim {


	private ProofSpec spec;

	private HashMap<String,Credential> involvedCreds = new HashMap<String,Credential>();

	/**
	 * Creates a new IdemixClaim given a proof specification
	 * 
	 * @param proofSpec The idemix proof specification encoded by this IdemixClaim instance
	 */
	public IdemixClaim(ProofSpec proofSpec) {
		spec = proofSpec;
	}

	/**
	 * Creates a new IdemixClaim instance by parsing a given XML claim.
	 * 
	 * @param claimString An XML representation of a claim 
	 */
	public IdemixClaim(String claimString)
	{super(claimString);}

	public IdemixClaim(Element documentElement) {
		spec = PrimanParser.getInstance().parseProofSpec(documentElement);

	}

	@Override
	public Technology getTechnology() {
		return IdemixProvider.TECHNOLOGY;
	}


	public ProofSpec getProofSpec()
	{
		return spec;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String,Credential> getInvolvedCredentials() {
		return involvedCreds;
	}

	public synchronized void addInvolvedCredential(IdemixCredential icred) {
		// A credential already held is skipped, which keeps creds and involvedCreds in step.
		// Duplicates are found through the equals of IdemixCredential.
		if (creds.contains(icred))
			return;
		creds.add(icred);
		// The key joins the credential structure id and the credential id with ";", so two
		// credentials of one structure stay apart when their ids differ.
		involvedCreds.put(icred.getIdemixCredential().getCredStructId().toString()+";"+icred.getId(),icred.getIdemixCredential());
	}

	@Override
	public String toXML() {
		return PrimanXMLSerializer.getInstance().serialize(spec);
	}

	@Override
	public void fromXML(String claimString) {
		spec = (ProofSpec) PrimanParser.getInstance().parse(claimString); 
	}

	@Override
	public List<be.kuleuven.cs.priman.credential.Credential> getInvolvedCreds() {
		// Returns the live list, not a copy.
		return creds;
	}

	private ArrayList<be.kuleuven.cs.priman.credential.Credential> creds = new ArrayList<be.kuleuven.cs.priman.credential.Credential>(); 

	public synchronized void setInvolvedCredentials(Vector<IdemixCredential> involvedCredentials)
	{
		// Both collections are cleared together before refilling. Repeated entries in the argument
		// are added only once.
		involvedCreds.clear();
		creds.clear();
		for (IdemixCredential cred : involvedCredentials)
			this.addInvolvedCredential(cred);

	}





}
