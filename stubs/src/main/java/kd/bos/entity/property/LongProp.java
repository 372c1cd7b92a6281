// Stand-in for the platform's LongProp.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp(String name) {
        super(name);
    }
}
