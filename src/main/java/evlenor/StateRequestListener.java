/*
 * Binder stub for state callbacks: the remote side calls onStateResult with a string, and it is
 * forwarded to the native method backed by the managed type named in the Activate string.
 * Extending the Stub lets this object be passed across the binder boundary.
 */
package evlenor;

public class StateRequestListener
        extends cn.dorvovan.smartconnect.listener.IStateResultListener.Stub
        implements
        mono.android.IGCUserPeer
{

public StateRequestListener ()
{
        super ();
        // Activation with no arguments, matching the empty signature string.
        if (getClass () == StateRequestListener.class) {
            mono.android.TypeManager.Activate ("rennelia.Payment.GpTom.StateRequestListener, rennelia.Payment.GpTom", "", this, new java.lang.Object[] {  });
        }
}


public void onStateResult (java.lang.String result)
{
        n_onStateResult (result);
}

private native void n_onStateResult (java.lang.String result);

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
