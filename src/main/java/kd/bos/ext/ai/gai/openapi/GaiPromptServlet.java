/*
 * Serves a prompt call over the open API by starting a task in the gai microservice and relaying
 * the results it leaves in GaiCache to the HTTP client. doAction parses the JSON body, starts the
 * task through callMservice, then polls the cache under keys built from the task id and a sequence
 * number. It writes each result as one JSON line until the answer ends or the time limit passes.
 * Any failure is turned into an error line through OpenResultHelper.
 */
package kd.bos.ext.ai.gai.openapi;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.ai.gai.cache.GaiCache;
import kd.bos.ext.ai.gai.core.api.open.OpenResultHelper;
import kd.bos.ext.ai.gai.core.code.GaiErrorCode;
import kd.bos.ext.ai.gai.vo.APILLMData;
import kd.bos.ext.ai.gai.vo.PromptCallVO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Gai prompt open api的流式调用
 **/
public class GaiPromptServlet implements ICustomApiServlet {
    private static final Log logger = LogFactory.getLog(GaiPromptServlet.class);
    /**
     * Polling limit in seconds. It is checked against the stopwatch after each iteration, so the
     * real wait can exceed it by one sleep.
     */
    private static final long TASK_MAX_TIME = 300L;
    @Override
    public String getInputParameter() {
        return null;
    }

    @Override
    public String getOutputParameter() {
        return null;
    }

    @Override
    public void doAction(HttpServletRequest req, HttpServletResponse resp) {
        String requestId = req.getHeader("X-Request-Id");
        if (StringUtils.isEmpty(requestId)) {
            // A missing X-Request-Id header is replaced by a random UUID without dashes, so logs
            // and error results always carry an id.
            requestId = UUID.randomUUID().toString().replaceAll("-", "");
        }

        String promptNumber = null;
        OutputStream out = null;
        boolean noEnd = true;
        boolean stream = false;
        try (InputStream in = req.getInputStream()) {
            req.setCharacterEncoding(StandardCharsets.UTF_8.name());
            String bodyInfo = new String(IOUtil.getByteArray(in), "UTF-8");
            PromptCallVO callVO = JSON.parseObject(bodyInfo, PromptCallVO.class);
            logger.info(String.format("【GPT提示-OpenApi服务】调用-开始，requestId:%s ，params：%s", requestId, JSON.toJSONString(callVO)));
            if (callVO.isStream()) {
                // These headers are added before the output stream is taken and before any byte is
                // written, since headers set after the response is committed have no effect.
                resp.addHeader("Content-Type", "text/event-stream");
                resp.addHeader("Cache-Control", "no-cache");
                resp.addHeader("Connection", " keep-alive");
                resp.addHeader("Transfer-Encoding", "chunked");
                resp.addHeader("X-Accel-Buffering", "no");
            }
            out = resp.getOutputStream();
            promptNumber = callVO.getPromptNumber();
            stream = callVO.isStream();
            //生成任务ID / 调用同步调用mservice查询
            String taskId = callMservice(requestId, callVO);

            int seqNo = 1;
            boolean dataNoSend = true;

            StopWatch watch = new StopWatch();
            watch.start();

            boolean llmDataIsNull = false;
            do {
                String apiKey = GaiCache.buildOpenApiKey(taskId, seqNo);
                String llmDataStr = (String) GaiCache.getGaiCache().get(apiKey);
                APILLMData llmData = JSON.parseObject(llmDataStr, APILLMData.class);
                llmDataIsNull = Objects.isNull(llmData);
                // A missing entry means the next result is not ready yet. The loop sleeps 300 ms
                // and rereads the same key, because seqNo only advances after a stream chunk is
                // written.
                if (llmDataIsNull) {
                    Thread.sleep(300L);
                } else {
                    // From here on the cached result, not the request, decides the mode, and its
                    // end flag is what stops a stream.
                    stream = llmData.isStream();
                    noEnd = !llmData.isEnd();

                    Map<String, Object> resultMap;
                    if (stream) {
                        resultMap = OpenResultHelper.buildStream(llmData);
                        seqNo++;
                    } else {
                        resultMap = OpenResultHelper.buildBlocking(requestId, llmData);
                    }

                    writeData(resultMap, out);
                    dataNoSend = false;
                }
            } while ((stream || (!stream && llmDataIsNull)) && noEnd && (watch.getTime(TimeUnit.SECONDS) <= TASK_MAX_TIME));
            watch.stop();

            logger.info(String.format("【GPT提示-OpenApi服务】调用写入-结束，requestId：%s ,耗时：%s s", requestId, watch.getTime(TimeUnit.SECONDS)));
            // An error line is written only when the time limit passed before the first result; a
            // stream that times out after some chunks ends without one.
            if (dataNoSend) {
                Map<String, Object> resultMap = OpenResultHelper.buildErr(requestId, GaiErrorCode.ERR_OPEN_API);
                writeData(resultMap, out);
            }
        } catch (IOException ex) {
            throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR, ex.getMessage(), new Object[0]);
        } catch (Exception e) {
            Map<String, Object> resultMap;
            // A KDBizException from callMservice carries the service's own error code, which is
            // relayed to the client. Any other failure, including an interrupted sleep, is
            // reported as PROMPT_MS_SYNC_ERROR.
            if (e instanceof KDBizException) {
                ErrorCode errorCode = ((KDBizException)e).getErrorCode();
                if (Objects.nonNull(errorCode)) {
                    resultMap = OpenResultHelper.buildErr(requestId, errorCode);
                } else {
                    //异常
                    resultMap = OpenResultHelper.buildErr(requestId, GaiErrorCode.PROMPT_MS_SYNC_ERROR);
                }
            } else {
                //异常
                resultMap = OpenResultHelper.buildErr(requestId, GaiErrorCode.PROMPT_MS_SYNC_ERROR);
            }

            try {
                // The stream is fetched again because the failure may have occurred before out was
                // assigned.
                out = resp.getOutputStream();
                writeData(resultMap, out);
            } catch (IOException ex) {
                throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR, ex.getMessage(), new Object[0]);
            }

