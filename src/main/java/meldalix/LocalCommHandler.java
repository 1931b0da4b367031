/*
 * Android Handler whose handleMessage passes every Message to a native method backed by the
 * managed type named in the Activate string. Messages are delivered on the thread of the Looper
 * the handler is bound to. The two constructors differ only in how that Looper is chosen, and each
 * selects the managed constructor through its signature string.
 */
package meldalix;

public class LocalCommHandler
        extends android.os.Handler
        implements
        mono.android.IGCUserPeer
{

public LocalCommHandler ()
{
        // With no Looper argument, the base Handler binds to the calling thread's Looper and
        // throws if that thread has none.
        super ();
        if (getClass () == LocalCommHandler.class) {
            mono.android.TypeManager.Activate ("rennelia.InStore.App.LocalComm.LocalCommHandler, rennelia.InStore.App", "", this, new java.lang.Object[] {  });
        }
}


public LocalCommHandler (android.os.Looper looper)
{
        super (looper);
        // The "Android.OS.Looper" signature string and the looper argument must match so that the
        // managed constructor taking a Looper is chosen.
        if (getClass () == LocalCommHandler.class) {
            mono.android.TypeManager.Activate ("rennelia.InStore.App.LocalComm.LocalCommHandler, rennelia.InStore.App", "Android.OS.Looper, Mono.Android", this, new java.lang.Object[] { looper });
        }
}


/**
 * Runs on the bound Looper's thread.
 */
public void handleMessage (android.os.Message message)
{
        n_handleMessage (message);
}

private native void n_handleMessage (android.os.Message message);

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
