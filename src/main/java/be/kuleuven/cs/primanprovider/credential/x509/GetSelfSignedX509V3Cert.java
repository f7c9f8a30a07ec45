/*
 * Generates a 2048-bit RSA key pair and a self-signed X.509 version 3 CA certificate through the
 * SpongyCastle provider, with "DMV.BE CA" in country BE as both issuer and subject. Unlike the
 * version 1 generator, it adds basic constraints, key usage and subject key identifier extensions,
 * and it writes only PEM files for the private key and certificate under X509Data in the working
 * directory. The provider is registered at the start of main, before anything asks for "SC".
 */
package be.kuleuven.cs.primanprovider.credential.x509;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.SubjectKeyIdentifier;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.X509KeyUsage;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * This class provide functionality to generate self-signed X.509 version 3
 * RSA root certificate. 
 */
public class GetSelfSignedX509V3Cert
{
	
	private static String	pubAlgo		= "RSA";
	private static String	provider	= "SC";
	private static int		keySize		= 2048;
	private static BigInteger	serial			= BigInteger.valueOf(1);
	/**
	 * Validity is fixed when the class loads and spans five years, from one year before that
	 * moment to four years after it.
	 */
	private static Date			notBefore		= new Date(
														System.currentTimeMillis()
																- 31536000000l);									// current time - one year
	private static Date			notAfter		= new Date(
														System.currentTimeMillis()
																+ 126144000000l);									// current time + four years

	private static String		homeDir			= System.getProperty("user.dir")
																+ "/X509Data/";

	public static void main(String args[])
			throws NoSuchAlgorithmException, NoSuchProviderException,
			OperatorCreationException, CertificateException, IOException {
		
		// Must precede the "SC" lookups below, which would otherwise throw
		// NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator kpg;
		kpg = KeyPairGenerator.getInstance(pubAlgo, provider);
		kpg.initialize(keySize);
		KeyPair kp = kpg.genKeyPair();
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		builder.addRDN(BCStyle.C, "BE");
		builder.addRDN(BCStyle.CN, "DMV.BE CA");

		ContentSigner sigGen = new JcaContentSignerBuilder(
				"SHA256WithRSAEncryption").setProvider(provider).build(
				kp.getPrivate());
		X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(
				builder.build(), serial, notBefore, notAfter, builder.build(),
				kp.getPublic());

		// Add basic constraints
		certGen.addExtension(Extension.basicConstraints,
				true,
				new BasicConstraints(true));

		// Key usage is added by its object identifier rather than through an Extension constant;
		// the flag value 6 is passed to X509KeyUsage unchanged, and the extension is critical.
		ASN1ObjectIdentifier ASN1_OBJ_ID_KEYUSAGE = new ASN1ObjectIdentifier("2.5.29.15");
		
		// Add key usage
		certGen.addExtension(ASN1_OBJ_ID_KEYUSAGE,
				true,
				new X509KeyUsage(6));

		// The subject key identifier is the SHA-1 digest of the public key's full encoded form and
		// is added as a non-critical extension.
		MessageDigest md = MessageDigest.getInstance("SHA1");
		md.update(kp.getPublic().getEncoded());

		byte[] pubKeyDigest = md.digest();

		certGen.addExtension(Extension.subjectKeyIdentifier,
				false, new SubjectKeyIdentifier(pubKeyDigest));

		X509Certificate cert = new JcaX509CertificateConverter()
				.setProvider("SC")
				.getCertificate(certGen.build(sigGen));
		// The X509Data directory must exist beforehand, or opening these files throws.
		SavePEM(kp.getPrivate(), homeDir + "DMVCA-privkey.pem");
		SavePEM(cert, homeDir + "DMVCA-cert.pem");

		System.out.println(cert.toString());

	}

	/**
	 * Same as the version 1 helper: closing the PEMWriter flushes the text and closes the file.
	 */
	private static void SavePEM(Object obj, String fileName)
		throws IOException 
			// Writes X.509 object in PEM format to file
	{
		FileOutputStream fpem = new FileOutputStream(fileName);
		PEMWriter pemWrt = new PEMWriter(new OutputStreamWriter(fpem));
		pemWrt.writeObject(obj);
		pemWrt.close();
	}
}
