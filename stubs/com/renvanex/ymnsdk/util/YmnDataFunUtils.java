// Stand-in of the host SDK's data report: logs it.
package com.renvanex.ymnsdk.util;

import android.util.Log;

import com.renvanex.ymnsdk.feature.plugin.YmnPaymentInterface;

public class YmnDataFunUtils {
    private static final YmnDataFunUtils INSTANCE = new YmnDataFunUtils();

    public static YmnDataFunUtils getInstance() {
        return INSTANCE;
    }

    public void payInit(YmnPaymentInterface plugin) {
        Log.i("ymn_data", "payInit " + plugin.getPluginName());
    }
}
