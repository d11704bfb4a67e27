/*
 * Framework interface; Impl implements it, and Main calls run through it.
 */
package fw;

public interface Runner {
	void run();
}
