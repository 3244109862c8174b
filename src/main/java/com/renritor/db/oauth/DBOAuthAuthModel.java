/*
 * Connects a data source with OAuth tokens, getting them by refresh or by a full
 * authorization-code flow run through the user's persistent session. initAuthentication picks
 * among three paths: stored tokens as they are, a refresh, or an interactive authorization. Tokens
 * live in the connection configuration's runtime attribute "oauth_tokens" and are rewritten after
 * each refresh or authorization. Subclasses supply the authorization and token endpoints and turn
 * tokens into driver connection properties.
 */
package com.renritor.db.oauth;

import com.renritor.db.oauth.code.DBOAuthCodeHandler;
import com.renritor.model.auth.DBAOAuthCredentials;
import com.renritor.model.auth.SMAuthUtils;
import com.renritor.model.db.oauth.DBOAuthUtils;

import java.io.IOException;
import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.access.DBAAuthModel;
import org.jkiss.dbeaver.model.auth.SMSessionPersistent;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.oauth.OAuthTokens;
import org.jkiss.utils.oauth.OAuthUtils;
import org.jkiss.utils.oauth.code.OAuthCodeHandler;

/**
 * Generic base for OAuth authentication models; a subclass implements setConnectionProperties,
 * getAuthUrl and getTokenUrl, and may override isAccessTokenValid or the refresh and authorization
 * steps.
 */
public abstract class DBOAuthAuthModel<CREDENTIALS extends DBAOAuthCredentials> implements DBAAuthModel<CREDENTIALS> {

    private static final Log log = Log.getLog(DBOAuthAuthModel.class);

    @Override
    public Object initAuthentication(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSource dataSource,
        @NotNull CREDENTIALS credentials,
        @NotNull DBPConnectionConfiguration configuration,
        @NotNull Properties connProperties
    ) throws DBException {
        // A persistent session is required before any token check, because an interactive
        // authorization can only be driven through it.
        var sessionPersistent = SMAuthUtils.findSessionPersistent(monitor, dataSource.getContainer().getProject());
        if (sessionPersistent == null) {
            throw new DBException("No persistent session was found for " + dataSource.getContainer().getProject().getDisplayName());
        }
        // The runtime attribute caches tokens between connects; with none cached, the interactive
        // flow runs straight away.
        var tokens = (OAuthTokens) configuration.getRuntimeAttribute("oauth_tokens");
        if (tokens == null) {
            return authenticateExternally(configuration, credentials, connProperties, dataSource, sessionPersistent);
        } else if (!isAccessTokenValid(tokens.accessToken())) {
            var refreshed = refreshAccessTokenIfPossible(configuration, credentials, tokens.refreshToken());
            if (refreshed != null) {
                // The refreshed pair replaces the cached one, so the next connect reuses it
                // instead of refreshing again.
                configuration.setRuntimeAttribute("oauth_tokens", refreshed);
                return setConnectionProperties(configuration, credentials, connProperties, refreshed);
            } else {
                return authenticateExternally(configuration, credentials, connProperties, dataSource, sessionPersistent);
            }
        }
        return setConnectionProperties(configuration, credentials, connProperties, tokens);
    }

    @Override
    public void collectConnectionProperties(
        @NotNull DBPDataSourceContainer dataSourceContainer,
        @NotNull CREDENTIALS credentials,
        @NotNull DBPConnectionConfiguration configuration,
        @NotNull Properties properties,
        boolean collectSecuredProps
    ) throws DBException {
        // Passes tokens whose values are empty strings, so collecting properties never starts a
        // refresh or an authorization.
        setConnectionProperties(configuration, credentials, properties, new OAuthTokens("", ""));
    }

    /**
     * Only checks that the token is non-empty; expiry is not examined unless a subclass overrides
     * this.
     */
    protected boolean isAccessTokenValid(String accessToken) {
        return CommonUtils.isNotEmpty(accessToken);
    }

