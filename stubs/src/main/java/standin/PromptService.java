// Stand-in for the prompt service (GaiPromptOpenAPIService). No model can be had: the answer is the input with
// each {name} replaced from varParams, left in the gai cache as the open API results of a new task.
package standin;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.ext.ai.gai.cache.GaiCache;
import kd.bos.ext.ai.gai.vo.APILLMData;

public class PromptService {
    /** the prompt numbers the service knows */
    public static final Set<String> PROMPTS = ConcurrentHashMap.newKeySet();

    /** params: requestId, stream, promptNumber, input, varParams, repoIds, topK */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> syncCallUseDynamicRepoTopK(Object... params) {
        boolean stream = Boolean.TRUE.equals(params[1]);
        String promptNumber = (String) params[2];
        Map<String, Object> result = new HashMap<>();
        if (promptNumber == null || !PROMPTS.contains(promptNumber)) {
            result.put("status", false);
            result.put("errCode", "gai.prompt.not.found");
            result.put("errMsg", "Prompt不存在: " + promptNumber);
            return result;
        }
        String answer = params[3] == null ? "" : (String) params[3];
        if (params[4] != null) {
            for (Map.Entry<String, Object> var : ((Map<String, Object>) params[4]).entrySet()) {
                answer = answer.replace("{" + var.getKey() + "}", String.valueOf(var.getValue()));
            }
        }
        String taskId = UUID.randomUUID().toString().replace("-", "");
        List<String> pieces = stream ? Arrays.asList(answer.split("(?<=[\\s，。；：！？])"))
                : Collections.singletonList(answer);
        for (int i = 0; i < pieces.size(); i++) {
            APILLMData piece = new APILLMData();
            piece.setTaskId(taskId);
            piece.setLlmValue(pieces.get(i));
            piece.setStream(stream);
            piece.setEnd(i == pieces.size() - 1);
            GaiCache.getGaiCache().put(GaiCache.buildOpenApiKey(taskId, i + 1), JSON.toJSONString(piece));
        }
        result.put("status", true);
        result.put("data", Collections.singletonMap("task_id", taskId));
        return result;
    }
}
