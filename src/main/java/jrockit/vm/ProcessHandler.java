/*
 * Declares an empty public class with no fields or methods.
 */
package jrockit.vm;

public class ProcessHandler {
}
