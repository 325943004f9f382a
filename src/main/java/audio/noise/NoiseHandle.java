package audio.noise;

import com.paramsen.noise.NoiseNativeBridge;

import java.io.Closeable;

/*
Holds a native config handle and disposes it when closed.
 */
public final class NoiseHandle implements Closeable {
  public final long nativeHandle;

  public NoiseHandle(long nativeHandle) {
    this.nativeHandle = nativeHandle;
  }

  @Override
  public void close() {
    // The handle is never cleared, so each close call disposes the same native handle again.
    NoiseNativeBridge.a.realConfigDispose(nativeHandle);
  }

}
