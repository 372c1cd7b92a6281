// Stand-in for the platform's query filter: one property compared with a value.
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** Equality of the row's value with the filter's, compared as text. */
    public boolean matches(DynamicObject row) {
        return "=".equals(cp) && String.valueOf(value).equals(String.valueOf(row.get(property)));
    }
}
