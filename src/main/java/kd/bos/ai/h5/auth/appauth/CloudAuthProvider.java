/*
 * Authenticates an H5 request with an authorization code. It reads the code parameter and loads
 * the endpoint and client credentials through HttpBuilder. CloudTokenFetch exchanges the code for
 * an access token, and CloudUserFetch uses that token to fetch user data, which is then converted.
 */
package kd.bos.ai.h5.auth.appauth;

import javax.servlet.http.HttpServletRequest;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class CloudAuthProvider {
    private static final Log logger = LogFactory.getLog(CloudAuthProvider.class);
    /**
     * A blank code, incomplete configuration, blank token or null user data each return null;
     * exceptions from the helpers propagate to the caller.
     */
    public UserResult userAuth(HttpServletRequest request) throws Exception{
       String code= request.getParameter("code");
        if(StringUtils.isBlank(code)){
            return null;
        }
        HttpBuilder builder = new HttpBuilder();
        if(builder.isEmpty()){
            logger.info("CloudDeveloperManage-Message: HttpBuilder is Empty");
            return null;
        }
       String accessToken= CloudTokenFetch.getAccessToken(code,request, builder);
        if(StringUtils.isBlank(accessToken)){
           return null;
        }
        CloudUserFetch.UserData userInfo = CloudUserFetch.getUserInfo(accessToken, builder);
        if(userInfo==null){
            return null;
        }
        logger.info(String.format("CloudDeveloperManage-Message: cloud community userInfo is %s",userInfo.toString()));
        return userInfo.convertUser();

    }

}
