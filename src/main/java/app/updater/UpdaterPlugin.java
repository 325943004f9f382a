/*
 * Answers calls arriving through onMethodCall by reading or changing the persisted update state in
 * UpdateStateStore, starting or signalling UpdateDownloadService, or opening a settings screen,
 * and sends each outcome to result. The constructor also adds updateListener to the store's shared
 * listener list, then brings a state saved earlier back in line with the service and the installed
 * app. eventSink is set in onListen and cleared in onCancel. handleIntent pushes an action through
 * eventSink, or keeps it in launchAction until takeLaunchAction collects it. An exception inside
 * the try of onMethodCall becomes an error reply instead of escaping.
 */
package app.updater;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.eltanix.gamify_ias.MainActivity;
import com.eltanix.gamify_ias.updater.UpdateDownloadService;

import callbacks.StateListener;
import install.InstallRunnable;
import app.update.tasks.StatusUpdateLambda;
import utils.PackageUtils;

import compat.ServiceStarter;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import notification.NotificationPoster;
import packages.PackageInfoUtils;
import utils.NetworkUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public final class UpdaterPlugin implements y7.p, y7.i_2 {
  private static final String TAG = "UpdaterPlugin";
  public final y7.r_2 methodChannel;
  public final y7.j_2 eventChannel;
  /**
   * Null until onListen and again after onCancel; handleIntent checks it to choose between sending
   * an event and storing launchAction.
   */
  public y7.h_2 eventSink;
  public final Activity activity;
  public final Context context;
  public final Handler handler;
  /**
   * Holds an action from handleIntent that arrived while eventSink was null; takeLaunchAction
   * returns it once and then clears it.
   */
  public String launchAction;
  public final StateListener updateListener;

  public UpdaterPlugin(MainActivity activity, a5.a_2 messenger) {
    try {
      this.activity = activity;
      methodChannel = new y7.r_2(messenger, "gamify/updater");
      eventChannel = new y7.j_2(messenger, "gamify/updater/events");
      handler = new Handler(Looper.getMainLooper());
      context = activity.getApplicationContext();
      this.updateListener = new StateListener(3, this);
      methodChannel.b(this);
      eventChannel.a(this);
      UpdateStateStore store = UpdateStateStore.INSTANCE;
      // UpdateStateStore.listeners is reached through the class, so this listener joins a list
      // shared by every instance.
      UpdateStateStore.listeners.add(this.updateListener);
      JSONObject state = store.read(context);
      String status = state.optString("status");
      if (status == null) return;
      // Bring a state saved by an earlier session back in line with the service and the installed app.
      switch (status) {
        case "verifying":
        case "downloading":
        case "waiting_network": {
          // With no service running, nothing advances these statuses, so the state is passed
          // through StatusUpdateLambda(9). While the service runs, the saved status is left to it.
          boolean running = UpdateDownloadService.running;
          if (!UpdateDownloadService.running) {
            store.update(context, true, new StatusUpdateLambda(9));
          }
          return;
        }
        case "ready":
        case "installing": {
          // The APK recorded for a ready or installing state must still exist on disk; otherwise
          // the whole state is reset.
          File apk = new File(state.optString("apkPath"));
          long apkVersionCode = state.optLong("apkVersionCode");
          if (!apk.exists()) {
            UpdateStateStore.reset(context);
            return;
          }
          // A missing or 0 apkVersionCode skips the check. Otherwise, if the installed code is
          // already at least the APK's, the state is saved through StateListener(4, state) and
          // NotificationPoster.cancel is called with 7301, the id used by cancel and clear.
          if (apkVersionCode > 0L) {
            PackageManager pm = context.getPackageManager();
            String pkg = context.getPackageName();
            int sdkInt = Build.VERSION.SDK_INT;
            PackageInfo info;
            // API 28+ reads the version code through getLongVersionCode and earlier levels through
            // the int versionCode field; each level passes its own flag to getPackageInfo.
            if (sdkInt >= 28) {
              info = pm.getPackageInfo(pkg, 134217728);
            } else {
              info = pm.getPackageInfo(pkg, 64);
            }
            long installedVersionCode = sdkInt >= 28 ? info.getLongVersionCode() : info.versionCode;
            if (installedVersionCode >= apkVersionCode) {
              store.save(context, new StateListener(4, state));
              new NotificationPoster(context).cancel(7301, null);
              return;
            }
          }
          // Only an installing status is passed through StatusUpdateLambda(10); a ready state
          // whose APK is newer than the installed app stays as it is.
          if (Objects.equals(state.optString("status"), "installing")) {
            store.update(context, true, new StatusUpdateLambda(10));
          }
          return;
        }
        default:
          return;
      }
    } catch (PackageManager.NameNotFoundException e) {
      // getPackageInfo throws the checked NameNotFoundException, which leaves the constructor
      // unchecked through sneakyThrow.
      throw sneakyThrow(e);
    }
  }

  /**
   * The extra is removed after it is read, so handling the same Intent a second time returns early
   * and its action is delivered only once.
   */
  public final void handleIntent(Intent intent) {
    if (intent == null) return;
    String stringExtra = intent.getStringExtra("gamify_updater_action");
    if (stringExtra == null) return;
    intent.removeExtra("gamify_updater_action");
    y7.h_2 eventSink = this.eventSink;
    if (eventSink != null) {
      // The event is a two-entry map; an extra of "install" is sent as {type: "action", action:
      // "install"}.
      eventSink.success(MapsKt.mapOf(new Pair("type", "action"), new Pair("action", stringExtra)));
    } else {
      this.launchAction = stringExtra;
    }
  }

  /**
   * Collects device and app facts into one fourteen-entry map for the "info" call. A
   * getPackageInfo failure throws NameNotFoundException, which onMethodCall turns into an error
   * reply.
   */
  public final Map getDeviceInfo() throws PackageManager.NameNotFoundException {
    Context context = this.context;
    PackageManager pManager = context.getPackageManager();
    String pkg = context.getPackageName();
    int zero = 0;
    PackageInfo info = pManager.getPackageInfo(pkg, zero);
    Object obj;
    // API 30+ asks InstallSourceInfo for the installer and earlier levels call
    // getInstallerPackageName. Any Throwable is caught and kept in obj, so the "installer" entry
    // becomes null instead of the whole map failing.
    try {
      if (Build.VERSION.SDK_INT >= 30) {
        pkg = context.getPackageName();
        InstallSourceInfo iSource = pManager.getInstallSourceInfo(pkg);
        obj = iSource.getInstallingPackageName();
      } else {
        pkg = context.getPackageName();
        obj = pManager.getInstallerPackageName(pkg);
      }
    } catch (Throwable th) {
      obj = th;
    }
    String str = obj instanceof Throwable ? null : (String) obj;
    String[] abis = Build.SUPPORTED_ABIS;
    List list = Arrays.asList(abis);
    Pair pair = new Pair("abis", list);
    int sdkInt = Build.VERSION.SDK_INT;
    Pair pair2 = new Pair("sdkInt", Integer.valueOf(sdkInt));
    String str2 = Build.VERSION.RELEASE;
    Pair pair3 = new Pair("release", str2);
    String str3 = Build.MANUFACTURER;
    Pair pair4 = new Pair("manufacturer", str3);
    String str4 = Build.MODEL;
    Pair pair5 = new Pair("model", str4);
    String pkg2 = context.getPackageName();
    Pair pair6 = new Pair("packageName", pkg2);
    String versionName = info.versionName;
    Pair pair7 = new Pair("versionName", versionName);
    PackageManager pm = context.getPackageManager();
    String pkg3 = context.getPackageName();
    PackageInfo pInfo;
    // Uses the same flag and API split as the constructor; PackageInfoUtils.versionCode then
    // supplies the versionCode entry as a Long.
    if (sdkInt >= 28) {
      pInfo = pm.getPackageInfo(pkg3, 134217728);
    } else {
      pInfo = pm.getPackageInfo(pkg3, 64);
    }

    Long versionCode = PackageInfoUtils.versionCode(pInfo);
    String str6 = "versionCode";
    Pair pairVC = new Pair(str6, versionCode);

    Boolean canInstall = PackageUtils.canInstall(context);
    String str7 = "canInstall";
    Pair pairCI = new Pair(str7, canInstall);

    boolean notificationsEnabled = new NotificationPoster(context).manager.areNotificationsEnabled();
    Boolean valBool = notificationsEnabled;
    String str8 = "notificationsEnabled";
    Pair pairNE = new Pair(str8, valBool);

    boolean running = UpdateDownloadService.running;
    Boolean valIU = NetworkUtils.isConnected(context, true);
    String str9 = "unmetered";
    Pair pairUM = new Pair(str9, valIU);

    String str10 = "installer";
    Pair pair13 = new Pair(str10, str);
    // Both install times are epoch milliseconds from PackageInfo, boxed to Long for the map.
    Long longTime = info.firstInstallTime;
    String str11 = "installedAt";
    Pair pair14 = new Pair(str11, longTime);
    Long longTimeUpdate = info.lastUpdateTime;
    Pair updatedPair = new Pair("updatedAt", longTimeUpdate);

    // Kotlin's mapOf keeps these fourteen keys in the order listed.
    Pair[] pairArray = new Pair[]{pair, pair2, pair3, pair4, pair5, pair6, pair7, pairVC, pairCI, pairNE, pairUM, pair13, pair14, updatedPair};
    return MapsKt.mapOf(pairArray);
  }

  /**
   * Installs only when the stored status is ready or installing and the APK at apkPath exists;
   * otherwise it replies {result: "missing"}. Without install permission it replies {result:
   * "needs_permission"} and leaves the state untouched.
   */
  public final void installApk(x7.i_2 promise) {
    UpdateStateStore store = UpdateStateStore.INSTANCE;
    Context ctx = context;
    // getClass() on the context works as a null check: a null context throws NullPointerException
    // before the store is touched. The same call comes before each later store access.
    ctx.getClass();
    JSONObject state = store.read(ctx);
    
    File apk = new File(state.optString("apkPath"));
    
    String status = state.optString("status");
    Set<String> allowed = SetsKt.setOf(new String[]{"ready", "installing"});
    
    if (allowed.contains(status) && apk.exists()) {
      Context ctx1 = context;
      boolean canInstall = PackageUtils.canInstall(ctx1);
      if (!canInstall) {
        Map res = Collections.singletonMap("result", "needs_permission");
        promise.success(res);
        return;
      }

      UpdateStateStore updateStore = UpdateStateStore.INSTANCE;
      Context ctx2 = context;
      ctx2.getClass();
      // The store is updated through StatusUpdateLambda(11) before the thread starts, so that
      // update is written before InstallRunnable begins.
      updateStore.update(ctx2, true, new StatusUpdateLambda(11));

      // This method returns without replying; promise is handed to InstallRunnable on the new
      // thread.
      Runnable install = new InstallRunnable(this, apk, promise, 11);
      new Thread(install).start();
      return;
    }
    Map err = Collections.singletonMap("result", "missing");
    promise.success(err);
  }

  /**
   * Checks run in this order. Same URL, "ready" and the APK file present returns the stored state
   * without restarting. Same URL with the service running returns the stored state. A different
   * URL while the service runs returns null. A different URL otherwise resets the store before new
   * fields are written. A same-URL restart keeps the earlier total and downloaded.
   */
  public final HashMap startDownload(y7.o_2 call) {
    String url = (String) call.a("url");
    if (url != null) {
      UpdateStateStore store = UpdateStateStore.INSTANCE;
      Context ctx = context;
      ctx.getClass();
      JSONObject state = store.read(ctx);
      // optString gives "" for a missing url, so an empty url argument counts as the same URL as a
      // state that has none.
      boolean sameUrl = Objects.equals(state.optString("url"), url);
      String status = state.optString("status");
      File len = new File(state.optString("apkPath"));
      boolean equiv = sameUrl && status.equals("ready") && len.exists();
      if (equiv) {
        JSONObject pers = state;
        Map readyMap = store.toMap(pers);
        Map res = (Map) readyMap;
        return (HashMap) res;
      }

      boolean v1 = sameUrl;
      v1 = (v1 && UpdateDownloadService.running);
      if (v1) {
        Map runningMap = store.toMap(state);
        Map res = (Map) runningMap;
        return (HashMap) res;
      }

      if (!sameUrl) {
        boolean running = UpdateDownloadService.running;
        if (UpdateDownloadService.running) {
          Log.w(TAG, "Another update is still downloading. Cancel it first.");
          // onMethodCall forwards this null as a successful reply, not as an error.
          return null;
        }
        Context ctx2 = context;
        ctx2.getClass();
        // The reset comes before the update below, so DownloadStartUpdater writes its fields after
        // it.
        store.reset(ctx2);
      }

      Context ctx3 = context;
      ctx3.getClass();
      // The new fields are stored before the service is started, so the START intent follows them.
      store.update(ctx3, true, new DownloadStartUpdater(url, this, call, sameUrl));
      boolean running = UpdateDownloadService.running;

      Context ctx4 = context;
      ctx4.getClass();
      Class cls = UpdateDownloadService.class;
      Intent service = new Intent(ctx4, cls).setAction("com.eltanix.updater.START");
      int sdkInt = Build.VERSION.SDK_INT;
      // On API 26+ the service is started through ServiceStarter, on lower levels through
      // startService.
      if (sdkInt >= 26) {
        ServiceStarter.startForegroundService(ctx4, service);
      } else {
        ctx4.startService(service);
      }
      Context ctx5 = context;
      ctx5.getClass();
      // The store is read again so the reply carries the fields just written rather than the state
      // read at the top.
      JSONObject persistent = store.read(ctx5);
      Map startedMap = store.toMap(persistent);
      Map res = (Map) startedMap;
      return (HashMap) res;
    } else {
      // onMethodCall catches this and replies with error("updater", "url is required", null).
      throw new IllegalArgumentException("url is required");
    }
  }

  @Override
  public void onCancel(Object arguments) {
    this.eventSink = null;
  }

  @Override
  public void onListen(Object arguments, y7.h_2 events) {
    this.eventSink = (y7.h_2) events;
  }

  @Override
  public void onMethodCall(y7.o_2 call, x7.i_2 result) {
    // A null call throws NullPointerException here, before the try, so it does not become an error
    // reply.
    call.getClass();
    try {
      String method = call.a;
      switch (method) {
        // API 26+ opens the per-app unknown-sources screen for this package, and lower levels open
        // the general security settings. If startActivity throws, the catch replies with an error
        // instead of null.
        case "openInstallSettings":
          Intent intent;
          int sdkInt = Build.VERSION.SDK_INT;
          if (sdkInt >= 26) {
            String pkg = context.getPackageName();
            Uri uri = Uri.parse("package:" + pkg);
            String action = "android.settings.MANAGE_UNKNOWN_APP_SOURCES";
            intent = new Intent(action, uri);
          } else {
            String action = "android.settings.SECURITY_SETTINGS";
            intent = new Intent(action);
          }
          Activity act = this.activity;
          act.startActivity(intent);
          ((x7.i_2) result).success(null);
          break;

        // API 26+ opens this app's notification settings through the APP_PACKAGE extra, and lower
        // levels open the app details screen for "package:" plus the package name.
        case "openNotificationSettings":
          sdkInt = Build.VERSION.SDK_INT;
          if (sdkInt >= 26) {
            String action2 = "android.settings.APP_NOTIFICATION_SETTINGS";
            Intent intent2 = new Intent(action2);
            Context ctx = context;
            String pkgx = ctx.getPackageName();
            intent = intent2.putExtra("android.provider.extra.APP_PACKAGE", pkgx);
          } else {
            Context ctx = context;
            String pkgx = ctx.getPackageName();
            Uri uri = Uri.parse("package:" + pkgx);
            String action = "android.settings.APPLICATION_DETAILS_SETTINGS";
            intent = new Intent(action, uri);
          }
          intent.getClass();
          act = this.activity;
          act.startActivity(intent);
          ((x7.i_2) result).success(null);
          break;

        case "info":
          Map info = getDeviceInfo();
          ((x7.i_2) result).success(info);
          break;

        case "state":
          UpdateStateStore store = UpdateStateStore.INSTANCE;
          Context ctx = context;
          ctx.getClass();
          JSONObject state = store.read(ctx);
          Map stateMap = store.toMap(state);
          ((x7.i_2) result).success(stateMap);
          break;

        // The action is read, sent, then cleared, so a second takeLaunchAction replies null.
        case "takeLaunchAction":
          String action = this.launchAction;
          ((x7.i_2) result).success(action);
          this.launchAction = null;
          break;

        case "start":
          // startDownload returns null while a different URL is downloading, which replies
          // success(null); a missing url ends in the catch.
          HashMap startResult = startDownload(call);
          ((x7.i_2) result).success(startResult);
          break;

        // With the service running, o8.i_2.G is called with the PAUSE action. Otherwise the stored
        // status, "idle" if absent, goes through StatusUpdateLambda(7) only when it is downloading
        // or waiting_network; "ready", for example, stays unchanged.
        case "pause":
          boolean running = UpdateDownloadService.running;
          if (UpdateDownloadService.running) {
            Context ctx2 = context;
            ctx2.getClass();
            o8.i_2.G(ctx2, "com.eltanix.updater.PAUSE");
          } else {
            Set<String> targets = SetsKt.setOf(new String[]{"downloading", "waiting_network"});
            UpdateStateStore store2 = UpdateStateStore.INSTANCE;
            Context ctx3 = context;
            ctx3.getClass();
            JSONObject s = store2.read(ctx3);
            String st = s.optString("status", "idle");
            st.getClass();
            if (targets.contains(st)) {
              Context ctx4 = context;
              ctx4.getClass();
              store2.update(ctx4, true, new StatusUpdateLambda(7));
            }
          }
          ((x7.i_2) result).success(null);
          break;

        // With the service running it is sent CANCEL. Otherwise the store is reset here and NotificationPoster.cancel
        // is called with 7301.
        case "cancel":
          boolean running2 = UpdateDownloadService.running;
          if (UpdateDownloadService.running) {
            Context ctx5 = context;
            ctx5.getClass();
            o8.i_2.G(ctx5, "com.eltanix.updater.CANCEL");
          } else {
            UpdateStateStore store3 = UpdateStateStore.INSTANCE;
            Context ctx6 = context;
            ctx6.getClass();
            store3.reset(ctx6);
            Context ctx7 = context;
            ctx7.getClass();
            NotificationPoster helper = new NotificationPoster(ctx7);
            int id = 7301;
            helper.cancel(id, null);
          }
          ((x7.i_2) result).success(null);
          break;

        // The status is written before the service starts, whatever the stored status was. On API
        // 26+ the start goes through ServiceStarter, below that through startService.
        case "resume":
          UpdateStateStore store4 = UpdateStateStore.INSTANCE;
          Context ctx8 = context;
          ctx8.getClass();
          store4.update(ctx8, true, new StatusUpdateLambda(8));
          boolean running3 = UpdateDownloadService.running;
          Context ctx9 = context;
          ctx9.getClass();
          Class clazz = UpdateDownloadService.class;
          Intent resumeIntent = new Intent(ctx9, clazz);
          resumeIntent = resumeIntent.setAction("com.eltanix.updater.RESUME");
          int sdk9 = Build.VERSION.SDK_INT;
          if (sdk9 >= 26) {
            ServiceStarter.startForegroundService(ctx9, resumeIntent);
          } else {
            ctx9.startService(resumeIntent);
          }
          ((x7.i_2) result).success(null);
          break;

        // Takes exactly the same steps as cancel.
        case "clear":
          boolean run = UpdateDownloadService.running;
          if (UpdateDownloadService.running) {
            Context ctx10 = context;
            ctx10.getClass();
            o8.i_2.G(ctx10, "com.eltanix.updater.CANCEL");
          } else {
            UpdateStateStore store5 = UpdateStateStore.INSTANCE;
            Context ctx11 = context;
            ctx11.getClass();
            store5.reset(ctx11);
            Context ctx12 = context;
            ctx12.getClass();
            NotificationPoster n2 = new NotificationPoster(ctx12);
            int id2 = 7301;
            n2.cancel(id2, null);
          }
          ((x7.i_2) result).success(null);
          break;

        case "install":
          installApk((x7.i_2) result);
          break;

        case "setWifiOnly":
          // Only a Boolean true counts, so a missing value or the string "true" stores false. This
          // is the reverse of DownloadStartUpdater's default, which turns wifiOnly off only for an
          // explicit false.
          boolean wifiOnly = Objects.equals(call.a("value"), true);
          UpdateStateStore store6 = UpdateStateStore.INSTANCE;
          Context ctx13 = context;
          ctx13.getClass();
          store6.update(ctx13, true, new WifiOnlyUpdater(wifiOnly));
          boolean running4 = UpdateDownloadService.running;
          // A running service gets RECHECK through o8.i_2.G after the new flag is stored; with no
          // service, only the stored flag changes.
          if (UpdateDownloadService.running) {
            Context ctx14 = context;
            ctx14.getClass();
            o8.i_2.G(ctx14, "com.eltanix.updater.RECHECK");
          }
          ((x7.i_2) result).success(null);
          break;

        default:
          ((x7.i_2) result).notImplemented();
          break;
      }
    } catch (Exception ex) {
      String msg = ex.getMessage();
      if (msg == null) msg = ex.getClass().getSimpleName();
      msg.getClass();
      ((x7.i_2) result).error("updater", msg, null);
    }
  }

  /**
   * Uses the same unchecked rethrow as DownloadStartUpdater: the erased cast lets a checked
   * exception leave without a throws clause.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
