// Stand-in for the TapTap SDK's options class, which no registry here serves. The stand-in SDK
// reads none of the options.
package com.taptap.sdk.core;

public class TapTapSdkOptions {
    public TapTapSdkOptions(String clientId, String clientToken, int region) {}
}
