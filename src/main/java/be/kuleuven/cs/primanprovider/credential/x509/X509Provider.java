/*
 * Implements the credential service interface for X.509. It creates self-signed RSA issuers,
 * issues certificates from PKCS#10 requests over a Connection, and receives them on the requester
 * side. It also makes hashed nonces, and builds and checks proofs of private-key possession.
 * Issuance is a two-message exchange: issueCredential sends the new certificate and then the
 * issuer certificate, and getCredentialFromIssuer receives them in that same order. Lookups naming
 * the "SC" provider rely on the constructor's registration, and generateNonce without arguments
 * relies on initialize having set the default hash algorithm.
 */
package be.kuleuven.cs.primanprovider.credential.x509;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.connection.Connection;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.Claim;
import be.kuleuven.cs.priman.credential.claim.representation.PolicyClaim;
import be.kuleuven.cs.priman.credential.issuance.IssuanceSpecification;
import be.kuleuven.cs.priman.credential.issuance.Issuer;
import be.kuleuven.cs.priman.credential.issuance.IssuerSpecification;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.credential.proof.Proof;
import be.kuleuven.cs.priman.credential.proof.ProofTranscript;
import be.kuleuven.cs.priman.spi.CredentialSPI;
import be.kuleuven.cs.primanprovider.credential.x509.claim.X509Claim;
import be.kuleuven.cs.primanprovider.credential.x509.claim.X509ClaimGenerator;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuanceSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509Issuer;
import be.kuleuven.cs.primanprovider.credential.x509.issuance.X509IssuerSpecification;
import be.kuleuven.cs.primanprovider.credential.x509.proof.X509Nonce;
import be.kuleuven.cs.primanprovider.credential.x509.proof.X509Proof;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX500NameUtil;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.X509Principal;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Hex;
import org.spongycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Element;

public class X509Provider implements CredentialSPI
{

	public static final Technology TECHNOLOGY = new Technology("X509", 0, 0, 1);
	private static final String provider = "SC";
	public static final String SignatureAlgo = "SHA256WithRSAEncryption"; 
	
	public X509Provider() {
		// Registers the provider the "SC" lookups below use; Security.addProvider ignores a second
		// registration under the same name, so creating several instances is harmless.
		Security.addProvider(new BouncyCastleProvider());
	}

	@Override
	public Technology getTechnology()
	{
		return TECHNOLOGY;
	}

	@Override
	public Proof generateProof(Claim claim, Object secret, Nonce nonce) 
	{
		
		// The secret must be the signer's KeyPair; another type throws ClassCastException here,
		// outside the try block.
		KeyPair kp = (KeyPair) secret;

		try {
			// Encrypting the nonce with the private key under the claim's algorithm string gives a
			// value that holders of the public key can decrypt and compare, showing possession of
			// the key.
			Cipher cipher = Cipher.getInstance(((X509Claim) claim).getAsymmetricAlgoSpecs());
			cipher.init(Cipher.ENCRYPT_MODE, kp.getPrivate());
			byte[] encryptedNonce = cipher.doFinal(nonce.getBytes());
			
			X509Proof proof = null;
			
			// if no signing attributes. just proof of knowledge of private key.
			if (((X509Claim)claim).getToSign().isEmpty()) {
				proof = new X509Proof((X509Claim) claim, encryptedNonce, null );
			}
			else  { 
				// The signature covers the nonce value followed by the UTF-8 bytes of the claim's
				// toSign text, so a verifier must feed the same two inputs in the same order.
				Signature signer = Signature.getInstance(SignatureAlgo);
				signer.initSign(kp.getPrivate());
				signer.update((byte[]) nonce.getValue());
				signer.update(((X509Claim) claim).getToSign().getBytes(StandardCharsets.UTF_8));
				byte[] sign = signer.sign();
				// initiate signing 
				proof = new X509Proof((X509Claim) claim, encryptedNonce, sign );
			}
			
			return proof;
		}
		catch (Exception e) {
			// Any failure, such as an unknown algorithm or a key unfit for the cipher, ends in a
			// null proof rather than an exception.
			e.printStackTrace();
		}

		return null;
		
		
	}
	

