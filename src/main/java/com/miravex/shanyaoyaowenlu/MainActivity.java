/*
 * Gates TapTap SDK startup behind a privacy consent flag kept in SharedPreferences. On create it
 * registers two plugins before the bridge's own setup and logs the WebView provider. It then
 * either initializes the SDK at once, when the flag is already set, or shows a non-cancelable
 * dialog. Accepting dismisses the dialog and initializes the SDK with a callback that writes the
 * flag; init success, init failure, missing credentials, an exception or a 5-second timer can each
 * trigger that callback, but the wrapped write runs only once. Declining asks for confirmation,
 * then finishes the task's activities.
 */
package com.miravex.shanyaoyaowenlu;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.BridgeActivity;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import top.niunaijun.pushnews.Newsoogm;

public class MainActivity extends BridgeActivity {

    /**
     * Preference file and boolean key read by both hasConsented and consentMarked, and written
     * only by the accept handler in showPrivacyDialog.
     */
    public static final String PREFS = "app_privacy";
    public static final String KEY_CONSENT = "privacy_consented_v2";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Newsoogm.supoortsystem(this);
        // 反沉迷插件：在父类 onCreate 之前注册
        registerPlugin(AntiAddictionPlugin.class);
        // 云存档插件
        registerPlugin(CloudSavePlugin.class);
        super.onCreate(savedInstanceState);

        // 启动即打印当前 WebView 实际加载的内核版本
        logRenderKernel();

