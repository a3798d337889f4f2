package com.dataeye.channel;

/**
 * Stand-in for the DataEye channel SDK's DCResourcePair and its builder (the SDK can't be had
 * here). Only the members the app calls.
 */
public class DCResourcePair {

	private final String resourceLocationId;
	private final String resourceId;

	private DCResourcePair(Builder builder) {
		this.resourceLocationId = builder.resourceLocationId;
		this.resourceId = builder.resourceId;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String resourceLocationId;
		private String resourceId;

		public Builder setResourceLocationId(String resourceLocationId) {
			this.resourceLocationId = resourceLocationId;
			return this;
		}

		public Builder setResourceId(String resourceId) {
			this.resourceId = resourceId;
			return this;
		}

		public DCResourcePair build() {
			return new DCResourcePair(this);
		}
	}
}
