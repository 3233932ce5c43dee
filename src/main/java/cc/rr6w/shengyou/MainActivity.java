/*
 * The app's only screen: a full-window WebView showing the web app at <server>/1/, with a progress
 * bar and a refresh button. The live instance is kept in a static field, so the receivers and the
 * service can hand the page a JavaScript snippet through runPageAction at any time. The page
 * drives the call through the ShengyouNative bridge: start, mute state and end.
 */
package cc.rr6w.shengyou;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/** 主界面：WebView 承载声友网页，并为页面提供原生通话接口。 */
public class MainActivity extends Activity {
  private static final String DEFAULT_SERVER = "https://www.app-server.example";
  /** 当前存活的界面；没有时为 null。 */
  private static volatile MainActivity sLive = null;

  private WebView mWebView;
  private ProgressBar mProgress;

  /** 服务器根地址，系统属性 shengyou.server 可覆盖。 */
  static String serverBase() {
    // Read on every call, so a property set after class loading still applies.
    return System.getProperty("shengyou.server", DEFAULT_SERVER);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    sLive = this;
    mProgress = findViewById(R.id.progress);
    mWebView = findViewById(R.id.webview);
    WebSettings ws = mWebView.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    // A plain WebViewClient keeps the page's links inside this WebView instead of a browser.
    mWebView.setWebViewClient(new WebViewClient());
    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        mProgress.setProgress(newProgress);
        mProgress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // The page is the app's own web app and needs the microphone for the call.
        request.grant(request.getResources());
      }
    });
    mWebView.addJavascriptInterface(new NativeBridge(), "ShengyouNative");
    findViewById(R.id.refreshButton).setOnClickListener(v -> mWebView.reload());
    mWebView.loadUrl(serverBase() + "/1/");
    openBgHelpIfAsked(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // singleTop: the notification's intents arrive here while the activity is on top.
    setIntent(intent);
    openBgHelpIfAsked(intent);
  }

  @Override
  protected void onDestroy() {
    if (sLive == this) sLive = null;
    super.onDestroy();
  }

  /** 在存活界面的 WebView 里执行一段 JS；没有界面时什么也不做。 */
  static void runPageAction(String js) {
    MainActivity a = sLive;
    if (a == null) return;
    a.runOnUiThread(() -> { if (a.mWebView != null) a.mWebView.evaluateJavascript(js, null); });
  }

  /** 通知栏「保活设置」：打开系统的电池优化设置。 */
  private void openBgHelpIfAsked(Intent intent) {
    if (intent == null || !intent.getBooleanExtra("bg_help", false)) return;
    Intent settings = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    if (settings.resolveActivity(getPackageManager()) != null) startActivity(settings);
  }

  /** 通话需要麦克风；Android 13 起通知也要权限，一次请求。 */
  private void requestCallPermissions() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}
        : new String[] {Manifest.permission.RECORD_AUDIO};
    requestPermissions(perms, 1);
  }

  /** 页面通过 window.ShengyouNative 调用的原生接口。 */
  class NativeBridge {
    /** 开始通话：保存房间、用户和令牌，启动前台服务。 */
    @JavascriptInterface
    public void startCall(String room, String user, String token) {
      getSharedPreferences("shengyou_call", MODE_PRIVATE).edit()
          .putString("room", room).putString("user", user).putString("token", token).apply();
      // Bridge calls arrive on a WebView thread; the permission dialog belongs on the UI thread.
      runOnUiThread(MainActivity.this::requestCallPermissions);
      Intent svc = new Intent(MainActivity.this, VoiceForegroundService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
      else startService(svc);
    }

    /** 结束通话：停止前台服务。 */
    @JavascriptInterface
    public void endCall() {
      stopService(new Intent(MainActivity.this, VoiceForegroundService.class));
    }

    /** 页面报告的静音状态，刷新通知按钮。 */
    @JavascriptInterface
    public void setMuted(boolean muted) {
      VoiceForegroundService.setMicMuted(muted);
    }
  }
}
