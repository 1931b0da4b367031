/*
 * Gesture listener built on SimpleOnGestureListener that overrides six callbacks and forwards each
 * to a native method backed by the managed type named in the Activate string. These callbacks are
 * onDown, onSingleTapUp, onDoubleTap, onLongPress, onScroll and onFling. A GestureDetector calls
 * them as it recognises gestures, and the booleans returned from the native side become that
 * detector's handled results. Callbacks this class does not override keep the base class
 * behaviour, which is to return false.
 */
package pelbevio;

public class GestureBehavior_InternalGestureDetector
        extends android.view.GestureDetector.SimpleOnGestureListener
        implements
        mono.android.IGCUserPeer
{

public GestureBehavior_InternalGestureDetector ()
{
        super ();
        if (getClass () == GestureBehavior_InternalGestureDetector.class) {
            // Activation with no arguments, done only for this exact class.
            mono.android.TypeManager.Activate ("MauiGestures.GestureBehavior+InternalGestureDetector, MauiGestures", "", this, new java.lang.Object[] {  });
        }
}


/**
 * Called when the second tap of a double tap goes down; whether it is treated as handled is
 * decided on the native side.
 */
public boolean onDoubleTap (android.view.MotionEvent event)
{
        return n_onDoubleTap (event);
}

private native boolean n_onDoubleTap (android.view.MotionEvent event);


public boolean onSingleTapUp (android.view.MotionEvent event)
{
        return n_onSingleTapUp (event);
}

private native boolean n_onSingleTapUp (android.view.MotionEvent event);


public void onLongPress (android.view.MotionEvent event)
{
        n_onLongPress (event);
}

private native void n_onLongPress (android.view.MotionEvent event);


/**
 * For the down event, the detector reports onDown's result as its own. If a view's touch handling
 * returns false for that event, the rest of the gesture is not delivered to it.
 */
public boolean onDown (android.view.MotionEvent event)
{
        return n_onDown (event);
}

private native boolean n_onDown (android.view.MotionEvent event);


/**
 * The distances are measured since the previous onScroll call, not from the down event. For
 * example, a drag from x=100 to 130 in steps of 10 yields three calls with distanceX=-10 each.
 */
public boolean onScroll (android.view.MotionEvent downEvent, android.view.MotionEvent moveEvent, float distanceX, float distanceY)
{
        return n_onScroll (downEvent, moveEvent, distanceX, distanceY);
}

private native boolean n_onScroll (android.view.MotionEvent downEvent, android.view.MotionEvent moveEvent, float distanceX, float distanceY);


/**
 * Velocities are in pixels per second and are measured at the moment the pointer lifts.
 */
public boolean onFling (android.view.MotionEvent downEvent, android.view.MotionEvent moveEvent, float velocityX, float velocityY)
{
        return n_onFling (downEvent, moveEvent, velocityX, velocityY);
}

private native boolean n_onFling (android.view.MotionEvent downEvent, android.view.MotionEvent moveEvent, float velocityX, float velocityY);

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
