/*
 * Kotlin coroutine continuation whose context lookup and resumption both forward to native methods
 * of a managed .NET peer, so whatever resumes it passes its result into managed code. The
 * constructor activates that peer by type name, and a reference list keeps objects the runtime
 * hands over reachable from Java.
 */
package zalnorex;


public class NexiSoftposContinuation
	implements
		mono.android.IGCUserPeer,
		kotlin.coroutines.Continuation
{

	public NexiSoftposContinuation ()
	{
		super ();
		// Activation runs only for an exact NexiSoftposContinuation; subclass instances skip it
		// here.
		if (getClass () == NexiSoftposContinuation.class) {
			mono.android.TypeManager.Activate ("rennelia.Payment.NexiSoftpos.NexiSoftposContinuation, rennelia.Payment.NexiSoftpos", "", this, new java.lang.Object[] {  });
		}
	}

	@Override
	public kotlin.coroutines.CoroutineContext getContext ()
	{
		return n_getContext ();
	}

	// Implemented by the managed peer
	private native kotlin.coroutines.CoroutineContext n_getContext ();


	@Override
	public void resumeWith (java.lang.Object result)
	{
		n_resumeWith (result);
	}

	// Implemented by the managed peer
	private native void n_resumeWith (java.lang.Object result);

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
