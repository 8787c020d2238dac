/*
 * Price comparison entry parsed by Jackson: an id, a nested RBSMerchant and a price.
 */
package com.cyvofen.android.sdk.managers.product;

import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One merchant's offer of a product, with its price.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSProductComparison implements Serializable
{
	private String id;
	/**
	 * Null when the merchant key is missing.
	 */
	private RBSMerchant merchant;
	/**
	 * Defaults to 0.0 when missing; no currency or unit is set here.
	 */
	private double price;

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@JsonProperty("merchant")
	public void setMerchant(RBSMerchant merchant) {
		this.merchant = merchant;
	}

	public RBSMerchant getMerchant() {
		return merchant;
	}

	@JsonProperty("price")
	public void setPrice(double price) {
		this.price = price;
	}

	public double getPrice() {
		return price;
	}
}
