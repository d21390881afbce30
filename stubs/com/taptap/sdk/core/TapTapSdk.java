// Stand-in for the TapTap SDK, a sign-in and compliance service that no registry here serves.
// init only records that the SDK is initialised (no network, no data) and tells the callbacks.
package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.ArrayList;
import java.util.List;

public final class TapTapSdk {
    private static final List<TapInitCallback> pending = new ArrayList<>();
    private static boolean initialized;

    private TapTapSdk() {}

    public static synchronized void init(Context context, TapTapSdkOptions options,
                                         TapTapComplianceOptions compliance) {
        initialized = true;
        for (TapInitCallback callback : pending) callback.onInitSuccess();
        pending.clear();
    }

    /** A callback added after init hears onInitSuccess at once; one added before hears it at init. */
    public static synchronized void addInitCallback(TapInitCallback callback) {
        if (initialized) callback.onInitSuccess();
        else pending.add(callback);
    }
}
