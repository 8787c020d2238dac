/*
 * Product record parsed by Jackson, holding a list of per-merchant price comparisons.
 */
package com.cyvofen.android.sdk.managers.product;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A product with its prices at several merchants.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSProduct implements Serializable
{
	private String id;
	private String name;
	/**
	 * Starts as an empty list, so a missing comparisons key leaves an empty list instead of null;
	 * a present key replaces it through the setter.
	 */
	private List<RBSProductComparison> comparisons = new ArrayList<RBSProductComparison>();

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

	@JsonProperty("comparisons")
	public void setComparisons(List<RBSProductComparison> comparisons) {
		// Keeps the list Jackson builds as given.
		this.comparisons = comparisons;
	}

	public List<RBSProductComparison> getComparisons() {
		return comparisons;
	}
}
