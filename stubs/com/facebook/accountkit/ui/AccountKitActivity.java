/*
 * Stand-in for Account Kit's sign-in activity (a sign-in service is not rebuilt here). It shows
 * the UI manager's theme and header and says that sign-in is not available; it signs nobody in,
 * so leaving it gives a cancelled result.
 */
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AccountKitConfiguration configuration = getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        BaseUIManager uiManager = configuration == null ? null : configuration.getUIManager();
        if (uiManager != null) {
            setTheme(uiManager.getThemeId());
        }
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setId(View.generateViewId());
        TextView message = new TextView(this);
        message.setText("Sign-in is not available in this build.");
        layout.addView(message);
        setContentView(layout);
        setResult(RESULT_CANCELED);

        Fragment header = uiManager == null ? null : uiManager.getHeaderFragment(LoginFlowState.PHONE_NUMBER_INPUT);
        if (header != null && savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(layout.getId(), header).commit();
        }
    }
}
