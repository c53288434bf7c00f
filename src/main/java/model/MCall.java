/*
 * Holds a single telephone number in one public mutable field.
 */
package model;

public class MCall {	
	public String telNumber;
}
