// Stand-in for the platform's third-party app sign-in plug-in.
package kd.bos.login.thirdauth.app;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;

public abstract class ThirdAppAuthtication {
    public abstract boolean isNeedHandle(HttpServletRequest request, Account account);

    public abstract AppAuthResult appAuthtication(HttpServletRequest request, Account account);
}
