// Stand-in for the platform's entry row type.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryType extends DynamicObjectType {
    public EntryType(String name, IDataEntityProperty... properties) {
        super(name, properties);
    }
}
