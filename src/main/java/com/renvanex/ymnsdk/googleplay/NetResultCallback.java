package com.renvanex.ymnsdk.googleplay;

import org.json.JSONObject;

/**
 * 交易服务器的应答
 */
abstract class NetResultCallback {
    /** The server took the request: its reply, whose code is 0. */
    abstract void onSuccess(JSONObject json);

    /** -1: the server refused it; above 0: no usable reply, worth another try. */
    abstract void onFailure(int code, String msg);
}
