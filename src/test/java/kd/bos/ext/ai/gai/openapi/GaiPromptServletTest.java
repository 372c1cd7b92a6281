/*
 * Exercises the prompt open API over HTTP against a Jetty server that start opens once for the
 * class and stop closes after all tests. Each test sends a JSON body through post, which reads the
 * reply as one JSON object per line, then checks the request id, status, error code and generated
 * text. A blocking call gives one line, a streaming call one line per piece with end set only on
 * the last, and a failure one error line.
 */
package kd.bos.ext.ai.gai.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Example;

public class GaiPromptServletTest {

    /**
     * Shared by all tests: set in start, stopped in stop.
     */
    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        server = Example.start(0);
        Example.install(Example.port(server));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** POSTs the body to the prompt open API and gives the JSON lines written back. */
    private static List<JSONObject> post(String body, String requestId) throws Exception {
        // The port is read from the running server on each call, so none is fixed here.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + Example.port(server) + "/kapi/ai/gai/prompt").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Without the header the server picks the id itself, and the failure test then expects it
        // to be 32 characters.
        if (requestId != null) {
            connection.setRequestProperty("X-Request-Id", requestId);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        List<JSONObject> lines = new ArrayList<>();
        // getInputStream throws IOException on a status of 400 or more, so failures must come back
        // as lines under a success status for these tests to read them.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null;) {
                lines.add(JSON.parseObject(line));
            }
        }
        return lines;
    }

    @Test
    public void blockingCallAnswersInOneLine() throws Exception {
        List<JSONObject> lines = post("{\"promptNumber\":\"prompt_demo\",\"stream\":false,"
                + "\"input\":\"为{company}写欢迎词\",\"varParams\":{\"company\":\"星辰科技\"}}", "req-1");
        assertEquals(1, lines.size());
        assertEquals("req-1", lines.get(0).getString("requestId"));
        assertTrue(lines.get(0).getBooleanValue("status"));
        assertEquals("为星辰科技写欢迎词", lines.get(0).getJSONObject("data").getString("llmValue"));
    }

    @Test
    public void streamingCallAnswersOneLinePerPieceUntilTheEnd() throws Exception {
        List<JSONObject> lines = post("{\"promptNumber\":\"prompt_demo\",\"stream\":true,"
                + "\"input\":\"Hello {name}, welcome aboard.\",\"varParams\":{\"name\":\"Li Lei\"}}", null);
        StringBuilder answer = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            JSONObject data = lines.get(i).getJSONObject("data");
            answer.append(data.getString("llmValue"));
            // end must be false on every line but the last.
            assertEquals(i == lines.size() - 1, data.getBooleanValue("end"));
        }
        assertEquals(5, lines.size());
        assertEquals("Hello Li Lei, welcome aboard.", answer.toString());
    }

    @Test
    public void failedServiceCallGivesOneErrorLine() throws Exception {
        List<JSONObject> lines = post("{\"promptNumber\":\"\",\"stream\":true,\"input\":\"hi\"}", null);
        assertEquals(1, lines.size());
        assertEquals(false, lines.get(0).getBoolean("status"));
        assertEquals("gai.prompt.not.found", lines.get(0).getString("errorCode"));
        assertEquals(32, lines.get(0).getString("requestId").length());

        // the failure is logged after the error line is written
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Log prints to System.err, so swapping it in catches the failure log, and UTF-8 keeps the
        // Chinese message intact in the buffer.
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            lines = post("not json", "req-2");
        } finally {
            // Restored in finally so later tests keep the real stderr even when post throws.
            System.setErr(err);
        }
        assertTrue(log.toString("UTF-8").contains("同步调用-异常，requestId:req-2"));
        assertEquals(1, lines.size());
        assertEquals("req-2", lines.get(0).getString("requestId"));
        assertEquals("gai.prompt.ms.sync", lines.get(0).getString("errorCode"));
    }
}
