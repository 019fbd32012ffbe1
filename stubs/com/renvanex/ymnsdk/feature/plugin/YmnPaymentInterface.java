// Stand-in of the host SDK's payment plug-in base: keeps what the host hands the plug-in and logs its results.
package com.renvanex.ymnsdk.feature.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

public abstract class YmnPaymentInterface {
    /** The log tag under which each result handed to the game is written. */
    public static final String RESULT_TAG = "ymn_result";
    private Context context;
    private Map<String, String> order;

    public void onInit(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Activity getActivity() {
        return (Activity) context;
    }

    public void pay(Map<String, String> options) {
        order = options;
    }

    public String getOrderId() {
        return order == null ? null : order.get("trade_code");
    }

    public void sendResult(int code, String message) {
        Log.i(RESULT_TAG, "result " + code + " " + message);
    }

    /** Reads the plug-in's settings, the class-path file {@code <plugin name>.properties}. */
    public String getPropertie(String key) throws IOException {
        String file = getPluginName() + ".properties";
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                throw new IOException(file + " not found");
            }
            Properties properties = new Properties();
            properties.load(in);
            return properties.getProperty(key);
        }
    }

    public void onDestroy() {
    }

    public abstract String getPluginId();

    public abstract String getPluginName();

    public abstract int getPluginVersion();

    public abstract String getSdkVersion();
}
