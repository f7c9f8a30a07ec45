package be.kuleuven.cs.priman.spi;

import java.net.URI;

/**
 * This interface is an extension of the {@link SPI} interface. Implementations
 * of this extension are used as an interface to databases. They can be used to
 * persist information of choice.
 * <p/>
 * 
 */
public interface PersistenceSPI extends SPI {

	/**
	 * Tries to store the provided Object in the onlineDatabase located at the
	 * URI location
	 * 
	 * @param objectToStore
	 *            , any object that should be stored
	 * @param location
	 *            of the on onlineDatabase: Absolute URI to the storage facility.
	 * @param parameters
	 *            : tag on the object for e.g. indexing purposes, and
	 *            credentialials How the object is to be tagged depends on the
	 *            onlineDatabase aimed at (could be for example a HashMap, index
	 *            file etc.). If no object is needed NULL can be given.
	 * @return true if the object is stored successfully, false otherwise
	 */
	public boolean store(Object objectToStore, URI location, Object... parameters);

	/**
	 * Tries to load the Object from the URI location.
	 * 
	 * @param location
	 *            of the on onlineDatabase: Absolute URI to the storage facility
	 * @param parameters
	 *            : tag on the object for e.g. indexing purposes, and
	 *            credentialials How the object is tagged depends on the
	 *            onlineDatabase aimed at (could be for example a HashMap, index
	 *            file etc.). If no object is needed NULL can be given
	 * @return stored Object if the object retrieval was successful, null
	 *         otherwise.
	 */
	public Object load(URI location, Object... parameters);

}
