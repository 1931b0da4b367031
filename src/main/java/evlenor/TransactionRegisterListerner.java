/*
 * Binder stub for registration results that mirrors the transaction listener's two shapes:
 * onRegisterResult delivers a RegisterResultEntity, and onRegisterV2Result delivers a raw string.
 * Both are forwarded separately to native methods backed by the managed type named in the Activate
 * string.
 */
package evlenor;

public class TransactionRegisterListerner
        extends cn.dorvovan.smartconnect.listener.ITransactionRegisterListener.Stub
        implements
        mono.android.IGCUserPeer
{

public TransactionRegisterListerner ()
{
        super ();
        // Activation runs only for this exact class and passes no constructor arguments.
        if (getClass () == TransactionRegisterListerner.class) {
            mono.android.TypeManager.Activate ("rennelia.Payment.GpTom.TransactionRegisterListerner, rennelia.Payment.GpTom", "", this, new java.lang.Object[] {  });
        }
}


public void onRegisterResult (cn.dorvovan.smartconnect.model.RegisterResultEntity entity)
{
        n_onRegisterResult (entity);
}

private native void n_onRegisterResult (cn.dorvovan.smartconnect.model.RegisterResultEntity entity);


/**
 * Carries the string form of the registration result straight through; the entity and string forms
 * reach different native methods.
 */
public void onRegisterV2Result (java.lang.String result)
{
        n_onRegisterV2Result (result);
}

private native void n_onRegisterV2Result (java.lang.String result);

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
