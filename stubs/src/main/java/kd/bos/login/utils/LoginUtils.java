// Stand-in for the platform's login utilities.
package kd.bos.login.utils;

import javax.servlet.http.HttpServletRequest;

public class LoginUtils {
    public static String getAPPId(HttpServletRequest request) {
        return request.getParameter("appId");
    }
}
