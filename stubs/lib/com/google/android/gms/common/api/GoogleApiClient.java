/*
 * Stand-in for Google Play services' GoogleApiClient (a sign-in/indexing service that can't be had here).
 * A plain stand-in: the builder returns a client that does nothing.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

	public static class Api {
	}

	public static class Builder {

		public Builder(Context context) {
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
