// Stand-in for the platform's TimeProp.
package kd.bos.entity.property;

public class TimeProp extends DateProp {
    public TimeProp(String name) {
        super(name, "HH:mm:ss");
    }
}
