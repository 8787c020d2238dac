/*
 * Deal record parsed by Jackson, with the owning merchant as a nested object mapped through
 * RBSMerchant's own annotations.
 */
package com.cyvofen.android.sdk.managers.merchant;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A deal of one merchant; the server sends the merchant along with it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSOffer implements Serializable
{
	/**
	 * Strings stay null when their keys are missing.
	 */
	private String id;
	private String title;
	private String description;
	/**
	 * Null when the answer has no merchant key; unknown keys inside it are ignored as well.
	 */
	private RBSMerchant merchant;

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@JsonProperty("title")
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	@JsonProperty("description")
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	@JsonProperty("merchant")
	public void setMerchant(RBSMerchant merchant) {
		this.merchant = merchant;
	}

	public RBSMerchant getMerchant() {
		return merchant;
	}
}
