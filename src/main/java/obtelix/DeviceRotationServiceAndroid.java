/*
 * Orientation listener that forwards every sensor-derived orientation reading to a native method
 * backed by the managed type named in the Activate string. Readings arrive only after the base
 * class's enable() has been called, and they stop after disable().
 */
package obtelix;

public class DeviceRotationServiceAndroid
        extends android.view.OrientationEventListener
        implements
        mono.android.IGCUserPeer
{

public DeviceRotationServiceAndroid (android.content.Context context)
{
        super (context);
        // The context is passed both to the base listener and, through the signature string, to
        // the managed constructor.
        if (getClass () == DeviceRotationServiceAndroid.class) {
            mono.android.TypeManager.Activate ("rennelia.Maui.Utils.DeviceRotation.DeviceRotationServiceAndroid, rennelia.Maui.Utils", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
        }
}


/**
 * The orientation is in degrees from 0 to 359, or ORIENTATION_UNKNOWN (-1) when the device is
 * close to flat.
 */
public void onOrientationChanged (int orientation)
{
        n_onOrientationChanged (orientation);
}

private native void n_onOrientationChanged (int orientation);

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