            logger.error(String.format("【GPT提示-openAPI服务】同步调用-异常，requestId:%s,Prompt编码：%s,errMsg：%s", requestId, promptNumber, JSON.toJSONString(resultMap)), e);
        } finally {
            IOUtil.closeQuietly(out);
        }
    }

    private void writeData(Map<String, Object> resultMap, OutputStream out) {
        String data = JSON.toJSONString(resultMap);
        try {
            // Each result becomes one JSON object plus a newline and is flushed at once, so the
            // client sees every chunk as soon as it is written.
            out.write((data + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, e.getMessage(), new Object[0]);
        }
    }
    private String callMservice(String requestId, PromptCallVO callVO){
        // The seven arguments are positional and must keep this order for
        // syncCallUseDynamicRepoTopK.
        Object[] params = new Object[7];
        params[0] = requestId;
        params[1] = callVO.isStream();
        params[2] = callVO.getPromptNumber();
        params[3] = callVO.getInput();
        params[4] = callVO.getVarParams();
        params[5] = callVO.getRepoIds();
        params[6] = callVO.getUseKnowledgeTopK();

        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai",
                                            "gai", "GaiPromptOpenAPIService", "syncCallUseDynamicRepoTopK", params);

        boolean status = (boolean) result.get("status");
        // A false status becomes a KDBizException holding the returned errCode and errMsg, which
        // doAction relays as an error line.
        if (!status) {
            throw new KDBizException(new ErrorCode(String.valueOf(result.get("errCode")), String.valueOf(result.get("errMsg"))), new Object[0]);
        }
        // The task id from the data map's task_id entry seeds the cache keys that doAction polls.
        return (String) ((Map<String, Object>) result.get("data")).get("task_id");
    }
}
