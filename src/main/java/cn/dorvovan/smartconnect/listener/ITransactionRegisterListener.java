/*
 * Delivers the result of a register request back across processes as a Binder callback, either as
 * a RegisterResultEntity or as a string. The receiver subclasses Stub and implements both methods,
 * and the sender calls them on the Proxy that Stub.asInterface returns. Each Proxy method writes
 * the token and its argument, then transacts with its own code: 1 for the entity and 2 for the
 * string. The call blocks until the receiver returns. Stub.onTransact switches on that code,
 * checks the token and reads the argument back in the same shape.
 */
package cn.dorvovan.smartconnect.listener;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.model.RegisterResultEntity;

/**
 * Answers ISmartconnectService.transactionRegister (entity) and transactionRegisterV2 (JSON string).
 * Transaction codes follow declaration order from 1; Stub and Proxy must agree on them and on
 * argument order.
 */
public interface ITransactionRegisterListener extends IInterface {
  void onRegisterResult(RegisterResultEntity entity) throws RemoteException;

  void onRegisterV2Result(String result) throws RemoteException;

  abstract class Stub extends Binder implements ITransactionRegisterListener {
    private static final String DESCRIPTOR = "cn.dorvovan.smartconnect.listener.ITransactionRegisterListener";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null, an in-process binder the local object, anything else a Proxy.
     */
    public static ITransactionRegisterListener asInterface(IBinder obj) {
      if (obj == null)
        return null;
      IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
      // Same-process callers get the Stub itself here, so calls skip parceling and run directly on
      // the caller's thread.
      if (iInterface instanceof ITransactionRegisterListener)
        return (ITransactionRegisterListener)iInterface;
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
          // 0 flags a null entity, anything else that the parcelable follows, as Proxy writes it.
          onRegisterResult(data.readInt() != 0 ? RegisterResultEntity.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          return true;
        case 2:
          data.enforceInterface(DESCRIPTOR);
          // Code 2 carries only a string, so no presence int precedes it as it does for code 1.
          onRegisterV2Result(data.readString());
          reply.writeNoException();
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements ITransactionRegisterListener {
      private IBinder mRemote;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      @Override
      public void onRegisterResult(RegisterResultEntity entity) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken(DESCRIPTOR);
          // The leading int tells the Stub whether entity fields follow; a null entity is sent as
          // a single 0.
          if (entity != null) {
            parcel1.writeInt(1);
            entity.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          }
          // Flags 0 makes this a blocking call; the thread waits until the receiver's
          // onRegisterResult returns.
          this.mRemote.transact(1, parcel1, parcel2, 0);
          parcel2.readException();
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        }
      }

      @Override
      public void onRegisterV2Result(String result) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken(DESCRIPTOR);
          parcel1.writeString(result);
          // Code 2 reaches onRegisterV2Result. A null string is sent as such and read back as null
          // by the Stub.
          this.mRemote.transact(2, parcel1, parcel2, 0);
          parcel2.readException();
        } finally {
          parcel2.recycle();
          // Recycling in finally returns both parcels to the pool even when transact throws.
          parcel1.recycle();
        }
      }
    }
  }
}
