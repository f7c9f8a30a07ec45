package be.valvivik.securestorage.hw;

import be.valvivik.securestorage.exceptions.CardException;

/**
 * Defines basic operations that are useful for testing an underlying storage mechanism.
 * These operations could also be available in a produciton system, but then introducing
 * them as a separate interface allows to keep the API for production use more lightweight.
 */
public interface TestStorage {

	/**
	 * Remove all files from the underlying storage. This operation may e.g. be useful when
	 * testing. It is NOT meant to be called in a production environment.
	 * @throws CardException if a problem with the card occurred
	 */
	public void clearCard() throws CardException;
}
