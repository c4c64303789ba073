/*
 * Stand-in for Account Kit's sign-in error (see AccountKit).
 */
package com.facebook.accountkit;

public final class AccountKitError {

    /**
     * Only one error type exists here; the real enum has several.
     */
    public enum Type {
        NETWORK_CONNECTION_ERROR("No network connection");

        private final String mMessage;

        Type(String message) {
            mMessage = message;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    private final Type mType;

    AccountKitError(Type type) {
        mType = type;
    }

    public Type getErrorType() {
        return mType;
    }
}
