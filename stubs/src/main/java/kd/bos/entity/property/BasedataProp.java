// Stand-in for the platform's BasedataProp: a field holding a record of a base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectType;

public class BasedataProp extends FieldProp {
    private final DynamicObjectType complexType;

    public BasedataProp(String name, String baseEntityName) {
        super(name);
        this.complexType = new DynamicObjectType(baseEntityName);
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }
}
