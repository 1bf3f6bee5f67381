// Stand-in for the host platform's QCP: names of the QFilter comparison operators.
package kd.bos.orm.query;

/**
 * This stub defines only two operator names; the platform's QCP defines many more.
 */
public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
