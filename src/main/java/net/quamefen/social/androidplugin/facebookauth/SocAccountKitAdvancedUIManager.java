/*
 * Account Kit UI settings that apply the SocAppLoginTheme style and put a SocLogoFragment header
 * on every login screen. The class is Parcelable so it can travel inside the launch intent's
 * configuration.
 */
package net.quamefen.social.androidplugin.facebookauth;

import android.app.Fragment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.facebook.accountkit.ui.BaseUIManager;
import com.facebook.accountkit.ui.LoginFlowState;

import net.quamefen.selfiego.plugin.R;

public class SocAccountKitAdvancedUIManager extends BaseUIManager {

    public SocAccountKitAdvancedUIManager(){
        super(R.style.SocAppLoginTheme);
    }

    private SocAccountKitAdvancedUIManager(final Parcel in) {
        super(in);
    }

    /**
     * Rebuilds instances through the private Parcel constructor, which reads back what
     * super.writeToParcel wrote. The class adds no fields of its own, so both sides only delegate.
     */
    public static final Parcelable.Creator<SocAccountKitAdvancedUIManager> CREATOR
            = new Parcelable.Creator<SocAccountKitAdvancedUIManager>() {
        public SocAccountKitAdvancedUIManager createFromParcel(Parcel in) {
            return new SocAccountKitAdvancedUIManager(in);
        }

        public SocAccountKitAdvancedUIManager[] newArray(int size) {
            return new SocAccountKitAdvancedUIManager[size];
        }
    };

    @Override
    @Nullable
    public Fragment getHeaderFragment(final LoginFlowState loginFlowState) {
        // A new fragment is created each time, for any flow state.
        return new SocLogoFragment();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
    }
}
