/*
 * Receives Android service-binding callbacks and passes each one, with its arguments unchanged, to
 * a native method implemented by the managed type named in the Activate string. Connection,
 * disconnection, dead-binding and null-binding handling therefore all happen on that side. A
 * reference list lets that side keep Java objects alive for as long as this peer exists.
 */
package dalvolio;

public class SmartPOSConnection
        implements
        mono.android.IGCUserPeer,
        android.content.ServiceConnection
{

public SmartPOSConnection ()
{
        super ();
        // Only an instance whose runtime class is exactly this one runs the activation; a subclass
        // instance skips it here.
        if (getClass () == SmartPOSConnection.class) {
            mono.android.TypeManager.Activate ("rennelia.Vendors.Worldline.SmartPOS.SmartPOSConnection, rennelia.Vendors.Worldline.SmartPOS", "", this, new java.lang.Object[] {  });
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

/**
 * Created on the first add; anything stored here stays reachable until the list is cleared or this
 * peer is collected.
 */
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
