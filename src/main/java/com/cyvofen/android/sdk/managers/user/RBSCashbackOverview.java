/*
 * Jackson binds the snake_case JSON names to these totals through the annotated setters, skipping
 * unknown fields; doubles left out of the JSON stay 0. Dates go through parseDate, which
 * RBSCashback and RBSReferral also use.
 */
package com.cyvofen.android.sdk.managers.user;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The money totals of an account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSCashbackOverview implements Serializable
{
	private double paid;
	private double pending;
	private double nextPaymentAmount;
	private double total;
	private Calendar nextPaymentDate;

	/**
	 * Turns a "yyyy-MM-dd" date into a Calendar; null or an unreadable date gives null.
	 */
	static Calendar parseDate(String date) {
		// Checked first because SimpleDateFormat.parse throws NullPointerException, not
		// ParseException, on null.
		if (date == null)
			return null;
		try {
			Calendar calendar = Calendar.getInstance();
			// The formatter is lenient and parses in the default time zone, giving local midnight
			// of that day. A day past the month's end, such as day 30 of February, rolls into
			// March instead of failing, and text after the date is ignored.
			calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
			return calendar;
		} catch (ParseException e) {
			return null;
		}
	}

	@JsonProperty("paid")
	public void setPaid(double paid) {
		this.paid = paid;
	}

	public double getPaid() {
		return paid;
	}

	@JsonProperty("pending")
	public void setPending(double pending) {
		this.pending = pending;
	}

	public double getPending() {
		return pending;
	}

	@JsonProperty("next_payment_amount")
	public void setNextPaymentAmount(double nextPaymentAmount) {
		this.nextPaymentAmount = nextPaymentAmount;
	}

	public double getNextPaymentAmount() {
		return nextPaymentAmount;
	}

	@JsonProperty("total")
	public void setTotal(double total) {
		this.total = total;
	}

	public double getTotal() {
		return total;
	}

	@JsonProperty("next_payment_date")
	public void setNextPaymentDate(String nextPaymentDate) {
		this.nextPaymentDate = parseDate(nextPaymentDate);
	}

	public Calendar getNextPaymentDate() {
		return nextPaymentDate;
	}
}
