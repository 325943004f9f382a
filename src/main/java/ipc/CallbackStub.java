/*
 * Base binder for callback objects that handles incoming transactions in one of two ways, chosen
 * by the constructor used. The no-argument form (kind 0) casts itself to StatusCallback and
 * handles codes 3, 4, 6, 7, 8 and 9 itself, reading each payload and replying with no exception.
 * Only code 8 does more, posting a ResultPoster to the callback's handler. The descriptor form
 * (kind 1) attaches itself as the local interface and passes every non-system code to
 * dispatchTransaction.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import auth.StatusCallback;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import common.AuthRequest;

import dispatch.ResultPoster;

import signin.AccountResult;
import signin.SignInReport;
import signin.SignInResponse;

public abstract class CallbackStub extends Binder implements IInterface {
    /** 0: handles the callback transactions itself; 1: hands them to dispatchTransaction. */
    public final int kind;

    /**
     * The default returns false, which tells the binder the code was not handled.
     */
    public boolean dispatchTransaction(int i, Parcel data, Parcel reply) {
        return false;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
        switch (kind) {
            case 0: {
                // Codes above 0xffffff lie outside the user transaction range, so
                // Binder.onTransact sees them first. User codes must carry the matching interface
                // token, or enforceInterface throws SecurityException.
                if (code > 0xffffff) {
                    if (super.onTransact(code, data, reply, flags)) return true;
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                // A kind-0 instance must also be a StatusCallback, or this cast throws
                // ClassCastException for every transaction that reaches it.
                StatusCallback callback = (StatusCallback) this;
                switch (code) {
                    case 3: {
                        AuthRequest request = (AuthRequest) ParcelReader.readTyped(data, AuthRequest.CREATOR);
                        AccountResult result = (AccountResult) ParcelReader.readTyped(data, AccountResult.CREATOR);
                        ParcelReader.checkNoDataLeft(data);
                        break;
                    }
                    case 4: {
                        Status status = (Status) ParcelReader.readTyped(data, Status.CREATOR);
                        ParcelReader.checkNoDataLeft(data);
                        break;
                    }
                    case 6: {
                        Status status = (Status) ParcelReader.readTyped(data, Status.CREATOR);
                        ParcelReader.checkNoDataLeft(data);
                        break;
                    }
                    case 7: {
                        Status status = (Status) ParcelReader.readTyped(data, Status.CREATOR);
                        GoogleSignInAccount account = (GoogleSignInAccount) ParcelReader.readTyped(data,
                                GoogleSignInAccount.CREATOR);
                        ParcelReader.checkNoDataLeft(data);
                        break;
                    }
                    case 8: {
                        SignInResponse response = (SignInResponse) ParcelReader.readTyped(data, SignInResponse.CREATOR);
                        ParcelReader.checkNoDataLeft(data);
                        ResultPoster poster = new ResultPoster(callback, response, 12, false);
                        // The response is not processed on the binder thread here; it is posted to
                        // callback.handler.
                        callback.handler.post(poster);
                        break;
                    }
                    case 9: {
                        SignInReport report = (SignInReport) ParcelReader.readTyped(data, SignInReport.CREATOR);
                        ParcelReader.checkNoDataLeft(data);
                        break;
                    }
                    default:
                        // Unknown codes return false without writing a reply.
                        return false;
                }
                reply.writeNoException();
                return true;
            }
            default:
                if (code > 0xffffff) {
                    boolean handled = super.onTransact(code, data, reply, flags);
                    if (handled) return true;
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                return dispatchTransaction(code, data, reply);
        }
    }

    public CallbackStub(String descriptor) {
        super();
        // Only this constructor calls attachInterface, so queryLocalInterface can find this object
        // under descriptor.
        kind = 1;
        this.attachInterface(this, descriptor);
    }

    public CallbackStub() {
        super();
        kind = 0;
    }

}
