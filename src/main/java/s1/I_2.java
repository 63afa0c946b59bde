/*
 * Declares an empty interface with no methods, constants or supertypes.
 */
package s1;

public interface I_2 {
}
