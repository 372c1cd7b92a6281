/*
 * Holds one recognition result: text values keyed by target field key, and tables keyed by name,
 * each a list of rows mapping field keys to recognized values, all read by CommonOperate when
 * writing into a bill.
 */
package kd.bos.ext.ai.cvp.entity.distinguish;

import java.util.List;
import java.util.Map;

public class AlgoData {
    
    private Map<String, Object> textOcr;
    
    private Map<String, List<Map<String, Object>>> tablesOcr;
    

    public Map<String, Object> getTextOcr() {
        return textOcr;
    }

    public void setTextOcr(Map<String, Object> textOcr) {
        this.textOcr = textOcr;
    }

    public Map<String, List<Map<String, Object>>> getTablesOcr() {
        return tablesOcr;
    }

    public void setTablesOcr(Map<String, List<Map<String, Object>>> tablesOcr) {
        this.tablesOcr = tablesOcr;
    }
    
}
