// Stand-in for the TapTap SDK's init callback, which no registry here serves.
package com.taptap.sdk.initializer.api;

public interface TapInitCallback {
    void onInitSuccess();

    void onInitFail(int code, String msg);
}
