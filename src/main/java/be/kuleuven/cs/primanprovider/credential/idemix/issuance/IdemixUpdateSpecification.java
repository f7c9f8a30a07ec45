/*
 * Carries a request to update attributes of an already-issued Idemix credential. The public
 * constructor checks that the credential is Idemix and has update information, builds Values from
 * the map against system parameters reached through the credential's public key, loads the update
 * specification named by the credential structure, and throws if that specification rejects the
 * values. getRequestForIssuer passes on only the values and the two locations, so that copy holds
 * no credential or UpdateSpecification.
 */
package be.kuleuven.cs.primanprovider.credential.idemix.issuance;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.issuance.IssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixCredential;
import be.kuleuven.cs.primanprovider.credential.idemix.IdemixProvider;

import com.ibm.zurich.idmx.dm.Values;
import com.ibm.zurich.idmx.dm.structure.CredentialStructure;
import com.ibm.zurich.idmx.issuance.update.UpdateSpecification;
import com.ibm.zurich.idmx.utils.Parser;
import com.ibm.zurich.idmx.utils.SystemParameters;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class IdemixUpdateSpecification implements IssuanceSpecification, Serializable {

	/**
	 * Null on instances made by getRequestForIssuer, as are updateSpecification and the getters
	 * returning them.
	 */
	private IdemixCredential credential;
	private Map<String,Object> values;
	private UpdateSpecification updateSpecification;
	private URI updateInfoLocation;
	private URI systemParams;

	public Credential getCredential() {
		return credential;
	}

	public UpdateSpecification getUpdateSpecification() {
		return updateSpecification;
	}

	public URI getUpdateInfoLocation() {
		return updateInfoLocation;
	}

	/**
	 * Private constructor enabling to start from locations (for reuse)
	 */
	private IdemixUpdateSpecification(Map<String,Object> values, URI updateInfoLocation,
			URI systemParams) {
		this.values = values;
		this.updateInfoLocation = updateInfoLocation;
		this.systemParams = systemParams;
	}


	/**
	 * Creates a new Idemix Credential Update Specification for the given
	 * values and credential.
	 * @param values The values for the new attribute.
	 * @param cred The credential which must be updated.
	 * @throws IllegalArgumentException Thrown if the updateSpecification
	 * indicates an illegal type of values.
	 * @throws IllegalArgumentException Thrown if the given credential does
	 * not even have an updateInformation.
	 */
	public IdemixUpdateSpecification(Map<String,Object> values,Credential cred) {
		// Null locations for a credential the checks below reject, so that they throw.
		this(values, cred instanceof IdemixCredential && ((IdemixCredential) cred).getIdemixCredential().getUpdateInformation() != null
				? ((IdemixCredential) cred).getIdemixCredential().getUpdateInformation().getUpdateLocation() : null,
				cred instanceof IdemixCredential
				? ((IdemixCredential) cred).getIdemixCredential().getPublicKey().getGroupParams().getSystemParamsLocation() : null);

		// A non-Idemix credential throws here, before the cast below; a null cred throws
		// NullPointerException.
		if (!cred.getTechnology().equals(IdemixProvider.TECHNOLOGY))
			throw new IllegalArgumentException("Credential must be of Technology "+
					IdemixProvider.TECHNOLOGY.toString());

		credential = (IdemixCredential) cred;

		if(credential.getIdemixCredential().getUpdateInformation()==null)
			throw new IllegalArgumentException("Credential does not contain any updateinformation. Is it correctly issued?");

		// The values are built before the update specification is loaded, so an empty map yields
		// empty Values that verifyValues still judges.
		Values theValues = getValues(values);

		CredentialStructure struct = (CredentialStructure) Parser.getInstance()
			.parse(credential.getIdemixCredential().getCredStructId());
		
		updateSpecification = (UpdateSpecification) Parser.getInstance().parse(
				struct.getUpdateSpecLocation());

		if(updateSpecification.verifyValues(theValues)==false)
			throw new IllegalArgumentException(
					"Given values are not compatible with the updateSpecification");
		
	}

	public Values getTheValues() {
		return getValues(values);
	}


	private Values getValues(Map<String,Object> map) {
		// The system parameters are parsed from their URI on every call, and a fresh Values is
		// returned each time.
		Values myValues = new Values((SystemParameters) Parser.getInstance().parse(systemParams));

		for (Map.Entry<String,Object> e : map.entrySet())
		{
			// Each value goes to Values.add as the object given, with no conversion by type.
			myValues.add(e.getKey(), e.getValue());
		}

		return myValues;

	}


	@Override
	public Technology getTechnology() {

		return IdemixProvider.TECHNOLOGY;
	}

	@Override
	public IssuanceSpecification getRequestForIssuer() {

		// The copy shares this instance's values map rather than a copy of it.
		return new IdemixUpdateSpecification(values, updateInfoLocation, systemParams);
	}

	@Override
	public Map<String, String> getValues() {

		// Each value is turned into text by toString, so a BigInteger of 42 gives "42"; a null
		// value throws NullPointerException.
		HashMap<String,String> ret = new HashMap<String, String>();
		for (Map.Entry<String,Object> e : values.entrySet())
			ret.put(e.getKey(), e.getValue().toString());
		return ret;

	}

	@Override
	public void setValues(Map<String, String> values) {

	}


}
