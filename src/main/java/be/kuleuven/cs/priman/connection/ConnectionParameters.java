package be.kuleuven.cs.priman.connection;

import be.kuleuven.cs.priman.Technology;

/**
 * A container object for parsed parameters that determine a communication object.
 * 
 * Opening a connection requires parameters that determine the technology used and the exact
 * 		endpoint of the connection.
 * However these parameters might differ wherever the device is used. Therefore it is good
 * 		practice to define the endpoint just before a connection is opened.
 * These parameters can be static or dynamic.
 * Therefore, the separation of concerns is tailored to the decoupling of the parsing and 
 * 		the use for PriMan.
 * 
 * The interface <b>has</b> to extend this interface.
 *
 */
public interface ConnectionParameters {
	
	/** @return the used {@link Technology} related to these settings */
	public Technology getTechnology();

}
