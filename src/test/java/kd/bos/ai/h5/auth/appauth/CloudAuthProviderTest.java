/*
 * Checks that CloudAuthProvider.userAuth turns an authorization code from the OAuth server into
 * the user's details. It returns null for a blank or missing code, missing app parameters, and
 * codes or secrets the server rejects. The server starts once for the class on a free port (0).
 * Before each test the example configuration is installed against that port, since tests below
 * remove or overwrite app parameters.
 */
package kd.bos.ai.h5.auth.appauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static standin.Requests.request;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Data;
import standin.Example;
import standin.OAuthServer;

public class CloudAuthProviderTest {

    private static Server server;
    private final CloudAuthProvider provider = new CloudAuthProvider();

    @BeforeClass
    public static void start() throws Exception {
        server = Example.start(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Before
    public void install() {
        Example.install(Example.port(server));
    }

    /**
     * Each call asks the server for a fresh code for the demo client.
     */
    private static String code() {
        return OAuthServer.authorize("h5-demo-client", "zhangsan").getString("code");
    }

    @Test
    public void codeFromTheOAuthServerGivesItsUser() throws Exception {
        UserResult user = provider.userAuth(request("code", code()));
        assertEquals("u-1001", user.getUserId());
        assertEquals("zhangsan", user.getUserName());
        assertEquals("13900001111", user.getPhone());
        assertEquals("zhangsan@example.com", user.getEmail());
    }

    @Test
    public void blankCodeOrMissingAppParametersGiveNone() throws Exception {
        assertNull(provider.userAuth(request("code", " ")));
        assertNull(provider.userAuth(request()));
        // First only the app secret is removed, then the whole app entry; both cases give null.
        Data.APP_PARAMS.get("3ACHGCGWU9MJ").remove("h5appsecret");
        assertNull(provider.userAuth(request("code", code())));
        Data.APP_PARAMS.remove("3ACHGCGWU9MJ");
        assertNull(provider.userAuth(request("code", code())));
    }

    @Test
    public void codeTheServerRejectsGivesNone() throws Exception {
        String code = code();
        // The first use spends the code, so using it again gives null.
        provider.userAuth(request("code", code));
        assertNull(provider.userAuth(request("code", code)));
        assertNull(provider.userAuth(request("code", "unknown")));
        // A wrong secret makes even a fresh code fail.
        Data.APP_PARAMS.get("3ACHGCGWU9MJ").put("h5appsecret", "wrong");
        assertNull(provider.userAuth(request("code", code())));
    }
}
