// Stand-in for the TapTap compliance (anti-addiction) options, which no registry here serves.
// The stand-in SDK reads neither flag.
package com.taptap.sdk.compliance.option;

public class TapTapComplianceOptions {
    public TapTapComplianceOptions(boolean first, boolean second) {}
}
