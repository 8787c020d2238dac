package com.cyvofen.android.sdk.managers;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A tracked link made by the server's links endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSLink implements Serializable
{
	private String url;

	@JsonProperty("url")
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
