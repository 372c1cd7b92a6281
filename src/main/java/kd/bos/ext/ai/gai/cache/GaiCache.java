/*
 * The gai cache region, where the prompt service leaves the results of open API tasks.
 */
package kd.bos.ext.ai.gai.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class GaiCache {

    private static final String REGION = "gai";

    private GaiCache() {

    }

    public static DistributeSessionlessCache getGaiCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    /**
     * Key of the seqNo-th result of a task, e.g. openapi_t1_2.
     */
    public static String buildOpenApiKey(String taskId, int seqNo) {
        return "openapi_" + taskId + "_" + seqNo;
    }
}
