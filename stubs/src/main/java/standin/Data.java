// Stand-in: the data the platform stand-in serves (rows by entity, parameters, operation settings, switches).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;

public class Data {
    /** stored rows by entity name */
    public static final Map<String, List<DynamicObject>> ROWS = new ConcurrentHashMap<>();
    /** app parameters by app id */
    public static final Map<String, Map<String, Object>> APP_PARAMS = new ConcurrentHashMap<>();
    /** custom parameters by key */
    public static final Map<String, String> CUSTOM_PARAMS = new ConcurrentHashMap<>();
    /** operation settings by formId + "." + operateKey */
    public static final Map<String, Map<String, Object>> OPERATIONS = new ConcurrentHashMap<>();
    /** DtsAccountPower switch */
    public static volatile boolean dtsEnable;

    public static List<DynamicObject> rows(String entity) {
        return ROWS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** Stores a row of the entity, given as name/value pairs. */
    public static void addRow(String entity, Object... nameValues) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        rows(entity).add(row);
    }
}
