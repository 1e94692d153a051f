/*
 * Stand-in for the mellelor-lib class net.mellelor.information.Library, written from its callers in this repository.
 */
package net.mellelor.information;

/**
 * Information on the library.
 */
public class Library {

	private Library() {
	}

	/**
	 * @return The version of this stand-in.
	 */
	public static String getVersionString() {
		return "stand-in (stubs)";
	}
}
