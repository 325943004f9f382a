/*
 * Fills in the update state JSON handed to invoke for a download that is starting. Each field
 * comes from call, with a default used when call.a returns null. UpdaterPlugin.startDownload hands
 * it to UpdateStateStore.update, and sameUrl decides whether total and downloaded are reset.
 */
package app.updater;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.text.StringsKt;
import kotlin.Unit;
import y7.o_2;
import kotlin.jvm.functions.Function1;
import java.util.Objects;

public final class DownloadStartUpdater implements Function1 {
  public final String url;
  public final o_2 call;
  public final boolean sameUrl;

  public DownloadStartUpdater(String url, UpdaterPlugin plugin, o_2 call, boolean sameUrl) {
    this.url = url;
    this.call = call;
    this.sameUrl = sameUrl;
  }

  @Override
  public final Object invoke(Object s) {
    try {
      JSONObject u = (JSONObject) s;
      u.put("status", "downloading");
      u.put("url", url);

      o_2 call = this.call;
      String fileName = (String) call.a("fileName");
      if (fileName == null) fileName = "update.apk";
      // Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
      // so "my app (2).apk" gives "my_app__2_.apk". A name that ends up empty falls back to
      // "update.apk".
      String regex = "[^A-Za-z0-9._-]";
      Pattern pattern = Pattern.compile(regex);
      String str = pattern.matcher(fileName).replaceAll("_");
      String fileNamex = str.length() == 0 ? "update.apk" : str;

      // The suffix check ignores case, so "Game.APK" is kept as it is while "game" becomes
      // "game.apk".
      boolean endsWith = StringsKt.endsWith(fileNamex, ".apk", true);
      u.put("fileName", !endsWith ? fileNamex + ".apk" : fileNamex);

      String sha256 = (String) call.a("sha256");
      if (sha256 == null) sha256 = "";
      u.put("sha256", sha256);

      String version = (String) call.a("version");
      if (version == null) version = "";
      u.put("version", version);

      String tag = (String) call.a("tag");
      if (tag == null) tag = "";
      u.put("tag", tag);

      // Only an explicit Boolean.FALSE turns this off; a missing or null value stores true.
      u.put("wifiOnly", !Objects.equals(call.a("wifiOnly"), Boolean.FALSE));

      Integer connections = (Integer) call.a("connections");
      int conn = connections != null ? connections : 4;
      u.put("connections", conn);

      // A new URL resets progress: total becomes "size" (0 if absent) and downloaded 0. The same
      // URL resumes from its segment files, so the stored total and downloaded stay.
      if (!sameUrl) {
        Number total = (Number) call.a("size");
        if (total == null) total = (Integer) 0;
        long j = total.longValue();
        u.put("total", j);
        u.put("downloaded", 0L);
      }
      // The start time is written on every call, including a same-URL restart that keeps its
      // progress.
      u.put("startedAt", System.currentTimeMillis());

      // The state no longer carries the error, error code, pause cause or install error of an
      // earlier attempt.
      u.remove("error");
      u.remove("errorCode");
      u.remove("pausedBy");
      u.remove("installError");

      return Unit.INSTANCE;
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Rethrows a checked exception without declaring it. T is inferred as an unchecked type at the
   * call site and the cast is erased, so the JSONException leaves invoke unchanged.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
