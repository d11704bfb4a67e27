/*
 * run and sUsed stay through fw.Runner; idle and mUnused go.
 */
package p;

public class Impl implements fw.Runner {
	static int sUsed;
	int mUnused;

	public void run() {
		sUsed++;
	}

	public void idle() {
	}
}
