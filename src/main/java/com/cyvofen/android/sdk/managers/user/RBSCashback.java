/*
 * Jackson fills this from server JSON through the annotated setters, skipping unknown fields.
 * setDate turns the date string into a Calendar with RBSCashbackOverview.parseDate, so a missing
 * or unreadable date leaves date null.
 */
package com.cyvofen.android.sdk.managers.user;

import java.io.Serializable;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One cashback transaction of the user at a merchant.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSCashback implements Serializable
{
	private String status;
	/**
	 * Primitive, so a missing JSON amount stays 0 rather than null.
	 */
	private double amount;
	private String merchantName;
	private Calendar date;

	/**
	 * "paid", "earned" or "pending".
	 */
	@JsonProperty("status")
	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	@JsonProperty("amount")
	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getAmount() {
		return amount;
	}

	@JsonProperty("merchant_name")
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getMerchantName() {
		return merchantName;
	}

	/**
	 * The purchase date, sent as "yyyy-MM-dd".
	 */
	@JsonProperty("date")
	public void setDate(String date) {
		this.date = RBSCashbackOverview.parseDate(date);
	}

	public Calendar getDate() {
		return date;
	}
}
