/*
 * Turns the mute and hang-up buttons on the voice service's notification into page calls, handing
 * MainActivity.runPageAction a JavaScript snippet for each action.
 */
package cc.rr6w.shengyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 接收通知栏控制按钮，把指令转发给页面。 */
public class NotificationActionReceiver extends BroadcastReceiver {
  public static final String ACTION_TOGGLE_MUTE = "cc.rr6w.shengyou.TOGGLE_MUTE";
  public static final String ACTION_HANGUP = "cc.rr6w.shengyou.HANGUP";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || intent.getAction() == null) return;
    String action = intent.getAction();
    // Each snippet calls its hook only if the page defines it as a function; otherwise it just
    // evaluates to false. Unknown actions match neither branch and are ignored.
    if (ACTION_TOGGLE_MUTE.equals(action)) {
      MainActivity.runPageAction("typeof window.onNativeToggleMute==='function'&&window.onNativeToggleMute()");
    } else if (ACTION_HANGUP.equals(action)) {
      MainActivity.runPageAction("typeof window.onNativeHangup==='function'&&window.onNativeHangup()");
    }
  }
}
