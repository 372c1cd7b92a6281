/*
 * Error codes of the prompt open API.
 */
package kd.bos.ext.ai.gai.core.code;

import kd.bos.exception.ErrorCode;

public class GaiErrorCode {

    /** 超时前未得到任何结果 */
    public static final ErrorCode ERR_OPEN_API = new ErrorCode("gai.openapi.timeout", "Prompt服务在限定时间内未返回结果");

    /** 调用Prompt服务失败 */
    public static final ErrorCode PROMPT_MS_SYNC_ERROR = new ErrorCode("gai.prompt.ms.sync", "调用Prompt服务异常");

    private GaiErrorCode() {

    }
}
