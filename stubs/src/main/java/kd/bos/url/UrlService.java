// Stand-in for the platform's URL service: the domain of the stand-in host.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return "http://127.0.0.1:8090/";
    }
}
