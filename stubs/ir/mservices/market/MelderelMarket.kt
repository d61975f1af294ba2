/*
 * Stand-in for the Melderel market app (ir.mservices.market) on the Robolectric device, for the
 * example and the tests only; not the real app. It installs the package, offers the referrer service
 * as an IGetInstallReferrerService binder and answers the ping and getInstallReferrer broadcasts from
 * the referrers of the apps installed through it. MarketBroadcastShadow, given to Robolectric in
 * @Config(shadows = ...), hands a broadcast that names one of its components to that component alone,
 * as a device does.
 */
package ir.mservices.market

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle

import com.melderel.installreferrer.IGetInstallReferrerService

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

object MelderelMarket {
    const val PACKAGE = "ir.mservices.market"
    private const val BIND_ACTION = "ir.mservices.market.InstallReferrerService.BIND"
    private val service = ComponentName(PACKAGE, "ir.mservices.market.InstallReferrerService")
    private val receiverComponent =
        ComponentName(PACKAGE, "ir.mservices.market.installReferrer.InstallReferrerReceiver")

    private var device: Context? = null
    private var receiver: BroadcastReceiver? = null
    private val referrers = mutableMapOf<String, Bundle>()

    /**
     * Installs the market; withService = false leaves its referrer service out, and
     * answersBroadcasts = false leaves its receiver silent.
     */
    fun install(
        context: Context,
        versionCode: Long = 1030,
        withService: Boolean = true,
        answersBroadcasts: Boolean = true,
    ) {
        val app = context.applicationContext
        device = app
        referrers.clear()
        receiver = if (answersBroadcasts) InstallReferrerReceiver() else null

        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(
            PackageInfo().apply {
                packageName = PACKAGE
                longVersionCode = versionCode
                applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
            },
        )
        if (withService) {
            packageManager.addServiceIfNotPresent(service)
            packageManager.addIntentFilterForService(service, IntentFilter(BIND_ACTION))
            shadowOf(app as Application).setComponentNameAndServiceForBindServiceForIntent(
                Intent(BIND_ACTION).setPackage(PACKAGE),
                service,
                ReferrerService(),
            )
        }
    }

    /** Records an app installed through the market, with the referrer it was installed with. */
    fun installApp(
        packageName: String,
        referrer: String,
        referrerClickTimestampSeconds: Long,
        installBeginTimestampSeconds: Long,
    ) {
        referrers[packageName] =
            Bundle().apply {
                putString("install_referrer", referrer)
                putLong("referrer_click_timestamp_seconds", referrerClickTimestampSeconds)
                putLong("install_begin_timestamp_seconds", installBeginTimestampSeconds)
            }
    }

    /** The market's process dies: every binding to its service drops. */
    fun killProcess(context: Context) {
        shadowOf(context.applicationContext as Application)
            .boundServiceConnections
            .forEach { it.onServiceDisconnected(service) }
    }

    /** response_code 0 with the referrer of the requesting app, or 6 (NOT_FOUND). */
    private fun referrerFor(request: Bundle?): Bundle {
        val referrer = referrers[request?.getString("package_name")]
        return Bundle().apply {
            putInt("response_code", if (referrer == null) 6 else 0)
            referrer?.let { putAll(it) }
        }
    }

    private class ReferrerService : IGetInstallReferrerService.Stub() {
        override fun getInstallReferrer(request: Bundle?): Bundle = referrerFor(request)
    }

    /** Replies with the request's action and secure; a getInstallReferrer reply carries the referrer. */
    private class InstallReferrerReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            val reply = Intent(intent.action).setPackage(intent.getStringExtra("package_name"))
            if (intent.action == "ir.mservices.market.getInstallReferrer") {
                reply.putExtras(referrerFor(intent.extras))
            }
            context.sendBroadcast(reply.putExtra("secure", intent.getStringExtra("secure")))
        }
    }

    /** Whether this broadcast names a component of the market; if so, only that component gets it. */
    internal fun deliver(intent: Intent): Boolean {
        val component = intent.component ?: return false
        if (component.packageName != PACKAGE) return false
        // Installed on an earlier test's device only means not installed on this one.
        val app = device
        if (component == receiverComponent && app === RuntimeEnvironment.getApplication()) {
            receiver?.onReceive(app, intent)
        }
        return true
    }
}

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class MarketBroadcastShadow : ShadowContextImpl() {
    @Implementation
    override fun sendBroadcast(intent: Intent) {
        if (!MelderelMarket.deliver(intent)) super.sendBroadcast(intent)
    }
}
