package cc.rr6w.shengyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppServer;

/** presence 上报经 stubs/AppServer 替身到达服务器。 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
  private static final String TOKEN = "k".repeat(64);
  private final Context mApp = RuntimeEnvironment.getApplication();
  /**
   * Lines arrive from the server's handler thread, so a blocking queue lets the test wait for them
   * with a timeout.
   */
  private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();
  private HttpServer mServer;

  @Before
  public void startStandIn() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    mServer = AppServer.start(port, mReceived::add);
    System.setProperty("shengyou.server", "http://127.0.0.1:" + port);
  }

  @After
  public void stopStandIn() {
    mServer.stop(0);
    // Cleared so later tests see the default server again.
    System.clearProperty("shengyou.server");
  }

  private void store(String room) {
    // commit() writes synchronously, so the values are in place before the ping reads them.
    mApp.getSharedPreferences("shengyou_call", Context.MODE_PRIVATE).edit()
        .putString("room", room).putString("user", "alice").putString("token", TOKEN).commit();
  }

  @Test
  public void storedCredentialsReachServer() throws Exception {
    store("ABC123");
    VoiceForegroundService.pingPresenceNow(mApp);
    assertEquals("presence room=ABC123 user=alice member_token=" + TOKEN, mReceived.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void shortRoomPostsNothing() throws Exception {
    store("ABC12");
    VoiceForegroundService.pingPresenceNow(mApp);
    assertNull(mReceived.poll(2, TimeUnit.SECONDS));
  }

  @Test
  public void screenOnPostsAndWakesPage() throws Exception {
    store("ABC123");
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    new ScreenStateReceiver().onReceive(mApp, new Intent(Intent.ACTION_SCREEN_ON));
    assertEquals("typeof window.onNativeWake==='function'&&window.onNativeWake()",
        shadowOf((WebView) a.findViewById(R.id.webview)).getLastEvaluatedJavascript());
    assertEquals("presence room=ABC123 user=alice member_token=" + TOKEN, mReceived.poll(10, TimeUnit.SECONDS));
  }
}
