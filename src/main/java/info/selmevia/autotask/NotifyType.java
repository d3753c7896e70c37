/*
 * Plain holder for a text, a count and an enabled flag.
 */
package info.selmevia.autotask;

public class NotifyType {
	String text = "";
	int count = 0;
	boolean enabled = false;
}
