// Stand-in for the YZJ gateway: access tokens for registered apps, tickets for a user of an enterprise (as the YZJ
// app issues them when the user opens the light app), and the check of a ticket, each ticket once.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class YzjGateway {
    /** registered apps: appId to secret */
    public static final Map<String, String> APPS = new ConcurrentHashMap<>();
    /** live access tokens: token to appId */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** issued tickets: ticket to the user's context */
    private static final Map<String, JSONObject> TICKETS = new ConcurrentHashMap<>();

    public static String issueTicket(String appId, String eid, String username) {
        JSONObject context = new JSONObject();
        context.put("appid", appId);
        context.put("eid", eid);
        context.put("username", username);
        context.put("openid", UUID.nameUUIDFromBytes((eid + "/" + username).getBytes()).toString());
        context.put("uid", Integer.toString(Math.abs((eid + "/" + username).hashCode())));
        String ticket = UUID.randomUUID().toString().replace("-", "");
        TICKETS.put(ticket, context);
        return ticket;
    }

    /** POST /yzj/gateway/oauth2/token/getAccessToken with JSON appId, secret, timestamp, scope */
    static JSONObject getAccessToken(JSONObject body) {
        String appId = body.getString("appId");
        if (appId == null || !APPS.containsKey(appId) || !APPS.get(appId).equals(body.getString("secret"))) {
            return answer(null, "invalid appId or secret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, appId);
        JSONObject data = new JSONObject();
        data.put("accessToken", token);
        return answer(data, null);
    }

    /** POST /yzj/gateway/ticket/user/acquirecontext?accessToken= with JSON appid, ticket */
    static JSONObject acquireContext(String accessToken, JSONObject body) {
        String appId = accessToken == null ? null : TOKENS.get(accessToken);
        String ticket = body.getString("ticket");
        JSONObject context = ticket == null ? null : TICKETS.remove(ticket);
        if (appId == null || context == null || !appId.equals(body.getString("appid")) || !appId.equals(context.get("appid"))) {
            return answer(null, appId == null ? "invalid accessToken" : "invalid ticket");
        }
        return answer(context, null);
    }

    private static JSONObject answer(JSONObject data, String error) {
        JSONObject answer = new JSONObject();
        answer.put("success", error == null);
        answer.put("error", error);
        answer.put("data", data);
        return answer;
    }
}
