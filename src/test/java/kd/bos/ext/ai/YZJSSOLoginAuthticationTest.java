/*
 * Exercises YZJSSOLoginAuthtication: isNeedHandle decides whether a request is taken, and
 * appAuthtication turns its ticket into a result. Tickets are issued by YzjGateway, running for
 * the class on port 8090. The configuration and account acct-1 are set up again before each test,
 * because tests change the custom parameters. Together they fix success for the configured
 * enterprise, failure for another enterprise, an unknown or reused ticket or a wrong secret, the
 * message for missing parameters, and which requests are skipped.
 */
package kd.bos.ext.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.Requests.request;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.login.CacheLoginData;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.UserType;
import standin.Data;
import standin.Example;
import standin.YzjGateway;

public class YZJSSOLoginAuthticationTest {

    private static Server server;
    private final YZJSSOLoginAuthtication authtication = new YZJSSOLoginAuthtication();
    private final Account account = new Account();

    /** host.properties points the plug-in at the YZJ stand-in on port 8090 */
    @BeforeClass
    public static void start() throws Exception {
        server = Example.start(8090);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void install() {
        Example.install(8090);
        account.setAccountId("acct-1");
    }

    /**
     * Asserts the request is taken first, so each ticket below really reaches appAuthtication and
     * a rejection shows as isSucceed false rather than as a skipped request.
     */
    private AppAuthResult signIn(String ticket) {
        HttpServletRequest request = request("appId", "yzj-demo-app", "ticket", ticket);
        assertTrue(authtication.isNeedHandle(request, account));
        return authtication.appAuthtication(request, account);
    }

    @Test
    public void ticketOfTheConfiguredEnterpriseSignsInAsTheDefaultUser() {
        AppAuthResult result = signIn(YzjGateway.issueTicket("yzj-demo-app", "10109", "wangfang"));
        assertTrue(result.isSucceed());
        // Success names the user by a mobile number of the default user, not by the user in the
        // ticket.
        assertEquals("13800000000", result.getUserFlag());
        assertEquals(UserType.MOBILE_PHONE, result.getUserType());
    }

    @Test
    public void otherEnterpriseOrUnknownTicketIsNotSucceeded() {
        // The ticket from enterprise 20220 fails although it is a valid ticket for the same app.
        assertFalse(signIn(YzjGateway.issueTicket("yzj-demo-app", "20220", "other")).isSucceed());
        assertFalse(signIn("no-such-ticket").isSucceed());
        // A ticket works once: the second sign-in with it fails.
        String ticket = YzjGateway.issueTicket("yzj-demo-app", "10109", "wangfang");
        assertTrue(signIn(ticket).isSucceed());
        assertFalse(signIn(ticket).isSucceed());
        // A wrong app secret fails even with a fresh ticket.
        Data.CUSTOM_PARAMS.put("yzj_sso_app_secret", "wrong");
        assertFalse(signIn(YzjGateway.issueTicket("yzj-demo-app", "10109", "wangfang")).isSucceed());
    }

    @Test
    public void missingCustomParametersGiveTheMessage() {
        // With no custom parameters the result fails with this exact message.
        Data.CUSTOM_PARAMS.clear();
        AppAuthResult result = signIn(YzjGateway.issueTicket("yzj-demo-app", "10109", "wangfang"));
        assertFalse(result.isSucceed());
        assertEquals("无法获取云之家扫码登录系统自定义参数。", result.getErrorMessage());
    }

    @Test
    public void requestIsNotHandledWithoutAppIdOrTicketOrForACachedTicket() {
        // Without a ticket, or with a blank appId, the request is not taken.
        assertFalse(authtication.isNeedHandle(request("appId", "yzj-demo-app"), account));
        assertFalse(authtication.isNeedHandle(request("appId", " ", "ticket", "t-1"), account));
        // A ticket already stored under the account id in CacheLoginData is not taken again.
        CacheLoginData.setAttribute("acct-1", "t-2", "used");
        assertFalse(authtication.isNeedHandle(request("appId", "yzj-demo-app", "ticket", "t-2"), account));
    }
}
