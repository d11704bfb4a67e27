/*
 * Its unused field and method go, so only the constructor stays.
 */
package p;

public class Dropped {
	int mSpare;

	public void spare() {
	}
}
