/*
 * Binder stub for transaction results with two callback shapes: onTransactionResult carries a
 * TransactionResultEntity, and onTransactionV2Result carries a plain string. Each goes to its own
 * native method backed by the managed type named in the Activate string. Which callback fires
 * depends on the remote service.
 */
package evlenor;

public class TransactionListerner
        extends cn.dorvovan.smartconnect.listener.ITransactionResultListener.Stub
        implements
        mono.android.IGCUserPeer
{

public TransactionListerner ()
{
        super ();
        // Only the exact class activates here; the signature string is empty because no arguments
        // are passed.
        if (getClass () == TransactionListerner.class) {
            mono.android.TypeManager.Activate ("rennelia.Payment.GpTom.TransactionListerner, rennelia.Payment.GpTom", "", this, new java.lang.Object[] {  });
        }
}


public void onTransactionResult (cn.dorvovan.smartconnect.model.TransactionResultEntity entity)
{
        n_onTransactionResult (entity);
}

private native void n_onTransactionResult (cn.dorvovan.smartconnect.model.TransactionResultEntity entity);


/**
 * The string result is passed through as is, with no parsing on the Java side.
 */
public void onTransactionV2Result (java.lang.String result)
{
        n_onTransactionV2Result (result);
}

private native void n_onTransactionV2Result (java.lang.String result);

private java.util.ArrayList refList;
public void monodroidAddReference (java.lang.Object obj)
{
        if (refList == null)
            refList = new java.util.ArrayList ();
        refList.add (obj);
}

public void monodroidClearReferences ()
{
        if (refList != null)
            refList.clear ();
}
}
