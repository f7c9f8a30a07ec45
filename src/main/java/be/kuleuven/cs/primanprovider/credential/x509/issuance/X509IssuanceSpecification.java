/*
 * Describes a certificate request from the holder's side. The public constructor generates a key
 * pair and builds an X.500 subject from attribute names. It then signs a PKCS#10 request with the
 * private key and keeps its DER encoding. getRequestForIssuer gives a copy that carries only that
 * encoding, the extensions and copied attributes, with no key pair. setValues rebuilds the subject
 * and signs again with the stored key pair, so it only works on instances built with the public
 * constructor.
 */
package be.kuleuven.cs.primanprovider.credential.x509.issuance;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.issuance.IssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.X509Provider;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class X509IssuanceSpecification implements IssuanceSpecification, Serializable
{
	private static final long serialVersionUID = 1L;

	private String keyAlgorithm;
	private String signAlgorithm;
	private int bitLength;
	private Map<ASN1ObjectIdentifier, Object> values;
	private KeyPair kp;
	/**
	 * DER encoding of the latest signed request. getRequest parses it again on every call.
	 */
	private byte[] request;
	private Map<String, String> extensions;
	private Map<String, String> attributes; 

	/**
	 * Used only by getRequestForIssuer. It leaves the algorithms null, bitLength 0 and kp null.
	 */
	private X509IssuanceSpecification(byte[] request, Map<String, String> extensions, Map<String, String> attributes)
	{
		this.request = request;
		this.extensions = extensions;
		this.attributes = attributes;
	}

	public X509IssuanceSpecification(Map<String, String> attributes, String keyAlgorithm, int bitLength, String signAlgorithm,
			Map<String, String> exts)
	{
		this.attributes = attributes; 
		this.keyAlgorithm = keyAlgorithm;
		this.bitLength = bitLength;
		this.signAlgorithm = signAlgorithm;
		this.extensions = exts;

		try
		{
			// Needs a security provider registered under the name "SC". bitLength sets the key
			// size, for example 2048 for an RSA key.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyAlgorithm, "SC"); 
			kpg.initialize(bitLength);
			kp = kpg.generateKeyPair();
		} catch (NoSuchAlgorithmException e)
		{

			e.printStackTrace();
		} catch (NoSuchProviderException e)
		{

			e.printStackTrace();
		}

		X500NameBuilder nameBldr = new X500NameBuilder(BCStyle.INSTANCE);
		// Each attribute name, such as "CN", is mapped to its OID by BCStyle. The RDN order
		// follows the map's iteration order.
		for (String s : attributes.keySet())
		{
			nameBldr.addRDN(BCStyle.INSTANCE.attrNameToOID(s), attributes.get(s));
		}
		X500Name subject = nameBldr.build();
		PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(subject,
				kp.getPublic());
		PKCS10CertificationRequest req1;
		try
		{
			// Signs the request with the new private key, using a signature algorithm name such as
			// "SHA256withRSA". Any failure becomes an IllegalArgumentException, so the constructor
			// never finishes without an encoded request.
			req1 = requestBuilder.build(new JcaContentSignerBuilder(signAlgorithm).setProvider("SC")
					.build(kp.getPrivate()));


			request = req1.getEncoded();
		} catch (Exception e)
		{
			throw new IllegalArgumentException(e);
		}

	}

	@Override
	public Technology getTechnology() {
		return X509Provider.TECHNOLOGY;
	}

	public String getKeyAlgorithm()
	{
		return keyAlgorithm;
	}

	public void setKeyAlgorithm(String keyAlgorithm)
	{
		this.keyAlgorithm = keyAlgorithm;
	}

	public String getSignAlgorithm()
	{
		return signAlgorithm;
	}

	public int getBitLength()
	{
		return bitLength;
	}

	public void setASN1Values(Map<ASN1ObjectIdentifier, Object> values)
	{
		this.values = values;
	}

	public KeyPair getKeyPair()
	{
		return kp;
	}

	public PKCS10CertificationRequest getRequest()
	{
		try
		{
			return new PKCS10CertificationRequest(request);
		} catch (IOException e)
		{

			e.printStackTrace();
		}
		return null;
	}

	@Override
	public IssuanceSpecification getRequestForIssuer()
	{
		// Copies the attributes, so a later setValues on this object, which clears and refills its
		// own map, leaves the issuer's copy unchanged. The extensions map is shared between both
		// objects.
		return new X509IssuanceSpecification(request, extensions, new HashMap<String, String>(attributes));
	}

	public Map<String, String> getExtensions()
	{
		// Creates the map on first use, so getValues can always merge it without a null check.
		if (extensions == null)
		{
			extensions = new HashMap<String, String>();
		}
		return extensions;
	}

	@Override
	public HashMap<String, String> getValues()
	{
		HashMap<String, String> vals =  new HashMap<String, String>();
		vals.putAll(attributes); 
		// Extensions are merged after the attributes, so on a duplicate key the extension value
		// wins.
		vals.putAll(getExtensions()); 
		return vals; 
	}

	@Override
	public void setValues(Map<String, String> values)
	{
		// The attributes map must be mutable. If values is that same map, clear() empties it
		// before it is copied, and the new subject has no RDNs.
		attributes.clear(); 
		attributes.putAll(values); 
		X500NameBuilder nameBldr = new X500NameBuilder(BCStyle.INSTANCE);
		for (String s : values.keySet())
		{
			nameBldr.addRDN(BCStyle.INSTANCE.attrNameToOID(s), values.get(s));
		}
		X500Name subject = nameBldr.build();
		PKCS10CertificationRequestBuilder requestBuilder = new JcaPKCS10CertificationRequestBuilder(subject,
				kp.getPublic());
		PKCS10CertificationRequest req1;
		try
		{
			// Signs again with the same key pair and the new subject. If this fails, the exception
			// is only printed and request keeps its previous encoding.
			req1 = requestBuilder.build(new JcaContentSignerBuilder(signAlgorithm).setProvider("SC")
					.build(kp.getPrivate()));


			request = req1.getEncoded();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
