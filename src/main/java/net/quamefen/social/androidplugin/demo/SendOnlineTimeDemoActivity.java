/*
 * Demo that drives the online-time plugin from the activity's resume and pause, with a single text
 * view whose click throws to test the crash path.
 */
package net.quamefen.social.androidplugin.demo;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import net.quamefen.social.androidplugin.foreground.SendOnlineTimePlugin;

public class SendOnlineTimeDemoActivity extends Activity {
    private final SendOnlineTimePlugin mSendOnlineTimePlugin = new SendOnlineTimePlugin();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSendOnlineTimePlugin.onCreate(this);
        TextView infoView = new TextView(this);
        infoView.setText("Go to sleep and check if time was sent to the server.\nClick on this textView to crash this activity and check if online time was sent as well.");
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This throws on the main thread on purpose, so the crash case described in the
                // text can be tried.
                throw new RuntimeException("Crash activity");
            }
        });
        setContentView(infoView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Plugin resume runs after super.onResume and plugin pause runs before super.onPause, so
        // the plugin's active span sits inside the activity's own foreground span.
        mSendOnlineTimePlugin.onResume();
    }

    @Override
    protected void onPause() {
        mSendOnlineTimePlugin.onPause();
        super.onPause();
    }
}
