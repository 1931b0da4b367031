/*
 * Delivers the integer result of a setup request back across processes as a Binder callback. The
 * receiver subclasses Stub, and the sender gets a Proxy through Stub.asInterface. The Proxy writes
 * the token and the code as one int and transacts code 1, blocking until the receiver's
 * onSetupResult returns. Stub.onTransact checks the token, reads the int back and calls the
 * implementation.
 */
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answers ISmartconnectService.setup with its result code (ECRTransactionRetCode).
 * Transaction codes follow declaration order from 1; Stub and Proxy must agree on them and on
 * argument order.
 */
public interface ISetupResultListener extends IInterface {
  void onSetupResult(int resultCode) throws RemoteException;

  abstract class Stub extends Binder implements ISetupResultListener {
    private static final String DESCRIPTOR = "cn.dorvovan.smartconnect.listener.ISetupResultListener";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null, an in-process binder the local object, anything else a Proxy.
     */
    public static ISetupResultListener asInterface(IBinder obj) {
      if (obj == null)
        return null;
      // Finds the object that attachInterface registered in this process; a binder from another
      // process gives null here and falls through to the Proxy.
      IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
      if (iInterface instanceof ISetupResultListener)
        return (ISetupResultListener)iInterface;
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
          // The int is passed on unchecked, so any value, not only known result codes, reaches the
          // implementation.
          onSetupResult(data.readInt());
          reply.writeNoException();
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements ISetupResultListener {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      @Override
      public void onSetupResult(int resultCode) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken(DESCRIPTOR);
          parcel1.writeInt(resultCode);
          this.mRemote.transact(1, parcel1, parcel2, 0);
          // Rethrows an exception the receiving side reported in the reply; a clean reply returns
          // normally.
          parcel2.readException();
        } finally {
          // Both parcels go back to the pool even when transact or readException throws, and must
          // not be touched after recycling.
          parcel2.recycle();
          parcel1.recycle();
        }
      }
    }
  }
}
