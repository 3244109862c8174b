// Stand-in for the host platform's OAuth library: the authorization code flow.
package org.jkiss.utils.oauth.code;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jkiss.utils.oauth.OAuthUtils;

public abstract class OAuthCodeHandler {
    protected final Gson gson = new Gson();
    protected final String clientId, secretId, authUrl, tokenURL, redirectUri, scope;
    protected String state, codeChallenge;

    protected OAuthCodeHandler(
        String clientId, String secretId, String authUrl, String tokenURL,
        String callbackEndpoint, String redirectUri, int port, String scope
    ) {
        this.clientId = clientId;
        this.secretId = secretId;
        this.authUrl = authUrl;
        this.tokenURL = tokenURL;
        this.redirectUri = redirectUri;
        this.scope = scope;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    protected abstract String buildAuthUrl() throws IOException;

    protected abstract IOAuthCodeResponseHandler createCodeResponseHandler();

    protected abstract Map<String, String> extractResponse(HttpResponse<String> response) throws IOException;

    protected abstract void startSSO(IOAuthCodeResponseHandler responseHandler) throws IOException;

    /** Runs the flow up to the code, then exchanges the code at the token endpoint. */
    public Map<String, String> authorize() throws IOException {
        try (var responseHandler = createCodeResponseHandler()) {
            responseHandler.initServer();
            startSSO(responseHandler);
            String code;
            try {
                code = responseHandler.requestCode().get(5, TimeUnit.MINUTES);
            } catch (Exception e) {
                throw new IOException("No authorization code was received", e);
            }
            return extractResponse(OAuthUtils.postForm(tokenURL, 120, "grant_type", "authorization_code", "code", code,
                "redirect_uri", getRedirectUri(), "client_id", clientId, "client_secret", secretId));
        }
    }

    public abstract static class OAuthCodeHandlerBuilder<T extends OAuthCodeHandler> {
        protected String clientId, secretId, authUrl, tokenURL, callbackEndpoint, redirectUri, state, scope;

        public OAuthCodeHandlerBuilder<T> withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withSecretId(String secretId) {
            this.secretId = secretId;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withAuthUrl(String authUrl) {
            this.authUrl = authUrl;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withTokenUrl(String tokenURL) {
            this.tokenURL = tokenURL;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public OAuthCodeHandlerBuilder<T> withScope(String scope) {
            this.scope = scope;
            return this;
        }

        public T build() {
            return createOAuthCodeHandler();
        }

        protected abstract T createOAuthCodeHandler();
    }
}
