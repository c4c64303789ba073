/*
 * Fragment whose whole view is an ImageView built in code that shows the soc_logo drawable. It
 * ignores the inflater, container and saved state, so the host container decides its size.
 */
package net.quamefen.social.androidplugin.facebookauth;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.quamefen.selfiego.plugin.R;

/**
 * The logo shown in the header of the SMS sign-in screens.
 */
public class SocLogoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView logo = new ImageView(getActivity());
        logo.setImageResource(R.drawable.soc_logo);
        return logo;
    }
}
