/*
 * Connects once from an app that the market has recorded a referrer for. When setup reports OK, it
 * prints the referrer's three values, then ends the connection and prints the resulting state.
 * MelderelMarket.install sets up the market's referrer service by default, so the client connects
 * over the bound service and not over broadcasts.
 */
package ir.melderel.referrersdk

import android.os.Looper
import ir.melderel.referrersdk.api.InstallReferrerResponse
import ir.melderel.referrersdk.api.InstallReferrerStateListener
import ir.melderel.referrersdk.api.MelderelReferrerClient
import ir.mservices.market.MarketBroadcastShadow
import ir.mservices.market.MelderelMarket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's part, on Robolectric with the market app's stand-in holding a referrer for this app:
 * connect, read the referrer, end the connection.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MarketBroadcastShadow::class])
class ReferrerExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        MelderelMarket.install(context)
        // Must follow install, which clears the recorded referrers; the two numbers are the click
        // and install-begin timestamps in seconds.
        MelderelMarket.installApp(context.packageName, "utm_source=example&utm_campaign=launch", 1_765_000_000, 1_765_000_042)

        val client = MelderelReferrerClient.newBuilder(context).build()
        client.startConnection(
            object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    println("setup finished: $responseCode")
                    if (responseCode == InstallReferrerResponse.OK) {
                        // Read only in the OK branch, because the tests expect installReferrer to
                        // throw IllegalStateException when the client is not ready.
                        val details = client.installReferrer
                        println("installReferrer: ${details.installReferrer}")
                        println("referrerClickTimestampSeconds: ${details.referrerClickTimestampSeconds}")
                        println("installBeginTimestampSeconds: ${details.installBeginTimestampSeconds}")
                    }
                }

                override fun onInstallReferrerServiceDisconnected() = println("service disconnected")
            },
        )
        // The setup callback waits for the main looper, so the prints above happen during this
        // idle.
        shadowOf(Looper.getMainLooper()).idle()
        client.endConnection()
        // The tests expect CLOSED after endConnection.
        println("connection state: ${client.connectionState}")
    }
}
