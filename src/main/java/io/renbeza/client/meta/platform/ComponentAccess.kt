/*
 * Reads and toggles the enabled state of this app's own services, broadcast receivers and
 * activities through PackageManager. The factory picks a subclass from the requested type's class
 * hierarchy. Each subclass supplies the lookups for its kind, using the flag-object overloads on
 * API 33 and later and the int overloads before that. Shared methods turn a component class into a
 * ComponentName in the app's own package and reject classes that are not of the access's base
 * type. They also compare the runtime enabled setting with the manifest default, and many of them
 * swallow exceptions and answer null or false.
 */
package io.renbeza.client.meta.platform

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ComponentInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.os.Build
import android.util.TypedValue
import androidx.annotation.RequiresApi
import io.renbeza.client.meta.logging2.LogMessage
import io.renbeza.client.meta.util.Options
import io.renbeza.client.meta.util.PackageHelper

/**
 * Utility to act on the Android components (activities, services, receivers)
 * of one subtype being either disabled or enabled.
 */
@SuppressLint("QueryPermissionsNeeded")
sealed class ComponentAccess<T : Any>(val options: Options, val type: Class<T>) {

    @Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
    companion object AccessFactory {

        /**
         * Checks Service first, then BroadcastReceiver, then Activity, and throws with the class
         * name for any other type. The cast to C is unchecked, so a C that does not match the
         * chosen subclass fails only where the caller uses the result.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T : Any, C : ComponentAccess<T>> createAccess(options: Options, type: Class<T>): C =
            when {
                Service::class.java.isAssignableFrom(type) -> ServiceAccess(options)
                BroadcastReceiver::class.java.isAssignableFrom(type) -> ReceiverAccess(options)
                Activity::class.java.isAssignableFrom(type) -> ActivityAccess(options)
                else -> throw IllegalArgumentException(type.name)
            } as C

    }

    /**
     * Lists the components of this kind declared in the app's own package info; the subclasses
     * turn a missing array into an empty one.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    abstract fun getComponents(): Array<out ComponentInfo>

    /**
     * Any exception, including NameNotFoundException, yields null instead of propagating.
     */
    @Suppress("UNCHECKED_CAST")
    fun <C : ComponentInfo> findInfo(name: ComponentName): C? {
        return try {
            getComponentInfo(name) as C?
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Defaults to MATCH_ALL, so disabled components are found as well; throws
     * NameNotFoundException when the component is not declared.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    abstract fun getComponentInfo(name: ComponentName, flags: Int = PackageManager.MATCH_ALL): ComponentInfo

    /**
     * Resolves the intent only against components of this kind, again defaulting to MATCH_ALL.
     */
    abstract fun queryIntents(proto: Intent, flags: Int = PackageManager.MATCH_ALL): List<ResolveInfo>

    /**
     * Picks the kind-specific info object out of a resolve result, for use on queryIntents
     * results.
     */
    abstract fun infoOf(info: ResolveInfo): ComponentInfo

    /**
     * componentNameOf runs outside the other overload's try, so a class not of this access's type
     * throws IllegalArgumentException rather than returning null.
     */
    fun <C : ComponentInfo> findInfo(type: Class<out T>): C? {
        return findInfo(componentNameOf(type))
    }

    /**
     * Widens the int flags to Long for the API 33 PackageManager overloads; callers guard on
     * SDK_INT before using it.
     */
    @RequiresApi(33)
    fun componentInfoFlags(flags: Int): PackageManager.ComponentInfoFlags {
        return PackageManager.ComponentInfoFlags.of(flags.toLong())
    }

    /**
     * A class not of this access's type throws IllegalArgumentException here, because
     * componentNameOf runs before the catch in the ComponentName overload.
     */
    fun setComponentEnabled(type: Class<out T>, enable: Boolean) =
        setComponentEnabled(componentNameOf(type), enable)

    @RequiresApi(33)
    fun resolveInfoFlags(flags: Int): PackageManager.ResolveInfoFlags {
        return PackageManager.ResolveInfoFlags.of(flags.toLong())
    }

    /**
     * Returns defaultValue when the theme is null or the attribute does not resolve. Otherwise it
     * is true only if the coerced string equals "true" ignoring case, so a resolved "false" gives
     * false even when defaultValue is true.
     */
    fun resolveBooleanAttribute(theme: Resources.Theme?, attr: Int, defaultValue: Boolean): Boolean {
        if (theme != null) {
            val value = TypedValue()
            if (theme.resolveAttribute(attr, value, true)) {
                return "true".equals(value.coerceToString().toString(), ignoreCase = true)
            }
        }
        return defaultValue
    }

    /**
     * Writes with DONT_KILL_APP so the running process is not killed by the change. Any exception
     * is swallowed, and the access itself is returned either way for chaining.
     */
    fun setComponentEnabled(name: ComponentName, enable: Boolean): ComponentAccess<T> =
        apply {
            try {
                // isComponentEnabled answers false on any error, so a failed check counts as
                // disabled. A disable request then does nothing, while an enable request goes on
                // to the write.
                if (isComponentEnabled(name) == enable)
                    return this
                options.context().packageManager.setComponentEnabledSetting(
                    name,
                    if (enable)
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                val log = options.log
                // The level is checked before the message is built, so no formatting work happens
                // when that level is off.
                if (log != null && log.isEnabled(4)) {
                    // A failing message build is ignored and nothing is logged
                    val message = try {
                        log.message(
                            "%s %s: %s",
                            if (enable) "__7389d984305a29acda975fcb86002f5d__" else "__01e0cd788b18f7e84e56ddb815f56650__",
                            this,
                            name.shortClassName,
                        )
                    } catch (e: Throwable) {
                        null
                    }
                    // A null message, from a failed build, reaches neither branch, so nothing is
                    // logged.
                    if (message is LogMessage) {
                        log.log(log.tag, 4, message)
                    } else if (message != null) {
                        log.log(log.tag, 4, message)
                    }
                }
            } catch (e: Exception) {
            }
        }

    /**
     * An explicit enabled or disabled setting wins over the manifest. checkComponent throws for a
     * name not of this type, and the catch turns that into false.
     */
    fun isComponentEnabled(name: ComponentName): Boolean {
        return try {
            val setting = PackageHelper.packageManager(options).getComponentEnabledSetting(checkComponent(name))
            // Any non-default setting other than ENABLED, such as DISABLED_USER, counts as
            // disabled.
            if (setting != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
                return setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            }
            // Default state: fall back to the enabled flag declared in the manifest
            name.className.let { className ->
                getComponents().find { className == it.name }?.enabled ?: false
            }
        } catch (e: Exception) {
            // Also covers NameNotFoundException from getComponents and an unknown class name.
            false
        }
    }

    fun isAssignableTo(type: Class<*>): Boolean {
        return this.type.isAssignableFrom(type)
    }

    /**
     * Always uses the context's own package name, so only this app's components can be named;
     * checkType throws IllegalArgumentException for a foreign type.
     */
    fun componentNameOf(type: Class<out T>): ComponentName {
        return ComponentName(options.context().packageName, checkType(type).name)
    }

    /**
     * Returns its argument unchanged so that the check can be used inline.
     */
    fun <C : Class<*>> checkType(type: C): C {
        require(isAssignableTo(type)) { "${type.name} !< ${this.type.name}" }
        return type
    }

    fun checkComponent(name: ComponentName): ComponentName {
        require(isComponentOfType(name)) { "${name.className} !< ${type.name}" }
        return name
    }

    /**
     * A class name that cannot be loaded gives false rather than an exception.
     */
    fun isComponentOfType(name: ComponentName): Boolean {
        return try {
            type.isAssignableFrom(Class.forName(name.className))
        } catch (e: Exception) {
            false
        }
    }

    fun isEnabled(type: Class<out T>): Boolean {
        return isComponentEnabled(componentNameOf(type))
    }

    /**
     * Any lookup failure, including an undeclared component, counts as not exported.
     */
    fun isExported(name: ComponentName): Boolean {
        return try {
            getComponentInfo(name).exported
        } catch (e: Exception) {
            false
        }
    }

    fun isExportedType(type: Class<out T>): Boolean {
        return isExported(componentNameOf(type))
    }

    /**
     * Serves as the label in setComponentEnabled's log message; ReceiverAccess falls into the last
     * branch.
     */
    override fun toString(): String {
        return if (this is ServiceAccess) {
            "__21623e537fa14298089936549f8b590e__"
        } else if (this is ActivityAccess) {
            "__d375323a0e401902db838e47d492c957__"
        } else {
            "__b932cd577138c9478de1c9c42de24a10__"
        }
    }

    class ServiceAccess(options: Options)
        : ComponentAccess<Service>(options, Service::class.java) {

        @Throws(PackageManager.NameNotFoundException::class)
        override
        fun getComponents(): Array<out ServiceInfo> {
            // A null services array, meaning none are declared, becomes an empty array.
            return PackageHelper.packageInfo(options.context(), PackageManager.GET_SERVICES).services ?: emptyArray()
        }

        @Throws(PackageManager.NameNotFoundException::class)
        override
        fun getComponentInfo(name: ComponentName, flags: Int): ServiceInfo {
            val pm = PackageHelper.packageManager(options)
            // API 33 deprecates the int-flag overloads, so the Long-wrapped flag object is passed
            // there instead.
            return if (Build.VERSION.SDK_INT >= 33) {
                pm.getServiceInfo(name, componentInfoFlags(flags))
            } else {
                pm.getServiceInfo(name, flags)
            }
        }

        override
        fun queryIntents(proto: Intent, flags: Int): List<ResolveInfo> {
            val pm = PackageHelper.packageManager(options)
            return if (Build.VERSION.SDK_INT >= 33) {
                pm.queryIntentServices(proto, resolveInfoFlags(flags))
            } else {
                pm.queryIntentServices(proto, flags)
            }
        }

        override fun infoOf(info: ResolveInfo): ComponentInfo {
            return info.serviceInfo
        }

        fun ResolveInfo.serviceOf(): ServiceInfo {
            return serviceInfo
        }

    }

    class ActivityAccess(options: Options)
        : ComponentAccess<Activity>(options, Activity::class.java) {

        @Throws(PackageManager.NameNotFoundException::class)
        override
        fun getComponents(): Array<out ActivityInfo> {
            return PackageHelper.packageInfo(options.context(), PackageManager.GET_ACTIVITIES).activities ?: emptyArray()
        }

        @Throws(PackageManager.NameNotFoundException::class)
        override
        fun getComponentInfo(name: ComponentName, flags: Int): ActivityInfo {
            val pm = PackageHelper.packageManager(options)
            return if (Build.VERSION.SDK_INT >= 33) {
                pm.getActivityInfo(name, componentInfoFlags(flags))
            } else {
                pm.getActivityInfo(name, flags)
            }
        }

        override
        fun queryIntents(proto: Intent, flags: Int): List<ResolveInfo> {
            val pm = PackageHelper.packageManager(options)
            return if (Build.VERSION.SDK_INT >= 33) {
                pm.queryIntentActivities(proto, resolveInfoFlags(flags))
            } else {
                pm.queryIntentActivities(proto, flags)
            }
        }

        override fun infoOf(info: ResolveInfo): ComponentInfo {
            return info.activityInfo
        }

        fun ResolveInfo.activityOf(): ActivityInfo {
            return activityInfo
        }

        /**
         * Throws IllegalArgumentException through componentNameOf before any lookup when the class
         * is not an Activity.
         */
        fun isNoDisplay(type: Class<out Activity>): Boolean {
            return isNoDisplay(componentNameOf(type))
        }

        /**
         * An activity that is undeclared or cannot be looked up is treated as no-display.
         * Otherwise it checks the declared theme, then the windowNoDisplay attribute.
         */
        fun isNoDisplay(name: ComponentName): Boolean {
            val info = try {
                getComponentInfo(name)
            } catch (e: Exception) {
                return true
            }
            val context = options.context()
            // Matches only the platform theme itself; themes derived from it are caught by the
            // attribute lookup below.
            if (info.theme == android.R.style.Theme_NoDisplay) {
                return true
            }
            return try {
                (context.createPackageContext(context.packageName, 0).apply {
                    setTheme(info.theme)
                }).let { pcx ->
                    resolveBooleanAttribute(
                        pcx.theme,
                        android.R.attr.windowNoDisplay,
                        false
                    )
                }
            } catch (e: Exception) {
                // A failure to build or theme the context counts as displayable, unlike the lookup
                // failure above.
                false
            }
        }

    }

    /**
     * PackageManager describes receivers with ActivityInfo, which is why the overrides below
     * return that type.
     */
    class ReceiverAccess(options: Options)
        : ComponentAccess<BroadcastReceiver>(options, BroadcastReceiver::class.java) {

        @Throws(PackageManager.NameNotFoundException::class)
        override
        fun getComponents(): Array<out ActivityInfo> {
            return PackageHelper.packageInfo(options.context(), PackageManager.GET_RECEIVERS).receivers ?: emptyArray()
        }

        @Throws(PackageManager.NameNotFoundException::class)
        override
        fun getComponentInfo(name: ComponentName, flags: Int): ActivityInfo {
            val pm = PackageHelper.packageManager(options)
            return if (Build.VERSION.SDK_INT >= 33) {
                pm.getReceiverInfo(name, componentInfoFlags(flags))
            } else {
                pm.getReceiverInfo(name, flags)
            }
        }

        override
        fun queryIntents(proto: Intent, flags: Int): List<ResolveInfo> {
            val pm = PackageHelper.packageManager(options)
            return if (Build.VERSION.SDK_INT >= 33) {
                pm.queryBroadcastReceivers(proto, resolveInfoFlags(flags))
            } else {
                pm.queryBroadcastReceivers(proto, flags)
            }
        }

        override fun infoOf(info: ResolveInfo): ComponentInfo {
            return info.activityInfo
        }

        fun ResolveInfo.receiverOf(): ActivityInfo {
            return activityInfo
        }

    }

}
