/*
 * Sends a purchase that Play accepted to the trade server as a URL-encoded form, then sorts the
 * reply into the callback's two outcomes. A body that parses with code 0 goes to onSuccess. A
 * parsed body with any other code, or with no code, fails with -1. An unreadable body or a
 * transport error fails with a code above 0.
 */
package com.renvanex.ymnsdk.googleplay;

import com.renvanex.ymnsdk.action.HttpHelper;
import com.renvanex.ymnsdk.action.HttpListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知交易服务器: posts a purchase that Play took, with its trade code and signature, to the trade server.
 */
class NotifyPayResultAction {
    /** A failure code above 0 for no usable reply, so that the plug-in tries again. */
    private static final int NO_REPLY = 1;

    static void request(GooglePlayInterface plugin, String tradeCode, String url, JSONObject purchase,
                        String signature, final NetResultCallback callback) {
        // Each value is encoded on its own, so an '&' or '=' inside the purchase JSON or the
        // signature cannot split the form into extra fields.
        String params = "trade_code=" + encode(tradeCode) + "&purchase_data=" + encode(purchase.toString())
                + "&signature=" + encode(signature);
        new HttpHelper(plugin.getContext()).createHttpRequest(url, params, new HttpListener() {
            @Override
            public void onComplete(String response) {
                JSONObject reply;
                try {
                    reply = new JSONObject(response);
                } catch (JSONException e) {
                    callback.onFailure(NO_REPLY, "unreadable reply: " + response);
                    return;
                }
                // A missing code defaults to -1, so it counts as a refusal. For example,
                // {"code":7,"msg":"unknown order"} becomes onFailure(-1, "unknown order").
                if (reply.optInt("code", -1) == 0) {
                    callback.onSuccess(reply);
                } else {
                    // When the reply has no msg, the whole raw body is reported instead.
                    callback.onFailure(-1, reply.optString("msg", response));
                }
            }

            @Override
            public void onError(int code, String message) {
                // A code of zero or below, such as a request that got no answer at all, is raised
                // to NO_REPLY. This keeps it apart from the server's -1 refusal, so it stays
                // retryable.
                callback.onFailure(code > 0 ? code : NO_REPLY, message);
            }
        });
    }

    private static String encode(String value) {
        try {
            // A null value becomes an empty field, as in "trade_code=&".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this line is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
