/*
 * Android service whose create, bind and destroy callbacks each forward to a native method of a
 * managed .NET peer, which supplies all behavior, including the binder it returns. The constructor
 * activates that peer by type name, and a reference list keeps objects the runtime hands over
 * reachable from Java.
 */
package eu.rennelia.instore.app;


public class LocalCommService
	extends android.app.Service
	implements
		mono.android.IGCUserPeer
{

	public LocalCommService ()
	{
		super ();
		// The peer is activated only for an exact LocalCommService; for a subclass instance this
		// check fails and nothing is activated here.
		if (getClass () == LocalCommService.class) {
			mono.android.TypeManager.Activate ("rennelia.InStore.App.LocalComm.LocalCommService, rennelia.InStore.App", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onCreate ()
	{
		n_onCreate ();
	}

	// Implemented by the managed peer
	private native void n_onCreate ();


	@Override
	public android.os.IBinder onBind (android.content.Intent intent)
	{
		return n_onBind (intent);
	}

	// Implemented by the managed peer
	private native android.os.IBinder n_onBind (android.content.Intent intent);


	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	// Implemented by the managed peer
	private native void n_onDestroy ();

	/**
	 * Created on the first add; clearing empties it but keeps the list object.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
