// Stand-in for the platform's login cache: attributes by account.
package kd.bos.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheLoginData {
    private static final Map<String, String> ATTRIBUTES = new ConcurrentHashMap<>();

    public static String getAttribute(String accountId, String key) {
        return ATTRIBUTES.get(accountId + "|" + key);
    }

    public static void setAttribute(String accountId, String key, String value) {
        ATTRIBUTES.put(accountId + "|" + key, value);
    }
}
