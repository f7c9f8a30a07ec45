package be.kuleuven.cs.primanprovider.credential.idemix.issuance;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.issuance.IssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixProvider;

import com.ibm.zurich.idmx.dm.MasterSecret;
import com.ibm.zurich.idmx.dm.Values;
import com.ibm.zurich.idmx.dm.structure.AttributeStructure;
import com.ibm.zurich.idmx.dm.structure.CredentialStructure;
import com.ibm.zurich.idmx.key.IssuerPublicKey;
import com.ibm.zurich.idmx.utils.StructureStore;
import com.ibm.zurich.idmx.utils.SystemParameters;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Idemix implementation of IssuanceSpecification: needs a URI for the issuer's public key, the credentialstructure
 * and a map containing values for some of the attributes(keyset of the map has to be attributelabels (strings)).
 */
public class IdemixIssuanceSpecification implements IssuanceSpecification, Serializable{
	
	private static final long serialVersionUID = 1L;
	private URI spURI;
	private URI issuerPublicKeyLocation;
	private URI credStructLocation;
	private String name;
	private Map<String,String> values;
	private URI ms;
	/**
	 * Filled only as a side effect of getTheValues, so it is empty before the first call.
	 */
	private Map<String,String> stringAtts = new HashMap<String,String>();
	
	
	
	/**
	 * A IdemixIssuanceSpecification will be created to request a new credential, given
	 * it's credentialstructure and systemparameters.
	 * 
	 * @param issuerPublicKeyURI the location of the issuer's public key.
	 * @param credStructURI the URI of the credentialstructure
	 * @param spURI the location of the systemparameters
	 * @param msURI the location of the master secret(null if none is used)
	 * @param values map with values for (a subset of the) attributes. look at javadoc of class for more details.  
	 */
	public IdemixIssuanceSpecification(URI issuerPublicKeyURI,
			URI credStructURI, URI spURI,URI msURI,Map<String,String> values) {
		this.spURI = spURI;
		this.credStructLocation = credStructURI;
		// Stored by reference, so later changes by the caller show through here.
		this.values = values;
		this.issuerPublicKeyLocation = issuerPublicKeyURI;
		this.ms = msURI;
	}

	
	public URI getSpURI() {
		return spURI;
	}


	
	/**
	 * Builds the values from the structures the store holds for spURI and credStructLocation.
	 * Every key must name an attribute of the credential structure, else IllegalArgumentException
	 * is thrown. Structure attributes missing from the map are not checked here.
	 */
	public Values getTheValues() {
		
		Values theValues = new Values((SystemParameters) StructureStore.getInstance().get(spURI));
		
		CredentialStructure credStruct = (CredentialStructure) StructureStore.getInstance().get(credStructLocation);
		
		for (String name : values.keySet()) {
			
			AttributeStructure as = credStruct.getAttributeStructure(name);
			if (as == null)
			{
				throw new IllegalArgumentException("The keyset of the values argument must have the same elements as the credentialstructure!");
			}
			switch (as.getDataType())
			{
			// ENUM and EPOCH attributes always throw; only INT and STRING are converted.
			case ENUM: {
				throw new IllegalArgumentException("ENUM attributes not yet supported");
			}
			case EPOCH: {
				throw new IllegalArgumentException("ENUM attributes not yet supported");
			}
			case INT: {
				// The string must be a decimal integer such as "42", or the BigInteger constructor
				// throws NumberFormatException.
				theValues.add(name, new BigInteger(values.get(name)));
				break;
			}
			case STRING:
			{
				theValues.add(name , values.get(name));
				stringAtts.put(name, values.get(name));
				break;
			}
				
			}
			
			
		}
		
		return theValues;
	}


	
	public URI getIssuerPublicKeyLocation() {
		return issuerPublicKeyLocation;
	}

	
	public URI getCredStructLocation() {
		return credStructLocation;
	}

	@Override
	public Technology getTechnology() {
		return IdemixProvider.TECHNOLOGY;
	}
	
	public String getCredName() {
		return name;
	}


	public Map<String,String> getStringAtts() {
		return stringAtts;
	}


	@Override
	public IssuanceSpecification getRequestForIssuer() {
		
		// The copy for the issuer carries no master secret location and shares this values map.
		return new IdemixIssuanceSpecification(issuerPublicKeyLocation, 
				credStructLocation, spURI, null, values);
	}


	
	public MasterSecret getMasterSecret() {
		// Returns null when no master secret location was given.
		if (ms!=null)
			return (MasterSecret) StructureStore.getInstance().get(ms);
		else 
			return null;
	}


	
	public URI getGroupParamsLocation() {
		IssuerPublicKey ipk = (IssuerPublicKey) StructureStore.getInstance().get(issuerPublicKeyLocation);
		return ipk.getGroupParamsLocation();
	}
	
	
	

	@Override
	public HashMap<String, String> getValues() {
		// A copy, so callers can't change the stored map through it.
		HashMap<String,String> values = new HashMap<String, String>();
		values.putAll(this.values);
		return values;
	}


	@Override
	public void setValues(Map<String, String> values) {
		this.values = values;
		
	}


	
	
	
	
}
