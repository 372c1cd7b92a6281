// Stand-in for the platform's DateProp: a field with its date format.
package kd.bos.entity.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DateProp extends FieldProp {
    private final String pattern;

    public DateProp(String name) {
        this(name, "yyyy-MM-dd");
    }

    protected DateProp(String name, String pattern) {
        super(name);
        this.pattern = pattern;
    }

    public DateFormat getDateFormat() {
        return new SimpleDateFormat(pattern);
    }
}
