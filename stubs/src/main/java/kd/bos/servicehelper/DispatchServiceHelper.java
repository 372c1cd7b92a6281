// Stand-in for the platform's microservice dispatch: routes the prompt call to the prompt service stand-in.
package kd.bos.servicehelper;

import standin.PromptService;

public class DispatchServiceHelper {
    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName,
            Object... params) {
        if ("GaiPromptOpenAPIService".equals(serviceName) && "syncCallUseDynamicRepoTopK".equals(methodName)) {
            return PromptService.syncCallUseDynamicRepoTopK(params);
        }
        throw new UnsupportedOperationException(serviceName + "." + methodName);
    }
}
