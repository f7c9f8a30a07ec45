/*
 * Proof that the holder controls the private key behind an X.509 credential. The holder encrypts
 * the verifier's nonce with the private key, and may also sign the nonce followed by the claim's
 * toSign text. validate checks the certificate's validity period and issuer signature, recovers
 * the nonce and checks the signature. It stores the result in valid and in a transcript.
 * satisfiesPolicy matches only this proof's credential against a policy.
 */
package be.kuleuven.cs.primanprovider.credential.x509.proof;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.Credential;
import be.kuleuven.cs.priman.credential.claim.Claim;
import be.kuleuven.cs.priman.credential.claim.representation.policy.Policy;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.priman.credential.proof.Proof;
import be.kuleuven.cs.priman.credential.proof.ProofTranscript;
import be.kuleuven.cs.primanprovider.credential.x509.X509Credential;
import be.kuleuven.cs.primanprovider.credential.x509.X509Provider;
import be.kuleuven.cs.primanprovider.credential.x509.claim.X509Claim;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.util.Arrays;

public class X509Proof extends Proof implements Serializable
{

	private static final long serialVersionUID = 1L;

	private X509Claim claim;
	private byte[] encryptedNonce;
	private byte[] signature;
	/**
	 * Stays false until validate runs, and after that reflects the most recent call.
	 */
	private boolean valid = false;
	
	public X509Proof(X509Claim claim, byte[] encryptedNonce, byte[] signature)
	{
		this.claim = claim;
		this.encryptedNonce = encryptedNonce;
		this.signature = signature; 
	}

	@Override
	public Claim getClaim()
	{
		return claim;
	}

	@Override
	public Technology getTechnology()
	{
		return X509Provider.TECHNOLOGY;
	}

	@Override
	public boolean isValid()
	{
		return valid;
	}

	@Override
	public ProofTranscript validate(Nonce nonce)
	{
		X509Claim claim = (X509Claim)getClaim();
		X509Credential cred = claim.getCredential();
		
		// Starts as true. Any failed check or caught exception sets it to false, so one failure
		// decides the result, and later checks still run. Exceptions that are not listed below
		// propagate without a transcript.
		valid = true;
		
		ProofTranscript tran = new ProofTranscript();
		try
		{
			// Expired or not-yet-valid certificates throw CertificateException subclasses, which
			// the catch below turns into false.
			cred.getX509Credential().checkValidity();
			cred.getX509Credential().verify(cred.getX509IssuerCredential().getPublicKey());
			
			// recover the nonce with the holder's public key and compare it to the expected one
	        Cipher cipher = Cipher.getInstance(claim.getAsymmetricAlgoSpecs());
	        cipher.init(Cipher.DECRYPT_MODE, cred.getX509Credential().getPublicKey());
	        // Decrypting with the certificate's public key reverses the holder's private-key
	        // encryption. With the wrong key this usually fails with BadPaddingException, or
	        // returns bytes that do not match.
	        byte[] nonce2 = cipher.doFinal(encryptedNonce);
			if (!Arrays.areEqual(nonce.getBytes(), nonce2))
			{
				valid = false;
			}
			
			// The signature is optional. A null signature skips this check, and the nonce check
			// alone decides the result.
			if (signature != null)
			{
				Signature verifier = Signature.getInstance(X509Provider.SignatureAlgo);
		        verifier.initVerify(cred.getX509Credential().getPublicKey());
		        // The data must be fed in the same order the signer used: the raw nonce bytes,
		        // then toSign as UTF-8. The cast requires the nonce value to be a byte array, as
		        // X509Nonce provides.
		        verifier.update((byte[])nonce.getValue());
		        verifier.update(claim.getToSign().getBytes(StandardCharsets.UTF_8));
		        if (!verifier.verify(signature))
				{
					valid = false;
				}
			}
			
		} catch (NoSuchAlgorithmException e)
		{
			valid = false;
			e.printStackTrace();
		} catch (NoSuchPaddingException e)
		{
			valid = false;
			e.printStackTrace();
		} catch (InvalidKeyException e)
		{
			valid = false;
			e.printStackTrace();
		} catch (IllegalBlockSizeException e)
		{
			valid = false;
			e.printStackTrace();
		} catch (BadPaddingException e)
		{
			valid = false;
			e.printStackTrace();
		} catch (NoSuchProviderException e)
		{
			valid = false;
			e.printStackTrace();
		} catch (CertificateException e) 
		{
			valid = false;
			e.printStackTrace();
		} catch (SignatureException e) 
		{
			valid = false; 
			e.printStackTrace();  
		}
		// The transcript carries one parameter, "valid", set to "true" or "false".
		tran.addParameter("valid", Boolean.toString(valid));
		return tran;
	}

	@Override
	public String toXML()
	{
		return null;
	}

	@Override
	public void fromXML(String s)
	{
		
	}

	@Override
	public boolean satisfiesPolicy(Policy policy)
	{
		X509Credential cred = claim.getCredential();
		ArrayList<Credential> credlist = new ArrayList<Credential>();
		credlist.add(cred);
		// The policy is initialised with a one-element list holding only this credential. It is
		// satisfied when its first credential claim then has at least one suitable credential.
		policy.initialize(credlist);
		return !policy.getCredentialClaims().get(0).getSuitableCredentials().isEmpty(); 
	}
}
