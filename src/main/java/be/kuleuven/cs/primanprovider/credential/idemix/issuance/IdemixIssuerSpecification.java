package be.kuleuven.cs.primanprovider.credential.idemix.issuance;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.issuance.IssuerSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixProvider;

/**
 * Implementation of IssuerSpecification interface for Idemix.
 */
public class IdemixIssuerSpecification implements IssuerSpecification{

	
	/**
	 * All four values are kept as the strings passed in, null included. Nothing is parsed or
	 * checked here, so a bad location or number shows up only where the getters' results are used.
	 */
	private String gpuri,puburi,epochlenght,max;
	
	/**
	 * Instantiates an IdemixIssuerSpecification.
	 * 
	 * @param publicKeyLocation The public key location.
	 * @param gpLocation The group parameters location.
	 * @param epochLenght The epoch value
	 * @param maxNbOfParameters The maximum number of attributes
	 */
	public IdemixIssuerSpecification(String publicKeyLocation, String gpLocation, String epochLenght, String maxNbOfParameters)
	{
		this.gpuri = gpLocation;
		this.puburi = publicKeyLocation;
		this.epochlenght = epochLenght;
		this.max = maxNbOfParameters;
	}
	
	/**
	 * Returns the group parameters URI.
	 * @return The group parameters URI.
	 */
	public String getGPURI()
	{
		return this.gpuri;
	}
	
	/**
	 * Retruns the epoch value.
	 * @return The epoch value.
	 */
	public String getEpochLenght()
	{
		return this.epochlenght;
	}
	
	/**
	 * Returns the public key location.
	 * @return The public key Location.
	 */
	public String getPubKeyURI()
	{
		return this.puburi;
	}
	
	/**
	 * Returns the maximum number of attributes.
	 * @return The maximum number of attributes. 
	 */
	public String getMaxNbOfParams()
	{
		return this.max;
	}
	
	@Override
	public Technology getTechnology() {
		return IdemixProvider.TECHNOLOGY;
	}

}
