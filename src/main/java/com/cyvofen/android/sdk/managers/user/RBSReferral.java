package com.cyvofen.android.sdk.managers.user;

import java.io.Serializable;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A user who registered with this user's referral code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSReferral implements Serializable
{
	private String email;
	private String status;
	private Calendar date;

	@JsonProperty("email")
	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * "registered" until the referred user earns cashback, then "earned".
	 */
	@JsonProperty("status")
	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * The registration date, sent as "yyyy-MM-dd".
	 */
	@JsonProperty("date")
	public void setDate(String date) {
		this.date = RBSCashbackOverview.parseDate(date);
	}

	public Calendar getDate() {
		return date;
	}
}
