/*
 * The result a recognition or extraction form returns, as JSON
 * {"data":{"textOcr":{key:value},"tablesOcr":{name:[{key:value}]}}}.
 */
package kd.bos.ext.ai.cvp.entity;

import kd.bos.ext.ai.cvp.entity.distinguish.AlgoData;

public class ResultData {

    private AlgoData data;

    public AlgoData getData() {
        return data;
    }

    public void setData(AlgoData data) {
        this.data = data;
    }

}
