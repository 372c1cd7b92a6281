/*
 * Exchanges an authorization code for an access token by posting an authorization_code grant, with
 * the client id and secret, to the URL held by HttpBuilder. It then reads data.access_token from
 * the JSON reply.
 */
package kd.bos.ai.h5.auth.appauth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

class CloudTokenFetch {

    private static Log logger = LogFactory.getLog(CloudTokenFetch.class);

    public static String getAccessToken(String code, HttpServletRequest request, HttpBuilder builder) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        // The redirect URI must match the page that started the login: domain context URL, then
        // ai/h5/chat.do, then the current query string; a base "ctx" becomes "ctx/ai/h5/chat.do?"
        // plus the query.
        params.put("redirect_uri", addEndString(UrlService.getDomainContextUrl()) + "ai/h5/chat.do?" + request.getQueryString());
        params.put("client_id", builder.getClientId());
        params.put("client_secret", builder.getClientSecret());
        String tokenUrl = builder.getUrl();
        String responseBody = null;
        try {
            responseBody = CloudHttpService.sendPostRequest(tokenUrl, params);
        } catch (IOException e) {
            logger.error(e);
        }
        if (responseBody != null) {
            return parseAccessToken(responseBody);
        }
        return null;
    }
    private static String parseAccessToken(String jsonString) {
        JSONObject jsonObject = JSON.parseObject(jsonString);
        // A reply with no data key throws, and this propagates through getAccessToken; a data node
        // without access_token yields null instead.
        if (!jsonObject.containsKey("data")) {
            throw new RuntimeException("Data node is missing");
        }
        JSONObject dataObject = jsonObject.getJSONObject("data");
        if (dataObject != null && dataObject.containsKey("access_token")) {
            return dataObject.getString("access_token");
        }
        return null;
    }
    /**
     * Appends a slash only when missing, so "a/" stays "a/" and "a" becomes "a/".
     */
    private static String addEndString(String url){
        if (url.endsWith("/")) {
            return url;
        } else {
            return url + "/";
        }
    }



}
