/*
 * Stand-in for Account Kit's sign-in flow states (see com.facebook.accountkit.AccountKit).
 */
package com.facebook.accountkit.ui;

public enum LoginFlowState {
    PHONE_NUMBER_INPUT
}
