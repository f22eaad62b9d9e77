/*
 * Collects the version of each scanned ad adapter and of the SDK it wraps, adds the device id, the
 * tools SDK version and the GMA version, and serializes the whole set to JSON with Gson. The JSON
 * is posted through Gm3JavaSdkClient to a path that includes the GM3 app code, and the response
 * status and body are logged. Exceptions from the post are caught and logged, so a failed report
 * does not reach the caller.
 */
package com.fenvotor.game.sdklibrary.tools.gm3Sdk;

import com.fenvotor.game.sdklibrary.tools.AdmobAdMgr;
import com.fenvotor.game.sdklibrary.tools.AdmobAdapterScanner;
import com.fenvotor.game.sdklibrary.tools.FunctionMgr;
import com.fenvotor.game.sdklibrary.tools.Gm3JavaSdkClient;
import com.fenvotor.game.sdklibrary.tools.ToolsLogUtils;
import com.fenvotor.game.sdklibrary.tools.ToolsSDK;
import com.fenvotor.game.sdklibrary.tools.iap.IAPServiceMgr;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reports the device's ad SDK and adapter versions to the GM3 server, signed like the other GM3
 * calls (FunctionMgr). Blocking: the caller runs it on a worker thread.
 */
public final class Gm3Sdk {
    private static final String TAG = "Gm3Sdk";

    private Gm3Sdk() {
    }

    public static void sendAdapterVersion() {
        List<Map<String, String>> adapters = new ArrayList<>();
        // Iterates a new ArrayList copy, so the loop runs over the adapter list as it stood at
        // this point; an empty list gives an empty adapters array in the JSON.
        for (AdmobAdapterScanner.AdapterInfoItem item : new ArrayList<>(AdmobAdMgr.getAdapterInfoList())) {
            Map<String, String> adapter = new HashMap<>();
            adapter.put("name", item.adapterName);
            adapter.put("version", item.adapterVersion);
            adapter.put("sdkVersion", item.sdkVersion);
            adapters.add(adapter);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", FunctionMgr.getAndroidId());
        params.put("platform", 1);
        params.put("toolsVersion", ToolsSDK.getSDKVersionName());
        params.put("gmaVersion", AdmobAdMgr.getAdmobVersion());
        params.put("adapters", adapters);
        String jsonBody = new Gson().toJson(params);
        // The app code is part of the route; for example, app code "abc" gives
        // "/api/abc/sdk/adapter/version".
        String path = "/api/" + IAPServiceMgr.getGm3AppCode() + "/sdk/adapter/version";
        ToolsLogUtils.i(TAG, "sendAdapterVersion jsonBody=" + jsonBody);
        try {
            // Each report gets a new random UUID and the current time in whole seconds, cut down
            // by integer division; for example, 12345678 ms is sent as "12345".
            Gm3JavaSdkClient.ApiResponse res = Gm3JavaSdkClient.staticPost(path, jsonBody,
                    UUID.randomUUID().toString(), String.valueOf(System.currentTimeMillis() / 1000));
            ToolsLogUtils.i(TAG, "sendAdapterVersion statusCode=" + res.getStatusCode() + ", body=" + res.getBody());
        } catch (Exception ex) {
            // Only the exception message is logged. The report is not retried and nothing is
            // rethrown.
            ToolsLogUtils.e(TAG, "sendAdapterVersion fail, err=" + ex.getMessage());
        }
    }
}
