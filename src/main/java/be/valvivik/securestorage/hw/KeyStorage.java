package be.valvivik.securestorage.hw;

import be.valvivik.securestorage.exceptions.CardException;

import java.security.KeyStore;

import javax.crypto.SecretKey;

/**
 * An abstract key storage interface.
 */
public interface KeyStorage {
	/**
	 * Retrieves the secret key used for encrypting/decrypting file contents on the 
	 * external storage.
	 * @return secret key
	 * @throws CardException
	 */
	public SecretKey getKey(KeyStore.ProtectionParameter... pp) throws CardException;
	
	/**
	 * Enrolls your application to the underlying storage mechanism.
	 * Useful when you application should use a white listing strategy to prohibit
	 * other applications to access the underlying storage. 
	 * @param params enrollment params the concrete implementation may require.
	 * @throws CardException
	 */
	public void enrollApp(KeyStore.ProtectionParameter... params) throws CardException;
}
