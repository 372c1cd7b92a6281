/*
 * Builds the JSON lines the prompt open API writes: a streamed piece, a blocking answer, or an error.
 */
package kd.bos.ext.ai.gai.core.api.open;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.ext.ai.gai.vo.APILLMData;

/**
 * Each builder returns a LinkedHashMap, so keys serialize in insertion order. Success maps carry
 * status true and a data map. The error map carries status false with a code and message instead
 * of data.
 */
public class OpenResultHelper {

    private OpenResultHelper() {

    }

    /**
     * A streamed piece has no requestId but adds end, copied from the piece.
     */
    public static Map<String, Object> buildStream(APILLMData llmData) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", llmData.getTaskId());
        data.put("llmValue", llmData.getLlmValue());
        data.put("end", llmData.isEnd());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", true);
        result.put("data", data);
        return result;
    }

    /**
     * A blocking answer carries the requestId and has no end flag.
     */
    public static Map<String, Object> buildBlocking(String requestId, APILLMData llmData) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("taskId", llmData.getTaskId());
        data.put("llmValue", llmData.getLlmValue());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("requestId", requestId);
        result.put("status", true);
        result.put("data", data);
        return result;
    }

    /**
     * Only the code and message of the error code are copied out.
     */
    public static Map<String, Object> buildErr(String requestId, ErrorCode errorCode) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("requestId", requestId);
        result.put("status", false);
        result.put("errorCode", errorCode.getCode());
        result.put("message", errorCode.getMessage());
        return result;
    }
}
