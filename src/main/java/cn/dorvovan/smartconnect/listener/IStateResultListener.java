/*
 * Delivers a state answer as one string across processes as a Binder callback. The receiver
 * subclasses Stub and implements onStateResult, and the sender wraps the IBinder with
 * Stub.asInterface. The Proxy writes the token and the string and transacts code 1, blocking until
 * the receiver returns. Stub.onTransact checks the token and hands the string on.
 */
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answers ISmartconnectService.stateRequest with a JSON string.
 * Transaction codes follow declaration order from 1; Stub and Proxy must agree on them and on
 * argument order.
 */
public interface IStateResultListener extends IInterface {
  void onStateResult(String result) throws RemoteException;

  abstract class Stub extends Binder implements IStateResultListener {
    private static final String DESCRIPTOR = "cn.dorvovan.smartconnect.listener.IStateResultListener";

    public Stub() {
      // Links DESCRIPTOR to this object, which asInterface relies on to return the local object
      // without a Proxy.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null, an in-process binder the local object, anything else a Proxy.
     */
    public static IStateResultListener asInterface(IBinder obj) {
      if (obj == null)
        return null;
      IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
      if (iInterface instanceof IStateResultListener)
        return (IStateResultListener)iInterface;
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case 1:
          data.enforceInterface(DESCRIPTOR);
          // readString yields null when the Proxy was given null, so the implementation must
          // accept a null result.
          onStateResult(data.readString());
          reply.writeNoException();
          return true;
        default:
          // Unknown codes go to Binder's default handling, which serves the framework's own codes
          // and reports the rest as not handled.
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IStateResultListener {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      @Override
      public void onStateResult(String result) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken(DESCRIPTOR);
          parcel1.writeString(result);
          this.mRemote.transact(1, parcel1, parcel2, 0);
          // A failure the receiver wrote into the reply is rethrown here to the caller.
          parcel2.readException();
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        }
      }
    }
  }
}
