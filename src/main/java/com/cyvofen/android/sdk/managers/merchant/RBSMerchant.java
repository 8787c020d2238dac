package com.cyvofen.android.sdk.managers.merchant;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A merchant (store) as the server and the merchant database describe it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSMerchant implements Serializable
{
	public static final String CashbackTypeAmount = "amount";

	private String id;
	private String name;
	private String description;
	private String category;
	private boolean tracking;
	private double cashbackHigh;
	private String cashbackType;
	private int dealCount;
	private boolean favorite;

	@JsonProperty("id")
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@JsonProperty("description")
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	@JsonProperty("category")
	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	@JsonProperty("tracking")
	public void setTracking(boolean tracking) {
		this.tracking = tracking;
	}

	public boolean isTracking() {
		return tracking;
	}

	/**
	 * The best cashback: a percentage or a money amount, as getCashbackType says.
	 */
	@JsonProperty("cashback_high")
	public void setCashbackHigh(double cashbackHigh) {
		this.cashbackHigh = cashbackHigh;
	}

	public double getCashbackHigh() {
		return cashbackHigh;
	}

	/**
	 * "percent" or CashbackTypeAmount.
	 */
	@JsonProperty("cashback_type")
	public void setCashbackType(String cashbackType) {
		this.cashbackType = cashbackType;
	}

	public String getCashbackType() {
		return cashbackType;
	}

	@JsonProperty("deal_count")
	public void setDealCount(int dealCount) {
		this.dealCount = dealCount;
	}

	public int getDealCount() {
		return dealCount;
	}

	/**
	 * Whether it is one of the user's favorites; the server says so only to a user.
	 */
	@JsonProperty("favorite")
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isFavorite() {
		return favorite;
	}
}
