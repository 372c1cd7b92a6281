// Stand-in for the platform's ComboProp: a field with its combo items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String... values) {
        super(name);
        for (String value : values) {
            comboItems.add(new ValueMapItem(value));
        }
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
