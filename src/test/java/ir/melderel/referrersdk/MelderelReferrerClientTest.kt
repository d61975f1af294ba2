/*
 * Checks MelderelReferrerClient's connection states, setup codes and referrer reads against
 * MelderelMarket installed on the Robolectric device. MarketBroadcastShadow routes broadcasts that
 * name a market component to that component. The listener records each setup code and counts
 * disconnects. The service path completes when the main looper is idled, while the broadcast path
 * needs awaitSetup's polling.
 */
package ir.melderel.referrersdk

import android.os.Looper
import ir.melderel.referrersdk.api.ConnectionState
import ir.melderel.referrersdk.api.InstallReferrerResponse
import ir.melderel.referrersdk.api.InstallReferrerStateListener
import ir.melderel.referrersdk.api.MelderelReferrerClient
import ir.mservices.market.MarketBroadcastShadow
import ir.mservices.market.MelderelMarket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MarketBroadcastShadow::class])
class MelderelReferrerClientTest {
    private val context = RuntimeEnvironment.getApplication()
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private val setupResults = mutableListOf<Int>()
    private var disconnects = 0
    private val listener =
        object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                setupResults += responseCode
            }

            override fun onInstallReferrerServiceDisconnected() {
                disconnects++
            }
        }
    private val client = MelderelReferrerClient.newBuilder(context).build()

    /**
     * install comes first because it clears earlier referrers; installApp then records a referrer
     * under this test app's own package name.
     */
    private fun installMarketWithReferrer(withService: Boolean = true) {
        MelderelMarket.install(context, withService = withService)
        MelderelMarket.installApp(context.packageName, "utm_source=test", 1_700_000_000, 1_700_000_100)
    }

    private fun connectOverTheService() {
        installMarketWithReferrer()
        client.startConnection(listener)
        mainLooper.idle()
    }

    /** The broadcast transport hears the market on its own thread and reports to the main looper. */
    private fun awaitSetup(): List<Int> {
        // Polls up to 500 times with a 10 ms sleep, about five seconds in all, and idles the
        // looper each round so the posted result can run; it returns whatever was collected,
        // possibly an empty list.
        repeat(500) {
            mainLooper.idle()
            if (setupResults.isNotEmpty()) return setupResults
            Thread.sleep(10)
        }
        return setupResults
    }

    private fun assertReadsTheReferrer() {
        val details = client.installReferrer
        assertEquals("utm_source=test", details.installReferrer)
        assertEquals(1_700_000_000, details.referrerClickTimestampSeconds)
        assertEquals(1_700_000_100, details.installBeginTimestampSeconds)
    }

    @Test
    fun connectsOverTheServiceAndReadsTheReferrer() {
        installMarketWithReferrer()
        client.startConnection(listener)
        assertEquals(ConnectionState.CONNECTING, client.connectionState)

        mainLooper.idle()
        assertEquals(listOf(InstallReferrerResponse.OK), setupResults)
        assertEquals(ConnectionState.CONNECTED, client.connectionState)
        assertTrue(client.isReady)
        // The single binding shows that the service transport was used.
        assertEquals(1, shadowOf(context).boundServiceConnections.size)
        assertReadsTheReferrer()
    }

    @Test
    fun missingOrOldMarketIsNotSupportedWithNoTransportTried() {
        // No market is installed yet, so this first client is expected to report
        // FEATURE_NOT_SUPPORTED.
        client.startConnection(listener)
        // 1029 is one below install's default versionCode of 1030; the test expects that older
        // market to be unsupported too, with no binding attempted.
        MelderelMarket.install(context, versionCode = 1029)
        val old = MelderelReferrerClient.newBuilder(context).build()
        old.startConnection(listener)
        mainLooper.idle()

        assertEquals(List(2) { InstallReferrerResponse.FEATURE_NOT_SUPPORTED }, setupResults)
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState)
        assertFalse(old.isReady)
        assertTrue(shadowOf(context).boundServiceConnections.isEmpty())
    }

    @Test
    fun fallsBackToBroadcastsAndReadsTheReferrerOverThem() {
        // Without the service, the client must reach the market by broadcasts, which
        // MarketBroadcastShadow hands to the market's receiver.
        installMarketWithReferrer(withService = false)
        client.startConnection(listener)

        assertEquals(listOf(InstallReferrerResponse.OK), awaitSetup())
        assertTrue(client.isReady)
        assertReadsTheReferrer()
    }

    @Test
    fun silentMarketIsNotSupportedAfterThePingTimeout() {
        // With neither the service nor a replying receiver, only the ping timeout can end setup;
        // the test advances three seconds of looper time to let it fire.
        MelderelMarket.install(context, withService = false, answersBroadcasts = false)
        client.startConnection(listener)
        mainLooper.idleFor(Duration.ofSeconds(3))

        assertEquals(listOf(InstallReferrerResponse.FEATURE_NOT_SUPPORTED), awaitSetup())
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState)
    }

    @Test
    fun installReferrerThrowsWhenNotReadyOrNotFound() {
        assertThrows(IllegalStateException::class.java) { client.installReferrer }

        // The market is installed but installApp is never called, so referrerFor replies with
        // response_code 6, which the client turns into the message checked below.
        MelderelMarket.install(context)
        client.startConnection(listener)
        mainLooper.idle()
        val error = assertThrows(IllegalStateException::class.java) { client.installReferrer }
        assertEquals("Referrer unavailable, response_code=6", error.message)
    }

    @Test
    fun secondStartWhileConnectingOrConnectedIsIgnored() {
        installMarketWithReferrer()
        client.startConnection(listener)
        // The second call, made while CONNECTING, and the third, made while CONNECTED, must leave
        // one setup result and one binding.
        client.startConnection(listener)
        mainLooper.idle()
        client.startConnection(listener)
        mainLooper.idle()

        assertEquals(listOf(InstallReferrerResponse.OK), setupResults)
        assertEquals(1, shadowOf(context).boundServiceConnections.size)
    }

    @Test
    fun droppedServiceTellsTheListenerAndDisconnects() {
        connectOverTheService()
        // killProcess calls onServiceDisconnected on every bound connection synchronously, so no
        // idle is needed before the checks.
        MelderelMarket.killProcess(context)

        assertEquals(1, disconnects)
        assertEquals(ConnectionState.DISCONNECTED, client.connectionState)
        assertThrows(IllegalStateException::class.java) { client.installReferrer }
    }

    @Test
    fun endConnectionClosesTheClientForGood() {
        connectOverTheService()
        client.endConnection()

        assertEquals(ConnectionState.CLOSED, client.connectionState)
        // CLOSED is final: startConnection throws instead of reconnecting.
        assertThrows(IllegalStateException::class.java) { client.startConnection(listener) }
    }

    @Test
    fun endConnectionWhileConnectingStaysClosedAndReleasesTheBinding() {
        installMarketWithReferrer()
        client.startConnection(listener)
        // Ended before the looper runs the connection; the binding must still be released and the
        // state must stay CLOSED.
        client.endConnection()
        mainLooper.idle()

        assertEquals(ConnectionState.CLOSED, client.connectionState)
        assertFalse(client.isReady)
        assertTrue(shadowOf(context).boundServiceConnections.isEmpty())
    }
}
