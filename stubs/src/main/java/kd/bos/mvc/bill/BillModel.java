// Stand-in for the platform's bill model: header fields and entry rows of one bill.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;

public class BillModel implements IDataModel {
    private final DynamicObject bill;

    public BillModel(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    @Override
    public Object getValue(String key) {
        return bill.get(headerField(key));
    }

    @Override
    public void setValue(String key, Object value) {
        bill.set(headerField(key), value);
    }

    /** Sets field key of the entry that has it, in the given row. */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperties().get(key) != null) {
                bill.getDynamicObjectCollection(p.getName()).get(rowIndex).set(key, value);
                return;
            }
        }
        throw new IllegalArgumentException("no entry field " + key);
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        EntryProp entry = (EntryProp) bill.getDataEntityType().getProperties().get(entryKey);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        rows.add(rowIndex, new DynamicObject(entry.getItemType()));
        return rowIndex;
    }

    private String headerField(String key) {
        if (bill.getDataEntityType().getProperties().get(key) == null) {
            throw new IllegalArgumentException("no field " + key);
        }
        return key;
    }
}
