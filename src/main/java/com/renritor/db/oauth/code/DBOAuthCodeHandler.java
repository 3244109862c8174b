/*
 * Runs the OAuth authorization-code flow through a persistent user session instead of a local
 * callback server. createCodeResponseHandler stores a future in the session under a name derived
 * from the state, and the response handler waits on that same future for the code. startSSO builds
 * the authorization URL and asks a session adapter to open it, removing the stored future again if
 * that fails. The nested Builder adds the session and state to the base builder and refuses to
 * build without a session.
 */
package com.renritor.db.oauth.code;

import com.renritor.model.auth.OAuthOpenUrlActionHandler;
import com.renritor.model.db.oauth.DBOAuthUtils;
import com.renritor.model.websocket.SessionEventChannelWaiter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.oauth.code.IOAuthCodeResponseHandler;
import org.jkiss.utils.oauth.code.OAuthCodeHandler;
import org.jkiss.utils.oauth.code.OAuthRequestURLBuilder;

public class DBOAuthCodeHandler extends OAuthCodeHandler {

    private final SMSessionPersistent sessionPersistent;

    public DBOAuthCodeHandler(
        SMSessionPersistent sessionPersistent,
        String clientId,
        String secretId,
        String authUrl,
        String tokenURL,
        String callbackEndpoint,
        String redirectUri,
        String state,
        String scope
    ) {
        super(clientId, secretId, authUrl, tokenURL, callbackEndpoint, redirectUri, 0, scope);
        this.sessionPersistent = sessionPersistent;
        // The base constructor takes no state, so it is assigned here after super.
        this.state = state;
    }

    /**
     * State and code challenge are added only when non-null and scope only when non-empty, so
     * absent values leave no empty query parameters.
     */
    protected String buildAuthUrl() throws IOException {
        var builder = new OAuthRequestURLBuilder(authUrl)
            .withClientId(clientId)
            .withRedirectURI(getRedirectUri());
        if (state != null) {
            builder.withState(state);
        }
        if (codeChallenge != null) {
            builder.withCodeChallenge(codeChallenge);
        }
        if (CommonUtils.isNotEmpty(scope)) {
            builder.withScope(scope);
        }
        return builder.build();
    }

    protected IOAuthCodeResponseHandler createCodeResponseHandler() {
        CompletableFuture<String> future = new CompletableFuture<>();
        // The attribute name comes from the state, so a non-null state is required; the future is
        // later completed from outside this class.
        sessionPersistent.setAttribute(
            DBOAuthUtils.getStateAttributeName(Objects.requireNonNull(state)), future
        );
        return new DBOAuthCodeResponseHandler(future);
    }

    /**
     * Parses the token endpoint's JSON body into a map of string keys to string values.
     */
    protected Map<String, String> extractResponse(@NotNull HttpResponse<String> response) throws IOException {
        return gson.fromJson(response.body(),
            TypeToken.getParameterized(Map.class, String.class, String.class).getType());
    }

    protected void startSSO(IOAuthCodeResponseHandler responseHandler) throws IOException {
        var authUrl = buildAuthUrl();
        var openUrlEventHandler = DBUtils.getAdapter(OAuthOpenUrlActionHandler.class, sessionPersistent);
        // The action id equals the session attribute name used in createCodeResponseHandler, so
        // the removal below undoes that registration.
        var actionId = DBOAuthUtils.getStateAttributeName(Objects.requireNonNull(state));
        if (openUrlEventHandler != null) {
            try {
                var sessionWaiter = DBUtils.getAdapter(SessionEventChannelWaiter.class, sessionPersistent);
                // When the session can be adapted to a waiter, the event channel must be ready
                // before the URL action is sent.
                if (sessionWaiter != null) {
                    sessionWaiter.awaitEventChannelReady();
                }
                openUrlEventHandler.handleAction(authUrl, actionId);
            } catch (IOException | RuntimeException e) {
                sessionPersistent.removeAttribute(actionId);
                throw e;
            }
        }
    }

    public static Builder<?> builder() {
        return new Builder<>();
    }

    /**
     * Overrides withScope to return this builder type so chained calls can reach
     * withSessionPersistent and withState.
     */
    public static class Builder<T extends DBOAuthCodeHandler> extends OAuthCodeHandlerBuilder<T> {

        protected SMSessionPersistent sessionPersistent;

        public Builder<T> withSessionPersistent(SMSessionPersistent sessionPersistent) {
            this.sessionPersistent = sessionPersistent;
            return this;
        }

        @Override
        public Builder<T> withScope(@NotNull String scope) {
            this.scope = scope;
            return this;
        }

        public Builder<T> withState(@NotNull String state) {
            this.state = state;
            return this;
        }

        @Override
        public T build() {
            // A handler without a session could neither store its future nor open the URL.
            if (this.sessionPersistent == null) {
                throw new IllegalStateException("Session persistent must be set");
            }
            return super.build();
        }

        @Override
        protected T createOAuthCodeHandler() {
            return (T) new DBOAuthCodeHandler(
                sessionPersistent, clientId, secretId, authUrl, tokenURL, callbackEndpoint, redirectUri, state, scope
            );
        }
    }
}
