/*
 * Main calls go through this type; lCount fills the local variable table.
 */
package p;

public class Base {
	public void go() {
		int lCount = 1;
		System.out.println(lCount);
	}
}
