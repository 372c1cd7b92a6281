// Stand-in for the platform's IntegerProp.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp(String name) {
        super(name);
    }
}
