package be.kuleuven.cs.priman.credential.claim;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.Credential;

import java.util.List;

/**
 * A Claim is used to communicate data from the client to the service provider. 
 * 
 * The technologies must override this class and implement the used claims.
 * Furthermore any passed claims must have a XML representation
 * 
 *
 */
public abstract class Claim {
	
	public Claim(){}
	
	/**
	 * Constructs a new claim based on the XML representation
	 * @param claimString	- the XML representation
	 */
	public Claim(String claimString) {
		// fromXML runs inside the base constructor, before subclass field initializers. An
		// override must not rely on its own fields, and anything it assigns to a field with an
		// initializer is overwritten afterwards.
		this.fromXML(claimString);
	}
	/**
	 * The credentials used in this claim
	 * @return	List containing all the credentials needed in this claim
	 */
	public abstract List<Credential> getInvolvedCreds();
	
	/**
	 * Gives a XML representation of this claim
	 * @return the XML representation of this claim
	 */
	public abstract String toXML();
	
	protected abstract void fromXML(String claimString);
	
	/**
	 * @return the technology this claim is based on
	 */
	public abstract Technology getTechnology();

}
