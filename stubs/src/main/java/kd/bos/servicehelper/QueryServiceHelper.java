// Stand-in for the platform's query service: reads the rows the stand-in holds.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return queryOne(entityName, "id", filters) != null;
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[] { new QFilter("id", "=", pk) });
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityName, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }
}
