/*
 * Keeps a voice call alive in the background by running as a foreground service that shows a call
 * notification and holds a partial CPU wake lock and a Wi-Fi lock. onCreate registers the screen
 * receiver and schedules the presence heartbeat; onStartCommand reposts the notification and
 * acquires the locks; onDestroy releases all of it. The static sInstance lets receivers reach the
 * live service without binding: setMicMuted rebuilds its notification and pingPresenceNow reuses
 * its executor. Presence posts read room, user and token from the shengyou_call preferences and do
 * nothing until those are stored.
 */
package cc.rr6w.shengyou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 语音通话前台服务：页面退到后台时保活。
 *
 * <p>四件事：<br>
 * · CPU 锁：PARTIAL_WAKE_LOCK，关闭引用计数；<br>
 * · WiFi 锁：LOW_LATENCY（Android Q+）/ FULL_HIGH_PERF；<br>
 * · 屏幕开关广播：ACTION_SCREEN_ON 时立刻 ping 一次 presence；<br>
 * · 心跳：每 25 秒一次原生 HTTP presence。
 *
 * <p>服务被系统重启（intent 为空或重新投递）时视为通话已中断，通知栏显示中断提示。
 */
public class VoiceForegroundService extends Service {
  private static final String CHANNEL_ID = "shengyou_voice";
  private static final int NOTIFICATION_ID = 1201;

  /**
   * Set on every start and read by setMicMuted, so a mute toggle rebuilds the notification with
   * the same interrupted or normal wording.
   */
  private volatile boolean mInterrupted = false;
  /** 静音状态，切换时只刷新通知，不重启服务。 */
  private static volatile boolean sMicMuted = false;
  /**
   * Non-null from onCreate to onDestroy; static callers copy it to a local first, so a concurrent
   * clear can't null it mid-call.
   */
  private static volatile VoiceForegroundService sInstance = null;
  private ScreenStateReceiver screenReceiver;
  /**
   * A single thread, so posts submitted to it run one at a time.
   */
  private ScheduledExecutorService presenceExecutor;

  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onCreate() {
    super.onCreate();
    sInstance = this;
    ensureNotificationChannel();
    // Any failure leaves screenReceiver null, and onDestroy checks for null before unregistering.
    try {
      screenReceiver = new ScreenStateReceiver();
      IntentFilter screenFilter = new IntentFilter();
      screenFilter.addAction(Intent.ACTION_SCREEN_ON);
      screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From Android 13 a runtime receiver must declare its export state; system screen
        // broadcasts still reach a not-exported receiver.
        registerReceiver(screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        registerReceiver(screenReceiver, screenFilter);
      }
    } catch (Exception ignored) { screenReceiver = null; }

    // 20 秒后开始，每 25 秒走原生 HTTP 发送一次 presence，不依赖 WebView 的 JS 定时器。
    try {
      presenceExecutor = Executors.newSingleThreadScheduledExecutor();
      // Runs at 20 s, then at 45 s, 70 s and so on; because doPresencePost catches its own
      // exceptions, a failed post doesn't cancel the schedule.
      presenceExecutor.scheduleAtFixedRate(this::sendPresence, 20, 25, TimeUnit.SECONDS);
    } catch (Exception ignored) { presenceExecutor = null; }
  }

