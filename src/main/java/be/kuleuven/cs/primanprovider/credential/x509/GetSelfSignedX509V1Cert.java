/*
 * Generates a 2048-bit RSA key pair and a self-signed X.509 version 1 root certificate through the
 * SpongyCastle provider. The private key and certificate are written as PEM and DER files under
 * X509Data in the working directory. The same X.500 name, built from the static fields, serves as
 * both issuer and subject, and the certificate is signed with SHA-256 with RSA by its own private
 * key. The provider must be registered before anything looks it up by the name "SC".
 */
package be.kuleuven.cs.primanprovider.credential.x509;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.X509v1CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * This class provide functionality to generate self-signed X.509 version 1
 * RSA root certificate. 
 */
public class GetSelfSignedX509V1Cert
{

	private static String	pubAlgo		= "RSA";
	/**
	 * Provider name used for key generation, signing and certificate conversion; it refers to the
	 * provider registered at the start of main.
	 */
	private static String	provider	= "SC";

	private static int			keySize			= 2048;						
	/**
	 * Fixed serial, so every run issues a certificate with serial number 1.
	 */
	private static BigInteger	serial			= BigInteger.valueOf(1);	
	private static String		country			= "BE";
	private static String		orgUnit			= "Research Group";
	private static String		organization	= "Example University";
	private static String		commonName		= "SecAnon Root CA";
	private static String		email			= "ca-admin@mail.example";
	/**
	 * Both validity bounds are taken when the class loads, not when main runs.
	 */
	private static Date			notBefore		= new Date(
														System.currentTimeMillis());										// current time
	private static Date			notAfter		= new Date(
														System.currentTimeMillis()
																+ 63072000000l);										// current time + 2 years.

	/**
	 * Output directory; it must already exist, since FileOutputStream does not create missing
	 * directories.
	 */
	private static String		homeDir			= System.getProperty("user.dir")
																+ "/X509Data/";

	public static void main(String args[])
			throws NoSuchAlgorithmException, NoSuchProviderException,
			OperatorCreationException, CertificateException, IOException {
		
		// Registration must come first, because getInstance with provider "SC" throws
		// NoSuchProviderException when the provider is absent.
		Security.addProvider(new BouncyCastleProvider());

		// KeyPair Generator
		KeyPairGenerator kpg;
		kpg = KeyPairGenerator.getInstance(pubAlgo, provider);
		kpg.initialize(keySize);
		KeyPair kp = kpg.genKeyPair();

		// X.500 Name Builder
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		builder.addRDN(BCStyle.C, country);
		builder.addRDN(BCStyle.O, organization);
		builder.addRDN(BCStyle.OU, orgUnit);
		builder.addRDN(BCStyle.CN, commonName);
		// The RDNs appear in the name in the order they are added here: C, O, OU, CN, E.
		builder.addRDN(BCStyle.E, email);

		// Content Signer
		ContentSigner sigGen = new JcaContentSignerBuilder(
				"SHA256WithRSAEncryption").setProvider(provider).build(
				kp.getPrivate());

		// Certificate Generator
		X509v1CertificateBuilder certGen = new JcaX509v1CertificateBuilder(
				builder.build(), serial, notBefore, notAfter, builder.build(),
				kp.getPublic());

		// Certificate
		X509Certificate cert = new JcaX509CertificateConverter()
				.setProvider("SC")
				.getCertificate(certGen.build(sigGen));

		// Save private and public key (in PEM)
		SavePEM(kp.getPrivate(), homeDir + "RootPrivKeyV1.pem");
		SavePEM(cert, homeDir + "RootCertV1.pem");

		// Save private and public key (in DER)
		SaveDER(kp.getPrivate().getEncoded(), homeDir + "RootPrivKeyV1.der");
		// The private key is written in the default encoding returned by getEncoded, and the
		// certificate in its DER encoding.
		SaveDER(cert.getEncoded(), homeDir + "RootCertV1.der");

		System.out.println(cert.toString());

	}

	/**
	 * Wraps the file stream in a PEMWriter; closing the writer flushes the PEM text and closes the
	 * file.
	 */
	private static void SavePEM(Object obj, String fileName) throws IOException // Writes X.509 object in PEM format to file
	{
		FileOutputStream fpem = new FileOutputStream(fileName);
		PEMWriter pemWrt = new PEMWriter(new OutputStreamWriter(fpem));
		pemWrt.writeObject(obj);
		pemWrt.close();
	}

	/**
	 * Writes the bytes unchanged, replacing any existing file of that name.
	 */
	private static void SaveDER(byte[] bytes, String fileName)
			throws IOException 
			// Writes byte array to file in DER format
	{
		FileOutputStream fder = new FileOutputStream(fileName);
		fder.write(bytes);
		fder.close();
	}

}
