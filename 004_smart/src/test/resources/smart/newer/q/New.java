/*
 * Empty class; target 1.5 gives it class version 49.
 */
package q;

public class New {
}
