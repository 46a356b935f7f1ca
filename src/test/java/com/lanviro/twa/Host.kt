/*
 * Sets up the Robolectric environment that the tests and `Start` share. It gives the default
 * network its capabilities, launches MainActivity, and reads private fields through reflection. It
 * also drains the app's single-thread executors and the main looper. `launch` calls `setNetwork`
 * first, so the activity sees the chosen network on its first check.
 */
package com.lanviro.twa

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** What the tests and the start do in the place of Android: the network and the launch. */
object Host {

    /**
     * The connectivity manager is looked up from the Robolectric application on every access.
     */
    val connectivity: ConnectivityManager
        get() = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Gives the default network INTERNET, and VALIDATED when [validated]; returns the capabilities. */
    fun setNetwork(validated: Boolean): NetworkCapabilities {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // This replaces whatever capabilities the active network had, so each call fully sets its
        // state.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        return capabilities
    }

    /** Launches MainActivity as Android starts the launcher activity. */
    fun launch(validated: Boolean = true): ActivityController<MainActivity> {
        setNetwork(validated)
        // `setup` drives the activity through create, start and resume, the same as a real launch.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** A private field of the app's own classes or the libraries', which the host can't see otherwise. */
    fun privateField(owner: Any, name: String): Any? {
        // `getDeclaredField` sees only fields declared by that exact class, so the search walks up
        // the superclasses until it reaches the top.
        var type: Class<*>? = owner.javaClass
        while (type != null) {
            try {
                return type.getDeclaredField(name).apply { isAccessible = true }.get(owner)
            } catch (missing: NoSuchFieldException) {
                type = type.superclass
            }
        }
        // This is reached only when no class in the chain declares the field.
        throw NoSuchFieldException(name)
    }

    /**
     * Lets the work queued on the single-thread executor [name] of [owner] (the activity's
     * registration and update check, the service's artwork downloads) run to its end, then what it
     * posted to the main thread.
     */
    fun finishWork(owner: Any, name: String) {
        (privateField(owner, name) as ExecutorService).submit {}.get(40, TimeUnit.SECONDS)
        // The empty task above finishes only after all work queued before it on that single
        // thread. Idling the main looper then runs whatever that work posted. If the work takes
        // longer than 40 s, the wait throws TimeoutException.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The WebView is found by its layout id in the launched activity.
     */
    fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.webView)

    fun shadowWebView(activity: MainActivity): ShadowWebView = shadowOf(webView(activity))
}
