// Stand-in of the host SDK's logger.
package com.renvanex.ymnsdk.util;

import android.util.Log;

public class Logger {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
