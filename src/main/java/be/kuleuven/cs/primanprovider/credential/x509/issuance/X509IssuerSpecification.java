/*
 * Holds issuer setup parameters as plain strings: domain name, signature algorithm, bit length and
 * epoch. Nothing is parsed or checked here.
 */
package be.kuleuven.cs.primanprovider.credential.x509.issuance;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.issuance.IssuerSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.X509Provider;

import java.io.Serializable;

public class X509IssuerSpecification implements IssuerSpecification, Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stored as text, so callers must parse it before using it as a number.
	 */
	private String bitLenght;
	private String epoch;
	private String domain; 
	private String signAlgo; 
	
	/**
	 * The constructor takes the arguments in the order domain, algorithm, bit length, epoch, which
	 * differs from the field order.
	 */
	public X509IssuerSpecification(String domainName, String signatureAlgorithm, String bitLenght, String epoch)
	{
		this.bitLenght = bitLenght;
		this.epoch = epoch;
		this.domain = domainName; 
		this.signAlgo = signatureAlgorithm; 
	}
	
	public String getBitLenght()
	{
		return bitLenght;
	}
	
	public String getEpoch()
	{
		return epoch;
	}
	
	public String getDomainName() { 
		return domain; 
	}
	
	public String getSignatureAlgorithm() { 
		return signAlgo; 
	}
	
	@Override
	public Technology getTechnology()
	{
		return X509Provider.TECHNOLOGY;
	}

}
