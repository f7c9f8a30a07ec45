/*
 * Wraps the nonce bytes. getValue and getBytes return the same stored array, so changes made by a
 * caller are visible to every user.
 */
package be.kuleuven.cs.primanprovider.credential.x509.proof;

import be.kuleuven.cs.priman.Technology;
import be.kuleuven.cs.priman.credential.proof.Nonce;
import be.kuleuven.cs.primanprovider.credential.x509.X509Provider;

public class X509Nonce extends Nonce
{

	private static final long serialVersionUID = 1L;
	
	private byte[] value; 
	
	public X509Nonce(byte[] nonce)
	{
		this.value = nonce; 
	}
	@Override
	public Object getValue()
	{
		return value;
	}

	@Override
	public byte[] getBytes()
	{
		return value;
	}

	@Override
	public Technology getTechnology()
	{
		return X509Provider.TECHNOLOGY;
	}

}