  /**
   * Runs on every start, including sticky restarts, so each step is repeatable: locks are created
   * once and acquired only while not held.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // intent 为空（粘性重启）或重新投递时视为通话已中断。
    boolean interrupted = intent == null || (flags & START_FLAG_REDELIVERY) != 0;
    mInterrupted = interrupted;
    // Built before the try, so both startForeground attempts post the same notification.
    Notification notification = buildNotification(interrupted);
    // startForeground 失败时兜底，保证不崩。
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // 中断态只声明媒体播放类型；正常通话同时声明媒体播放和麦克风类型。
        int type = interrupted
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        startForeground(NOTIFICATION_ID, notification, type);
      } else {
        startForeground(NOTIFICATION_ID, notification);
      }
    } catch (Exception e) {
      // 带类型启动失败时退化为无类型；再失败就停掉服务
      try { startForeground(NOTIFICATION_ID, notification); } catch (Exception ignored) { stopSelf(); return START_NOT_STICKY; }
    }
    // 中断态再发一次通知，确保显示中断提示
    if (interrupted) {
      try {
        NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) mgr.notify(NOTIFICATION_ID, buildNotification(true));
      } catch (Exception ignored) { }
    }
    // CPU 锁：保后台时音频不被系统挂起
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    // Reference counting is off, so the single release in onDestroy frees the lock however many
    // starts reached the acquire.
    if (pm != null && wakeLock == null) {
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "shengyou:voice");
      wakeLock.setReferenceCounted(false);
    }
    // Acquired without a timeout, so it stays held until onDestroy.
    if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
    // WiFi 锁：LOW_LATENCY（Android Q+）/ FULL_HIGH_PERF，防省电模式下 WiFi 抖动。
    // 获取被拒时降级为 FULL_HIGH_PERF。
    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wm != null && wifiLock == null) {
      wifiLock = createBestWifiLock(wm);
    }
    if (wifiLock != null && !wifiLock.isHeld()) {
      try {
        wifiLock.acquire();
      } catch (Exception acquireFail) {
        // LOW_LATENCY 被拒绝，降级成 FULL_HIGH_PERF 兜底，不致崩
        diagWifiFallback();
        // The rejected lock is dropped and replaced, so onDestroy only ever releases the fallback
        // lock.
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception ignored) { }
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "shengyou:voice-wifi");
        wifiLock.setReferenceCounted(false);
        // If this acquire also fails, the lock stays unheld and the next onStartCommand retries
        // it, because isHeld is false.
        try { wifiLock.acquire(); } catch (Exception ignored) { }
      }
    }
    // A sticky restart comes back with a null intent, which the next start treats as interrupted.
    return START_STICKY;
  }

  /** 静音/取消静音时只 notify 覆写通知，不重启服务，保证按钮文案实时切换。 */
  static void setMicMuted(boolean muted) {
    // Unchanged values return early; with no running service, only the flag changes, and the next
    // buildNotification reads it.
    if (sMicMuted == muted) return;
    sMicMuted = muted;
    VoiceForegroundService inst = sInstance;
    if (inst == null) return;
    try {
      NotificationManager mgr = (NotificationManager) inst.getSystemService(Context.NOTIFICATION_SERVICE);
      // Posting again under the same ID replaces the foreground notification in place.
      if (mgr != null) mgr.notify(NOTIFICATION_ID, inst.buildNotification(inst.mInterrupted));
    } catch (Exception ignored) { }
  }

