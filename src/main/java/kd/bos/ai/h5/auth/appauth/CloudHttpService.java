/*
 * Sends a form-encoded POST and returns the response body decoded as UTF-8; CloudUserFetch uses it
 * to call the userinfo endpoint. The parameters are joined into one body and written to the
 * connection. The status is then checked before the body is read, and the connection is
 * disconnected however the method ends.
 */
package kd.bos.ai.h5.auth.appauth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class CloudHttpService {

    /**
     * Posts the params form-encoded and returns the UTF-8 body; a non-2xx answer throws IOException.
     */
    public static String sendPostRequest(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Each key and value is URL-encoded as UTF-8 and pairs are joined with '&' in the map's
        // iteration order, e.g. a=1 and b="x y" give a=1&b=x+y; a null value is sent as empty, so
        // its key still appears.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException naming the URL and status, e.g.
            // "POST <url> answered HTTP 401", and no body is read.
            if (status < 200 || status >= 300) {
                throw new IOException("POST " + url + " answered HTTP " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Reads in 1 KB chunks until end of stream and decodes all bytes at once, so a
                // multi-byte UTF-8 character split across two chunks still decodes correctly.
                while ((len = in.read(buffer)) != -1) {
                    body.write(buffer, 0, len);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
