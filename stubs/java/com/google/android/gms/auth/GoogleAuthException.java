// Stand-in for Google Play services: a token could not be had (the stand-in never fails).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
}
