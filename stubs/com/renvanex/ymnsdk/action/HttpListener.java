// Stand-in of the host SDK's HTTP callback.
package com.renvanex.ymnsdk.action;

public interface HttpListener {
    void onComplete(String response);

    void onError(int code, String message);
}
