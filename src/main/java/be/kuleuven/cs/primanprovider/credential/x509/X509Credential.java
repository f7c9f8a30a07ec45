/*
 * Wraps an X.509 certificate and its issuer's certificate as a framework credential whose
 * attributes are read from the certificate itself. Each constructor first turns the subject name
 * and the certificate extensions into a label-to-attribute map through getX509Attributes. That
 * method relies on getASCII to decode hex-encoded values, and on toASN1Object and oidToString to
 * unwrap and label extensions. The subject name becomes the credential id. When no issuer object
 * is set, getIssuer rebuilds one from the stored issuer certificate.
 */
package be.kuleuven.cs.primanprovider.credential.x509;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.Attribute;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.ClaimGenerator;
import be.kuleuven.cs.priman.credential.issuance.Issuer;
import be.kuleuven.cs.primanprovider.credential.x509.claim.X509ClaimGenerator;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509PublicIssuer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.cert.X509CertificateHolder;

public class X509Credential extends Credential implements Serializable {
	private static final long serialVersionUID = 1L;
	private X509Certificate credential;
	private X509Certificate issuerCredential;
	private static HashMap<Object, String> oidToStrings;

	public X509Credential(X509Certificate subjectCert, X509Certificate issuerCert)
	{
		// Wraps the issuer certificate in an X509PublicIssuer so the other constructor can read it
		// back through getIssuerCredential.
		this(subjectCert, new X509PublicIssuer(issuerCert));
	}

	public X509Credential(X509Certificate subjectCert, X509PublicIssuer issuer) 
	{
		super.setAttributes(getX509Attributes(subjectCert));
		super.setId(subjectCert.getSubjectDN().toString());
		super.setIssuer(issuer);
		credential = subjectCert;
		// The issuer's credential must be an X509Credential; any other type makes this cast throw
		// ClassCastException.
		issuerCredential = ((X509Credential) issuer.getIssuerCredential()).getX509Credential();
	}

	// Constructor for ROOT certificate only
	public X509Credential(X509Certificate selfSignedCertificate) 
	{

		super.setAttributes(getX509Attributes(selfSignedCertificate));
		super.setId(selfSignedCertificate.getSubjectDN().toString());
		super.setIssuer(issuer);
		credential = selfSignedCertificate;
		// A self-signed certificate is its own issuer, so both fields hold the same certificate.
		issuerCredential = selfSignedCertificate;		
	}
	
	@Override
	public String getCredentialSpecification() {
		// Joins the attribute labels in the bracketed, comma-separated form of Arrays.toString,
		// e.g. "[Email, Surname]", in the order the label collection gives.
		return Arrays.toString(this.getAttributeLabels().toArray(new String[getAttributeLabels().size()]));
	}

	public X509Certificate getX509Credential() 
	{
		return credential;
	}
	
	public X509Certificate getX509IssuerCredential() {
		return issuerCredential;
	}

	
	@Override
	public Technology getTechnology() {
		return X509Provider.TECHNOLOGY;
	}

	@Override
	public ClaimGenerator getClaimGenerator() {
		return new X509ClaimGenerator();
	}
	
	@Override
	public Issuer getIssuer() {
		Issuer i = super.getIssuer();
		if (i == null) {
			// Falls back to a public issuer built from the stored issuer certificate; the new
			// object is not kept, so each call builds another.
			i = new X509PublicIssuer(this.issuerCredential);
		}
		return i;
	}
	
	
	/**
	 * Decodes a string of hexadecimal byte values into the characters they encode.
	 *
	 * @param input the hexadecimal string
	 * @return the decoded string
	 */
	private String getASCII(String input)
	{
		StringBuilder output = new StringBuilder();
		// Reads two hex digits per character, so "6869" becomes "hi"; an odd length makes
		// substring throw, and a non-hex pair makes parseInt throw.
		for (int i = 0; i < input.length(); i+= 2) 
		{
		    String str = input.substring(i, i+2);
		    output.append((char)Integer.parseInt(str, 16));
		}
		return output.toString();
	}

    /**
     * Retrieves the x509 attributes.
     *
     * @param cert The certificate to retrieve X509 attributes from.
     * @return A map of the common X509 attributes read from the certificate.
     */

