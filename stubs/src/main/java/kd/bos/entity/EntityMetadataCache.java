// Stand-in for the platform's metadata cache: the operation settings the stand-in holds.
package kd.bos.entity;

import java.util.Map;

import standin.Data;

public class EntityMetadataCache {
    public static Map<String, Object> getDataEntityOperate(String formId, String operateKey) {
        return Data.OPERATIONS.get(formId + "." + operateKey);
    }
}
