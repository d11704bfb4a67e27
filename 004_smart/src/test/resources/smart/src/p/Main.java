/*
 * Entry point whose calls decide which members of other classes stay.
 */
package p;

public class Main {
	public static void main(String[] aArgs) {
		Base lBase = new Sub();
		lBase.go();
		fw.Runner lRunner = new Impl();
		lRunner.run();
	}
}
