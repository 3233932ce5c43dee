/*
 * Relays screen-on and screen-off broadcasts, which VoiceForegroundService registers at runtime,
 * to page hooks; on screen-on it also sends an immediate presence post.
 */
package cc.rr6w.shengyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 屏幕开/灭广播：通知页面，亮屏时立刻发送一次 presence。 */
public class ScreenStateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || intent.getAction() == null) return;
    if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
      // pingPresenceNow posts on a background thread, so the page hook below runs without waiting
      // for the network.
      VoiceForegroundService.pingPresenceNow(context);
      MainActivity.runPageAction("typeof window.onNativeWake==='function'&&window.onNativeWake()");
    } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
      MainActivity.runPageAction("typeof window.onNativeScreenOff==='function'&&window.onNativeScreenOff()");
    }
  }
}
