package app.updater;

import org.json.JSONException;
import org.json.JSONObject;

import n8.h_2;
import y8.l_2;

/**
 * Sets "wifiOnly" on the persisted update state JSON passed to a; it always returns h_2.a.
 */
public final class WifiOnlyUpdater implements l_2 {
  public final boolean wifiOnly;

  public WifiOnlyUpdater(boolean wifiOnly) {
    this.wifiOnly = wifiOnly;
  }

  @Override
  public final Object a(Object s) {
    try {
      JSONObject it = (JSONObject) s;
      it.put("wifiOnly", wifiOnly);
      return h_2.a;
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Rethrows the checked JSONException unchanged without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
