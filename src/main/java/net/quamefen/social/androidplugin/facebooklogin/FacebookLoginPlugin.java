package net.quamefen.social.androidplugin.facebooklogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FacebookLoginPlugin {
    private Activity mActivity;
    private WebView mFacebookLoginRootView;

    @SuppressLint("SetJavaScriptEnabled")
    public void onActivityCreated(Activity activity) {
        mActivity = activity;
        // One WebView is created per activity and reused by every show call.
        mFacebookLoginRootView = new WebView(mActivity);
        mFacebookLoginRootView.getSettings().setJavaScriptEnabled(true);
        mFacebookLoginRootView.setWebViewClient(new WebViewClient());
    }

    public void onActivityDestroyed() {
        mActivity = null;
        mFacebookLoginRootView = null;
    }

    public boolean onBackPressed() {
        // Back first walks the page history, then closes the overlay. It returns false only when
        // the view is not attached.
        if (mFacebookLoginRootView.canGoBack()) {
            mFacebookLoginRootView.goBack();
        } else if (mFacebookLoginRootView.getParent() != null) {
            hide();
        } else {
            return false;
        }
        return true;
    }

    public void hide() {
        ((ViewGroup) mActivity.findViewById(android.R.id.content)).removeView(mFacebookLoginRootView);
    }

    public void show(String url) {
        // Clearing history keeps back from returning to pages of an earlier login.
        mFacebookLoginRootView.clearHistory();
        mFacebookLoginRootView.loadUrl(url);
        // The view must not already be attached, because a view with a parent cannot be added
        // again. Call hide before showing again.
        mActivity.addContentView(mFacebookLoginRootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
