/*
 * Robolectric tests that run MainActivity through full setup and check the Capacitor bridge and
 * the first-run privacy consent flow. setUp installs a WebView package and the class config adds
 * the service-worker shadow, so bridge creation can run off-device. Consent is read from
 * "app_privacy" under "privacy_consented_v2". Tests inspect it after agreeing or exiting, and
 * preset it to check that a consenting user sees no dialog.
 */
package com.miravex.shanyaoyaowenlu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {

    /**
     * Runs before every test; the package and version set here are what the RenderKernel log
     * assertion expects to see.
     */
    @Before
    public void setUp() {
        // A device always has a WebView package; Robolectric has none until one is set.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /**
     * Tests both seed and inspect consent through this file, so its name and mode must match what
     * the activity uses.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_privacy", Context.MODE_PRIVATE);
    }

    /**
     * Returns the dialog shown most recently, so after a click it points at a newly opened confirm
     * dialog rather than the privacy one.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * which is a button constant such as BUTTON_POSITIVE; idling the main looper lets dismissal
     * and any follow-up dialog settle before the caller asserts.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startCreatesBridgeWithBothPluginsAndLogsWebView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getPlugin("AntiAddiction"));
        assertNotNull(activity.getBridge().getPlugin("CloudSave"));
        // The first RenderKernel line must begin with the package and version from setUp, followed
        // by device details.
        assertTrue(ShadowLog.getLogsForTag("RenderKernel").get(0).msg
                .startsWith("current=com.android.webview v120.0.6099.0 | device="));
        // Scans every captured log, so a missing config file or a plugin load failure fails the
        // test with that message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("Unable to load capacitor.config.json")
                    || item.msg.contains("PluginLoadException"));
        }
    }

    @Test
    public void firstStartShowsPrivacyDialogWithPolicyLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = latestDialog();

        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("温馨提示", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle))
                .getText().toString());
        assertEquals("同意并继续", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("不同意", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // The custom view's first child is a container whose first child is the body text; it must
        // carry exactly one URLSpan to the policy URL, made tappable by LinkMovementMethod.
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        TextView body = (TextView) ((ViewGroup) custom.getChildAt(0)).getChildAt(0);
        Spanned text = (Spanned) body.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals(activity.getString(R.string.privacy_policy_url), links[0].getURL());
        assertTrue(body.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void agreeDismissesDialogAndRecordsConsent() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = latestDialog();

        click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("privacy_consented_v2", false));
    }

    /**
     * Negative on the confirm dialog must return to the still-showing privacy dialog; positive
     * must finish the activity and leave the consent key absent, not false.
     */
    @Test
    public void disagreeAsksAgainThenExitsWithoutConsent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog privacy = latestDialog();

        click(privacy, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog confirm = latestDialog();
        assertEquals("再想想", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(confirm.isShowing());
        assertTrue(privacy.isShowing());
        assertFalse(activity.isFinishing());

        click(privacy, AlertDialog.BUTTON_NEGATIVE);
        confirm = latestDialog();
        assertEquals("退出并不同意", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(prefs().contains("privacy_consented_v2"));
    }

    @Test
    public void laterStartWithConsentShowsNoDialog() {
        // commit writes synchronously, so the value is stored before the activity starts.
        prefs().edit().putBoolean("privacy_consented_v2", true).commit();

        Robolectric.buildActivity(MainActivity.class).setup();

        assertNull(ShadowDialog.getLatestDialog());
    }
}
