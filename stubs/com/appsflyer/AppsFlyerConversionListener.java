/*
 * Stand-in for the AppsFlyer SDK's attribution listener (an attribution service, not rebuilt
 * here): what AppsFlyerLib$3 reports to.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onAppOpenAttribution(Map<String, String> attribution);

    void onAttributionFailure(String message);
}
