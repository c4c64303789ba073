/*
 * Shows a login page in a full-screen WebView laid over the activity's content, and removes it on
 * hide or back. show sets a flag that the page-finished callback reads to clear history once, so
 * the two share that flag. onActivityCreated must run first, and no call is valid after
 * onActivityDestroyed, which nulls the view.
 */
package net.quamefen.social.androidplugin.facebooklogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FacebookLoginPlugin {
    private Activity mActivity;
    private WebView mFacebookLoginRootView;
    /**
     * Set only by show, and reset by the first page load that follows.
     */
    private boolean mClearHistory;

    @SuppressLint("SetJavaScriptEnabled")
    public void onActivityCreated(Activity activity) {
        mActivity = activity;
        mFacebookLoginRootView = new WebView(mActivity);
        mFacebookLoginRootView.getSettings().setJavaScriptEnabled(true);
        mFacebookLoginRootView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the page that show loaded is current, back can no longer reach the pages
                // of an earlier login.
                if (mClearHistory) {
                    mClearHistory = false;
                    view.clearHistory();
                }
            }
        });
    }

    public void onActivityDestroyed() {
        mActivity = null;
        // The WebView is destroyed here, so a later show needs a new onActivityCreated.
        mFacebookLoginRootView.destroy();
        mFacebookLoginRootView = null;
    }

    public boolean onBackPressed() {
        // Having a parent means the view is on screen. Back first walks the page history, then
        // hides the view, and returns false only when the view is not showing.
        if (mFacebookLoginRootView.getParent() != null && mFacebookLoginRootView.canGoBack()) {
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
        // History is cleared when this page has loaded, which keeps back from returning to
        // pages of an earlier login.
        mClearHistory = true;
        mFacebookLoginRootView.loadUrl(url);
        // The view is added over the existing content at full width and height, so it covers the
        // whole screen until hide removes it.
        mActivity.addContentView(mFacebookLoginRootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
