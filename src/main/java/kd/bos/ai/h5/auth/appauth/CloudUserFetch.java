/*
 * Looks up the user behind an OAuth access token. It posts the token and the builder's client id
 * to a userinfo address resolved against the builder's URL, then reads the data object of the JSON
 * reply into UserData, whose convertUser gives the UserResult handed on. Every failure, from a
 * malformed URL through a non-2xx answer to an unparsable body, is logged and turned into null.
 */
package kd.bos.ai.h5.auth.appauth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class CloudUserFetch {

    private static Log logger = LogFactory.getLog(CloudUserFetch.class);

    /**
     * Asks the userinfo endpoint beside the token URL for the user of the access token; null on any failure.
     */
    public static UserData getUserInfo(String accessToken, HttpBuilder builder) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("client_id", builder.getClientId());
        try {
            // Resolved relative to the builder's URL: a path of /oauth/token gives
            // /oauth/userinfo, while a path ending in / gets userinfo appended below it.
            String userInfoUrl = new URL(new URL(builder.getUrl()), "userinfo").toString();
            String responseBody = CloudHttpService.sendPostRequest(userInfoUrl, params);
            // A reply without a data object gives null rather than an empty user; a body that is
            // not a JSON object ends in the catch below.
            JSONObject dataObject = JSON.parseObject(responseBody).getJSONObject("data");
            return dataObject == null ? null : dataObject.toJavaObject(UserData.class);
        } catch (Exception e) {
            logger.error("CloudDeveloperManage-Message: get userinfo failed", e);
            return null;
        }
    }

    /**
     * Shape of the data object in the userinfo reply; fastjson fills it through the setters by
     * property name.
     */
    public static class UserData {
        private String uid;
        private String username;
        private String phone;
        private String email;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        /**
         * Copies all four values across, uid becoming the user id.
         */
        public UserResult convertUser() {
            UserResult user = new UserResult();
            user.setUserId(uid);
            user.setUserName(username);
            user.setPhone(phone);
            user.setEmail(email);
            return user;
        }

        @Override
        public String toString() {
            return "UserData{uid=" + uid + ", username=" + username + ", phone=" + phone + ", email=" + email + "}";
        }
    }
}
