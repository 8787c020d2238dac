package com.cyvofen.android.sdk.managers;

/**
 * Response type of requests whose body is not read.
 */
public class RBSVoidResponse {
}
