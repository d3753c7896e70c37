/*
 * Declares the empty class TimeTask, with no fields or methods.
 */
package info.selmevia.autotask;

public class TimeTask{
}
