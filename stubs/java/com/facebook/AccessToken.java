// Stand-in for the sign-in SDK (not served): the token of a signed-in account, naming its user.
package com.facebook;

public final class AccessToken {
    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
