package audio.noise;

import com.paramsen.noise.NoiseNativeBridge;

import java.io.Closeable;

/*
Holds a native config handle and disposes it when closed.
 */
public final class NoiseHandle implements Closeable {
  public final long nativeHandle;
  private boolean closed;

  public NoiseHandle(long nativeHandle) {
    this.nativeHandle = nativeHandle;
  }

  @Override
  public void close() {
    // Only the first close disposes the native handle; later calls do nothing.
    if (closed) return;
    closed = true;
    NoiseNativeBridge.a.realConfigDispose(nativeHandle);
  }

}
