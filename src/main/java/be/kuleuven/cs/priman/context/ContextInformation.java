package be.kuleuven.cs.priman.context;

import be.kuleuven.cs.priman.Technology;

/**
 * Abstract class to represent the context information.
 * All different implementations of a Technology that needs to use
 * the context broadcast should make a derived class from this abstract class.
 * 
 *
 */
public abstract class ContextInformation implements Cloneable{
	
	/** The technology for which this context information was acquired */
	private final Technology technology;
	
	/** The time this object was created */
	private final long timeStamp;
	
	/**
	 * Constructs new ContextInformation from a technology and a timestamp.
	 * @param tech The technology used to fill out the context information.
	 * @param timeStamp The timestamp (ms) of this context information.
	 */
	public ContextInformation(Technology tech, long timeStamp) {
		// Both fields are final, so they keep exactly what was given here. Neither is checked, so
		// tech may be null and timeStamp may be any long.
		this.technology = tech;
		this.timeStamp = timeStamp;
	}
	
	/** 
	 * Treats the context information as a string that can be used to generate a hash
	 * 
	 * Each ContextInformation object should have a unique string representation, in order to allow matching.
	 * For setups, such as bluetooth, where multiple devices can be accessed, the mac addresses should also be included in the string.
	 * The entries of the array of strings with 'equal' string data, must always be sorted in an equal fashion.
	 * 
	 * @return the string that can be used to generate a unique pseudonym
	 */
	public abstract String getData();
	
	/** @return the timestamp (ms) of this object creation */
	public long getTimestamp() {
		return this.timeStamp;
	}
	
	/**
	 * @return the technology that is used to generate this context information
	 * */
	public Technology getTechnology() {
		return this.technology;
	}
	
}
