// Stand-in for the platform's ItemClassProp: multi-category base data whose entity a type field names.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
