// Stand-in for the Facebook SDK: a failed login or share (the stand-in never fails).
package com.facebook;

public class FacebookException extends RuntimeException {
}
