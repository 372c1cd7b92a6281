/*
 * Logs a user in from a ticket passed on the request. isNeedHandle decides whether the request
 * applies. appAuthtication loads four custom system parameters, fetches an access token with the
 * app id and secret, and exchanges the ticket for user data. Login succeeds only when the returned
 * eid matches the configured one, and then uses the configured default user as a mobile phone
 * user. Both HTTP calls post JSON to URLs read from host.properties and return null on any
 * failure.
 */
package kd.bos.ext.ai;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.entity.param.CustomParam;
import kd.bos.ext.ai.util.PropertiesLoader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class YZJSSOLoginAuthtication extends ThirdAppAuthtication {

    private static final Log logger = LogFactory.getLog(YZJSSOLoginAuthtication.class);

    /**
     * Read once when the class loads; YZJ_TICKET_CHECK_URL is later used as a String.format
     * template that receives the access token.
     */
    public static final String YZJ_TOKEN_URL = PropertiesLoader.getProperty("host.properties", "YZJ_TOKEN_URL");
    public static final String YZJ_TICKET_CHECK_URL = PropertiesLoader.getProperty("host.properties", "YZJ_TICKET_CHECK_URL");

    /**
     * Keys of the custom system parameters; getCustomSSOParams requests them and appAuthtication
     * reads the returned map by the same keys.
     */
    private static final String CUSTOM_PARAM_YZJ_APP_ID_KEY="yzj_sso_app_id";
    private static final String CUSTOM_PARAM_YZJ_APP_SECRET_KEY="yzj_sso_app_secret";
    private static final String CUSTOM_PARAM_YZJ_KD_EID_KEY="yzj_sso_kd_eid";
    private static final String CUSTOM_PARAM_YZJ_DEFAULT_USER_KEY="yzj_sso_default_user";

    /**
     * 判断是否需要单点登录处理
     * @param request
     * @param account 云中心登录账号
     * @return
     */
    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account account) {
        boolean isNeed = Boolean.FALSE;
        String ticket = request.getParameter("ticket");
        String appId = StringUtils.getTrimedBlank(LoginUtils.getAPPId(request));
        // A non-empty cached value for this ticket under the account returns false before the app
        // id and ticket are checked.
        String ticketCache = CacheLoginData.getAttribute(account.getAccountId(),ticket);
        if(StringUtils.isNotEmpty(ticketCache)){
            return isNeed;
        }
        // Both are required; for example, an app id with no ticket parameter leaves the result
        // false.
        if (StringUtils.isNotEmpty(appId) && !StringUtils.isEmpty(ticket) ) {
            isNeed = Boolean.TRUE;
        }
        return isNeed;
    }

    @Override
    public AppAuthResult appAuthtication(HttpServletRequest httpServletRequest, Account account) {
        // The result starts as failed and only the eid-match branch sets success, so every early
        // return and caught exception yields a failed result.
        AppAuthResult result = new AppAuthResult();
        result.setSucceed(Boolean.FALSE);
        String ticket = httpServletRequest.getParameter("ticket");
        Map<String, String> customParams= this.getCustomSSOParams();
        // Only a null or empty map is rejected here; individual null values are passed on
        // unchanged.
        if(customParams == null || customParams.isEmpty()){
            logger.info("无法获取云之家扫码登录系统自定义参数。");
            result.setErrorMessage("无法获取云之家扫码登录系统自定义参数。");
            return result;
        }
        try {
            String appId = customParams.get(CUSTOM_PARAM_YZJ_APP_ID_KEY);
            String appSecret = customParams.get(CUSTOM_PARAM_YZJ_APP_SECRET_KEY);
            String kdEid = customParams.get(CUSTOM_PARAM_YZJ_KD_EID_KEY);
            String defaultUser = customParams.get(CUSTOM_PARAM_YZJ_DEFAULT_USER_KEY);
            // getAccessToken returns null on failure, and that null is still passed to parseUser.
            String accessToken = this.getAccessToken(appId, appSecret);
            YzjResult yzjResult = this.parseUser(accessToken,ticket,appId);
            if(yzjResult != null) {
                logger.info("yzjResult:{}", JSONObject.toJSONString(yzjResult));
                String eid = yzjResult.getEid();
                // A case-insensitive match: configured "ABC" and returned "abc" succeed, while a
                // null configured eid never matches.
                if (kdEid != null && kdEid.equalsIgnoreCase(eid)) {
                    result.setSucceed(Boolean.TRUE);
                    // 企业号匹配时统一以配置的默认用户登录
                    result.setUserFlag(defaultUser);
                    result.setUserType(UserType.MOBILE_PHONE);
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, and the result stays failed.
            logger.error("认证失败，失败信息={}",e.getMessage());
        }
        return result;
    }

    /**
     * 获取accesss_token
     * @return
     */
    public String getAccessToken(String appId, String appSecret){
        JSONObject data = new JSONObject();
        data.put("appId",appId);
        data.put("secret",appSecret);
        // The timestamp is milliseconds since the epoch, and the scope is fixed to app.
        data.put("timestamp",System.currentTimeMillis());
        data.put("scope","app");
        PrintWriter out = null;
        InputStream is = null;

        try {
            StringBuilder result = new StringBuilder();
            URL url = new URL(YZJ_TOKEN_URL);
            URLConnection connection = url.openConnection();
            // The Method header is only a request header; setDoOutput(true) is what makes
            // HttpURLConnection send this request as POST with a body.
            connection.setRequestProperty("Method","POST");
            connection.setRequestProperty("Content-Type","application/json");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String requestBody = data.toJSONString();
            // PrintWriter encodes the JSON with the platform default charset.
            out = new PrintWriter(connection.getOutputStream());
            out.write(requestBody);
            out.flush();
            // Closing the writer finishes the request body before the reply is read.
            out.close();
            is = connection.getInputStream();
            byte[] buffer  =new byte[1024];
            int len = 0 ;
            // Reads 1024-byte chunks until read returns -1 at end of stream, decoding each chunk
            // with the platform default charset.
            while((len=is.read(buffer))!=-1){
                result.append(new String(buffer,0,len));
            }
            is.close();
            JSONObject resData = JSONObject.parseObject(result.toString());
            if(resData!=null){
                // A reply without a data object gives null here, and the next call then throws;
                // the catch turns this into a null return.
                JSONObject dataObj = resData.getJSONObject("data");
                return dataObj.getString("accessToken");
            }
        } catch (Exception e) {
            logger.error("获取云之家accessToken失败,异常信息={}",e.getMessage());
        }finally {
            // Closes both streams again, and any exception raised while closing is swallowed.
            try{
                if(out != null) out.close();
                if(is != null) is.close();
            }catch (Exception ex){
                out = null;
                is = null;
            }
        }
        return null;
    }

    /**
     * 获取用户信息
     * @return
     */
    public YzjResult parseUser(String accessToken, String ticket, String appId){
        String path = YZJ_TICKET_CHECK_URL;
        // For example, a template "X?t=%s" with token "t1" becomes "X?t=t1"; a null token becomes
        // the text "null".
        path = String.format(path, accessToken);
        JSONObject data = new JSONObject();
        // This request uses the key appid in lowercase, while the token request uses appId.
        data.put("appid",appId);
        data.put("ticket",ticket);
        PrintWriter out = null;
        InputStream is = null;

        try {
            StringBuilder result = new StringBuilder();
            URL url = new URL(path);
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("Method","POST");
            connection.setRequestProperty("Content-Type","application/json");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            String requestBody = data.toJSONString();
            out = new PrintWriter(connection.getOutputStream());
            out.write(requestBody);
            out.flush();
            out.close();
            is = connection.getInputStream();
            byte[] buffer  =new byte[1024];
            int len = 0 ;
            while((len=is.read(buffer))!=-1){
                result.append(new String(buffer,0,len));
            }
            is.close();
            JSONObject resData = JSONObject.parseObject(result.toString());
            if(resData!=null){
                JSONObject dataJo = resData.getJSONObject("data");
                // Without a data object the method returns null, and appAuthtication treats that
                // as a failed login.
                if(dataJo!=null){
                    YzjResult yzjResult = new YzjResult();
                    yzjResult.setAppid(dataJo.getString("appid"));
                    yzjResult.setEid(dataJo.getString("eid"));
                    yzjResult.setOpenid(dataJo.getString("openid"));
                    yzjResult.setUsername(dataJo.getString("username"));
                    yzjResult.setUid(dataJo.getString("uid"));
                    return  yzjResult;
                }
            }
        } catch (Exception e) {
            logger.error("获取云之家用户信息失败。异常信息={}", e.getMessage());
        }finally {
            try{
                if(out != null) out.close();
                if(is != null) is.close();
            }catch (Exception ex){
                out = null;
                is = null;
            }
        }
        return null;
    }

    /**
     * Requests only the four SSO keys, so the returned map holds at most those entries.
     */
    private Map<String, String> getCustomSSOParams(){
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(CUSTOM_PARAM_YZJ_APP_ID_KEY);
        customParam.getSearchKeySet().add(CUSTOM_PARAM_YZJ_APP_SECRET_KEY);
        customParam.getSearchKeySet().add(CUSTOM_PARAM_YZJ_KD_EID_KEY);
        customParam.getSearchKeySet().add(CUSTOM_PARAM_YZJ_DEFAULT_USER_KEY);
        return SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
    }

    /**
     * Holds the ticket-check reply; only eid decides the login, and the whole object is logged as
     * JSON.
     */
    public static class YzjResult{
        private String openid;
        private String eid;
        private String appid;
        private String uid;
        private String username;
        public String getOpenid() {
            return openid;
        }
        public void setOpenid(String openid) {
            this.openid = openid;
        }
        public String getEid() {
            return eid;
        }
        public void setEid(String eid) {
            this.eid = eid;
        }
        public String getAppid() {
            return appid;
        }
        public void setAppid(String appid) {
            this.appid = appid;
        }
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
    }
}
