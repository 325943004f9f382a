/*
 * Checks that closing a NoiseHandle twice disposes handle 4711 only once, as counted in
 * NoiseNativeBridge.a.disposed.
 */
package audio.noise;

import static org.junit.Assert.assertEquals;

import com.paramsen.noise.NoiseNativeBridge;
import java.util.Collections;
import org.junit.Test;

public class NoiseHandleTest {
    @Test
    public void closeDisposesHandleOnce() {
        NoiseHandle handle = new NoiseHandle(4711L);
        handle.close();
        handle.close();
        assertEquals(1, Collections.frequency(NoiseNativeBridge.a.disposed, 4711L));
    }
}
