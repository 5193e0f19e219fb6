// Stand-in for the sign-in SDK (not served): the error a failed login reports; the stand-in's login
// never fails, so none is made.
package com.facebook;

public class FacebookException extends RuntimeException {
}
