/*
 * go stays as Base.go's override; unused idle goes in mode max.
 */
package p;

public class Sub extends Base {
	public void go() {
	}

	public void idle() {
	}
}
