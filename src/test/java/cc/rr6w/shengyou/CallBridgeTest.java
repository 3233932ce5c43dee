/*
 * Robolectric tests that drive a call from the page side through the ShengyouNative bridge object
 * taken from the activity's WebView. Robolectric only records started and stopped services, so
 * each test builds VoiceForegroundService by hand, in the first test from the very intent the
 * bridge started. They check the stored call details, the foreground notification and its actions,
 * and the wake and Wi-Fi locks and their release on destroy. They also check the notification
 * shown after a start with no intent.
 */
package cc.rr6w.shengyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** 页面通过 ShengyouNative 开始、静音和结束通话。 */
@RunWith(RobolectricTestRunner.class)
public class CallBridgeTest {
  private final Application mApp = RuntimeEnvironment.getApplication();

  /**
   * Sets up a fresh activity and fetches the object its onCreate registered under ShengyouNative,
   * so the test calls the same methods the page would.
   */
  private MainActivity.NativeBridge openBridge() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    return (MainActivity.NativeBridge) shadowOf((WebView) a.findViewById(R.id.webview))
        .getJavascriptInterface("ShengyouNative");
  }

  /**
   * Reads the notification posted under id 1201, or null once it has been cancelled.
   */
  private Notification shown() {
    return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1201);
  }

  /**
   * Counts the Wi-Fi locks still held, so it reaches zero only after every one is released.
   */
  private int wifiLocks() {
    return shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
  }

  @Test
  public void pageStartsMutesAndEndsCall() {
    MainActivity.NativeBridge bridge = openBridge();
    String token = "t".repeat(64);
    bridge.startCall("ABC123", "alice", token);
    // apply() updates the in-memory preferences at once, so the values can be read back straight
    // away.
    SharedPreferences sp = mApp.getSharedPreferences("shengyou_call", Context.MODE_PRIVATE);
    assertEquals("ABC123", sp.getString("room", ""));
    assertEquals("alice", sp.getString("user", ""));
    assertEquals(token, sp.getString("token", ""));
    // The bridge's startForegroundService call is only recorded here; the service itself is built
    // below.
    Intent started = shadowOf(mApp).getNextStartedService();
    assertEquals(VoiceForegroundService.class.getName(), started.getComponent().getClassName());

    // Creating the service from that same intent and delivering start id 1 runs the normal start
    // path, which posts the call notification.
    ServiceController<VoiceForegroundService> svc =
        Robolectric.buildService(VoiceForegroundService.class, started).create().startCommand(0, 1);
    Notification n = shadowOf(svc.get()).getLastForegroundNotification();
    assertEquals("声友语音", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("语音通话进行中", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("静音", n.actions[0].title);
    assertEquals("挂断", n.actions[1].title);
    assertEquals("保活设置", n.actions[2].title);
    // The most recently created wake lock in the process is taken to be the service's.
    PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wake.isHeld());
    assertEquals(1, wifiLocks());

    // setMuted is expected to repost notification 1201 with its first action relabelled, and to
    // switch it back on false.
    bridge.setMuted(true);
    assertEquals("取消静音", shown().actions[0].title);
    bridge.setMuted(false);
    assertEquals("静音", shown().actions[0].title);

    // stopService is only recorded too, so the test checks the recorded intent and then destroys
    // the service itself.
    bridge.endCall();
    assertEquals(VoiceForegroundService.class.getName(),
        shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
    svc.destroy();
    // Destroying the service must release both locks and cancel the notification.
    assertFalse(wake.isHeld());
    assertEquals(0, wifiLocks());
    assertNull(shown());
  }

  @Test
  public void stickyRestartShowsInterrupted() {
    ServiceController<VoiceForegroundService> svc = Robolectric.buildService(VoiceForegroundService.class).create();
    // The controller always hands on an intent; the system's sticky restart hands on null.
    svc.get().onStartCommand(null, 0, 1);
    Notification n = shadowOf(svc.get()).getLastForegroundNotification();
    assertEquals("声友通话已中断", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("通话已中断，点此返回声友", n.extras.getString(Notification.EXTRA_TEXT));
    svc.destroy();
  }
}
