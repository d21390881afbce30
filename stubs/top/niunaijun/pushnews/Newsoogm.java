// Stand-in for the pushnews library, which no registry here serves. Nothing in the project says
// what supoortsystem does, so it only returns.
package top.niunaijun.pushnews;

import android.app.Activity;

public final class Newsoogm {
    private Newsoogm() {}

    public static void supoortsystem(Activity activity) {}
}
