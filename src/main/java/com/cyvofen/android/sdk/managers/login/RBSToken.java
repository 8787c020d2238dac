/*
 * OAuth token record parsed by Jackson from the token endpoint's answer. RBSSessionManager treats
 * it as expired once getCreatedAt plus getExpiresIn is below the current epoch second, and
 * refreshes a user token only when getRefreshToken is non-null.
 */
package com.cyvofen.android.sdk.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An OAuth token; an application token carries no refresh token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSToken implements Serializable
{
	/**
	 * Sent as the bearer value of the Authorization header by RBSHttpManager.
	 */
	private String accessToken;
	private String refreshToken;
	/**
	 * Both default to 0 when missing, which makes the token count as expired.
	 */
	private long expiresIn;
	private long createdAt;

	@JsonProperty("access_token")
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	@JsonProperty("refresh_token")
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	/**
	 * Lifetime in seconds from getCreatedAt.
	 */
	@JsonProperty("expires_in")
	public void setExpiresIn(long expiresIn) {
		this.expiresIn = expiresIn;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	/**
	 * Epoch seconds.
	 */
	@JsonProperty("created_at")
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getCreatedAt() {
		return createdAt;
	}
}
