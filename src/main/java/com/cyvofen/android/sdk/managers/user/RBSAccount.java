/*
 * Holds one user account as decoded from the server's JSON, and is the type RBSUserManager reads
 * when it fetches, registers or updates an account. Jackson fills it through the annotated
 * setters, which map the server's snake_case keys onto the fields, and callers read it back
 * through the getters. Nested objects carry the cashback summary and the authorization token that
 * registration stores. Keys that have no setter are dropped, not rejected.
 */
package com.cyvofen.android.sdk.managers.user;

import com.cyvofen.android.sdk.managers.login.RBSToken;

import java.io.Serializable;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Implements Serializable, so Java serialization of an instance also writes the nested cashback
 * and authorization objects.
 */
public class RBSAccount implements Serializable
{
	private String id;
	private String email;
	private String referralUrl;
	private String referralCode;
	private String referrer;
	private String countryCode;
	private String urlStub;
	private String customIdentifier;
	private String customerParentIdentifier;
	private String customerReferrerIdentifier;
	private String customerRole;
	private boolean weeklyDeals;
	private boolean shoppingReminder;
	private boolean monthlyBalance;
	private boolean monthlyPayment;
	private boolean rewardsProblem;
	private boolean customOptIn;
	private RBSCashbackOverview cashback;
	private RBSToken authorization;
    private Calendar created = Calendar.getInstance();

    public RBSAccount() {
        super();
    }

	@JsonProperty
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@JsonProperty
	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * The quoted name is the exact JSON key looked up, so renaming the Java method leaves it bound
	 * to "referral_url".
	 */
	@JsonProperty("referral_url")
	public void setReferralUrl(String referralUrl) {
		this.referralUrl = referralUrl;
	}

	public String getReferralUrl() {
		return referralUrl;
	}

	@JsonProperty("referral_code")
	public void setReferralCode(String referralCode) {
		this.referralCode = referralCode;
	}

	public String getReferralCode() {
		return referralCode;
	}

	@JsonProperty
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getReferrer() {
		return referrer;
	}

	@JsonProperty("country_code")
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	@JsonProperty("url_stub")
	public void setUrlStub(String urlStub) {
		this.urlStub = urlStub;
	}

	public String getUrlStub() {
		return urlStub;
	}

	/**
	 * The key is matched character for character as written here, and the next two setters follow
	 * the same spelling. Changing it to any other form stops this field from being filled.
	 */
	@JsonProperty("custom_identifer")
	public void setCustomIdentifier(String customIdentifier) {
		this.customIdentifier = customIdentifier;
	}

	public String getCustomIdentifier() {
		return customIdentifier;
	}

	@JsonProperty("customer_parent_identifer")
	public void setCustomerParentIdentifier(String customerParentIdentifier) {
		this.customerParentIdentifier = customerParentIdentifier;
	}

	public String getCustomerParentIdentifier() {
		return customerParentIdentifier;
	}

	@JsonProperty("customer_referrer_identifer")
	public void setCustomerReferrerIdentifier(String customerReferrerIdentifier) {
		this.customerReferrerIdentifier = customerReferrerIdentifier;
	}

	public String getCustomerReferrerIdentifier() {
		return customerReferrerIdentifier;
	}

	/**
	 * The setter and getter are named CustomRole but store into the customerRole field, and the
	 * JSON key is "custom_role".
	 */
	@JsonProperty("custom_role")
	public void setCustomRole(String customerRole) {
		this.customerRole = customerRole;
	}

	public String getCustomRole() {
		return customerRole;
	}

	/**
	 * These flags are primitives, so any flag missing from the response stays false, not null.
	 */
	@JsonProperty("weekly_deals")
	public void setWeeklyDeals(boolean weeklyDeals) {
		this.weeklyDeals = weeklyDeals;
	}

	public boolean isWeeklyDeals() {
		return weeklyDeals;
	}

	@JsonProperty("shopping_reminder")
	public void setShoppingReminder(boolean shoppingReminder) {
		this.shoppingReminder = shoppingReminder;
	}

	public boolean isShoppingReminder() {
		return shoppingReminder;
	}

	@JsonProperty("monthly_balance")
	public void setMonthlyBalance(boolean monthlyBalance) {
		this.monthlyBalance = monthlyBalance;
	}

	public boolean isMonthlyBalance() {
		return monthlyBalance;
	}

	@JsonProperty("monthly_payment")
	public void setMonthlyPayment(boolean monthlyPayment) {
		this.monthlyPayment = monthlyPayment;
	}

	public boolean isMonthlyPayment() {
		return monthlyPayment;
	}

	@JsonProperty("rewards_problem")
	public void setRewardsProblem(boolean rewardsProblem) {
		this.rewardsProblem = rewardsProblem;
	}

	public boolean isRewardsProblem() {
		return rewardsProblem;
	}

	@JsonProperty("custom_opt_in")
	public void setCustomOptIn(boolean customOptIn) {
		this.customOptIn = customOptIn;
	}

	public boolean isCustomOptIn() {
		return customOptIn;
	}

	/**
	 * Jackson builds the nested RBSCashbackOverview from the "cashback" object in the response.
	 */
	@JsonProperty("cashback")
	public void setCashback(RBSCashbackOverview cashback) {
		this.cashback = cashback;
	}

	public RBSCashbackOverview getCashback() {
		return cashback;
	}

	/**
	 * RBSUserManager.register copies this token into the store manager after a successful sign-up.
	 */
	@JsonProperty("authorization")
	public void setAuthorization(RBSToken authorization) {
		this.authorization = authorization;
	}

	public RBSToken getAuthorization() {
		return authorization;
	}

	/**
	 * Receives every property that has no matching setter. Discarding them here keeps Jackson,
	 * which by default fails on unknown properties, from rejecting responses that carry extra
	 * fields.
	 */
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {
		// Unknown JSON properties are ignored
	}
}
