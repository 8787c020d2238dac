/*
 * Location record parsed by Jackson: a merchant reference plus coordinates.
 */
package com.cyvofen.android.sdk.managers.merchant;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A shop location of a merchant.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSPlace implements Serializable
{
	/**
	 * Holds a merchant id instead of a nested RBSMerchant, so matching it to a merchant is left to
	 * the caller.
	 */
	private String merchantId;
	/**
	 * Both coordinates default to 0.0 when their keys are missing.
	 */
	private double latitude;
	private double longitude;

	@JsonProperty("merchant_id")
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	@JsonProperty("latitude")
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	@JsonProperty("longitude")
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
