// Stand-in for the host platform's OAuth library: an access and refresh token pair.
package org.jkiss.utils.oauth;

public record OAuthTokens(String accessToken, String refreshToken) {
}
