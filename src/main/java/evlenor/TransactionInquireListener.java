/*
 * Binder stub that receives inquiry results from the remote service as an InquireResultEntity. It
 * forwards each result unchanged to the managed type named in the Activate string, so parsing and
 * error handling of the entity happen there.
 */
package evlenor;

public class TransactionInquireListener
        extends cn.dorvovan.smartconnect.listener.IInquireResultListener.Stub
        implements
        mono.android.IGCUserPeer
{

public TransactionInquireListener ()
{
        super ();
        // Skipped for subclass instances, whose runtime class differs from this one.
        if (getClass () == TransactionInquireListener.class) {
            mono.android.TypeManager.Activate ("rennelia.Payment.GpTom.TransactionInquireListener, rennelia.Payment.GpTom", "", this, new java.lang.Object[] {  });
        }
}


public void onInquireResult (cn.dorvovan.smartconnect.model.InquireResultEntity entity)
{
        n_onInquireResult (entity);
}

private native void n_onInquireResult (cn.dorvovan.smartconnect.model.InquireResultEntity entity);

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
