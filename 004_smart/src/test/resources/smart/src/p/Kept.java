/*
 * Like Dropped, yet keeps all members through the public part list.
 */
package p;

public class Kept {
	int mSpare;

	public void spare() {
	}
}
