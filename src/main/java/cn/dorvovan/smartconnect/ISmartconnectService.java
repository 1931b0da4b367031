/*
 * Defines a binder interface whose calls each carry a request and a callback listener to a service
 * in another process. A client wraps a remote IBinder with Stub.asInterface, which returns a Proxy
 * that writes the interface token, the arguments and the listener's binder into a parcel and sends
 * it with a fixed transaction code. On the service side, Stub.onTransact checks the token, reads
 * the arguments back in the same order and calls the matching method on the concrete subclass.
 * When transact returns false, Proxy passes the call to a process-wide default implementation if
 * one has been set. Default implements every method as a no-op.
 */
package cn.dorvovan.smartconnect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.dorvovan.smartconnect.listener.IInquireResultListener;
import cn.dorvovan.smartconnect.listener.ISetupResultListener;
import cn.dorvovan.smartconnect.listener.IStateResultListener;
import cn.dorvovan.smartconnect.listener.ITransactionRegisterListener;
import cn.dorvovan.smartconnect.listener.ITransactionResultListener;
import cn.dorvovan.smartconnect.model.SetupParamsEntity;
import cn.dorvovan.smartconnect.model.TransactionRequestEntity;

public interface ISmartconnectService extends IInterface {
  /**
   * Each method maps to one transaction code: transactionRegister 1, transactionRequest 2,
   * TransactionInquire 3, setup 4, transactionRegisterV2 5, transactionRequestV2 6, stateRequest
   * 7. Stub and Proxy must agree on these codes and on the order of the arguments.
   */
  void transactionRegister(ITransactionRegisterListener listener) throws RemoteException;

  void transactionRequest(TransactionRequestEntity entity, ITransactionResultListener listener) throws RemoteException;

  void TransactionInquire(String payload, IInquireResultListener listener) throws RemoteException;

  void setup(int mode, SetupParamsEntity entity, ISetupResultListener listener) throws RemoteException;

  void transactionRegisterV2(String payload, ITransactionRegisterListener listener) throws RemoteException;

  void transactionRequestV2(String payload, ITransactionResultListener listener) throws RemoteException;

  void stateRequest(String payload, IStateResultListener listener) throws RemoteException;

  /**
   * Service-side base class: a subclass supplies the method bodies, and Stub turns incoming
   * transactions into calls on them.
   */
  abstract class Stub extends Binder implements ISmartconnectService {
    public Stub() {
      // Attaching under the descriptor makes queryLocalInterface on this binder return the object
      // itself, so callers in the same process skip marshalling.
      attachInterface(this, "cn.dorvovan.smartconnect.ISmartconnectService");
    }

    /**
     * Returns null for a null binder and the local object when it lives in this process and
     * implements this interface. In every other case it returns a new Proxy, and proxies are not
     * cached between calls.
     */
    public static ISmartconnectService asInterface(IBinder obj) {
      if (obj == null)
        return null;
      IInterface iInterface = obj.queryLocalInterface("cn.dorvovan.smartconnect.ISmartconnectService");
      if (iInterface != null && iInterface instanceof ISmartconnectService)
        return (ISmartconnectService)iInterface;
      return new Proxy(obj);
    }

    public static ISmartconnectService getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }

    /**
     * The fallback can be set only once. A null impl returns false and leaves it unset, a non-null
     * impl is stored and returns true, and any later call throws IllegalStateException.
     */
    public static boolean setDefaultImpl(ISmartconnectService impl) {
      if (Proxy.sDefaultImpl == null) {
        if (impl != null) {
          Proxy.sDefaultImpl = impl;
          return true;
        }
        return false;
      }
      throw new IllegalStateException("setDefaultImpl() called twice");
    }

