/*
 * Stand-in for Account Kit's UI manager base (see com.facebook.accountkit.AccountKit): it holds
 * the theme and travels as a Parcelable inside the sign-in configuration.
 */
package com.facebook.accountkit.ui;

import android.app.Fragment;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class BaseUIManager implements Parcelable {
    private final int mThemeId;

    public BaseUIManager(int themeId) {
        mThemeId = themeId;
    }

    protected BaseUIManager(Parcel in) {
        mThemeId = in.readInt();
    }

    public int getThemeId() {
        return mThemeId;
    }

    public abstract Fragment getHeaderFragment(LoginFlowState loginFlowState);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mThemeId);
    }
}