	private Map<String, Attribute> getX509Attributes(X509Certificate cert) 
	{

        // Maps attribute OIDs to the keywords getName writes in place of dotted OIDs, so each
        // attribute is stored under a readable label such as "Surname".
        Map<String, String> keywordMap = new HashMap<String, String>();
        Map<String, Attribute> attributes = new HashMap<String, Attribute>();
		
		keywordMap.put(BCStyle.NAME.getId(), "Name");
		keywordMap.put(BCStyle.SURNAME.getId(), "Surname");
		keywordMap.put(BCStyle.GIVENNAME.getId(), "GivenNames");
		keywordMap.put(BCStyle.EmailAddress.getId(),"Email");
		keywordMap.put(BCStyle.GENDER.getId(), "Gender");
		keywordMap.put(BCStyle.COUNTRY_OF_CITIZENSHIP.getId(), "Nationality");
		keywordMap.put(BCStyle.PLACE_OF_BIRTH.getId(), "PlaceOfBirth");
		// this is the oid for date of birth
		keywordMap.put(BCStyle.DATE_OF_BIRTH.getId(), "DateOfBirth");
		keywordMap.put(BCStyle.STREET.getId(), "Street");
		keywordMap.put(BCStyle.POSTAL_CODE.getId(),"PostalCode");
		keywordMap.put(BCStyle.PSEUDONYM.getId(), "NationalNumber");
		// for municipality
		keywordMap.put(BCStyle.POSTAL_ADDRESS.getId(), "Municipality");
		// for type
		keywordMap.put(BCStyle.SN.getId(), "VehicleType");
		// this is the issuer of the certificate
		keywordMap.put(BCStyle.T.getId(), "IssuedBy");
		// this command builds a string
		String rawStr = cert.getSubjectX500Principal().getName("RFC1779", keywordMap);
		// this separates at all commas outside the quotes that RFC 1779 puts around a value holding one
		String[] rawStrArray = rawStr.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		
		// For example O="A, B", C=X yields two pieces, since the comma inside the quotes is
		// followed by an odd number of quote characters.
		for (String s: rawStrArray)
		{
			// this separates the tag from its value, without the value's quotes
			String[] split = s.split("=", 2);
			// Splitting at the first '=' only keeps any '=' inside the value; a piece with no '='
			// gives an array of length one and split[1] throws.
			split[1] = split[1].trim().replaceAll("^\"(.*)\"$", "$1");
			
			// add the email and birthdate separately since hex values need to be converted
			// (Java 17 writes a mapped email keyword's value as text, which is kept as it is)
			if (split[0].contains("Email") && split[1].startsWith("#")) {
				// A hex value is '#' followed by the DER encoding, so substring(5) drops the '#'
				// and the four hex digits of the tag and short-form length before getASCII decodes
				// the content bytes.
				attributes.put(split[0].trim(),new X509Attribute(split[0].trim(), "string", getASCII(split[1].substring(5).trim()), this));
			}
			else if (split[0].contains("DateOfBirth")) {
				// Skips the same five-character header, then keeps hex positions 5 to 20, which
				// are the first eight content bytes; a value shorter than 21 characters makes
				// substring throw.
				attributes.put(split[0].trim(),new X509Attribute(split[0].trim(), "string", getASCII(split[1].substring(5,21).trim()), this));
			}
			else {
				// Labels are map keys, so a keyword repeated in the subject name keeps only its
				// last value.
				attributes.put(split[0].trim(),new X509Attribute(split[0].trim(), "string", split[1].trim(), this));
			}

		}
		
		try {
	        // Re-parsing the encoded certificate gives the extension OIDs; any failure in this
	        // block is only printed, and the name attributes plus the extensions read before the
	        // failure are still returned.
	        X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());
	        Iterator it = holder.getExtensionOIDs().iterator();
	        while (it.hasNext())
	        {
	            Object oid = it.next();
	            // getExtensionValue returns the value wrapped in an extra DER OCTET STRING, which
	            // the check below unwraps so the inner structure is what gets stored as text.
	            byte[] uID = cert.getExtensionValue(oid.toString());
	            ASN1Object object = toASN1Object(uID);
	            if (object instanceof ASN1OctetString) {
		            ASN1OctetString derOctetString = (ASN1OctetString) object;
		            object = toASN1Object((derOctetString.getOctets()));	            	
	            }
	            // Extensions with no entry in the name table are labelled with their dotted OID.
	            String label = oidToString(oid);
				attributes.put(label,new X509Attribute(label, "string", object.toString(), this));
	        }
        }
        catch (Exception e) {
        	e.printStackTrace();
        }

		return attributes;

	}
	
	private ASN1Object toASN1Object(byte[] uID) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(uID);
        ASN1InputStream DIS =  new ASN1InputStream(input);
        DIS.close();
        return DIS.readObject();
	}

    private static String oidToString(Object oid) 
    {
        // The static table is built on the first call and shared by all instances; only these two
        // extensions get names.
        if (oidToStrings == null)
        {
        	oidToStrings = new HashMap<Object, String>();
        	oidToStrings.put(X509Extension.biometricInfo, "biometric info");
        	oidToStrings.put(X509Extension.extendedKeyUsage, "extended key usage");
        }
        if (oidToStrings.containsKey(oid)) {
            return oidToStrings.get(oid);
        }
        return oid.toString(); // last resort
    }
    
}
