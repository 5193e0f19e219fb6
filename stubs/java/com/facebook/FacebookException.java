// Stand-in for the sign-in SDK (not served): the error a failed login reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
