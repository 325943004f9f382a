// Stand-in for Google Play services' own service connection type, which ConnectionTracker leaves
// untracked.
package u4;

import android.content.ServiceConnection;

public abstract class d0_2 implements ServiceConnection {
}
