/*
 * Stand-in for Account Kit's login types (see com.facebook.accountkit.AccountKit).
 */
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
