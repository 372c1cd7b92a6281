/*
 * Name correction of recognized text: among the records of a base data entity it finds the one
 * whose name is nearest to the recognized value by edit distance.
 */
package kd.bos.ext.ai.cvp.utils.es;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * No instances: the private constructor leaves only the static lookup.
 */
public class OcrEsUtils {

    private static Log logger = LogFactory.getLog(OcrEsUtils.class);

    private OcrEsUtils() {

    }

    /**
     * @param entityName 基础资料实体
     * @param value      识别出的名称
     * @return 最接近的记录主键；编辑距离超过名称长度三分之一时返回null
     */
    public static Long errorCorrectionOnlyEntityPkId(String entityName, String value) {
        // Null or empty input returns before any record is loaded.
        if (value == null || value.isEmpty()) {
            return null;
        }
        // The empty filter array sets no condition, so every record of the entity is loaded with
        // only id and name, and the scan grows with the entity's size.
        DynamicObject[] records = BusinessDataServiceHelper.load(entityName, "id,name", new QFilter[0]);
        Long pkId = null;
        int best = Integer.MAX_VALUE;
        for (DynamicObject record : records) {
            int distance = editDistance(value, String.valueOf(record.get("name")));
            // Strict less-than keeps the first record found on a tie.
            if (distance < best) {
                best = distance;
                pkId = record.getLong("id");
            }
        }
        logger.info("纠错实体: {}, 值: {}, 最小编辑距离: {}", entityName, value, best);
        // A match counts when the distance is at most a third of the value's length: a 7-character
        // value allows 2 edits (6 ≤ 7) but not 3 (9 > 7). With no records pkId stays null, so null
        // comes back either way.
        return best * 3 <= value.length() ? pkId : null;
    }

    /**
     * Levenshtein distance kept in two rolling rows of length b+1: prev holds row i-1 and cur row
     * i, and swapping reuses both arrays, so after the last swap prev holds the final row; e.g.
     * kitten to sitting gives 3.
     */
    private static int editDistance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int replace = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                // Cheapest of a substitution (free when the characters match), a deletion from
                // prev[j] and an insertion from cur[j-1].
                cur[j] = Math.min(replace, Math.min(prev[j], cur[j - 1]) + 1);
            }
            int[] swap = prev;
            prev = cur;
            cur = swap;
        }
        return prev[b.length()];
    }
}
