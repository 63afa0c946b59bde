/*
 * Declares an abstract class implementing s1.I_2 with no members.
 */
package androidx.lifecycle;

public abstract class h_2 implements s1.I_2 {
}
