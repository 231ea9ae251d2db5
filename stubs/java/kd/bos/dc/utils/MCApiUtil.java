/*
 * Stand-in for the platform's kd.bos.dc.utils.MCApiUtil: calls a service of the management center at
 * setting mc.server.url - an HTTP POST of the params as JSON - and returns the response body.
 */
package kd.bos.dc.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class MCApiUtil {
    public static String callMcApiService(String path, String contentType, Map<String, String> header, Map<String, Object> params,
            int timeoutSeconds) throws Exception {
        String host = System.getProperty("mc.server.url");
        if (host == null || host.isBlank()) {
            throw new IllegalStateException("mc.server.url is not set");
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.replaceAll("/+$", "") + path))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(params), StandardCharsets.UTF_8));
        if (header != null) {
            header.forEach(request::setHeader);
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(),
            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return response.body();
    }
}
