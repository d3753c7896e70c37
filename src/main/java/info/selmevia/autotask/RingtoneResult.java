/*
 * Holds a ringtone title and a URI string, both starting empty.
 */
package info.selmevia.autotask;

public class RingtoneResult {
    String title = "";
    String uri = "";

    public RingtoneResult(){

    }
}
