// Stand-in for Google Play services: hands out a fresh random access token.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil {
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        return UUID.randomUUID().toString();
    }
}
