/*
 * Broadcast receiver whose onReceive passes the context and intent unchanged to a native method of
 * a managed .NET peer, which does all the handling. The constructor activates that peer by type
 * name, and a lazily created list keeps objects the runtime passes in reachable.
 */
package zenderio;


public class UsbPermission_PermissionResultReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{

	public UsbPermission_PermissionResultReceiver ()
	{
		super ();
		// Only exact instances of this class trigger activation; subclass instances skip it here.
		if (getClass () == UsbPermission_PermissionResultReceiver.class) {
			mono.android.TypeManager.Activate ("rennelia.Maui.Utils.Platforms.Android.UsbPermission+PermissionResultReceiver, rennelia.Maui.Utils", "", this, new java.lang.Object[] {  });
		}
	}

	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	// Implemented by the managed peer
	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
