/*
 * Stand-in for Google Play services' App Indexing API (not served as a jar here).
 * A plain stand-in: it only names the API that GoogleApiClient.Builder.addApi takes.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

	public static final GoogleApiClient.Api API = new GoogleApiClient.Api();
}
