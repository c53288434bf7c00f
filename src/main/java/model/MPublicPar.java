/*
 * Nests a three-value enum that CallerMain maps to one label per value.
 */
package model;

public class MPublicPar {
	
	public enum AllowNumberType
	{
		AllNumber, 
		OnlyAddress, 
		OnlyStarred
	}
}
