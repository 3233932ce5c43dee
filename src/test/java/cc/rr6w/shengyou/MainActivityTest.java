/*
 * Robolectric tests for the activity's visible behaviour: the page URL it loads, the progress bar
 * and refresh button, the JavaScript that notification buttons and screen events hand to the page,
 * and opening battery settings from a bg_help intent. Each test builds its own activity, and its
 * assertions read back what the shadow WebView or the shadow activity recorded.
 */
package cc.rr6w.shengyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** 主界面、通知按钮和保活设置入口。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static ShadowWebView webOf(MainActivity a) {
    return shadowOf((WebView) a.findViewById(R.id.webview));
  }

  @Test
  public void opensWebAppAndRefreshReloads() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = webOf(a);
    // Built from the same property and default as serverBase, so the check holds whether or not
    // shengyou.server is set in this JVM.
    assertEquals(System.getProperty("shengyou.server", "https://www.app-server.example") + "/1/",
        web.getLastLoadedUrl());
    // Calling the chrome client directly at 100 percent must hide the progress bar.
    web.getWebChromeClient().onProgressChanged(a.findViewById(R.id.webview), 100);
    assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
    a.findViewById(R.id.refreshButton).performClick();
    assertEquals(1, web.getReloadInvocations());
  }

  @Test
  public void notificationButtonsAndScreenOffReachPage() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = webOf(a);
    NotificationActionReceiver actions = new NotificationActionReceiver();
    // An unknown action must evaluate nothing, so no script is recorded.
    actions.onReceive(a, new Intent("cc.rr6w.shengyou.UNKNOWN"));
    assertNull(web.getLastEvaluatedJavascript());
    // Each snippet checks typeof first, so a page without the handler yields false instead of a
    // TypeError. The test runs on the main thread, where runOnUiThread runs at once, so the script
    // is recorded before onReceive returns.
    actions.onReceive(a, new Intent(NotificationActionReceiver.ACTION_TOGGLE_MUTE));
    assertEquals("typeof window.onNativeToggleMute==='function'&&window.onNativeToggleMute()",
        web.getLastEvaluatedJavascript());
    actions.onReceive(a, new Intent(NotificationActionReceiver.ACTION_HANGUP));
    assertEquals("typeof window.onNativeHangup==='function'&&window.onNativeHangup()",
        web.getLastEvaluatedJavascript());
    new ScreenStateReceiver().onReceive(a, new Intent(Intent.ACTION_SCREEN_OFF));
    assertEquals("typeof window.onNativeScreenOff==='function'&&window.onNativeScreenOff()",
        web.getLastEvaluatedJavascript());
  }

  @Test
  public void bgHelpOpensBatterySettingsWhenHandled() {
    Intent help = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("bg_help", true);
    // On this first delivery nothing resolves the battery settings action, so openBgHelpIfAsked
    // starts nothing.
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, help).setup();
    // No settings screen is installed yet, so nothing opens.
    assertNull(shadowOf(c.get()).getNextStartedActivity());
    ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Battery");
    // Registers a settings activity for the action; the DEFAULT category is needed because
    // resolveActivity matches implicit intents only against filters that carry it.
    shadowOf(c.get().getPackageManager()).addActivityIfNotPresent(settings);
    IntentFilter filter = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(c.get().getPackageManager()).addIntentFilterForActivity(settings, filter);
    // Redelivery goes through onNewIntent, which checks the extra again and now finds the settings
    // screen.
    c.newIntent(help);
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        shadowOf(c.get()).getNextStartedActivity().getAction());
  }
}
