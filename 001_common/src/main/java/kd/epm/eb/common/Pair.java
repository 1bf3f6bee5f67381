/*
 * A mutable two-value holder with public fields and no equality override.
 */
package kd.epm.eb.common;

public class Pair<A, B> {

    public A p1;

    public B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