	@Override
	public Proof generateProof(PolicyClaim claim, Object secret, Nonce nonce) {
		// A policy claim is first turned into an X509Claim by the claim generator and then proved
		// as above.
		return this.generateProof(new X509ClaimGenerator().generateClaim(claim), secret, nonce); 
	}

	@Override
	public ProofTranscript verifyProof(Proof receivedProof, Nonce nonce) 
	{
		// All checking is delegated to the proof's own validate method, run against the verifier's
		// nonce.
		return receivedProof.validate(nonce);
	}
	

	@Override
	public boolean issueCredential(Connection connection,
			IssuanceSpecification issuanceSpecification, Issuer issuer) {
		// Certificates are valid from 365 days ago until 4 × 365 days ahead; the long literal
		// matters because 1000 × 60 × 60 × 24 × 365 × 4 = 126,144,000,000 exceeds the int maximum
		// of 2,147,483,647.
		Date notBefore = new Date(System.currentTimeMillis()
                - (1000L * 60 * 60 * 24 * 365)); // (1 yr ago)
       Date notAfter = new Date(System.currentTimeMillis()
                + (1000L * 60 * 60 * 24 * 365 * 4)); // (expires in 4 yrs)
		
		// A non-X.509 specification returns false before anything is sent on the connection.
		if (!(issuanceSpecification instanceof X509IssuanceSpecification)) {
			return false;
		}
		X509IssuanceSpecification xspec = (X509IssuanceSpecification) issuanceSpecification;
		// The issuer must be an X509Issuer; another type throws ClassCastException outside the try
		// block.
		X509Issuer xIssuer = (X509Issuer) issuer;
		try {

			PKCS10CertificationRequest certReq = xspec.getRequest();
			JcaPKCS10CertificationRequest jcaCertReq =new JcaPKCS10CertificationRequest(certReq.getEncoded()).setProvider(provider);


			// The request must be signed by the key it carries, and that key's encoding must match
			// its SubjectPublicKeyInfo. On either failure a single null is sent; the receiving
			// getCredentialFromIssuer cannot read a certificate from it and returns null.
			if (!certReq.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(provider).build(jcaCertReq.getPublicKey()))) {
				System.out
						.println("Certificate request verification failure.");
				connection.send(null);
				return false;
			} else if (!Arrays.areEqual(jcaCertReq.getPublicKey().getEncoded(), certReq.getSubjectPublicKeyInfo()
					.getEncoded())) {
				System.out
					.println("Certificate request Failed public key check.");
				connection.send(null);
				return false;
			}

			// get the parent certificate
			// and the parent key pair
			// and generate the cert path
			KeyPair issuerKp = (KeyPair) xIssuer.getSecret();
			// The issuer's credential must be an X509Credential; its certificate is both the name
			// source and the second certificate sent.
			X509Certificate issuerCert = ((X509Credential) xIssuer.getIssuerCredential()).getX509Credential();
			
			// The new certificate is signed with the issuer's private key using SHA-256 with RSA.
			ContentSigner sigGen = new JcaContentSignerBuilder(
					SignatureAlgo).setProvider(provider)
					.build(issuerKp.getPrivate());
			
			

			// new BigInteger(64, ...) gives a random non-negative serial number below 2^64.
			X509v3CertificateBuilder certGen = new JcaX509v3CertificateBuilder(
					JcaX500NameUtil.getIssuer(issuerCert),
					new BigInteger(64, new SecureRandom()), notBefore,
					notAfter, jcaCertReq.getSubject(),
					jcaCertReq.getPublicKey());
			
			// now add the extensions to the cert
			Map<String,String> extensions = xspec.getExtensions();
			
			// Each extension key must be a dotted OID string, or the ASN1ObjectIdentifier
			// constructor throws. The value string is converted by BCStyle and the extension is
			// added as non-critical.
			for (String s: extensions.keySet()){
				ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(s);
				String v = extensions.get(s);
				
				// There is no default case for non-defaults extensions.
				// to add more oid's, -> modify the oid's in the style
				ASN1Encodable value = BCStyle.INSTANCE.stringToValue(oid, v);
				
				certGen.addExtension(oid, false,value);
				
				
			}

			X509Certificate issuedCert = new JcaX509CertificateConverter().setProvider(provider)
					.getCertificate(certGen.build(sigGen));
			
			X509Certificate[] certChain = {
			        issuedCert,
			        issuerCert
			};

			// The issued certificate goes first and the issuer certificate second, matching the
			// two receive calls in getCredentialFromIssuer; the connection is then closed.
			connection.send(certChain[0].getEncoded());
			connection.send(certChain[1].getEncoded());
			connection.close();						
			return true;
		} catch (Exception e) {
			// A failure after the request checks is only printed; nothing is sent and false is
			// returned.
			e.printStackTrace();
		}
		return false;

	}

	@Override
	public Credential getCredentialFromIssuer(Connection connection,
			IssuanceSpecification specification) {
		
		if (!(specification instanceof X509IssuanceSpecification)) {
			return null;
		}
		
		X509IssuanceSpecification xspec = (X509IssuanceSpecification) specification;
		
		try {
			
			// Reads the issued certificate first and the issuer certificate second; a message that
			// is not a byte array throws ClassCastException, and the method returns null.
			byte[] encodedIssuedCert = (byte[]) connection.receive();
			byte[] encodedIssuerCert = (byte[]) connection.receive();			
			
			CertificateFactory certFact = CertificateFactory.getInstance("X.509", provider);
			X509Certificate issuedCert = (X509Certificate) certFact.generateCertificate(new ByteArrayInputStream(encodedIssuedCert));
			X509Certificate issuerCert = (X509Certificate) certFact.generateCertificate(new ByteArrayInputStream(encodedIssuerCert));
			
			// The certificate must be within its validity window now and carry a signature that
			// the issuer's public key verifies; either failure throws and gives a null result.
			issuedCert.checkValidity();
			issuedCert.verify(issuerCert.getPublicKey());
			
			X509Credential cred = new X509Credential(issuedCert,
					issuerCert);
			
			// The issued certificate must carry the requester's own public key, or the key pair
			// attached below would not match it.
			if (!issuedCert.getPublicKey().equals(xspec.getKeyPair().getPublic())) {
				Logger.getAnonymousLogger().log(Level.SEVERE,"public key of issued certificate is not equal to user public key! \n in: " + Thread.currentThread().getStackTrace().toString());
				return null;
			}
				
			// The key pair becomes the credential's secret, which generateProof later casts to
			// KeyPair.
			cred.setSecret(xspec.getKeyPair());

			return cred;
		}
		 catch (Exception e) {
			e.printStackTrace();
		}
		    
		return null;
	}

	@Override
	public Nonce generateNonce(String... algorithmParameters)
	{
		
		String hashAlgo = null;
		// The first argument, when given, names the hash algorithm; otherwise the default read by
		// initialize is used.
		if (algorithmParameters.length != 0)
			hashAlgo = algorithmParameters[0];
		else
			hashAlgo = defaultHashAlgo;
				
		SecureRandom rand = new SecureRandom();
		byte randBytes[] = new byte[64];
		// 64 random bytes and the current time in milliseconds, as decimal text, are hashed
		// together, so the nonce is as long as the hash output, e.g. 32 bytes for SHA-256.
		rand.nextBytes(randBytes);
		
		// put time as a parameter
		String timeStr = String.valueOf(System.currentTimeMillis());
		MessageDigest hash;
		
		try
		{
			hash = MessageDigest.getInstance(hashAlgo, provider);			
			hash.update(randBytes);
			hash.update(timeStr.getBytes());
			byte[] nonce = hash.digest();
			
			System.out.println(new String(Hex.encode(nonce), "UTF-8"));
			return new X509Nonce(nonce);
		}
		catch (NoSuchAlgorithmException e)
		{
			// An unknown algorithm or provider gives a null nonce rather than an exception.
			e.printStackTrace();
		}
		catch (NoSuchProviderException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public Proof deSerializeProof(Object proof)
	{
		// Proofs cross the interface as the X509Proof object itself; any other type throws
		// ClassCastException here.
		return (X509Proof) proof;
	}

	@Override
	public Object serializeProof(Proof proof)
	{
		if (proof instanceof X509Proof) {
			// Only X509Proof objects pass through unchanged; any other proof gives null.
			return proof;
		}
		else
			return null;
	}
	@Override
	public void initialize(Element item) {
		// Takes the text of the first DefaultNonceParameter element; if there is none, item(0) is
		// null and the next line throws NullPointerException.
		Element defaultHash = (Element) item.getElementsByTagName("DefaultNonceParameter").item(0);
		this.defaultHashAlgo = defaultHash.getFirstChild().getNodeValue();
		
	}
	private String defaultHashAlgo = "";

	@Override
	public Issuer createIssuer(IssuerSpecification issuerSpecification) {

		if (!(issuerSpecification instanceof X509IssuerSpecification)) {
			return null;
		}
		
		X509IssuerSpecification xspec = (X509IssuerSpecification) issuerSpecification;
		
		// build the requesting self signed certificate
		int bitLength = Integer.parseInt(xspec.getBitLenght());
		// Like the bit length just above, the epoch is parsed outside the try block, so a
		// non-numeric value throws NumberFormatException to the caller instead of giving null.
		long epoch = Long.parseLong(xspec.getEpoch());
		String domainName = xspec.getDomainName();
		String signatureAlgo = xspec.getSignatureAlgorithm();
		
		Issuer issuer = null;
		
		try {
			
			// generate key pair
			KeyPairGenerator generator =KeyPairGenerator.getInstance("RSA");
			// The RSA key size is the bit length taken from the specification.
			generator.initialize(bitLength);
			KeyPair kp = generator.generateKeyPair();
			
			// Valid from 30 days ago until epoch milliseconds after now, so epoch is a duration,
			// not a point in time.
			Date notBefore = new Date(System.currentTimeMillis()- 1000L * 60 * 60 * 24 * 30);
			Date notAfter = new Date(System.currentTimeMillis() + epoch);
			
			
			X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
			
			v3CertGen.setSerialNumber(BigInteger.valueOf(Math.abs(new SecureRandom().nextInt())));
			// Issuer and subject names are the same string, which together with signing by its own
			// private key below makes the certificate self-signed.
			v3CertGen.setIssuerDN(new X509Principal("CN="+domainName+", OU=None, O=None L=None, C=None"));
			v3CertGen.setNotBefore(notBefore);
			v3CertGen.setNotAfter(notAfter);
			v3CertGen.setSubjectDN(new X509Principal("CN="+domainName+", OU=None, O=None L=None, C=None"));
			// last step
			v3CertGen.setPublicKey(kp.getPublic());
			v3CertGen.setSignatureAlgorithm(signatureAlgo);
			
			
			// Signs with the new key pair's own private key under the specification's signature
			// algorithm; the issuer keeps the key pair as its secret.
			X509Certificate PKCertificate = v3CertGen.generateX509Certificate(kp.getPrivate());
			issuer = new X509Issuer(PKCertificate, kp);
			
		} catch (Exception e) {
			// On any failure the issuer stays null and null is returned.
			e.printStackTrace();
		}
		
		
		return issuer;
	}
}
