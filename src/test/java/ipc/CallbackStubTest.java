/*
 * Robolectric tests that feed StatusCallback and CallbackStub raw Binder transactions. send()
 * writes the interface token and each argument into a Parcel, as a typed Parcelable or an int,
 * calls transact, then rethrows any exception written to the reply. Code 8 sign-in responses reach
 * the callback later on the handler's looper, other codes are read and dropped, and a subclass
 * receives codes through dispatchTransaction.
 */
package ipc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.*;
import auth.StatusCallback;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import common.AuthRequest;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import signin.*;

@RunWith(RobolectricTestRunner.class)
public class CallbackStubTest {
    List<SignInResponse> got = new ArrayList<>();
    StatusCallback callback = new StatusCallback(new Handler(Looper.getMainLooper())) {
        public void onSignInResponse(SignInResponse r) {
            got.add(r);
        }
    };

    boolean send(CallbackStub stub, int code, String token, Object... vs) throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken(token);
        for (Object v : vs) {
            if (v instanceof Parcelable) data.writeTypedObject((Parcelable) v, 0);
            else data.writeInt((Integer) v);
        }
        boolean done = stub.transact(code, data, reply, 0);
        // readException turns a failure recorded in the reply into a thrown exception; the
        // assertThrows cases rely on this.
        reply.readException();
        return done;
    }

    boolean send(int code, Object... vs) throws Exception {
        return send(callback, code, StatusCallback.DESCRIPTOR, vs);
    }

    @Test
    public void signInResponseReachesHandler() throws Exception {
        assertTrue(send(8, new SignInResponse(4)));
        // Nothing arrives until the main looper runs, because delivery is posted to the handler.
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, got.get(0).statusCode);
    }

    @Test
    public void otherCodesReadAndDropped() throws Exception {
        assertTrue(send(3, new AuthRequest(), new AccountResult()));
        assertTrue(send(4, new Status()));
        assertTrue(send(6, 0));
        assertTrue(send(7, new Status(), new GoogleSignInAccount()));
        assertTrue(send(9, new SignInReport()));
        // Code 5 is not handled, so transact returns false.
        assertFalse(send(5));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
        // A wrong interface token throws SecurityException. A Status followed by an extra int
        // throws BadParcelableException.
        assertThrows(SecurityException.class, () -> send(callback, 4, "other", new Status()));
        assertThrows(BadParcelableException.class, () -> send(4, new Status(), 1));
    }

    @Test
    public void kindOneHandsCodesToDispatch() throws Exception {
        CallbackStub stub = new CallbackStub("k1") {
            public boolean dispatchTransaction(int code, Parcel data, Parcel reply) {
                // True only for code 2 followed by the int 7, so a true result shows the stub
                // passed both the code and the unread data.
                return code == 2 && data.readInt() == 7;
            }
        };
        assertTrue(send(stub, 2, "k1", 7));
    }
}
