package net.quamefen.social.androidplugin.location;

import android.content.Context;

/**
 * A source of location fixes: init starts updates using the application context, and onDestroy
 * stops them.
 */
public interface LocationReceiver {

    void init(Context applicationContext);
    void onDestroy();
}
