/*
 * Acts as the Android ServiceConnection for a bound payment service and relays every binding event
 * to native methods backed by the managed type named in the Activate string. The binder delivered
 * to onServiceConnected is handed over untouched, so any interface wrapping happens on that side.
 * The reference list pins objects that side wants kept alive alongside this connection.
 */
package evlenor;

public class GPTomConnection
        implements
        mono.android.IGCUserPeer,
        android.content.ServiceConnection
{

public GPTomConnection ()
{
        super ();
        // The exact-class test keeps a subclass instance from activating this managed type here.
        if (getClass () == GPTomConnection.class) {
            mono.android.TypeManager.Activate ("rennelia.Payment.GpTom.GPTomConnection, rennelia.Payment.GpTom", "", this, new java.lang.Object[] {  });
        }
}


public void onBindingDied (android.content.ComponentName name)
{
        n_onBindingDied (name);
}

private native void n_onBindingDied (android.content.ComponentName name);


public void onNullBinding (android.content.ComponentName name)
{
        n_onNullBinding (name);
}

private native void n_onNullBinding (android.content.ComponentName name);


public void onServiceConnected (android.content.ComponentName name, android.os.IBinder binder)
{
        n_onServiceConnected (name, binder);
}

private native void n_onServiceConnected (android.content.ComponentName name, android.os.IBinder binder);


public void onServiceDisconnected (android.content.ComponentName name)
{
        n_onServiceDisconnected (name);
}

private native void n_onServiceDisconnected (android.content.ComponentName name);

private java.util.ArrayList refList;
public void monodroidAddReference (java.lang.Object obj)
{
        if (refList == null)
            refList = new java.util.ArrayList ();
        refList.add (obj);
}

/**
 * Clearing on a list that was never created is a no-op.
 */
public void monodroidClearReferences ()
{
        if (refList != null)
            refList.clear ();
}
}
