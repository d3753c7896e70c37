/*
 * Holds a row's name and description, both defaulting to empty.
 */
package info.selmevia.autotask;

public class CustomSelectData {
	String name = "";
	String description = "";
	
	public CustomSelectData() {
		
	}
}
