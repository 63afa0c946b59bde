/*
 * Declares an interface whose single method k returns an L.a_2.
 */
package androidx.lifecycle;

public interface f_2 {
    L.a_2 k();
}
