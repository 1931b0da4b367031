/*
 * GestureDetector subclass whose onTouchEvent is handed entirely to a native method backed by the
 * managed type named in the Activate string. The context and the gesture listener go to the base
 * detector and to the managed constructor.
 */
package pelbevio;

public class GestureBehavior_ExtendedGestureDetector
        extends android.view.GestureDetector
        implements
        mono.android.IGCUserPeer
{

public GestureBehavior_ExtendedGestureDetector (android.content.Context context, android.view.GestureDetector.OnGestureListener listener)
{
        super (context, listener);
        // The two signature entries are separated by a colon and follow the argument order: the
        // context, then the gesture listener.
        if (getClass () == GestureBehavior_ExtendedGestureDetector.class) {
            mono.android.TypeManager.Activate ("MauiGestures.GestureBehavior+ExtendedGestureDetector, MauiGestures", "Android.Content.Context, Mono.Android:Android.Views.GestureDetector+IOnGestureListener, Mono.Android", this, new java.lang.Object[] { context, listener });
        }
}


/**
 * The boolean from the native side is what callers receive as the handled flag for this event.
 */
public boolean onTouchEvent (android.view.MotionEvent event)
{
        return n_onTouchEvent (event);
}

private native boolean n_onTouchEvent (android.view.MotionEvent event);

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