    @Override
    public IBinder asBinder() {
      // On the service side the stub object is itself the binder.
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      SetupParamsEntity setupParamsEntity;
      TransactionRequestEntity transactionRequestEntity;
      // 1598968902 is the binder interface transaction code
      if (code != 1598968902) {
        int mode;
        switch (code) {
          default:
            // Codes not listed here go to Binder's own onTransact.
            return super.onTransact(code, data, reply, flags);
          case 7:
            data.enforceInterface("cn.dorvovan.smartconnect.ISmartconnectService");
            // The listener arrives as a raw binder and is wrapped by its own Stub.asInterface
            // before the call.
            stateRequest(data.readString(), IStateResultListener.Stub.asInterface(data.readStrongBinder()));
            // Writes the status marker that Proxy reads with readException once transact returns.
            reply.writeNoException();
            return true;
          case 6:
            data.enforceInterface("cn.dorvovan.smartconnect.ISmartconnectService");
            transactionRequestV2(data.readString(), ITransactionResultListener.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
          case 5:
            data.enforceInterface("cn.dorvovan.smartconnect.ISmartconnectService");
            transactionRegisterV2(data.readString(), ITransactionRegisterListener.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
          case 4:
            data.enforceInterface("cn.dorvovan.smartconnect.ISmartconnectService");
            // Mode must be read before the presence flag because Proxy.setup writes the mode
            // first.
            mode = data.readInt();
            // A flag of 0 means Proxy sent a null entity. Any other value means the entity's
            // fields follow and its CREATOR rebuilds it.
            if (data.readInt() != 0) {
              setupParamsEntity = SetupParamsEntity.CREATOR.createFromParcel(data);
            } else {
              setupParamsEntity = null;
            } 
            setup(mode, setupParamsEntity, ISetupResultListener.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
          case 3:
            data.enforceInterface("cn.dorvovan.smartconnect.ISmartconnectService");
            TransactionInquire(data.readString(), IInquireResultListener.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
          case 2:
            data.enforceInterface("cn.dorvovan.smartconnect.ISmartconnectService");
            // Uses the same presence-flag rule as case 4: 0 gives a null entity, and any other
            // value means the entity's fields follow.
            if (data.readInt() != 0) {
              transactionRequestEntity = TransactionRequestEntity.CREATOR.createFromParcel(data);
            } else {
              transactionRequestEntity = null;
            } 
            transactionRequest(transactionRequestEntity, ITransactionResultListener.Stub.asInterface(data.readStrongBinder()));
            reply.writeNoException();
            return true;
          case 1:
            // Code 1 leaves the switch and is handled after it, reading only a listener binder.
            break;
        } 
        data.enforceInterface("cn.dorvovan.smartconnect.ISmartconnectService");
        transactionRegister(ITransactionRegisterListener.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        return true;
      } 
      // For that code the reply carries just the descriptor string, so a client can see which
      // interface this binder implements.
      reply.writeString("cn.dorvovan.smartconnect.ISmartconnectService");
      return true;
    }

    /**
     * Client-side implementation that forwards each call to a remote binder. Every method obtains
     * one parcel for the arguments and one for the reply, and recycles both in finally whether the
     * call returns or throws.
     */
    private static class Proxy implements ISmartconnectService {
      /**
       * A single fallback shared by all proxies in the process, set through Stub.setDefaultImpl
       * and read on each failed transact.
       */
      public static ISmartconnectService sDefaultImpl;

      /**
       * Binder of the remote service. asBinder also returns it, so passing this proxy over binder
       * sends the original remote object.
       */
      private IBinder mRemote;

      Proxy(IBinder remote) {
        this.mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return this.mRemote;
      }

      @Override
      public void TransactionInquire(String payload, IInquireResultListener listener) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("cn.dorvovan.smartconnect.ISmartconnectService");
          parcel1.writeString(payload);
          IBinder iBinder;
          if (listener != null) {
            iBinder = listener.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          // With flags 0, transact waits for the reply. If it returns false and a default impl
          // exists, the same arguments go to that impl and the reply parcel is never read.
          // Otherwise readException rethrows any exception recorded by the service side.
          if (!this.mRemote.transact(3, parcel1, parcel2, 0) && ISmartconnectService.Stub.getDefaultImpl() != null) {
            ISmartconnectService.Stub.getDefaultImpl().TransactionInquire(payload, listener);
            return;
          } 
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }

      @Override
      public void setup(int mode, SetupParamsEntity entity, ISetupResultListener listener) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("cn.dorvovan.smartconnect.ISmartconnectService");
          parcel1.writeInt(mode);
          if (entity != null) {
            parcel1.writeInt(1);
            entity.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          IBinder iBinder;
          if (listener != null) {
            iBinder = listener.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          if (!this.mRemote.transact(4, parcel1, parcel2, 0) && ISmartconnectService.Stub.getDefaultImpl() != null) {
            ISmartconnectService.Stub.getDefaultImpl().setup(mode, entity, listener);
            return;
          } 
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }

      @Override
      public void stateRequest(String payload, IStateResultListener listener) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("cn.dorvovan.smartconnect.ISmartconnectService");
          parcel1.writeString(payload);
          IBinder iBinder;
          if (listener != null) {
            iBinder = listener.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          if (!this.mRemote.transact(7, parcel1, parcel2, 0) && ISmartconnectService.Stub.getDefaultImpl() != null) {
            ISmartconnectService.Stub.getDefaultImpl().stateRequest(payload, listener);
            return;
          } 
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }

      @Override
      public void transactionRegister(ITransactionRegisterListener listener) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("cn.dorvovan.smartconnect.ISmartconnectService");
          IBinder iBinder;
          if (listener != null) {
            iBinder = listener.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          if (!this.mRemote.transact(1, parcel1, parcel2, 0) && ISmartconnectService.Stub.getDefaultImpl() != null) {
            ISmartconnectService.Stub.getDefaultImpl().transactionRegister(listener);
            return;
          } 
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }

      @Override
      public void transactionRegisterV2(String payload, ITransactionRegisterListener listener) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("cn.dorvovan.smartconnect.ISmartconnectService");
          parcel1.writeString(payload);
          IBinder iBinder;
          if (listener != null) {
            iBinder = listener.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          if (!this.mRemote.transact(5, parcel1, parcel2, 0) && ISmartconnectService.Stub.getDefaultImpl() != null) {
            ISmartconnectService.Stub.getDefaultImpl().transactionRegisterV2(payload, listener);
            return;
          } 
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }

      @Override
      public void transactionRequest(TransactionRequestEntity entity, ITransactionResultListener listener) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("cn.dorvovan.smartconnect.ISmartconnectService");
          if (entity != null) {
            parcel1.writeInt(1);
            entity.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          IBinder iBinder;
          if (listener != null) {
            iBinder = listener.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          if (!this.mRemote.transact(2, parcel1, parcel2, 0) && ISmartconnectService.Stub.getDefaultImpl() != null) {
            ISmartconnectService.Stub.getDefaultImpl().transactionRequest(entity, listener);
            return;
          } 
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }

      @Override
      public void transactionRequestV2(String payload, ITransactionResultListener listener) throws RemoteException {
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          parcel1.writeInterfaceToken("cn.dorvovan.smartconnect.ISmartconnectService");
          parcel1.writeString(payload);
          IBinder iBinder;
          if (listener != null) {
            iBinder = listener.asBinder();
          } else {
            iBinder = null;
          } 
          parcel1.writeStrongBinder(iBinder);
          if (!this.mRemote.transact(6, parcel1, parcel2, 0) && ISmartconnectService.Stub.getDefaultImpl() != null) {
            ISmartconnectService.Stub.getDefaultImpl().transactionRequestV2(payload, listener);
            return;
          } 
          parcel2.readException();
          return;
        } finally {
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
    }
  }

  /**
   * Every method returns without doing anything, and asBinder returns null, so this implementation
   * has no binder of its own.
   */
  class Default implements ISmartconnectService {
    @Override
    public void transactionRegister(ITransactionRegisterListener listener) throws RemoteException {}

    @Override
    public void transactionRegisterV2(String payload, ITransactionRegisterListener listener) throws RemoteException {}

    @Override
    public void transactionRequest(TransactionRequestEntity entity, ITransactionResultListener listener) throws RemoteException {}

    @Override
    public void transactionRequestV2(String payload, ITransactionResultListener listener) throws RemoteException {}

    @Override
    public void TransactionInquire(String payload, IInquireResultListener listener) throws RemoteException {}

    @Override
    public void stateRequest(String payload, IStateResultListener listener) throws RemoteException {}

    @Override
    public void setup(int mode, SetupParamsEntity entity, ISetupResultListener listener) throws RemoteException {}

    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
