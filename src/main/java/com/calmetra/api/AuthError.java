/*
 * Holds one error message for an auth callback, fixed when it is constructed.
 */
package com.calmetra.api;

public class AuthError {
    private String mErrorDesc = "";

    public AuthError(String errorDesc) {
        mErrorDesc = errorDesc;
    }

    public String getErrorDesc() {
        return mErrorDesc;
    }
}