  /** 创建 WiFi 锁：LOW_LATENCY 创建失败时降级 FULL_HIGH_PERF。 */
  private WifiManager.WifiLock createBestWifiLock(WifiManager wm) {
    // On Android 10 and later the low-latency mode is tried first; before that, or if creation
    // throws, lk stays null and the high-performance lock is used. Creation can succeed while
    // acquire still fails, which onStartCommand handles.
    WifiManager.WifiLock lk = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try { lk = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "shengyou:voice-wifi"); lk.setReferenceCounted(false); }
      catch (Exception ignored) { lk = null; }
    }
    if (lk == null) {
      lk = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "shengyou:voice-wifi");
      lk.setReferenceCounted(false);
    }
    return lk;
  }

  private void diagWifiFallback() {
    // 每次降级打一条日志
    Log.i("shengyou", "wifi lock low-latency rejected; using FULL_HIGH_PERF");
  }

  /** 屏幕刚被点亮时调：立刻触发一次 presence ping。 */
  static void pingPresenceNow(Context ctx) {
    try {
      VoiceForegroundService inst = sInstance;
      ScheduledExecutorService ex = inst != null ? inst.presenceExecutor : null;
      // If there is no live executor, or it rejects the task, a one-off thread posts instead, so a
      // screen-on ping goes out even without a running service.
      if (ex != null && !ex.isShutdown()) ex.execute(() -> doPresencePost(ctx));
      else new Thread(() -> doPresencePost(ctx), "shengyou-presence").start();
    } catch (RejectedExecutionException e) { new Thread(() -> doPresencePost(ctx), "shengyou-presence").start(); }
      catch (Exception ignored) { }
  }

  /** 静态版 presence 上报，实例心跳和亮屏 ping 共用。 */
  private static void doPresencePost(Context ctx) {
    HttpURLConnection c = null;
    try {
      // Preferences are read again on every post, so a newly stored room or token applies from the
      // next heartbeat.
      SharedPreferences sp = ctx.getSharedPreferences("shengyou_call", MODE_PRIVATE);
      String room = sp.getString("room", "");
      String user = sp.getString("user", "");
      String memberToken = sp.getString("token", "");
      // Incomplete credentials skip the post silently, for example a 5-character room or a token
      // of any length other than 64.
      if (room.length() != 6 || user.isEmpty() || memberToken.length() != 64) return;
      String body = new JSONObject()
          .put("action", "presence")
          .put("room", room)
          .put("user", user)
          .put("member_token", memberToken)
          .toString();
      c = (HttpURLConnection) new URL(MainActivity.serverBase() + "/1/api.php").openConnection();
      c.setRequestMethod("POST");
      // With 8 s for connect and for read, a stalled post lasts about 16 s, which is under the 25
      // s period, so it doesn't delay the next heartbeat.
      c.setConnectTimeout(8000);
      c.setReadTimeout(8000);
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      OutputStream os = c.getOutputStream();
      os.write(body.getBytes(StandardCharsets.UTF_8));
      os.close();
      // Reading the status completes the request; the response body is never read, and only a
      // non-200 status is logged.
      int code = c.getResponseCode();
      if (code != 200) {
        Log.w("shengyou", "presence ping HTTP " + code);
      }
    } catch (Exception e) {
      Log.w("shengyou", "presence ping failed: " + e.getMessage());
    } finally {
      // c is still null on the early return, so only connections that were opened get
      // disconnected.
      if (c != null) try { c.disconnect(); } catch (Exception ignored) { }
    }
  }

  private void sendPresence() {
    doPresencePost(getApplicationContext());
  }

  private void ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (mgr == null) return;
    // Recreating an existing channel ID does no harm, so this runs on every onCreate; low
    // importance keeps the notification silent.
    NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "语音通话", NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("通话期间保持麦克风和声音");
    ch.setShowBadge(false);
    mgr.createNotificationChannel(ch);
  }

  private Notification buildNotification(boolean interrupted) {
    Intent openIntent = new Intent(this, MainActivity.class);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Request codes 0 to 3 keep the four PendingIntents apart; the two activity intents differ
    // only in an extra, so with equal codes they would match and FLAG_UPDATE_CURRENT would
    // overwrite one with the other.
    PendingIntent contentPI = PendingIntent.getActivity(this, 0, openIntent, flags);
    // 「保活设置」入口：打开主界面并带上 bg_help 标记
    Intent helpIntent = new Intent(this, MainActivity.class);
    helpIntent.putExtra("bg_help", true);
    helpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent helpPI = PendingIntent.getActivity(this, 1, helpIntent, flags);
    // 静音 / 挂断 两个快捷按钮
    Intent muteIntent = new Intent(this, NotificationActionReceiver.class);
    muteIntent.setAction(NotificationActionReceiver.ACTION_TOGGLE_MUTE);
    PendingIntent mutePI = PendingIntent.getBroadcast(this, 2, muteIntent, flags);
    Intent hangupIntent = new Intent(this, NotificationActionReceiver.class);
    hangupIntent.setAction(NotificationActionReceiver.ACTION_HANGUP);
    PendingIntent hangupPI = PendingIntent.getBroadcast(this, 3, hangupIntent, flags);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL_ID)
        : new Notification.Builder(this);
    String title = interrupted ? "声友通话已中断" : "声友语音";
    String text = interrupted ? "通话已中断，点此返回声友" : "语音通话进行中";
    b.setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentIntent(contentPI)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(Notification.CATEGORY_CALL)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setPriority(Notification.PRIORITY_LOW)
        // 静音切换按钮标题跟随 sMicMuted：通知重建时显当前态（取消静音 / 静音）
        .addAction(0, sMicMuted ? "取消静音" : "静音", mutePI)
        .addAction(0, "挂断", hangupPI)
        .addAction(0, "保活设置", helpPI);
    // From Android 12 a foreground notification may be shown only after a delay; IMMEDIATE shows
    // this one at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    return b.build();
  }

  @Override
  public void onDestroy() {
    // Unregistering and shutting down the executor are each wrapped, so a failure there still lets
    // the locks below be released.
    try { if (screenReceiver != null) unregisterReceiver(screenReceiver); } catch (Exception ignored) { }
    screenReceiver = null;
    if (presenceExecutor != null) {
      try { presenceExecutor.shutdownNow(); } catch (Exception ignored) { }
      presenceExecutor = null;
    }
    sInstance = null;
    // Resetting the flags means the next service instance starts unmuted and not interrupted.
    sMicMuted = false;
    mInterrupted = false;
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    if (wifiLock != null && wifiLock.isHeld()) { try { wifiLock.release(); } catch (Exception ignored) { } }
    wifiLock = null;
    // true removes the call notification along with the foreground state.
    stopForeground(true);
    super.onDestroy();
  }
}
