package be.kuleuven.cs.priman.spi;

import be.kuleuven.cs.priman.Technology;

import org.w3c.dom.Element;

/**
 * This is the main interface of the Service Provider Interface. Application
 * developers who want an implementation of one of the provided interfaces
 * (Credential, Persistence, ...) should write a class for every technology they
 * want to implement, which implements this interface. SPI classes must have a
 * default constructor (takes an empty parameter list).
 * <p/>
 * The SPI interface has methods which return the technology. SPI classes must
 * have a default constructor (takes an empty parameter list).
 */
public interface SPI {

	/**
	 * Returns the technology handled by this SPI.
	 * 
	 * @return the technology of this SPI.
	 */
	public Technology getTechnology();

	/**
	 * Initialize the SPI. This method will always be called, when the SPI class
	 * is constructed.
	 * 
	 * @param customConfig
	 *            A custom xml configuration.
	 */
	public void initialize(Element customConfig);
}
