/*
 * Public fields and no constructor, so any field left unset stays null.
 */
package model;

/**
 * Plain holder for one received SMS and the contact name found for its sender.
 */
public class MSms {
	public String address;
	public String body;
	public String contactName;
}
