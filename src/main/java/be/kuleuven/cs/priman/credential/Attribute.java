package be.kuleuven.cs.priman.credential;

import java.io.Serializable;

/**
 * This abstract class represents a message that  contains information about the system. 
 * Every different type of technology that is needed to be supported by PriMan should have a derived class.
 * An Attribute can only be verified and used by the technology that is supported.
 * 
 * <br/>
 * More info on building a valid derived class of this Attribute class:
 * <ul>
 *  <li>The attribute implementation has to be able to retrieve a value given a label
 *  <li>The implementation should have a def value for "unreveiled" so as to allow the compare method easily
 *  <li>The implementation has to override the compareTo() method of the Comparable interface
 *  <li>The implementation has to override the serialVersionUID to allow future changes to its structure
 * </ul>
 * 
 *
 */
public abstract class Attribute implements Comparable<Attribute>, Serializable{
	
	/**
	 * Applies to this base class only; serialization compares the value per class, so each
	 * subclass declares its own, as the class comment asks.
	 */
	private static final long serialVersionUID = 1L;
	protected String label; // e.g. studentId
	private String type; // e.g. "integer"
	/**
	 * Credential is Serializable and holds this attribute in its map, so writing either one writes
	 * the other too; Java serialization handles the reference cycle.
	 */
	protected Credential cred; // credential that contains this attribute
	
	/**
	 * No argument is checked. The label becomes the key under which Credential stores this
	 * attribute.
	 */
	public Attribute(String label, String type, Credential cred) {
		this.label = label;
		this.type = type;
		this.cred = cred;
	}
	
	/**
	 * @return The type of this attribute.
	 */
	public String getType() {
		return this.type;
	}
	
	/**
	 * Compare this attribute with another one.
	 * 
	 * It is useful to compare other attributes with unreveiled attributes to possibly see if the unreveiled attribute is able to fulfill the constraints. 
	 * But for evaluation in general (between 2 revealed attributes either specific or abstract) you should be able to compare them with each other.
	 * 
	 * @param o - other
	 * @return 
	 * 		<ul>
	 * 		  <li>-1 - 'this' precedes 'o'
	 *          <li>0 - 'this' is equal 'o' (var and rights)
	 *          <li>1 - 'this' follows 'o'
	 *          <li>2 - 'this' is not comparable
	 *        </ul>
	 */
	@Override
	public abstract int compareTo(Attribute o);
	
	/**
	 * @return the label of this attribute
	 */
	public String getLabel() {
		return this.label;
	}
	
	/**
	 * @return the value of this attribute
	 */
	public abstract Object getValue();
	
	/**
	 * An attribute can be public or private. If it is public the content of the attribute can be revealed to the other party.
	 * If this method returns true the attribute might be revealed otherwise, the proof part is mandatory when revealing.
	 * @return	Boolean indicating if this attribute can be revealed at all
	 */
	public abstract boolean isPublic();
	
}
