// Stand-in for the platform's parameter service: app parameters by app id, custom parameters by key.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;
import standin.Data;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        return new HashMap<>(Data.APP_PARAMS.getOrDefault(appParam.getAppId(), new HashMap<>()));
    }

    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> found = new HashMap<>();
        for (String key : customParam.getSearchKeySet()) {
            if (Data.CUSTOM_PARAMS.containsKey(key)) {
                found.put(key, Data.CUSTOM_PARAMS.get(key));
            }
        }
        return found;
    }
}
