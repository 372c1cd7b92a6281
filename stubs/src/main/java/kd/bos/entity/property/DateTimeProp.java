// Stand-in for the platform's DateTimeProp.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    public DateTimeProp(String name) {
        super(name, "yyyy-MM-dd HH:mm:ss");
    }
}
