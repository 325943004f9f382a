// Stand-in for the native FFT library's bridge: no native code is here, so disposing a config
// only records which handle was disposed.
package com.paramsen.noise;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NoiseNativeBridge {
    public static final NoiseNativeBridge a = new NoiseNativeBridge();
    public final List<Long> disposed = new CopyOnWriteArrayList<>();

    public void realConfigDispose(long handle) {
        disposed.add(handle);
    }
}
