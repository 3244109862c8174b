// Stand-in for the host platform's OAuth library: the authorization request URL.
package org.jkiss.utils.oauth.code;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class OAuthRequestURLBuilder {
    private final StringBuilder url;

    public OAuthRequestURLBuilder(String authUrl) {
        url = new StringBuilder(authUrl).append("?response_type=code");
    }

    public OAuthRequestURLBuilder withClientId(String clientId) {
        return with("client_id", clientId);
    }

    public OAuthRequestURLBuilder withRedirectURI(String redirectUri) {
        return with("redirect_uri", redirectUri);
    }

    public OAuthRequestURLBuilder withState(String state) {
        return with("state", state);
    }

    public OAuthRequestURLBuilder withCodeChallenge(String codeChallenge) {
        return with("code_challenge", codeChallenge);
    }

    public OAuthRequestURLBuilder withScope(String scope) {
        return with("scope", scope);
    }

    public String build() {
        return url.toString();
    }

    private OAuthRequestURLBuilder with(String name, String value) {
        if (value != null) {
            url.append('&').append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return this;
    }
}
