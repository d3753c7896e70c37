/*
 * Holds one variable's name and display value; both start as empty strings.
 */
package info.selmevia.autotask;

public class UservariableData {
    public String name = "";
    public String value = "";

    public UservariableData(){

    }
}
