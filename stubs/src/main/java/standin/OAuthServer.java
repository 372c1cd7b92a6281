// Stand-in for the OAuth server of the H5 chat page: an authorize step that issues a one-time code for a user, the
// token endpoint and the userinfo endpoint beside it. A null answer is sent as HTTP 400.
package standin;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class OAuthServer {
    /** registered clients: client_id to client_secret */
    public static final Map<String, String> CLIENTS = new ConcurrentHashMap<>();
    /** users by username: uid, username, phone, email */
    public static final Map<String, JSONObject> USERS = new ConcurrentHashMap<>();
    /** issued codes: code to client_id and username */
    private static final Map<String, String[]> CODES = new ConcurrentHashMap<>();
    /** access tokens: token to username */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    /** GET /oauth/authorize?client_id=&username= : the user signs in and the client gets a one-time code */
    public static JSONObject authorize(String clientId, String username) {
        if (clientId == null || !CLIENTS.containsKey(clientId) || username == null || !USERS.containsKey(username)) {
            return null;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        CODES.put(code, new String[] { clientId, username });
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        return answer;
    }

    /** POST /oauth/token with form grant_type, code, redirect_uri, client_id, client_secret */
    static JSONObject token(HttpServletRequest req) {
        String clientId = req.getParameter("client_id");
        String code = req.getParameter("code");
        String[] issued = code == null ? null : CODES.remove(code);
        if (!"authorization_code".equals(req.getParameter("grant_type")) || issued == null || !issued[0].equals(clientId)
                || !CLIENTS.get(clientId).equals(req.getParameter("client_secret"))) {
            return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, issued[1]);
        JSONObject data = new JSONObject();
        data.put("access_token", token);
        JSONObject answer = new JSONObject();
        answer.put("data", data);
        return answer;
    }

    /** POST /oauth/userinfo with form access_token */
    static JSONObject userinfo(HttpServletRequest req) {
        String token = req.getParameter("access_token");
        String username = token == null ? null : TOKENS.get(token);
        if (username == null) {
            return null;
        }
        JSONObject answer = new JSONObject();
        answer.put("data", USERS.get(username));
        return answer;
    }
}
