// Stand-in for the platform's business data service: reads the rows the stand-in holds, by entity name and filters.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Data;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : Data.rows(entityName)) {
            boolean all = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                all &= filter.matches(row);
            }
            if (all) {
                found.add(row);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    /** Throws when no row has the primary key. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject row = QueryServiceHelper.queryOne(entityName, "id", new QFilter[] { new QFilter("id", "=", pk) });
        if (row == null) {
            throw new IllegalStateException("no " + entityName + " with id " + pk);
        }
        return row;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, "id", filters);
    }
}
