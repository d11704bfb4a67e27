/*
 * Prints one line; $NON-NLS-1$ marks the literal as not translated.
 */
package demo;

public class Hello {

	public static void main(String[] aArgs) {
		System.out.println("Hello"); //$NON-NLS-1$
	}
}
