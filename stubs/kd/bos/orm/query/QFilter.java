/*
 * Stand-in for the host platform's query filter: one condition on a (dotted) property, evaluated by
 * the in-memory store. Several filters in an array must all hold.
 */
package kd.bos.orm.query;

import java.io.Serializable;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
