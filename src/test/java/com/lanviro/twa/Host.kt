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
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        return capabilities
    }

    /** Launches MainActivity as Android starts the launcher activity. */
    fun launch(validated: Boolean = true): ActivityController<MainActivity> {
        setNetwork(validated)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Lets the activity's registration and update check run to its end, then its dialog step. */
    fun finishAppApiWork(activity: MainActivity) {
        val field = MainActivity::class.java.getDeclaredField("appApiExecutor")
        field.isAccessible = true
        val executor = field.get(activity) as ExecutorService
        executor.shutdown()
        executor.awaitTermination(40, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.webView)

    fun shadowWebView(activity: MainActivity): ShadowWebView = shadowOf(webView(activity))
}
