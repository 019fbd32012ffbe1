// Stand-in of the host's data SDK: logs each pay event.
package com.renvanex.ymnsdk.ymndatalib;

import android.util.Log;

public class YmnDatafunSdk {
    private static final YmnDatafunSdk INSTANCE = new YmnDatafunSdk();
    private final PayEvent payEvent = new PayEvent();

    public static YmnDatafunSdk getInstance() {
        return INSTANCE;
    }

    public PayEvent getPayEvent() {
        return payEvent;
    }

    public static class PayEvent {
        public void payCustomReturnEvent(int event, String orderId, int status, String message) {
            Log.i("ymn_data", event + " " + orderId + " " + status + " " + message);
        }

        public void payCustomCallEvent(int event, String sku, String url, String message) {
            Log.i("ymn_data", event + " " + sku + " " + url + " " + message);
        }
    }
}
