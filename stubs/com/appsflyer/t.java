/*
 * Stand-in for the AppsFlyer SDK's attribution request (an attribution service, not rebuilt
 * here): only the callback type that AppsFlyerLib$3 implements.
 */
package com.appsflyer;

import java.util.Map;

final class t {

    private t() {
    }

    interface d {
        void onSuccess(Map<String, String> result);

        void onError(String message);
    }
}
