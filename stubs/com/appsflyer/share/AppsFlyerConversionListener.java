/*
 * Stand-in for AppsFlyer's install conversion callback (see AppsFlyerLib).
 */
package com.appsflyer.share;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);
}
