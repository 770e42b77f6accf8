// Stand-in for the ads SDK ad request and its builder; a request carries nothing.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
	private AdRequest() {
	}

	public static class Builder {
		/**
		 * Device ids and extras are dropped in this stub; the ads SDK's builder puts them into the
		 * request.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
