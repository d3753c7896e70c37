/*
 * Declares a type with no fields, methods or constructors of its own.
 */
package info.selmevia.autotask;

public class SoundAppData {
}
