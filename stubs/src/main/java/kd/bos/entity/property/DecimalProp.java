// Stand-in for the platform's DecimalProp.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp(String name) {
        super(name);
    }
}
