/*
 * Declares an empty interface with no methods, constants or supertypes.
 */
package L;

public interface a_2 {
}
