/*
 * Builds test requests as proxies answering only getParameter and getQueryString.
 */
package standin;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/** Requests as the hosts hand them on, with the given parameters. */
public class Requests {

    /**
     * Takes names and values in turn, so an odd count throws ArrayIndexOutOfBoundsException;
     * ("a","1","b","2") gives the query a=1&b=2.
     */
    public static HttpServletRequest request(String... nameValues) {
        Map<String, String> params = new LinkedHashMap<>();
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
            query.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(nameValues[i + 1]);
        }
        // Every other method returns null, so one with a primitive result throws
        // NullPointerException when unboxed.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getParameter".equals(method.getName())
                        ? params.get(args[0]) : "getQueryString".equals(method.getName()) ? query.toString() : null);
    }
}