        // The flag is written only once the accept path's init callback or timer fires, so if the
        // app is closed before that, the dialog appears again on the next launch.
        if (hasConsented()) {
            // 已同意过 → 直接初始化 SDK
            initTapSdk();
        } else {
            showPrivacyDialog();
        }
    }

    /** 当前 WebView 内核描述 "包名 v版本"，取不到时为空串 */
    private static String currentWebviewDescription() {
        // Reflection reaches the static getCurrentWebViewPackage method and then reads the
        // packageName and versionName fields of the returned object; on systems without that
        // method, getMethod throws and the catch turns every such failure into an empty string.
        try {
            java.lang.reflect.Method m = WebView.class.getMethod("getCurrentWebViewPackage");
            Object pkg = m.invoke(null);
            // A null result means no WebView provider is available, which is logged as an empty
            // description.
            if (pkg == null) return "";
            String name = (String) pkg.getClass().getField("packageName").get(pkg);
            String ver = (String) pkg.getClass().getField("versionName").get(pkg);
            return name + " v" + ver;
        } catch (Throwable t) {
            return "";
        }
    }

    private void logRenderKernel() {
        String rk = currentWebviewDescription();
        Log.i("RenderKernel", "current=" + rk
                + " | device=" + Build.MANUFACTURER
                + " " + Build.MODEL + " android=" + Build.VERSION.RELEASE);
    }

    /**
     * The default of false means a first launch or cleared app data leads to the privacy dialog.
     */
    private boolean hasConsented() {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_CONSENT, false);
    }

    /** 无回调版：已同意过时直接 init */
    private void initTapSdk() { initTapSdk(null); }

    /**
     * A null onSuccess registers no init callback and schedules no timer, so the already-consented
     * path only calls init.
     */
    private void initTapSdk(Runnable onSuccess) {
        // 把 onSuccess 包成幂等 once()：init 回调与超时兜底最多触发一次
        final Runnable once = onSuccess == null ? null : once(onSuccess);
        try {
            String clientId = getString(R.string.tap_client_id);
            String clientToken = getString(R.string.tap_client_token);
            // With an empty client ID or token, init is skipped but the callback still runs, so
            // accepting still records consent.
            if (clientId.isEmpty() || clientToken.isEmpty()) {
                Log.d("PrivacyGate", "凭据缺失，跳过 TapTapSdk.init");
                if (once != null) once.run();
                return;
            }
            Log.d("PrivacyGate", "consent granted -> TapTapSdk.init");
            TapTapSdkOptions options = new TapTapSdkOptions(clientId, clientToken, 0);
            TapTapComplianceOptions compliance = new TapTapComplianceOptions(false, true);
            TapTapSdk.init(this, options, compliance);
            // The timer is posted on the main looper and fires after 5000 ms even if an init
            // callback already ran; the once wrapper turns that late call into a no-op.
            if (once != null) {
                TapTapSdk.addInitCallback(new TapInitCallback() {
                    @Override
                    public void onInitSuccess() {
                        Log.d("PrivacyGate", "init success -> mark consented");
                        once.run();
                    }

                    @Override
                    public void onInitFail(int code, String msg) {
                        Log.d("PrivacyGate", "TapTapSdk init fail code=" + code + " msg=" + msg);
                        once.run(); // init 失败也落同意态
                    }
                });
                // init 回调未触发时的超时兜底
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() {
                        // This check only picks the log line; once.run() is called either way and
                        // is a no-op if a callback already ran.
                        if (!consentMarked()) {
                            Log.d("PrivacyGate", "init callback 未如期回调，超时兜底落同意态");
                        }
                        once.run();
                    }
                }, 5000L);
            }
        } catch (Exception e) {
            // Any exception from the resource lookups or SDK calls still runs the callback. The
            // timer is posted last, so a throw always happens before it is scheduled.
            if (once != null) once.run();
        }
    }

    /**
     * Reads the same key as hasConsented; it is used only to choose the timeout log message.
     */
    private boolean consentMarked() {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_CONSENT, false);
    }

    /** 幂等包装：包住的 Runnable 只会被执行一次（防 init 回调 + 超时重复写） */
    private static Runnable once(final Runnable r) {
        // compareAndSet lets exactly one caller flip false to true, even if callers run on
        // different threads. For example, if the success callback runs first, the later timer call
        // sees true and skips r.
        final AtomicBoolean done = new AtomicBoolean(false);
        return new Runnable() {
            @Override public void run() {
                if (done.compareAndSet(false, true)) r.run();
            }
        };
    }

    /** 首次启动的隐私政策弹窗：可滚动正文 + 可点击《隐私政策》链接；同意才 init。 */
    private void showPrivacyDialog() {
        Log.d("PrivacyGate", "privacy dialog shown (no consent yet)");
        String html = "欢迎您使用《山海妖闻录》！我们非常重视保护您的个人信息和隐私。"
                + "您可以通过<a href=\"" + getString(R.string.privacy_policy_url)
                + "\">《山海妖闻录隐私政策》</a>了解我们收集、使用、存储用户个人信息的情况，以及您所享有的相关权利。"
                + "请您仔细阅读并充分理解相关内容：<br><br>"
                + "1. 《山海妖闻录》为单机离线游戏，您的游戏进度、设置等保存在您的设备本地，"
                + "未登录 TapTap 时不会上传至任何服务器（登录后的自动云存档同步见第 3 条）；<br>"
                + "2. 为遵守平台防沉迷规定，安卓版接入 TapTap 实名认证与防沉迷服务，"
                + "实名信息由 TapTap 合规服务直接处理，本游戏不接触、不存储、不上传这些信息；"
                + "为标识您设备上的本次安装，TapTap 合规 SDK 会读取您设备的匿名设备标识符（OAID），"
                + "设备不支持 OAID 时以安卓设备标识 Android ID 替代，该读取仅在您点击「同意并继续」"
                + "后 SDK 初始化时进行；<br>"
                + "3. 进入游戏需登录 TapTap 账号（实名认证与防沉迷的必要环节）；"
                + "登录后存档自动同步至您的 TapTap 账号云端，可用于换机/重装恢复；<br>"
                + "4. 本游戏不接入统计、广告、推送类 SDK，不收集游戏内行为数据，不含内购充值与社交聊天功能；<br>"
                + "5. 本游戏仅申请网络（INTERNET）与网络状态（ACCESS_NETWORK_STATE）两项设备权限，"
                + "用于上述合规服务与云存档，均由系统在安装时授予；<br>"
                + "6. 本游戏不含付费内容，未成年人应在监护人同意与指导下使用，并遵守防沉迷相关限制。<br><br>"
                + "如您同意《山海妖闻录》隐私政策，请您点击「同意并继续」开始使用我们的产品和服务，"
                + "我们将尽全力保护您的个人信息安全。";

        // The ScrollView lets the long policy text scroll inside the dialog. LinkMovementMethod
        // makes the parsed anchor clickable.
        ScrollView sv = new ScrollView(this);
        TextView tv = new TextView(this);
        tv.setText(buildSpanned(html));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTextColor(0xFF333333);
        // Converts 16 dp to pixels; at a density of 3.0 this gives 48 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setClickable(true);
        // Keeps a tapped link from leaving a colored highlight behind.
        tv.setHighlightColor(Color.TRANSPARENT);
        sv.addView(tv);

        // The buttons are created with null listeners and their handlers are replaced after
        // show(). A listener set directly on the Button keeps the dialog from dismissing itself,
        // so it stays open unless the code dismisses it.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("温馨提示")
                .setView(sv)
                .setCancelable(false)
                .setPositiveButton("同意并继续", null)
                .setNegativeButton("不同意", null)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("同意并继续");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("不同意");

        // 同意：dismiss + SDK init（init 回调或超时兜底后标记同意态）
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dialog closes at once, while the consent flag is written later, from the
                // init callback or the timer.
                dialog.dismiss();
                initTapSdk(new Runnable() {
                    @Override public void run() {
                        // apply() queues the write asynchronously, so a read made immediately
                        // afterwards may still return false.
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_CONSENT, true).apply();
                    }
                });
            }
        });

        // 不同意：二次确认，再次需主动退出（不偷偷 init）
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage("不同意《山海妖闻录隐私政策》将无法使用本游戏。")
                        .setCancelable(false)
                        .setPositiveButton("退出并不同意", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface d, int which) {
                                // Closes this activity and the activities below it in the task
                                // that share its affinity. The "再想想" button has no listener, so it
                                // only closes the confirmation and leaves the privacy dialog
                                // showing.
                                finishAffinity();
                            }
                        })
                        .setNegativeButton("再想想", null)
                        .show();
            }
        });
    }

    /**
     * In legacy mode, each <br> becomes a line break and the <a> tag becomes a clickable link
     * span.
     */
    private static Spanned buildSpanned(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
