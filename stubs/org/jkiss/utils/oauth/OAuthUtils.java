// Stand-in for the host platform's OAuth library: token endpoint requests.
package org.jkiss.utils.oauth;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;

public class OAuthUtils {
    public static OAuthTokens refreshAccessToken(
        String tokenUrl, String clientId, String refreshToken, String scope, int timeoutSeconds
    ) throws IOException {
        var response = postForm(tokenUrl, timeoutSeconds,
            "grant_type", "refresh_token", "refresh_token", refreshToken, "client_id", clientId, "scope", scope);
        Map<?, ?> body = new Gson().fromJson(response.body(), Map.class);
        if (body == null || !(body.get("access_token") instanceof String accessToken)) {
            throw new IOException("No access token in the refresh response");
        }
        return new OAuthTokens(accessToken, body.get("refresh_token") instanceof String newRefreshToken ? newRefreshToken : refreshToken);
    }

    /** POSTs the name and value pairs whose value is not null as a form; an answer other than 200 throws. */
    public static HttpResponse<String> postForm(String url, int timeoutSeconds, String... form) throws IOException {
        var body = new StringJoiner("&");
        for (int i = 0; i < form.length; i += 2) {
            if (form[i + 1] != null) {
                body.add(form[i] + "=" + URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            }
        }
        var request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(timeoutSeconds))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build();
        try {
            var response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("Token endpoint answered " + response.statusCode() + ": " + response.body());
            }
            return response;
        } catch (InterruptedException e) {
            throw new IOException("Token request was interrupted", e);
        }
    }
}
