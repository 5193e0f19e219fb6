// Stand-in for the sign-in SDK (not served): the callback a login result is delivered to.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
