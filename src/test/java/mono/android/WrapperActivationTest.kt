/*
 * Checks, under Robolectric, the Java classes that pass Android callbacks on to peers in another
 * runtime. Constructing one registers an activation with TypeManager that holds its type name and
 * constructor arguments, and activated compares those. reachesHost then triggers a callback the
 * way Android would. The test expects the callback to end in the peer's native n_ method, which
 * throws UnsatisfiedLinkError naming that method.
 */
package mono.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Binder
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import dalvolio.SmartPOSConnection
import eu.rennelia.instore.app.LocalCommService
import evlenor.GPTomConnection
import meldalix.LocalCommHandler
import obtelix.DeviceRotationServiceAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import pelbevio.GestureBehavior_ExtendedGestureDetector
import pelbevio.GestureBehavior_InternalGestureDetector
import zalnorex.NexiSoftposContinuation
import zenderio.UsbPermission_PermissionResultReceiver
import kotlin.coroutines.resume

/**
 * Each Java callable wrapper, started the way Android starts it, activates its managed peer in the
 * Mono host and hands the callback to the peer's native method: there the Java side ends.
 */
@RunWith(RobolectricTestRunner::class)
class WrapperActivationTest {
    /**
     * The application context, which sends the broadcast and binds the services below.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * activationOf must be non-null, meaning the construction was registered. The type name must
     * match, and so must the arguments, compared in order with equals; passing no varargs means an
     * activation with no arguments.
     */
    private fun activated(peer: Any, type: String, vararg args: Any) {
        val activation = TypeManager.activationOf(peer)!!
        assertEquals(type, activation.typeName)
        assertEquals(args.toList(), activation.arguments.toList())
    }

    /** Runs [start] and checks that the managed side's native [method] was what it reached. */
    private fun reachesHost(method: String, start: () -> Unit) {
        // The main looper is idled after start, so callbacks Android posts there, such as
        // broadcasts, messages and service connections, run inside the check. If nothing throws,
        // error is null and the assertion fails with "not reached: null".
        val error = runCatching { start(); shadowOf(Looper.getMainLooper()).idle() }.exceptionOrNull()
        assertTrue("$method not reached: $error", error is UnsatisfiedLinkError && method in error.message!!)
    }

    /**
     * A touch at (5, 5) with the same down time and event time and no meta state.
     */
    private fun touch(action: Int) = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5f, 5f, 0)

    @Test
    fun serviceAndReceiverStartedByAndroidReachTheirPeers() {
        // buildService constructs the service without calling onCreate, so the activation, which
        // has no arguments, is checked before the lifecycle calls below.
        val service = Robolectric.buildService(LocalCommService::class.java)
        activated(service.get(), "rennelia.InStore.App.LocalComm.LocalCommService, rennelia.InStore.App")
        reachesHost("n_onCreate") { service.create() }
        reachesHost("n_onBind") { service.bind() }

        // An explicit intent naming the receiver class delivers the broadcast to it when the
        // looper idles.
        reachesHost("n_onReceive") {
            context.sendBroadcast(Intent("usb.permission").setClass(context, UsbPermission_PermissionResultReceiver::class.java))
        }
    }

    @Test
    fun connectionsReachTheirPeersOnConnectAndDisconnect() {
        for ((connection, type) in listOf(
            SmartPOSConnection() to "rennelia.Vendors.Worldline.SmartPOS.SmartPOSConnection, rennelia.Vendors.Worldline.SmartPOS",
            GPTomConnection() to "rennelia.Payment.GpTom.GPTomConnection, rennelia.Payment.GpTom",
        )) {
            activated(connection, type)
            val component = ComponentName("vendor.service", "vendor.service.Service")
            // Robolectric binds this component to a plain Binder, so bindService connects. The
            // test relies on unbindService reporting a disconnect to the same connection.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, Binder())
            reachesHost("n_onServiceConnected") {
                context.bindService(Intent().setComponent(component), connection, Context.BIND_AUTO_CREATE)
            }
            reachesHost("n_onServiceDisconnected") { context.unbindService(connection) }
        }
    }

    @Test
    fun handlerGesturesRotationAndContinuationReachTheirPeers() {
        val looper = Looper.getMainLooper()
        val handler = LocalCommHandler(looper)
        // The handler's activation carries the looper it was built with. A message with what 1
        // reaches handleMessage when the looper idles.
        activated(handler, "rennelia.InStore.App.LocalComm.LocalCommHandler, rennelia.InStore.App", looper)
        reachesHost("n_handleMessage") { handler.sendMessage(Message.obtain(handler, 1)) }

        val internal = GestureBehavior_InternalGestureDetector()
        activated(internal, "MauiGestures.GestureBehavior+InternalGestureDetector, MauiGestures")
        // A GestureDetector hands an ACTION_DOWN to its listener's onDown.
        reachesHost("n_onDown") { GestureDetector(context, internal).onTouchEvent(touch(MotionEvent.ACTION_DOWN)) }
        val extended = GestureBehavior_ExtendedGestureDetector(context, internal)
        // The activation carries both constructor arguments, context and internal, in that order.
        activated(extended, "MauiGestures.GestureBehavior+ExtendedGestureDetector, MauiGestures", context, internal)
        reachesHost("n_onTouchEvent") { extended.onTouchEvent(touch(MotionEvent.ACTION_UP)) }

        val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The accelerometer is added to the shadow manager before enable, so there is a sensor to
        // listen to. One reading is then sent to its listeners.
        sensors.addSensor(accelerometer)
        val rotation = DeviceRotationServiceAndroid(context)
        activated(rotation, "rennelia.Maui.Utils.DeviceRotation.DeviceRotationServiceAndroid, rennelia.Maui.Utils", context)
        rotation.enable()
        val upright = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, -9.8f, 0f)).build()
        reachesHost("n_onOrientationChanged") { sensors.sendSensorEventToListeners(upright) }

        val continuation = NexiSoftposContinuation()
        // Here the check is that the activation records the object itself as its instance.
        assertSame(continuation, TypeManager.activationOf(continuation)!!.instance)
        // resume(42) is Kotlin's resumeWith with a successful result.
        reachesHost("n_resumeWith") { continuation.resume(42) }
    }
}
