/*
 * Stand-in for Account Kit's sign-in configuration (see com.facebook.accountkit.AccountKit): the
 * builder's settings, parcelled into the sign-in activity's intent.
 */
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Unlike the library's configuration, only the UI manager can be read back; the login type,
 * response type and three flags are carried through the parcel, but nothing here acts on them.
 */
public final class AccountKitConfiguration implements Parcelable {
    private final LoginType mLoginType;
    private final AccountKitActivity.ResponseType mResponseType;
    private final BaseUIManager mUIManager;
    private final boolean mReadPhoneStateEnabled;
    private final boolean mFacebookNotificationsEnabled;
    private final boolean mReceiveSMS;

    private AccountKitConfiguration(AccountKitConfigurationBuilder builder) {
        mLoginType = builder.mLoginType;
        mResponseType = builder.mResponseType;
        mUIManager = builder.mUIManager;
        mReadPhoneStateEnabled = builder.mReadPhoneStateEnabled;
        mFacebookNotificationsEnabled = builder.mFacebookNotificationsEnabled;
        mReceiveSMS = builder.mReceiveSMS;
    }

    private AccountKitConfiguration(Parcel in) {
        mLoginType = LoginType.valueOf(in.readString());
        mResponseType = AccountKitActivity.ResponseType.valueOf(in.readString());
        mUIManager = in.readParcelable(BaseUIManager.class.getClassLoader());
        mReadPhoneStateEnabled = in.readInt() == 1;
        mFacebookNotificationsEnabled = in.readInt() == 1;
        mReceiveSMS = in.readInt() == 1;
    }

    public BaseUIManager getUIManager() {
        return mUIManager;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLoginType.name());
        dest.writeString(mResponseType.name());
        dest.writeParcelable(mUIManager, flags);
        dest.writeInt(mReadPhoneStateEnabled ? 1 : 0);
        dest.writeInt(mFacebookNotificationsEnabled ? 1 : 0);
        dest.writeInt(mReceiveSMS ? 1 : 0);
    }

    public static final Creator<AccountKitConfiguration> CREATOR = new Creator<AccountKitConfiguration>() {
        @Override
        public AccountKitConfiguration createFromParcel(Parcel in) {
            return new AccountKitConfiguration(in);
        }

        @Override
        public AccountKitConfiguration[] newArray(int size) {
            return new AccountKitConfiguration[size];
        }
    };

    public static class AccountKitConfigurationBuilder {
        private final LoginType mLoginType;
        private final AccountKitActivity.ResponseType mResponseType;
        private BaseUIManager mUIManager;
        private boolean mReadPhoneStateEnabled;
        private boolean mFacebookNotificationsEnabled = true;
        private boolean mReceiveSMS;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            mLoginType = loginType;
            mResponseType = responseType;
        }

        public AccountKitConfigurationBuilder setReadPhoneStateEnabled(boolean enabled) {
            mReadPhoneStateEnabled = enabled;
            return this;
        }

        public AccountKitConfigurationBuilder setFacebookNotificationsEnabled(boolean enabled) {
            mFacebookNotificationsEnabled = enabled;
            return this;
        }

        public AccountKitConfigurationBuilder setUIManager(BaseUIManager uiManager) {
            mUIManager = uiManager;
            return this;
        }

        public AccountKitConfigurationBuilder setReceiveSMS(boolean receiveSMS) {
            mReceiveSMS = receiveSMS;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(this);
        }
    }
}
