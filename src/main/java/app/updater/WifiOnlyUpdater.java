package app.updater;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Sets "wifiOnly" on the persisted update state JSON passed to invoke; it always returns Unit.INSTANCE.
 */
public final class WifiOnlyUpdater implements Function1 {
  public final boolean wifiOnly;

  public WifiOnlyUpdater(boolean wifiOnly) {
    this.wifiOnly = wifiOnly;
  }

  @Override
  public final Object invoke(Object s) {
    try {
      JSONObject it = (JSONObject) s;
      it.put("wifiOnly", wifiOnly);
      return Unit.INSTANCE;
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
