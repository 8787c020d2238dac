/*
 * Holds the server's configuration record, filled by Jackson from snake_case keys through the
 * annotated setters. RBSSessionManager stores the first such record from the configuration
 * endpoint. Being Serializable, it can be kept or passed as a whole.
 */
package com.cyvofen.android.sdk.managers.login;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Server-side settings: support contacts, page URLs and whether referring is offered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSConfiguration implements Serializable
{
	/**
	 * Each string stays null when its key is missing; unknown keys are ignored by the class
	 * annotation.
	 */
	private String contactPhone;
	private String contactEmail;
	private String contactUrl;
	private String privacyUrl;
	private String termsConditionsUrl;
	private String referConditionsUrl;
	/**
	 * Defaults to false when the answer has no referral_check key.
	 */
	private boolean referralCheck;

	/**
	 * The annotations sit on the setters, so parsing is keyed by these JSON names.
	 */
	@JsonProperty("contact_phone")
	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	@JsonProperty("contact_email")
	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	@JsonProperty("contact_url")
	public void setContactUrl(String contactUrl) {
		this.contactUrl = contactUrl;
	}

	public String getContactUrl() {
		return contactUrl;
	}

	@JsonProperty("privacy_url")
	public void setPrivacyUrl(String privacyUrl) {
		this.privacyUrl = privacyUrl;
	}

	public String getPrivacyUrl() {
		return privacyUrl;
	}

	@JsonProperty("terms_conditions_url")
	public void setTermsConditionsUrl(String termsConditionsUrl) {
		this.termsConditionsUrl = termsConditionsUrl;
	}

	public String getTermsConditionsUrl() {
		return termsConditionsUrl;
	}

	@JsonProperty("refer_conditions_url")
	public void setReferConditionsUrl(String referConditionsUrl) {
		this.referConditionsUrl = referConditionsUrl;
	}

	public String getReferConditionsUrl() {
		return referConditionsUrl;
	}

	@JsonProperty("referral_check")
	public void setReferralCheck(boolean referralCheck) {
		this.referralCheck = referralCheck;
	}

	public boolean getReferralCheck() {
		return referralCheck;
	}
}
