/*
 * Region record parsed by Jackson from JSON such as {"center": {"latitude": 1.5, "longitude":
 * 2.5}, "radius": 500}, with the center as its own nested class.
 */
package com.cyvofen.android.sdk.managers.merchant;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A circular area with merchant places; the radius is in metres.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RBSRegion implements Serializable
{
	/**
	 * Null when the center key is missing.
	 */
	private Center center;
	/**
	 * Defaults to 0 when missing.
	 */
	private double radius;

	/**
	 * Static nested class, so Jackson can build it without an outer RBSRegion; unknown keys inside
	 * center are ignored too.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Center implements Serializable
	{
		private double latitude;
		private double longitude;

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

	@JsonProperty("center")
	public void setCenter(Center center) {
		this.center = center;
	}

	public Center getCenter() {
		return center;
	}

	@JsonProperty("radius")
	public void setRadius(double radius) {
		this.radius = radius;
	}

	public double getRadius() {
		return radius;
	}
}
