// Stand-in for Google Play services: the Google+ API and its account (the one the picker chose).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
    public static final Object API = new Object();
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";

    public static class AccountApi {
        public static String getAccountName(GoogleApiClient client) {
            return client.accountName;
        }

        public static void clearDefaultAccount(GoogleApiClient client) {
            client.accountName = null;
        }
    }
}
