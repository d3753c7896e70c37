/*
 * A plain data holder for picker rows. toString returns text, so list adapters display text and
 * code can be matched back from it.
 */
package info.selmevia.autotask;

/**
 * Row of the grouped pickers: code is the event, condition or action name, text its display text
 * and group/groupText the group it is listed under. toString gives the display text, which the
 * pickers compare against.
 */
public class AdvanceSelectData {
	String code = "";
	String text = "";
	int group = 0;
	String groupText = "";
	String detail = "";
	
	public AdvanceSelectData() {
		
	}
	
	@Override
	public String toString() {
		return text;
	}
}