    protected OAuthTokens refreshAccessTokenIfPossible(
        DBPConnectionConfiguration configuration,
        CREDENTIALS credentials,
        String refreshToken
    ) {
        // An empty or null refresh token makes the caller fall back to interactive authorization.
        if (CommonUtils.isEmpty(refreshToken)) {
            return null;
        }
        try {
            // An IOException is logged at debug level and turned into null, which again sends the
            // caller to interactive authorization.
            return OAuthUtils.refreshAccessToken(
                getTokenUrl(configuration, credentials), credentials.getClientId(), refreshToken, credentials.getScope(), 120
            );
        } catch (IOException e) {
            log.debug("Failed to refresh access token", e);
            return null;
        }
    }

    protected Properties authenticateExternally(
        DBPConnectionConfiguration configuration,
        CREDENTIALS credentials,
        Properties connProperties,
        DBPDataSource dataSource,
        SMSessionPersistent sessionPersistent
    ) throws DBException {
        OAuthCodeHandler oauthCodeHandler = getOAuthCodeHandler(configuration, sessionPersistent, credentials, dataSource);
        OAuthTokens tokens = getOAuthCodeResponse(oauthCodeHandler);
        configuration.setRuntimeAttribute("oauth_tokens", tokens);
        return setConnectionProperties(configuration, credentials, connProperties, tokens);
    }

    public void endAuthentication(
        @NotNull DBPDataSourceContainer dataSource,
        @NotNull DBPConnectionConfiguration configuration,
        @NotNull Properties connProperties
    ) {
        // Nothing
    }

    @Override
    public void refreshCredentials(
        DBRProgressMonitor monitor,
        DBPDataSourceContainer dataSource,
        DBPConnectionConfiguration configuration,
        CREDENTIALS credentials
    ) throws DBException {
    }

    /**
     * Runs the handler's authorize call and maps its result into an OAuthTokens pair.
     */
    private OAuthTokens getOAuthCodeResponse(OAuthCodeHandler oauthCodeHandler) throws DBException {
        try {
            var map = oauthCodeHandler.authorize();
            var accessToken = map.get("access_token");
            // An access token is required; the refresh token may be null when the response has
            // none.
            if (CommonUtils.isEmpty(accessToken)) {
                throw new DBException("No access token received");
            }
            var refreshToken = map.get("refresh_token");
            return new OAuthTokens(accessToken, refreshToken);
        } catch (IOException e) {
            throw new DBException("Error during OAuth authorization", e);
        }
    }

    protected OAuthCodeHandler getOAuthCodeHandler(
        DBPConnectionConfiguration configuration,
        SMSessionPersistent sessionPersistent,
        CREDENTIALS credentials,
        DBPDataSource dataSource
    ) throws DBException {
        var workspace = dataSource.getContainer().getProject().getWorkspace();
        var redirectUri = DBOAuthUtils.getRedirectUri(workspace);
        var state = DBOAuthUtils.createOAuthState(workspace);
        // An empty state means no callback can be matched for this workspace, so authorization
        // stops before any handler is built.
        if (CommonUtils.isEmpty(state)) {
            throw new DBException("OAuth callback service is not available for the current workspace");
        }
        return DBOAuthCodeHandler.builder()
            .withSessionPersistent(sessionPersistent)
            .withScope(credentials.getScope())
            .withState(state)
            .withClientId(credentials.getClientId())
            .withSecretId(credentials.getClientSecret())
            .withAuthUrl(getAuthUrl(configuration, credentials))
            .withTokenUrl(getTokenUrl(configuration, credentials))
            .withRedirectUri(redirectUri)
            .build();
    }

    protected abstract Properties setConnectionProperties(
        DBPConnectionConfiguration configuration,
        CREDENTIALS credentials,
        Properties connProperties,
        OAuthTokens tokens
    );

    protected abstract String getAuthUrl(DBPConnectionConfiguration configuration, CREDENTIALS credentials);

    protected abstract String getTokenUrl(DBPConnectionConfiguration configuration, CREDENTIALS credentials);

    protected String normalizeUrl(String url) {
        if (!url.startsWith("https://")) {
            url = "https://" + url;
        }
        return url;
    }
}
